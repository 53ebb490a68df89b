package gg.miletec.launcher.auth;

import gg.miletec.launcher.launch.OfflineIdentity;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The offline-mode service: signs in at once, without any network, as an offline account with the
 * configured username, its offline UUID and {@link OfflineIdentity#OFFLINE_TOKEN}. Such an account
 * can play single-player and offline-mode servers only.
 */
public class StubAuthService implements MicrosoftAuthService {

    private final String username;

    public StubAuthService(String username) {
        this.username = username;
    }

    @Override
    public CompletableFuture<MinecraftAccount> signIn(Consumer<SignInPrompt> prompt) {
        return CompletableFuture.completedFuture(account());
    }

    @Override
    public CompletableFuture<MinecraftAccount> restoreSession() {
        return CompletableFuture.completedFuture(account());
    }

    /** Nothing is ever in flight. */
    @Override
    public void cancel() {
    }

    /** Nothing is stored, so there is nothing to clear. */
    @Override
    public void signOut() {
    }

    private MinecraftAccount account() {
        return new MinecraftAccount(username, OfflineIdentity.offlineUuid(username).toString(),
                OfflineIdentity.OFFLINE_TOKEN, true);
    }
}

package gg.miletec.launcher.auth;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Abstraction for the Microsoft authentication chain, so the UI and the launcher pipeline
 * don't depend on a particular implementation. Sign-in and session restore return a
 * {@link CompletableFuture} that the UI can wait on.
 *
 * <p>Implemented by:</p>
 * <ul>
 *   <li>{@code StubAuthService} — offline flow.</li>
 *   <li>{@code RealMicrosoftAuthService} — real Microsoft sign-in.</li>
 * </ul>
 */
public interface MicrosoftAuthService {

    /**
     * Default no-op prompt sink for callers that don't render a device-code card.
     */
    Consumer<SignInPrompt> NO_PROMPT = p -> {
    };

    /**
     * Interactively run the full sign-in chain. The returned future completes with the account
     * on success, or completes exceptionally on failure or cancellation.
     *
     * @param prompt callback that receives the prompt to display to the user.
     */
    CompletableFuture<MinecraftAccount> signIn(Consumer<SignInPrompt> prompt);

    /**
     * Try a silent session restore with no user prompt.
     */
    CompletableFuture<MinecraftAccount> restoreSession();

    /**
     * Best-effort cancellation of any in-flight sign-in. Safe to call when nothing
     * is in flight.
     */
    void cancel();

    /**
     * Sign out of the current session.
     */
    void signOut();
}

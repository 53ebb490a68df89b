/*
 * Exercises RealMicrosoftAuthService end to end against the auth hosts that StandInServer serves,
 * with AuthHosts switches steering each run. Sign-in is driven through the browser predicate given
 * to the constructor. browser() follows the authorize redirect to the loopback listener, while url
 * -> false is expected to produce a device-code prompt. Each test builds TokenStore instances over
 * a temp session.json and checks what the service persisted. resetStandIn restores the switches
 * after every test, so a refusal set in one test cannot reach the next.
 */
package gg.miletec.launcher.auth;

import gg.miletec.launcher.settings.TokenStore;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AuthHosts;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.*;

class RealMicrosoftAuthServiceTest {

    /**
     * Static because browser() is handed to the service as a static method reference and needs a
     * client.
     */
    static HttpClient http;

    @TempDir
    Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        StandInServer.ensureStarted();
        // A one-second interval lets the 2.5-second wait in the device-code test span more than
        // one poll.
        AuthHosts.deviceIntervalSeconds = 1;
        http = HttpClient.newHttpClient(); // after the stand-in has written the trust store
    }

    @AfterEach
    void resetStandIn() {
        // Back to the defaults: no XSTS error, the player owns the game, and refresh grants are
        // accepted.
        AuthHosts.xstsError = 0;
        AuthHosts.ownsGame = true;
        AuthHosts.refuseRefresh = false;
    }

    /** Plays the browser: opens the authorize page and follows its redirect to the loopback port. */
    static boolean browser(String url) {
        try {
            // The default client does not follow redirects, so the Location header of the
            // authorize response is read by hand.
            HttpResponse<Void> auth = http.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.discarding());
            String back = auth.headers().firstValue("Location").orElseThrow();
            // The redirect must point at the loopback address and port the service listens on.
            assertTrue(back.startsWith("http://127.0.0.1:5368"), back);
            // A fresh client each time: the loopback server of the last sign-in is gone.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(back)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Returning true tells the service a browser opened, so it waits for the loopback
            // callback.
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every call builds a new TokenStore over the same session.json, so a later store reads what
     * an earlier service saved.
     */
    TokenStore store() {
        return new TokenStore(dir.resolve("session.json"));
    }

    /**
     * Waits up to 20 seconds for the future to fail and returns the cause as an AuthException. A
     * future that completes normally fails the test.
     */
    static AuthException authFailure(CompletableFuture<MinecraftAccount> f) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> f.get(20, TimeUnit.SECONDS));
        return assertInstanceOf(AuthException.class, e.getCause());
    }

    @Test
    void deviceCodeSignInWaitsForTheVerificationPageThenSavesTheSession() throws Exception {
        TokenStore store = store();
        LinkedBlockingQueue<SignInPrompt> prompts = new LinkedBlockingQueue<>();
        // The predicate reports that no browser opened, so the service must offer a device code
        // and keep polling until the verification page is visited.
        CompletableFuture<MinecraftAccount> f = new RealMicrosoftAuthService(store, url -> false).signIn(prompts::add);

        SignInPrompt p = prompts.poll(10, TimeUnit.SECONDS);
        assertEquals(SignInPrompt.Kind.DEVICE_CODE, p.getKind());
        Thread.sleep(2500); // at least one poll answered authorization_pending
        assertFalse(f.isDone());
        DeviceCodeInfo info = p.getDeviceCode();
        // Acts as the player approving the sign-in by opening the verification URI with the user
        // code.
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(
                URI.create(info.getVerificationUri() + "?code=" + info.getUserCode())).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());

        MinecraftAccount acct = f.get(20, TimeUnit.SECONDS);
        assertEquals(AuthHosts.playerName, acct.getUsername());
        assertEquals(AuthParsers.dashUuid(AuthHosts.PLAYER_UUID), acct.getUuid());
        assertFalse(acct.isOffline());
        // The stored Minecraft token must equal the account's token, a refresh token must be
        // stored too, and the file must be readable and writable by the owner only.
        assertEquals(acct.getAccessToken(), store.loadCachedSession().mcAccessToken);
        assertNotNull(store.loadRefreshToken());
        assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(dir.resolve("session.json"))));
    }

    @Test
    void browserSignInRestoresFromCacheThenFromRefreshAndDropsARefusedRefresh() throws Exception {
        TokenStore store = store();
        List<SignInPrompt> prompts = new ArrayList<>();
        RealMicrosoftAuthService service = new RealMicrosoftAuthService(store, RealMicrosoftAuthServiceTest::browser);
        // With an empty store, restoreSession completes with null instead of failing.
        assertNull(service.restoreSession().get(10, TimeUnit.SECONDS), "nothing stored yet");

        MinecraftAccount acct = service.signIn(prompts::add).get(20, TimeUnit.SECONDS);
        assertEquals(SignInPrompt.Kind.BROWSER, prompts.get(0).getKind());
        assertEquals(AuthHosts.playerName, acct.getUsername());

        // A fresh start reuses the cached Minecraft token.
        MinecraftAccount cached = new RealMicrosoftAuthService(store, url -> false).restoreSession().get(10, TimeUnit.SECONDS);
        assertEquals(acct.getAccessToken(), cached.getAccessToken());

        // An expired cache goes through the refresh grant and the whole chain again.
        String refresh = store.loadRefreshToken();
        // Rewrites the session with an expiry one minute in the past, which forces restoreSession
        // past the cache to the refresh grant.
        store.saveSession(refresh, "stale", Instant.now().minusSeconds(60), acct.getUuid(), acct.getUsername());
        MinecraftAccount refreshed = new RealMicrosoftAuthService(store, url -> false).restoreSession().get(20, TimeUnit.SECONDS);
        assertEquals(acct.getUuid(), refreshed.getUuid());
        assertNotEquals("stale", refreshed.getAccessToken());
        assertEquals(refreshed.getAccessToken(), store.loadCachedSession().mcAccessToken);
        // The refresh grant rotates the refresh token, so the stored token must differ from the
        // one used.
        assertNotEquals(refresh, store.loadRefreshToken());

        // A refresh token Microsoft refuses clears the stored session.
        AuthHosts.refuseRefresh = true;
        // A stale cache again, with the current refresh token, so the refused refresh is the path
        // taken. The failure must also delete the stored session.
        store.saveSession(store.loadRefreshToken(), "stale", Instant.now().minusSeconds(60), acct.getUuid(), acct.getUsername());
        authFailure(new RealMicrosoftAuthService(store, url -> false).restoreSession());
        assertFalse(store.hasSession());
    }

    @Test
    void xstsChildAccountAndMissingGameSurfaceTheirMessages() throws Exception {
        RealMicrosoftAuthService service = new RealMicrosoftAuthService(store(), RealMicrosoftAuthServiceTest::browser);
        // The XSTS step answers with this error code. The resulting AuthException must carry
        // exactly the message AuthParsers maps it to, and it must not be recoverable.
        AuthHosts.xstsError = 2148916238L;
        AuthException child = authFailure(service.signIn(MicrosoftAuthService.NO_PROMPT));
        assertEquals(AuthParsers.xstsErrorMessage(2148916238L), child.getMessage());
        assertFalse(child.isRecoverable());

        AuthHosts.xstsError = 0;
        AuthHosts.ownsGame = false;
        AuthException noGame = authFailure(service.signIn(MicrosoftAuthService.NO_PROMPT));
        assertTrue(noGame.getMessage().contains("does not own Minecraft"), noGame.getMessage());
        // A failed sign-in stores nothing: a fresh store over the same file finds no session.
        assertFalse(store().hasSession());
    }

    @Test
    void cancelStopsTheBrowserWaitAndTheDeviceCodePolling() throws Exception {
        // Runs once with a browser that opens, which leaves the service waiting on the loopback,
        // and once without, which leaves it polling the device code.
        for (Predicate<String> opened : List.<Predicate<String>>of(url -> true, url -> false)) {
            LinkedBlockingQueue<SignInPrompt> prompts = new LinkedBlockingQueue<>();
            RealMicrosoftAuthService service = new RealMicrosoftAuthService(store(), opened);
            CompletableFuture<MinecraftAccount> f = service.signIn(prompts::add);
            // Waiting for the first prompt makes sure the flow has started before cancel is
            // called.
            assertNotNull(prompts.poll(10, TimeUnit.SECONDS));
            service.cancel();
            assertEquals("Sign-in cancelled", authFailure(f).getMessage());
            // The pause gives the cancelled flow time to release its port. Binding the first
            // loopback port afterwards proves the listener was closed.
            Thread.sleep(300);
            try (ServerSocket s = new ServerSocket(AuthConfig.LOOPBACK_PORTS[0])) {
                assertTrue(s.isBound(), "loopback server closed");
            }
        }
        assertFalse(store().hasSession());
    }

    @Test
    void signInFailsWithLoopbackUnavailableWhenEveryPortIsTaken() throws Exception {
        List<ServerSocket> taken = new ArrayList<>();
        try {
            for (int port : AuthConfig.LOOPBACK_PORTS) {
                // Takes every configured loopback port on the loopback address, so the service
                // finds none free.
                taken.add(new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()));
            }
            CompletableFuture<MinecraftAccount> f =
                    new RealMicrosoftAuthService(store(), url -> fail("no browser without a port")).signIn(MicrosoftAuthService.NO_PROMPT);
            ExecutionException e = assertThrows(ExecutionException.class, () -> f.get(10, TimeUnit.SECONDS));
            // The failure is PkceAuthFlow's own exception type, not an AuthException.
            assertInstanceOf(PkceAuthFlow.LoopbackUnavailableException.class, e.getCause());
        } finally {
            // Ports are released even when an assertion fails, so later tests can bind them.
            for (ServerSocket s : taken) {
                s.close();
            }
        }
    }
}

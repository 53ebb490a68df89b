package gg.miletec.launcher.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browser leg of the sign-in: an authorization-code request with PKCE (S256) whose redirect
 * comes back to a small HTTP server on the loopback interface. {@link #start()} binds the first
 * free port of {@link AuthConfig#LOOPBACK_PORTS}; {@link #awaitCode()} waits for the browser to
 * arrive there and returns the authorization code once the state matches. The verifier, state
 * and code are never logged.
 */
public final class PkceAuthFlow implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PkceAuthFlow.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** None of the loopback ports could be bound, so the redirect has nowhere to arrive. */
    public static final class LoopbackUnavailableException extends IOException {
        public LoopbackUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String codeVerifier = randomUrlSafe(32);
    private final String state = randomUrlSafe(16);
    private final CompletableFuture<AuthParsers.RedirectResult> redirect = new CompletableFuture<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final HttpServer server;
    private final int port;

    private PkceAuthFlow(HttpServer server) {
        this.server = server;
        this.port = server.getAddress().getPort();
        server.createContext(AuthConfig.REDIRECT_PATH, this::handleRedirect);
        server.start();
    }

    /** Binds the loopback server on the first free port and starts listening. */
    public static PkceAuthFlow start() throws LoopbackUnavailableException {
        IOException last = null;
        for (int p : AuthConfig.LOOPBACK_PORTS) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
                LOG.info("Sign-in redirect listener on loopback port {}", p);
                return new PkceAuthFlow(s);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new LoopbackUnavailableException("No free loopback port for the sign-in redirect", last);
    }

    /** The redirect URI registered for this flow's port. */
    public String getRedirectUri() {
        return "http://127.0.0.1:" + port + AuthConfig.REDIRECT_PATH;
    }

    /** The PKCE verifier the token exchange must present. Never logged. */
    public String getCodeVerifier() {
        return codeVerifier;
    }

    /** Microsoft's authorize URL for this flow (code response, S256 challenge, random state). */
    public String getAuthorizeUrl() {
        return AuthConfig.AUTHORIZE_URL
                + "?client_id=" + enc(AuthConfig.CLIENT_ID)
                + "&response_type=code"
                + "&redirect_uri=" + enc(getRedirectUri())
                + "&response_mode=query"
                + "&scope=" + enc(AuthConfig.SCOPE)
                + "&state=" + enc(state)
                + "&code_challenge=" + enc(challenge(codeVerifier))
                + "&code_challenge_method=S256"
                + "&prompt=select_account";
    }

    /**
     * Blocks until the browser reaches the redirect URI and returns the authorization code.
     *
     * @throws AuthException on a denial, an error redirect, a state mismatch or after {@link #close()}
     */
    public String awaitCode() throws InterruptedException {
        AuthParsers.RedirectResult r;
        try {
            r = redirect.get();
        } catch (ExecutionException | CancellationException e) {
            throw new AuthException("Sign-in cancelled", true, e);
        }
        if (r.state == null || !r.state.equals(state)) {
            throw new AuthException("The sign-in response did not match this request. Please try again.", true);
        }
        if (r.isUserDenied()) {
            throw new AuthException("Sign-in was declined in the browser.", true);
        }
        if (r.isError() || r.code == null || r.code.isEmpty()) {
            String why = r.errorDescription != null && !r.errorDescription.isBlank() ? r.errorDescription : r.error;
            throw new AuthException("Microsoft sign-in failed: " + (why != null ? why : "no authorization code") + ".", true);
        }
        return r.code;
    }

    /** Stops the loopback server; a pending {@link #awaitCode()} ends as cancelled. */
    @Override
    public void close() {
        redirect.cancel(false);
        if (!closed.getAndSet(true)) {
            server.stop(0);
        }
    }

    private void handleRedirect(HttpExchange ex) throws IOException {
        AuthParsers.RedirectResult r;
        try {
            r = AuthParsers.parseRedirectQuery(ex.getRequestURI().getRawQuery());
        } catch (IllegalArgumentException e) {
            r = new AuthParsers.RedirectResult(null, null, "invalid_request", "malformed redirect");
        }
        String page = r.isError() || r.code == null
                ? "Sign-in did not complete. You can close this tab and return to the launcher."
                : "Signed in. You can close this tab and return to the launcher.";
        byte[] body = ("<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign-in</title></head>"
                + "<body><p>" + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        // Only the first redirect counts; a reload of the tab changes nothing.
        redirect.complete(r);
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String randomUrlSafe(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}

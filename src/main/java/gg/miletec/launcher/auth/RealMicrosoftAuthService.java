/*
 * Signs a player in to Minecraft through Microsoft and keeps the session for later starts. signIn
 * gives each attempt its own daemon worker, which binds a PkceAuthFlow and then either waits for
 * the browser redirect or polls the device-code endpoint. It then hands the Microsoft token to
 * completeChain, which walks Xbox Live, XSTS, the Minecraft login and the profile, and saves the
 * result in the TokenStore. restoreSession reuses a cached Minecraft token while it is still
 * fresh, otherwise it redeems the stored refresh token through the same chain. The field current
 * holds the one attempt in flight, which a new signIn or cancel() tears down.
 */
package gg.miletec.launcher.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.miletec.launcher.settings.TokenStore;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The real Microsoft sign-in: a browser authorization-code flow with PKCE, or the device-code
 * flow when no browser can be opened, then Xbox Live, XSTS and Minecraft services, each response
 * read by {@link AuthParsers}. The session is kept in the {@link TokenStore} so a later start
 * signs in silently. All work runs on a background thread; tokens are never logged.
 */
public class RealMicrosoftAuthService implements MicrosoftAuthService {

    private static final Logger LOG = LoggerFactory.getLogger(RealMicrosoftAuthService.class);

    /** A cached Minecraft token this close to its expiry is refreshed instead of reused. */
    private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(5);
    /**
     * Per-request timeout for every call sent through post and for the profile GET; the client's
     * 15-second connect timeout applies on top of it.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final TokenStore tokenStore;
    private final Predicate<String> browser;
    /**
     * Redirects are not followed, so any 3xx answer from an endpoint comes back as the response
     * itself.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** The sign-in now in flight, if any. */
    private volatile Attempt current;

    public RealMicrosoftAuthService(TokenStore tokenStore) {
        // BrowserLauncher::open decides which leg runs: true leads to the browser redirect, false
        // to the device-code flow.
        this(tokenStore, BrowserLauncher::open);
    }

    /** @param browser opens a URL for the player; false when no browser could be opened */
    RealMicrosoftAuthService(TokenStore tokenStore, Predicate<String> browser) {
        this.tokenStore = tokenStore;
        this.browser = browser;
    }

    /** One interactive sign-in: its future, its worker thread and its loopback flow. */
    private static final class Attempt {
        final CompletableFuture<MinecraftAccount> future = new CompletableFuture<>();
        volatile boolean cancelled;
        volatile Thread worker;
        volatile PkceAuthFlow flow;
    }

    @Override
    public CompletableFuture<MinecraftAccount> signIn(Consumer<SignInPrompt> prompt) {
        Attempt a = new Attempt();
        // Only one interactive attempt is tracked: an earlier one is cancelled, and its future
        // fails with "Sign-in cancelled", before this one becomes current.
        Attempt previous = current;
        if (previous != null) {
            cancel(previous);
        }
        current = a;
        Thread t = new Thread(() -> {
            try {
                a.future.complete(interactiveSignIn(a, prompt));
            } catch (Throwable e) {
                // A failure caused by cancel(), such as an InterruptedException from sleep, is
                // reported as the same cancelled AuthException; if cancel() already completed the
                // future, this call has no effect.
                a.future.completeExceptionally(a.cancelled ? cancelled(e) : e);
            } finally {
                // The loopback server is closed on every outcome; a second close is harmless
                // because PkceAuthFlow stops its server only once.
                PkceAuthFlow f = a.flow;
                if (f != null) {
                    f.close();
                }
                // Clears current only if no newer attempt has replaced this one, so a finishing
                // old worker cannot drop the new attempt.
                if (current == a) {
                    current = null;
                }
            }
        }, "microsoft-sign-in");
        // Daemon, so a pending sign-in does not keep the JVM alive at exit.
        t.setDaemon(true);
        a.worker = t;
        t.start();
        return a.future;
    }

    @Override
    public CompletableFuture<MinecraftAccount> restoreSession() {
        // Each restore gets a fresh daemon thread; restore() returns null when nothing is stored,
        // which completes the future with null instead of failing it.
        return CompletableFuture.supplyAsync(this::restore, r -> {
            Thread t = new Thread(r, "microsoft-session-restore");
            t.setDaemon(true);
            t.start();
        });
    }

    @Override
    public void cancel() {
        Attempt a = current;
        if (a != null) {
            cancel(a);
        }
    }

    @Override
    public void signOut() {
        tokenStore.clear();
        LOG.info("Signed out");
    }

    private void cancel(Attempt a) {
        LOG.info("Microsoft sign-in cancelled");
        // The flag is set first so the worker's checks and its catch see it. Closing the flow ends
        // a blocked awaitCode, and the interrupt wakes the device-code sleep. Completing the
        // future here lets the caller see the cancellation at once, even before the worker
        // notices.
        a.cancelled = true;
        PkceAuthFlow f = a.flow;
        if (f != null) {
            f.close();
        }
        Thread w = a.worker;
        if (w != null) {
            w.interrupt();
        }
        a.future.completeExceptionally(cancelled(null));
    }

    private static AuthException cancelled(Throwable cause) {
        return new AuthException("Sign-in cancelled", true, cause);
    }

    // -- the two interactive legs ---------------------------------------------

    private MinecraftAccount interactiveSignIn(Attempt a, Consumer<SignInPrompt> prompt)
            throws IOException, InterruptedException {
        // Binding the loopback port comes first; no free port fails the sign-in with
        // LoopbackUnavailableException.
        PkceAuthFlow flow = PkceAuthFlow.start();
        // Stored before the check below: a cancel() racing with start() either finds this flow and
        // closes it, or sets the flag the check then sees.
        a.flow = flow;
        if (a.cancelled) {
            throw cancelled(null);
        }
        AuthParsers.MsaToken msa;
        // When no browser opens, the authorize URL goes unused and the device-code flow takes
        // over.
        if (browser.test(flow.getAuthorizeUrl())) {
            LOG.info("Browser opened for Microsoft sign-in; waiting for the redirect");
            prompt.accept(SignInPrompt.browser());
            String code = flow.awaitCode();
            // The server is no longer needed once the code is in hand. The redirect URI and
            // verifier are still read from the flow afterwards and must match the authorize
            // request for Microsoft to redeem the code.
            flow.close();
            msa = tokenRequest(form("client_id", AuthConfig.CLIENT_ID,
                    "grant_type", "authorization_code",
                    "code", code,
                    "redirect_uri", flow.getRedirectUri(),
                    "code_verifier", flow.getCodeVerifier(),
                    "scope", AuthConfig.SCOPE));
        } else {
            flow.close();
            LOG.info("No browser could be opened; using the device-code sign-in");
            msa = deviceCodeSignIn(a, prompt);
        }
        return completeChain(a, msa);
    }

    private AuthParsers.MsaToken deviceCodeSignIn(Attempt a, Consumer<SignInPrompt> prompt)
            throws IOException, InterruptedException {
        HttpResponse<String> dc = post(AuthConfig.DEVICE_CODE_URL,
                form("client_id", AuthConfig.CLIENT_ID, "scope", AuthConfig.SCOPE), true);
        if (dc.statusCode() != 200) {
            throw new AuthException(AuthParsers.msaErrorDescription(dc.body()), true);
        }
        DeviceCodeInfo info = AuthParsers.parseDeviceCode(dc.body());
        prompt.accept(SignInPrompt.deviceCode(info));

        // The interval is clamped to at least one second, e.g. a reported 0 gives 1000 ms and 5
        // gives 5000 ms; the deadline is the code's lifetime counted from now.
        long intervalMs = Math.max(1, info.getIntervalSeconds()) * 1000L;
        Instant deadline = Instant.now().plusSeconds(info.getExpiresInSeconds());
        String pollBody = form("client_id", AuthConfig.CLIENT_ID,
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                "device_code", info.getDeviceCode());
        while (true) {
            // Sleeping before each poll keeps to the server's interval, and this is where an
            // interrupt from cancel() ends the loop.
            Thread.sleep(intervalMs);
            if (a.cancelled) {
                throw cancelled(null);
            }
            if (Instant.now().isAfter(deadline)) {
                throw new AuthException("The sign-in code expired. Please try again.", true);
            }
            HttpResponse<String> r = post(AuthConfig.TOKEN_URL, pollBody, true);
            if (r.statusCode() == 200) {
                return AuthParsers.parseMsaToken(r.body());
            }
            switch (AuthParsers.parseMsaPollError(r.body())) {
                case AUTHORIZATION_PENDING:
                    break;
                case SLOW_DOWN:
                    // slow_down lengthens every later wait, e.g. 5000 ms becomes 10000 ms, then
                    // 15000 ms on a second slow_down.
                    intervalMs += 5000;
                    break;
                // An expired code is marked recoverable because a new attempt gets a new code; any
                // other error value is treated as not recoverable.
                case EXPIRED_TOKEN:
                    throw new AuthException(AuthParsers.msaErrorDescription(r.body()), true);
                default:
                    throw new AuthException(AuthParsers.msaErrorDescription(r.body()), false);
            }
        }
    }

    // -- restore ----------------------------------------------------------------

    private MinecraftAccount restore() {
        TokenStore.CachedSession cached = tokenStore.loadCachedSession();
        // The cached token is reused only if it has a username and stays valid for more than five
        // minutes; a token expiring in four minutes goes on to the refresh grant.
        if (cached != null && cached.username != null
                && cached.mcExpiresAt.isAfter(Instant.now().plus(EXPIRY_MARGIN))) {
            LOG.info("Restored cached Minecraft session for {}", cached.username);
            return new MinecraftAccount(cached.username, cached.uuid, cached.mcAccessToken, false);
        }
        String refresh = tokenStore.loadRefreshToken();
        // Without a refresh token there is no saved session, and the future completes with null.
        if (refresh == null) {
            return null;
        }
        try {
            HttpResponse<String> r = post(AuthConfig.TOKEN_URL, form("client_id", AuthConfig.CLIENT_ID,
                    "grant_type", "refresh_token",
                    "refresh_token", refresh,
                    "scope", AuthConfig.SCOPE), true);
            if (r.statusCode() == 400 || r.statusCode() == 401) {
                // Microsoft refused the stored token (revoked, expired or consent withdrawn).
                LOG.warn("Stored refresh token was refused; clearing the saved session");
                tokenStore.clear();
                throw new AuthException("Your saved sign-in has expired. Please sign in again.", true);
            }
            if (r.statusCode() != 200) {
                throw new AuthException("Microsoft sign-in is unavailable right now (HTTP "
                        + r.statusCode() + "). Please try again later.", true);
            }
            AuthParsers.MsaToken msa = AuthParsers.parseMsaToken(r.body());
            if (msa.refreshToken == null) {
                // The refresh grant may omit a new refresh token; the stored one stays valid.
                msa = new AuthParsers.MsaToken(msa.accessToken, refresh, msa.expiresAt);
            }
            // A null attempt skips the cancellation check in completeChain.
            return completeChain(null, msa);
        } catch (IOException e) {
            // The store is kept: a network failure says nothing about the token.
            throw new CompletionException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so later code on this thread still
            // sees it.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        }
    }

    // -- Xbox Live, XSTS, Minecraft -------------------------------------------

    /** Runs the rest of the chain from a Microsoft token, saves the session and returns the account. */
    private MinecraftAccount completeChain(Attempt a, AuthParsers.MsaToken msa)
            throws IOException, InterruptedException {
        // Step one trades the Microsoft access token, sent with the d= prefix, for an Xbox Live
        // user token.
        JsonObject xblProps = new JsonObject();
        xblProps.addProperty("AuthMethod", "RPS");
        xblProps.addProperty("SiteName", "user.auth.xboxlive.com");
        xblProps.addProperty("RpsTicket", "d=" + msa.accessToken);
        AuthParsers.XboxToken xbl = AuthParsers.parseXbl(
                post(AuthConfig.XBL_AUTH_URL, xboxRequest(xblProps, "http://auth.xboxlive.com"), false).body());

        // Step two exchanges that user token for an XSTS token issued to the Minecraft relying
        // party.
        JsonObject xstsProps = new JsonObject();
        xstsProps.addProperty("SandboxId", "RETAIL");
        JsonArray userTokens = new JsonArray();
        userTokens.add(xbl.token);
        xstsProps.add("UserTokens", userTokens);
        AuthParsers.XboxToken xsts = AuthParsers.parseXsts(
                post(AuthConfig.XSTS_AUTH_URL, xboxRequest(xstsProps, AuthConfig.XSTS_RELYING_PARTY), false).body());

        JsonObject login = new JsonObject();
        // Minecraft's login takes the XSTS user hash and token joined as XBL3.0 x=hash;token.
        login.addProperty("identityToken", "XBL3.0 x=" + xsts.userHash + ";" + xsts.token);
        AuthParsers.McToken mc = AuthParsers.parseMcToken(
                post(AuthConfig.MC_LOGIN_URL, login.toString(), false).body());

        // The profile needs a GET, which post() cannot send, so the request is built here with the
        // same timeout and the Minecraft bearer token.
        HttpResponse<String> profile = client.send(HttpRequest.newBuilder(URI.create(AuthConfig.MC_PROFILE_URL))
                        .timeout(REQUEST_TIMEOUT)
                        .header("Authorization", "Bearer " + mc.accessToken)
                        .header("Accept", "application/json")
                        .GET().build(),
                HttpResponse.BodyHandlers.ofString());
        AuthParsers.McProfile p = AuthParsers.parseProfile(profile.body());

        // A cancel that arrived during the network calls is checked once more before anything is
        // saved, so a cancelled attempt writes no session.
        if (a != null && a.cancelled) {
            throw cancelled(null);
        }
        String uuid = AuthParsers.dashUuid(p.id);
        // The refresh token serves later restores; the Minecraft token and its expiry feed the
        // quick path in restore().
        tokenStore.saveSession(msa.refreshToken, mc.accessToken, mc.expiresAt, uuid, p.name);
        LOG.info("Signed in to Minecraft as {}", p.name);
        return new MinecraftAccount(p.name, uuid, mc.accessToken, false);
    }

    /** Exchanges a grant at Microsoft's token endpoint; a refusal carries Microsoft's own reason. */
    private AuthParsers.MsaToken tokenRequest(String formBody) throws IOException, InterruptedException {
        HttpResponse<String> r = post(AuthConfig.TOKEN_URL, formBody, true);
        if (r.statusCode() != 200) {
            // Any refusal of a grant here is marked not recoverable, unlike the expired-code case
            // in device-code polling.
            throw new AuthException(AuthParsers.msaErrorDescription(r.body()), false);
        }
        return AuthParsers.parseMsaToken(r.body());
    }

    /**
     * The Xbox Live and XSTS steps share this request shape and differ only in their properties
     * and relying party.
     */
    private static String xboxRequest(JsonObject properties, String relyingParty) {
        JsonObject o = new JsonObject();
        o.add("Properties", properties);
        o.addProperty("RelyingParty", relyingParty);
        o.addProperty("TokenType", "JWT");
        return o.toString();
    }

    private HttpResponse<String> post(String url, String body, boolean formEncoded)
            throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", formEncoded ? "application/x-www-form-urlencoded" : "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /** Encodes name/value pairs as an application/x-www-form-urlencoded body. */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // Pairs are read two at a time and a trailing odd name is dropped. Names and values are
        // percent-encoded in UTF-8, e.g. form("a","x y","b","1") gives a=x+y&b=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}

// Stand-in for Microsoft sign-in, Xbox Live (user + XSTS) and Minecraft services' login and profile.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One stand-in account signs in through every step of the chain. Each step issues random tokens
 * and accepts only a token the step before issued: device code (approved by opening the
 * verification page with the user code), authorization code with PKCE (the authorize page
 * redirects at once to the loopback redirect URI), refresh token, Xbox user token, XSTS token,
 * Minecraft token. Test hooks are the public fields.
 */
public final class AuthHosts {

    /** Name of the stand-in account's Minecraft profile. */
    public static volatile String playerName = "StandInPlayer";
    /** Undashed UUID of the stand-in profile. */
    public static final String PLAYER_UUID = UUID.randomUUID().toString().replace("-", "");
    /** Non-zero: XSTS refuses with this XErr code (e.g. 2148916238, a child account). */
    public static volatile long xstsError = 0;
    /** False: the profile answers that the account owns no Minecraft: Java Edition. */
    public static volatile boolean ownsGame = true;
    /** True: every refresh token is refused as invalid_grant. */
    public static volatile boolean refuseRefresh = false;
    /** Seconds between device-code polls that the device-code answer asks for. */
    public static volatile int deviceIntervalSeconds = 5;

    private static final String MS = "https://login.microsoftonline.com";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A device code, the user code shown for it and whether the page approved it. */
    private static final class DeviceGrant {
        final String userCode;
        final long expiresAt;
        volatile boolean approved;

        DeviceGrant(String userCode, long expiresAt) {
            this.userCode = userCode;
            this.expiresAt = expiresAt;
        }
    }

    /** An authorization code, bound to its redirect URI, PKCE challenge and client. */
    private record CodeGrant(String redirectUri, String challenge, String clientId) {
    }

    /**
     * None of these maps is pruned by time, and only device codes carry an expiry. Access, Xbox,
     * XSTS and Minecraft tokens therefore stay accepted for the whole run, unlike the real
     * services, where each token stops working after the lifetime its response states.
     */
    private static final Map<String, DeviceGrant> DEVICE_CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> USER_CODES = new ConcurrentHashMap<>(); // user code -> device code
    private static final Map<String, CodeGrant> AUTH_CODES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REFRESH_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> XBL_TOKENS = new ConcurrentHashMap<>(); // token -> uhs
    private static final Map<String, String> XSTS_TOKENS = new ConcurrentHashMap<>(); // token -> uhs
    private static final Map<String, Boolean> MC_TOKENS = new ConcurrentHashMap<>();

    private AuthHosts() {
    }

    /** Adds the four sign-in hosts to the stand-in server's host table. */
    public static void register(Map<String, HttpHandler> hosts) {
        hosts.put("login.microsoftonline.com", AuthHosts::microsoft);
        hosts.put("user.auth.xboxlive.com", AuthHosts::xboxUser);
        hosts.put("xsts.auth.xboxlive.com", AuthHosts::xsts);
        hosts.put("api.minecraftservices.com", AuthHosts::minecraft);
    }

    // -- login.microsoftonline.com ----------------------------------------------

    private static void microsoft(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/oauth2/v2.0/devicecode") && isPost(ex)) {
            Map<String, String> f = query(body(ex));
            if (blank(f.get("client_id")) || blank(f.get("scope"))) {
                json(ex, 400, error("invalid_request", "client_id and scope are required."));
                return;
            }
            String device = token();
            String user = userCode();
            DEVICE_CODES.put(device, new DeviceGrant(user, System.currentTimeMillis() + 900_000));
            USER_CODES.put(user, device);
            String uri = MS + "/device";
            json(ex, 200, Json.obj("device_code", device, "user_code", user, "verification_uri", uri,
                    "expires_in", 900, "interval", deviceIntervalSeconds,
                    "message", "To sign in, open " + uri + " and enter the code " + user + "."));
        } else if (path.equals("/device")) {
            devicePage(ex);
        } else if (path.endsWith("/oauth2/v2.0/authorize")) {
            authorize(ex);
        } else if (path.endsWith("/oauth2/v2.0/token") && isPost(ex)) {
            tokenEndpoint(ex, query(body(ex)));
        } else {
            json(ex, 404, error("not_found", "No such endpoint."));
        }
    }

    /** The verification page: a form for the user code; opening it with a known code approves it. */
    private static void devicePage(HttpExchange ex) throws IOException {
        String code = query(ex.getRequestURI().getRawQuery()).get("code");
        String device = code == null ? null : USER_CODES.remove(code.trim().toUpperCase());
        String msg;
        int status = 200;
        if (code == null) {
            msg = "<form method=\"get\">Enter the code shown in the app: <input name=\"code\">"
                    + "<button>Next</button></form>";
        } else if (device != null && DEVICE_CODES.containsKey(device)) {
            // Opening the page with a known user code approves it at once, with no account sign-in
            // or consent step. On the real Microsoft verification page, the user must sign in
            // before the device code is granted.
            DEVICE_CODES.get(device).approved = true;
            msg = "Signed in as " + playerName + ". You can return to the app.";
        } else {
            status = 400;
            msg = "That code is not valid or has expired.";
        }
        send(ex, status, "text/html; charset=utf-8", "<!doctype html><html><body><p>" + msg + "</p></body></html>");
    }

    /** The account is signed in at once: redirect back with a fresh code and the same state. */
    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (redirect == null || !(redirect.startsWith("http://127.0.0.1:") || redirect.startsWith("http://localhost:"))) {
            send(ex, 400, "text/plain", "redirect_uri must be a loopback address");
            return;
        }
        String state = q.get("state");
        String params;
        if (!"code".equals(q.get("response_type")) || blank(q.get("client_id"))
                || blank(q.get("code_challenge")) || !"S256".equals(q.get("code_challenge_method"))) {
            params = "error=invalid_request&error_description="
                    + enc("A code request with an S256 code_challenge is required.");
        } else {
            String code = token();
            AUTH_CODES.put(code, new CodeGrant(redirect, q.get("code_challenge"), q.get("client_id")));
            params = "code=" + enc(code);
        }
        if (state != null) {
            params += "&state=" + enc(state);
        }
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + params);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void tokenEndpoint(HttpExchange ex, Map<String, String> f) throws IOException {
        String grant = String.valueOf(f.get("grant_type"));
        if (blank(f.get("client_id"))) {
            json(ex, 400, error("invalid_client", "client_id is required."));
        } else if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            DeviceGrant g = f.get("device_code") == null ? null : DEVICE_CODES.get(f.get("device_code"));
            if (g == null) {
                json(ex, 400, error("invalid_grant", "The device code is not valid."));
            } else if (System.currentTimeMillis() > g.expiresAt) {
                DEVICE_CODES.remove(f.get("device_code"));
                json(ex, 400, error("expired_token", "The device code has expired."));
            } else if (!g.approved) {
                json(ex, 400, error("authorization_pending", "The user has not finished signing in."));
            } else {
                DEVICE_CODES.remove(f.get("device_code"));
                json(ex, 200, issueMsTokens());
            }
        } else if (grant.equals("authorization_code")) {
            CodeGrant g = f.get("code") == null ? null : AUTH_CODES.remove(f.get("code"));
            if (g == null || !g.redirectUri.equals(f.get("redirect_uri")) || !g.clientId.equals(f.get("client_id"))) {
                json(ex, 400, error("invalid_grant", "The authorization code is not valid for this request."));
            } else if (f.get("code_verifier") == null || !g.challenge.equals(s256(f.get("code_verifier")))) {
                json(ex, 400, error("invalid_grant", "The code_verifier does not match the code_challenge."));
            } else {
                json(ex, 200, issueMsTokens());
            }
        } else if (grant.equals("refresh_token")) {
            String rt = f.get("refresh_token");
            if (refuseRefresh || rt == null || REFRESH_TOKENS.remove(rt) == null) {
                json(ex, 400, error("invalid_grant", "The refresh token has expired or was revoked."));
            } else {
                json(ex, 200, issueMsTokens());
            }
        } else {
            json(ex, 400, error("unsupported_grant_type", "Unsupported grant_type."));
        }
    }

    private static Json issueMsTokens() {
        String access = token();
        String refresh = token();
        MS_TOKENS.put(access, true);
        REFRESH_TOKENS.put(refresh, true);
        return Json.obj("token_type", "Bearer", "scope", "XboxLive.signin offline_access", "expires_in", 3600,
                "access_token", access, "refresh_token", refresh);
    }

    // -- Xbox Live ----------------------------------------------------------------

    private static void xboxUser(HttpExchange ex) throws IOException {
        if (!isPost(ex) || !ex.getRequestURI().getPath().equals("/user/authenticate")) {
            send(ex, 404, "text/plain", "");
            return;
        }
        String ticket = field(body(ex), "RpsTicket");
        if (ticket == null || !ticket.startsWith("d=") || !MS_TOKENS.containsKey(ticket.substring(2))) {
            send(ex, 401, "text/plain", "");
            return;
        }
        String xbl = token();
        String uhs = Long.toString(Math.abs(RANDOM.nextLong()));
        XBL_TOKENS.put(xbl, uhs);
        json(ex, 200, xboxToken(xbl, uhs));
    }

    private static void xsts(HttpExchange ex) throws IOException {
        if (!isPost(ex) || !ex.getRequestURI().getPath().equals("/xsts/authorize")) {
            send(ex, 404, "text/plain", "");
            return;
        }
        String b = body(ex);
        Matcher m = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(b);
        String uhs = m.find() ? XBL_TOKENS.get(m.group(1)) : null;
        if (uhs == null || !"rp://api.minecraftservices.com/".equals(field(b, "RelyingParty"))) {
            send(ex, 401, "text/plain", "");
            return;
        }
        if (xstsError != 0) {
            json(ex, 401, Json.obj("Identity", "0", "XErr", xstsError, "Message", ""));
            return;
        }
        String xsts = token();
        XSTS_TOKENS.put(xsts, uhs);
        json(ex, 200, xboxToken(xsts, uhs));
    }

    private static Json xboxToken(String token, String uhs) {
        // The reply has no NotAfter expiry field, unlike real Xbox Live token responses, which
        // carry one next to IssueInstant.
        return Json.obj("IssueInstant", java.time.Instant.now().toString(), "Token", token,
                "DisplayClaims", Json.obj("xui", Json.arr(Json.obj("uhs", uhs))));
    }

    // -- api.minecraftservices.com ------------------------------------------------

    private static void minecraft(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/authentication/login_with_xbox") && isPost(ex)) {
            Matcher m = Pattern.compile("^XBL3\\.0 x=([^;]*);(.*)$").matcher(String.valueOf(field(body(ex), "identityToken")));
            if (!m.matches() || !m.group(1).equals(XSTS_TOKENS.get(m.group(2)))) {
                json(ex, 401, Json.obj("path", path, "error", "UnauthorizedOperationException"));
                return;
            }
            String mc = token();
            MC_TOKENS.put(mc, true);
            json(ex, 200, Json.obj("username", UUID.randomUUID().toString(), "roles", Json.arr(),
                    "access_token", mc, "token_type", "Bearer", "expires_in", 86400));
        } else if (path.equals("/minecraft/profile")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !MC_TOKENS.containsKey(auth.substring(7))) {
                json(ex, 401, Json.obj("path", path, "errorType", "UNAUTHORIZED"));
            } else if (!ownsGame) {
                json(ex, 404, Json.obj("path", path, "errorType", "NOT_FOUND", "error", "NOT_FOUND"));
            } else {
                json(ex, 200, Json.obj("id", PLAYER_UUID, "name", playerName, "skins", Json.arr(), "capes", Json.arr()));
            }
        } else {
            json(ex, 404, Json.obj("path", path, "errorType", "NOT_FOUND"));
        }
    }

    // -- helpers ------------------------------------------------------------------

    private static boolean isPost(HttpExchange ex) {
        return "POST".equalsIgnoreCase(ex.getRequestMethod());
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Decodes a query string or form body; the first value of a key wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** The string value of the first {@code "name": "..."} in a JSON body (values here hold no escapes). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Json error(String code, String description) {
        return Json.obj("error", code, "error_description", description);
    }

    private static void json(HttpExchange ex, int status, Json body) throws IOException {
        send(ex, status, "application/json", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        StandInServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String userCode() {
        String letters = "BCDFGHJKLMNPQRSTVWXZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(i == 4 ? "-" : "").append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return sb.toString();
    }

    private static String s256(String verifier) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

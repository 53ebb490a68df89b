package gg.miletec.launcher.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure, static response parsers for every step of the Microsoft -&gt; Xbox Live -&gt; XSTS -&gt;
 * Minecraft chain. Each method takes the raw JSON body of a single response and returns a
 * small value object, so the whole chain can be exercised by {@link AuthSelfCheck} without
 * any network. A {@link AuthException} thrown here always carries a user-readable message
 * and a {@code recoverable} flag.
 */
public final class AuthParsers {

    private AuthParsers() {
    }

    /** Tokens from the authorization-code or refresh-token exchange against the MS token endpoint. */
    public static final class MsaToken {
        public final String accessToken;
        public final String refreshToken; // may be null if the grant didn't return one
        public final Instant expiresAt;

        MsaToken(String accessToken, String refreshToken, Instant expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    /** State of a device-code polling attempt. */
    public enum MsaPollState { AUTHORIZATION_PENDING, SLOW_DOWN, EXPIRED_TOKEN, OTHER_ERROR }

    /**
     * Parse the success body of the MS authorization-code or refresh-token exchange. Both grants
     * return the same shape: {@code access_token}, {@code refresh_token} (when offline_access was
     * granted), {@code expires_in}.
     */
    public static MsaToken parseMsaToken(String body) {
        JsonObject o = obj(body);
        String access = str(o, "access_token");
        if (access == null) {
            // Marked recoverable, so the caller may retry.
            throw new AuthException("Microsoft did not return an access token.", true);
        }
        String refresh = str(o, "refresh_token");
        // A missing expires_in defaults to 3600 s. expiresAt is measured from parse time, so 3600
        // means one hour after this call.
        long expiresIn = o.has("expires_in") ? o.get("expires_in").getAsLong() : 3600;
        return new MsaToken(access, refresh, Instant.now().plusSeconds(expiresIn));
    }

    /** Map an MS token-endpoint error body to the device-code polling state it represents. */
    public static MsaPollState parseMsaPollError(String body) {
        JsonObject o = obj(body);
        String error = str(o, "error");
        // A body without "error" maps to OTHER_ERROR, as does any unrecognised code. A non-JSON
        // body throws from obj instead.
        if (error == null) {
            return MsaPollState.OTHER_ERROR;
        }
        switch (error) {
            case "authorization_pending": return MsaPollState.AUTHORIZATION_PENDING;
            case "slow_down":             return MsaPollState.SLOW_DOWN;
            case "expired_token":         return MsaPollState.EXPIRED_TOKEN;
            default:                      return MsaPollState.OTHER_ERROR;
        }
    }

    /**
     * Pull the most user-meaningful text out of a Microsoft token-endpoint error body. MS returns
     * {@code {"error":"invalid_scope","error_description":"One or more scopes are not configured for
     * the application: ..."}} on a refused token exchange; the {@code error_description} is written to
     * be shown to a person. We surface just its first line so the user sees WHY sign-in was refused
     * instead of a generic "sign-in failed".
     *
     * <p>Always returns a readable string. If the body isn't parseable JSON (or carries
     * neither field) we fall back to a generic message rather than leaking the raw body. Never logs or
     * mutates anything — it only formats an existing string for the UI.
     */
    public static String msaErrorDescription(String body) {
        // Example: "Scope refused.\nTrace: ..." yields "Scope refused.". With nl > 0 required, a
        // description starting with a newline is kept whole and trimmed instead of becoming empty.
        try {
            JsonObject o = obj(body);
            String desc = str(o, "error_description");
            if (desc != null) {
                int nl = desc.indexOf('\n');
                return (nl > 0 ? desc.substring(0, nl) : desc).trim();
            }
            String err = str(o, "error");
            return err != null ? err : "Microsoft sign-in was refused.";
        } catch (Exception e) {
            return "Microsoft sign-in was refused.";
        }
    }

    /**
     * Parse the device authorization response. Picks {@code verification_uri}, falling back to
     * {@code verification_url}.
     */
    public static DeviceCodeInfo parseDeviceCode(String body) {
        JsonObject o = obj(body);
        String deviceCode = str(o, "device_code");
        String userCode = str(o, "user_code");
        String uri = str(o, "verification_uri");
        if (uri == null) {
            uri = str(o, "verification_url");
        }
        // device_code, user_code and a verification URI are required; message may stay null.
        if (deviceCode == null || userCode == null || uri == null) {
            throw new AuthException("Microsoft returned an unexpected device-code response.", true);
        }
        // Defaults when absent: poll every 5 s, and the code lives 900 s.
        int interval = o.has("interval") ? o.get("interval").getAsInt() : 5;
        int expiresIn = o.has("expires_in") ? o.get("expires_in").getAsInt() : 900;
        String message = str(o, "message");
        return new DeviceCodeInfo(deviceCode, userCode, uri, interval, expiresIn, message);
    }

    /** The authorization-code redirect back from Microsoft (either the success or the error result). */
    public static final class RedirectResult {
        public final String code;              // null on error / user denial
        public final String state;             // echoed back from the request
        public final String error;             // null on success; e.g. "access_denied" on denial
        public final String errorDescription;  // may be null

        RedirectResult(String code, String state, String error, String errorDescription) {
            this.code = code;
            this.state = state;
            this.error = error;
            this.errorDescription = errorDescription;
        }

        public boolean isError() {
            return error != null;
        }

        /** True when the user declined on Microsoft's consent screen. */
        public boolean isUserDenied() {
            return "access_denied".equals(error);
        }
    }

    /** Parse the query string Microsoft appends to the redirect URI on success or failure. */
    public static RedirectResult parseRedirectQuery(String rawQuery) {
        // Any absent parameter leaves its field null.
        Map<String, String> params = parseQuery(rawQuery);
        return new RedirectResult(params.get("code"), params.get("state"),
                params.get("error"), params.get("error_description"));
    }

    /**
     * A leading '?' is stripped, and the first value of a repeated key wins. A pair without '='
     * maps to an empty value, and empty keys are dropped. Example: "?code=a%2Bb&code=x&state"
     * gives code "a+b" and state "". A malformed percent escape makes URLDecoder throw
     * IllegalArgumentException to the caller.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) {
            return out;
        }
        String q = rawQuery.startsWith("?") ? rawQuery.substring(1) : rawQuery;
        // split drops trailing empty pieces; the isEmpty check below handles "&&" in the middle.
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            String val = eq >= 0 ? pair.substring(eq + 1) : "";
            key = URLDecoder.decode(key, StandardCharsets.UTF_8);
            val = URLDecoder.decode(val, StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                out.putIfAbsent(key, val);
            }
        }
        return out;
    }

    /** Xbox Live user token, shared by the XBL and XSTS steps. */
    public static final class XboxToken {
        public final String token;
        public final String userHash;

        XboxToken(String token, String userHash) {
            this.token = token;
            this.userHash = userHash;
        }
    }

    /** Parse a user.authenticate (XBL) success body: {@code Token} + {@code DisplayClaims.xui[0].uhs}. */
    public static XboxToken parseXbl(String body) {
        JsonObject o = obj(body);
        String token = str(o, "Token");
        String uhs = extractUhs(o);
        if (token == null || uhs == null) {
            throw new AuthException("Xbox Live returned an unexpected response.", true);
        }
        return new XboxToken(token, uhs);
    }

    /**
     * Parse an xsts.authorize response. A failure carries an {@code XErr} code —
     * {@link #xstsErrorMessage(long)} turns that into a human-readable message.
     */
    public static XboxToken parseXsts(String body) {
        JsonObject o = obj(body);
        // XErr is checked before Token, so an error body never yields a token. The exception is
        // marked non-recoverable and carries the mapped message.
        if (o.has("XErr")) {
            long xerr = o.get("XErr").getAsLong();
            throw new AuthException(xstsErrorMessage(xerr), false);
        }
        String token = str(o, "Token");
        String uhs = extractUhs(o);
        if (token == null || uhs == null) {
            throw new AuthException("Xbox (XSTS) returned an unexpected response.", true);
        }
        return new XboxToken(token, uhs);
    }

    /** Map an XSTS {@code XErr} code to a human-readable reason (never raw JSON). */
    public static String xstsErrorMessage(long xerr) {
        // These codes exceed Integer.MAX_VALUE, hence the long parameter and the L suffixes.
        // Unlisted codes fall through to a generic message that includes the raw number.
        if (xerr == 2148916233L) {
            return "This Microsoft account has no Xbox profile. Sign in once at xbox.com to create one, then try again.";
        }
        if (xerr == 2148916238L) {
            return "This account is registered as a child and needs to be added to a Microsoft Family group before it can sign in.";
        }
        if (xerr == 2148916235L) {
            return "Xbox Live is not available in this account's region.";
        }
        if (xerr == 2148916236L || xerr == 2148916237L) {
            return "This account needs adult verification for Xbox Live before it can sign in.";
        }
        return "Xbox Live rejected the sign-in (code " + xerr + ").";
    }

    /**
     * Only the first xui entry is read. A missing DisplayClaims, a missing or empty xui, or a
     * missing uhs all give null.
     */
    private static String extractUhs(JsonObject o) {
        JsonObject claims = o.getAsJsonObject("DisplayClaims");
        if (claims == null) {
            return null;
        }
        JsonArray xui = claims.getAsJsonArray("xui");
        if (xui == null || xui.size() == 0) {
            return null;
        }
        JsonObject first = xui.get(0).getAsJsonObject();
        return str(first, "uhs");
    }

    /** A Minecraft access token + its expiry. */
    public static final class McToken {
        public final String accessToken;
        public final Instant expiresAt;

        McToken(String accessToken, Instant expiresAt) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
        }
    }

    /** Parse the login_with_xbox response. */
    public static McToken parseMcToken(String body) {
        JsonObject o = obj(body);
        String token = str(o, "access_token");
        if (token == null) {
            throw new AuthException("Minecraft services did not return an access token.", true);
        }
        // A missing expires_in defaults to 86400 s, one day from parse time.
        long expiresIn = o.has("expires_in") ? o.get("expires_in").getAsLong() : 86400;
        return new McToken(token, Instant.now().plusSeconds(expiresIn));
    }

    /** A Minecraft profile (undashed UUID + current name). */
    public static final class McProfile {
        /**
         * Pass this through dashUuid where the dashed form is needed.
         */
        public final String id;   // UNDASHED hex
        public final String name;

        McProfile(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Parse the profile response. A body without {@code id} or {@code name} is treated as the
     * account not owning Minecraft: Java Edition.
     */
    public static McProfile parseProfile(String body) {
        JsonObject o = obj(body);
        String id = str(o, "id");
        String name = str(o, "name");
        // This is non-recoverable, unlike the malformed-response errors, and AuthSelfCheck checks
        // that flag for the no-game case.
        if (id == null || name == null) {
            throw new AuthException("This Microsoft account does not own Minecraft: Java Edition.", false);
        }
        return new McProfile(id, name);
    }

    /** Insert dashes into an undashed 32-character UUID. Returns the input unchanged if it is not 32 characters long. */
    public static String dashUuid(String undashed) {
        // Only the length is checked, not hex content. Null comes back as null. Example:
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef, grouped
        // 8-4-4-4-12.
        if (undashed == null || undashed.length() != 32) {
            return undashed;
        }
        return undashed.substring(0, 8) + "-"
                + undashed.substring(8, 12) + "-"
                + undashed.substring(12, 16) + "-"
                + undashed.substring(16, 20) + "-"
                + undashed.substring(20, 32);
    }

    /**
     * Every parser goes through here, so any unparseable body becomes a recoverable AuthException.
     * The AuthException thrown inside is rethrown as is, keeping its message instead of
     * re-wrapping it.
     */
    private static JsonObject obj(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            if (!el.isJsonObject()) {
                throw new AuthException("Unexpected non-object JSON response.", true);
            }
            return el.getAsJsonObject();
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthException("Could not parse a response from the auth server.", true, e);
        }
    }

    /**
     * A missing key or a JSON null both give null. Numbers and booleans come back as their text.
     */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        return o.get(key).getAsString();
    }
}

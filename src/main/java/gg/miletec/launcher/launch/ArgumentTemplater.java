package gg.miletec.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.miletec.launcher.util.OperatingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Substitutes the {@code ${variable}} placeholders in a version.json's
 * {@code arguments} block (modern) or {@code minecraftArguments} (legacy),
 * evaluates the {@code rules} that gate conditional arguments, and
 * knows how to redact the access token from a command line before it is logged.
 *
 * <p>The token is substituted via the {@code auth_access_token} variable; this
 * class treats it like any other variable here, and {@link #redactForLog}
 * masks it for display.
 *
 * <p>Pure translation from raw argument entries + a variable map to strings;
 * no process launching, so it is fully unit-testable off any real game install.
 */
public final class ArgumentTemplater {

    /** Variable key for the access token, referenced as {@code ${auth_access_token}}. */
    public static final String TOKEN_KEY = "auth_access_token";

    /** Placeholder that replaces the token in any logged command line. */
    private static final String REDACTED = "<redacted>";

    /**
     * Compared verbatim with a rule's os.name.
     */
    private final String pistonOs; // "windows" | "osx" | "linux"
    private final boolean quickPlayMultiplayer;

    public ArgumentTemplater(OperatingSystem os, boolean quickPlayMultiplayer) {
        this.pistonOs = pistonOsName(os);
        this.quickPlayMultiplayer = quickPlayMultiplayer;
    }

    /** Build the JVM or game argument list from a modern {@code arguments.[jvm|game]} array. */
    public List<String> buildArgs(List<JsonElement> rawArgs, Map<String, String> values) {
        List<String> out = new ArrayList<>();
        if (rawArgs == null) {
            return out;
        }
        for (JsonElement el : rawArgs) {
            // Null array slots are skipped rather than emitted.
            if (el == null) {
                continue;
            }
            if (el.isJsonPrimitive()) {
                out.add(substitute(el.getAsString(), values));
            } else if (el.isJsonObject()) {
                addConditional(el.getAsJsonObject(), values, out);
            }
            // Any other element form is not expected; skip.
        }
        return out;
    }

    /**
     * Split a LEGACY {@code minecraftArguments} template (space-separated
     * tokens with no per-arg conditions) into substituted tokens.
     */
    public List<String> buildLegacyArgs(String template, Map<String, String> values) {
        List<String> out = new ArrayList<>();
        if (template == null || template.isBlank()) {
            return out;
        }
        // Splitting happens before substitution, so a substituted value containing spaces stays a
        // single argument. Trimming first avoids an empty leading token.
        for (String tok : template.trim().split("\\s+")) {
            out.add(substitute(tok, values));
        }
        return out;
    }

    private void addConditional(JsonObject obj, Map<String, String> values, List<String> out) {
        // A missing or non-array "rules" value becomes null, which allow() treats as allowed.
        JsonArray rules = obj.has("rules") && obj.get("rules").isJsonArray()
                ? obj.getAsJsonArray("rules") : null;
        if (!allow(rules)) {
            return;
        }
        JsonElement value = obj.get("value");
        if (value == null) {
            return;
        }
        if (value.isJsonPrimitive()) {
            out.add(substitute(value.getAsString(), values));
        } else if (value.isJsonArray()) {
            for (JsonElement v : value.getAsJsonArray()) {
                // Each element is read with getAsString, so the entries are expected to be plain
                // strings.
                out.add(substitute(v.getAsString(), values));
            }
        }
    }

    /**
     * Evaluate a {@code rules} array: an empty or missing array allows;
     * otherwise start disallowed and walk the rules; a rule whose FULL
     * condition set (OS + features) matches becomes the current verdict.
     */
    public boolean allow(JsonArray rules) {
        if (rules == null || rules.size() == 0) {
            return true;
        }
        // The last rule that applies decides. Example: [allow, disallow os=osx] gives false on osx
        // and true on linux and windows.
        boolean allowed = false;
        for (JsonElement el : rules) {
            JsonObject rule = el.getAsJsonObject();
            // A missing action means allow. Any other action string counts as disallow.
            String action = rule.has("action") ? rule.get("action").getAsString() : "allow";
            boolean applies = true;
            if (rule.has("os")) {
                applies = osMatches(rule.getAsJsonObject("os"));
            }
            if (applies && rule.has("features")) {
                applies = featuresMatch(rule.getAsJsonObject("features"));
            }
            if (applies) {
                allowed = "allow".equals(action);
            }
        }
        return allowed;
    }

    private boolean osMatches(JsonObject osObj) {
        if (osObj.has("name") && !osObj.get("name").isJsonNull()) {
            // Only "name" is checked. Other keys in the os object do not affect the match.
            return osObj.get("name").getAsString().equals(pistonOs);
        }
        // No name constraint -> applies to every OS we run on.
        return true;
    }

    private static String pistonOsName(OperatingSystem os) {
        return switch (os) {
            case WINDOWS -> "windows";
            case MAC -> "osx";
            // Every OS other than Windows and Mac is treated as linux.
            default -> "linux";
        };
    }

    /**
     * A feature rule matches when, for every feature it mentions, the rule's
     * expected boolean agrees with whether WE support that feature. Only Quick
     * Play Multiplayer can be supported (per the constructor flag); every other
     * feature counts as unsupported.
     */
    private boolean featuresMatch(JsonObject features) {
        for (String key : features.keySet()) {
            boolean want = features.get(key).getAsBoolean();
            // Example: {"is_demo_user": true} never matches, while {"is_demo_user": false} always
            // does.
            boolean have = "is_quick_play_multiplayer".equals(key) && quickPlayMultiplayer;
            // "is_demo_user", "has_custom_resolution", ... default to false (unsupported).
            if (want != have) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replace every {@code ${name}} present in {@code values} with its value;
     * leave unknown {@code ${...}} tokens untouched.
     * Returns the input unchanged if it has no {@code $} at all.
     */
    public static String substitute(String token, Map<String, String> values) {
        // Fast path: a null token, or one with no '$', comes back as the same string.
        if (token == null || token.indexOf('$') < 0) {
            return token;
        }
        String result = token;
        // Values are inserted as-is, and a null value becomes "". If a value itself contains
        // ${other}, whether that gets expanded depends on the map's iteration order. Example:
        // "${a}-${b}" with a=1 and b=2 gives "1-2".
        for (Map.Entry<String, String> e : values.entrySet()) {
            String needle = "${" + e.getKey() + "}";
            if (result.contains(needle)) {
                result = result.replace(needle, e.getValue() == null ? "" : e.getValue());
            }
        }
        return result;
    }

    /**
     * Produce a copy of {@code args} safe to write to a log: the token value
     * following {@code --accessToken} / {@code --session}, plus any occurrence
     * of the raw {@code accessToken} value anywhere, is replaced with
     * {@code <redacted>}. The original list is not modified.
     */
    public static List<String> redactForLog(List<String> args, String accessToken) {
        // Writes go to a copy, so the caller's list is untouched. args itself must be non-null.
        List<String> out = new ArrayList<>(args);
        // Redact the value that immediately follows a token-bearing flag.
        for (int i = 0; i < out.size(); i++) {
            String arg = out.get(i);
            // The argument after the flag is masked whatever it contains. A flag in the last
            // position has nothing after it to mask.
            if (("--accessToken".equals(arg) || "--session".equals(arg)) && i + 1 < out.size()) {
                out.set(i + 1, REDACTED);
            }
        }
        // And redact any stray verbatim copy of the token (belt & braces).
        if (accessToken != null && !accessToken.isBlank()) {
            // A blank token is skipped because it would match every argument.
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i) != null && out.get(i).contains(accessToken)
                        && !out.get(i).equals(REDACTED)) {
                    out.set(i, out.get(i).replace(accessToken, REDACTED));
                }
            }
        }
        return out;
    }
}

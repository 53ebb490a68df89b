package gg.miletec.launcher.launch;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds the identity used for an offline launch: an anonymous token, the
 * {@code legacy} user type, and the offline-mode UUID derived from the username.
 */
public final class OfflineIdentity {

    /** Anonymous access token passed to the game (never a real session). */
    public static final String OFFLINE_TOKEN = "0";

    /** User type used for an offline launch. */
    public static final String OFFLINE_USER_TYPE = "legacy";

    private OfflineIdentity() {
    }

    /**
     * Offline-mode UUID: {@code MD5("OfflinePlayer:" + name)}
     * with the RFC-4122 version-3 and IETF variants forced.
     */
    public static UUID offlineUuid(String username) {
        // The same name always gives the same UUID. A null username is hashed as the text
        // "OfflinePlayer:null".
        byte[] data = ("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(data);
    }

    /** Offline UUID as un-dashed lowercase hex, the form used for {@code ${auth_uuid}}. */
    public static String offlineUuidString(String username) {
        // Removing the four dashes leaves 32 lowercase hex digits.
        return offlineUuid(username).toString().replace("-", "");
    }
}

package gg.miletec.launcher.auth;

/**
 * A signed-in player: the name and UUID the game is started with and the access token it
 * presents. An offline account carries {@code OfflineIdentity.OFFLINE_TOKEN} instead of a
 * real session. The token is never logged.
 */
public class MinecraftAccount {

    private final String username;
    private final String uuid;
    private final String accessToken;
    private final boolean offline;

    public MinecraftAccount(String username, String uuid, String accessToken, boolean offline) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.offline = offline;
    }

    /** The player's current Minecraft name. */
    public String getUsername() {
        return username;
    }

    /** The player's UUID in dashed form. */
    public String getUuid() {
        return uuid;
    }

    /** The Minecraft access token passed to the game. Never logged. */
    public String getAccessToken() {
        return accessToken;
    }

    /** True for an offline-mode account (no Microsoft session). */
    public boolean isOffline() {
        return offline;
    }
}

package gg.miletec.launcher.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gg.miletec.launcher.util.AppDirs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the Microsoft refresh token (plus, optionally, the last Minecraft access token
 * and its expiry) at {@code session.json} in the config directory with owner-only
 * permissions, so the user is not asked for their Microsoft credentials every launch.
 *
 * <p>SECURITY: the tokens are never logged. Callers must never pass these values to a logger.
 */
public class TokenStore {
    private static final Logger LOG = LoggerFactory.getLogger(TokenStore.class);

    private final Gson gson;
    private final Path file;

    public TokenStore() {
        this(AppDirs.configDir().resolve("session.json"));
    }

    /** Persist to an arbitrary path. */
    public TokenStore(Path file) {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.file = file;
    }

    private static final class Persisted {
        String refreshToken;
        // Cached Minecraft session (all null if absent).
        String mcAccessToken;
        String mcExpiresAt; // ISO-8601 instant
        String mcUuid;
        String mcUsername;
    }

    /** A cached Minecraft session. */
    public static final class CachedSession {
        public final String mcAccessToken;
        public final Instant mcExpiresAt;
        public final String uuid;
        public final String username;  // may be null

        CachedSession(String mcAccessToken, Instant mcExpiresAt, String uuid, String username) {
            this.mcAccessToken = mcAccessToken;
            this.mcExpiresAt = mcExpiresAt;
            this.uuid = uuid;
            this.username = username;
        }
    }

    /** The stored refresh token, or null if none. Never logged. */
    public synchronized String loadRefreshToken() {
        // A file that is missing, unreadable or unparseable, or that has a blank token, all read
        // as "no token".
        Persisted p = read();
        return (p != null && p.refreshToken != null && !p.refreshToken.isBlank()) ? p.refreshToken : null;
    }

    /**
     * The cached Minecraft session if one was stored with a readable expiry and a UUID;
     * otherwise {@code null}. The expiry is returned as-is for the caller to check.
     * Never logged.
     */
    public synchronized CachedSession loadCachedSession() {
        Persisted p = read();
        // Any missing piece (token, parseable expiry, UUID) gives null, so callers fall back to
        // the refresh token. The username alone may be absent.
        if (p == null || p.mcAccessToken == null || p.mcAccessToken.isBlank()) return null;
        Instant expiry;
        try {
            expiry = (p.mcExpiresAt != null) ? Instant.parse(p.mcExpiresAt) : null;
        } catch (Exception e) {
            // The message leaves out the stored value so the token never reaches the log.
            LOG.warn("Cached Minecraft token has an unreadable expiry; ignoring it");
            return null;
        }
        if (expiry == null || p.mcUuid == null) return null;
        return new CachedSession(p.mcAccessToken, expiry, p.mcUuid, p.mcUsername);
    }

    /**
     * A corrupt file is reported as absent but left on disk. The next saveSession overwrites it.
     */
    private Persisted read() {
        if (!Files.exists(file)) return null;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            return gson.fromJson(json, Persisted.class);
        } catch (Exception e) { // IOException or JsonSyntaxException
            LOG.warn("Could not read stored session: {}", e.getMessage());
            return null;
        }
    }

    /** True if a stored session file exists. */
    public synchronized boolean hasSession() {
        return Files.exists(file);
    }

    /** Persist the refresh token with owner-only permissions. Never logged. (No cached token.) */
    public synchronized void saveRefreshToken(String refreshToken) {
        // Overwrites the whole file, which drops any previously cached Minecraft session.
        saveSession(refreshToken, null, null, null, null);
    }

    /**
     * Persist the refresh token AND the Minecraft session with owner-only permissions.
     * Never logged. A null/blank Minecraft token is stored as "no cache"; a null/blank
     * refresh token clears the stored session instead.
     */
    public synchronized void saveSession(String refreshToken, String mcAccessToken, Instant mcExpiresAt,
                                         String uuid, String username) {
        if (refreshToken == null || refreshToken.isBlank()) {
            // Deletes the file, including any cached Minecraft session, so no stale access token
            // outlives its refresh token.
            clear();
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Persisted p = new Persisted();
            p.refreshToken = refreshToken;
            // Without an access token the expiry, UUID and username are discarded even when given.
            if (mcAccessToken != null && !mcAccessToken.isBlank()) {
                p.mcAccessToken = mcAccessToken;
                // Instant.toString writes ISO-8601 (UTC, "Z" suffix), the form Instant.parse reads
                // back in loadCachedSession.
                p.mcExpiresAt = (mcExpiresAt != null) ? mcExpiresAt.toString() : null;
                p.mcUuid = uuid;
                p.mcUsername = username;
            }
            String json = gson.toJson(p);

            if (supportsPosix()) {
                Set<PosixFilePermission> perms = EnumSet.of(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
                // createFile with 600 means a new file never holds the tokens under the default
                // umask permissions.
                if (!Files.exists(file)) {
                    Files.createFile(file, PosixFilePermissions.asFileAttribute(perms));
                }
                Files.writeString(file, json, StandardCharsets.UTF_8);
                // Applies 600 to a file that already existed, since createFile was skipped for it.
                Files.setPosixFilePermissions(file, perms);
            } else {
                Files.writeString(file, json, StandardCharsets.UTF_8);
                // Non-POSIX: restrict to the current user only.
                try {
                    // Clears read access for everyone first. The next call grants it back to the
                    // owner only. Writable follows the same order.
                    file.toFile().setReadable(false, false);
                    file.toFile().setReadable(true, true);
                    file.toFile().setWritable(false, false);
                    file.toFile().setWritable(true, true);
                } catch (Exception ignored) {
                    // best effort
                }
            }
            // Only a boolean describes the tokens, never their values.
            LOG.info("Saved session to {} (tokens redacted; mcTokenCached={})", file, p.mcAccessToken != null);
        } catch (IOException e) {
            LOG.warn("Failed to save session token: {}", e.getMessage());
        }
    }

    /** Remove any stored session. */
    public synchronized void clear() {
        try {
            Files.deleteIfExists(file);
            LOG.info("Cleared stored session");
        } catch (IOException e) {
            LOG.warn("Failed to clear stored session: {}", e.getMessage());
        }
    }

    /**
     * getFileStore needs an existing path. Any failure, such as a missing parent, falls back to
     * checking os.name.
     */
    private boolean supportsPosix() {
        try {
            return Files.getFileStore(file.getParent().getParent() != null
                    ? file.getParent() : file).supportsFileAttributeView("posix");
        } catch (Exception e) {
            // Fall back to OS detection.
            return !System.getProperty("os.name", "").toLowerCase().contains("win");
        }
    }
}

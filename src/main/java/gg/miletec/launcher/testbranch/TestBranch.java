package gg.miletec.launcher.testbranch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the opt-in pre-release ("test branch") manifest URL from an invite key.
 *
 * <p>The test manifest lives under a path derived from the key:
 * {@code path_hash = substring(hex(sha256(key.trim())), 0, 32)}. This class is a pure,
 * dependency-free transform -- no network, no Gson.
 */
public final class TestBranch {

    /** Truncated lowercase-hex SHA-256 length used as the path segment. */
    static final int PATH_HEX_LENGTH = 32;

    private TestBranch() {
        // static-only
    }

    /**
     * Whether {@code key} is plausibly a usable invite key (non-null, non-blank).
     *
     * <p>Presence-only: it rejects null/empty/whitespace-only but accepts any other string.
     * An invalid-but-present key simply yields a destination the manifest endpoint will not
     * serve, so rejection is left to the fetch.
     */
    public static boolean isPlausible(String key) {
        // Trims here so " " is rejected, matching pathSegment, which hashes the trimmed key.
        return key != null && !key.trim().isEmpty();
    }

    /**
     * The destination path segment for {@code key}: the first {@value #PATH_HEX_LENGTH}
     * lowercase-hex characters of the SHA-256 of the trimmed key.
     *
     * @throws IllegalArgumentException if {@code key} is blank (use {@link #isPlausible} to gate first).
     */
    public static String pathSegment(String key) {
        if (!isPlausible(key)) {
            throw new IllegalArgumentException("Test key is blank");
        }
        // Keys that differ only in surrounding whitespace map to the same segment.
        String hex = sha256Hex(key.trim());
        // SHA-256 gives 32 bytes, which is 64 hex characters. Keeping the first 32 leaves 128
        // bits.
        return hex.substring(0, PATH_HEX_LENGTH);
    }

    /**
     * The full opt-in test manifest URL for {@code key}, derived from the live manifest URL.
     *
     * <p>Replaces only the final path segment of the live URL with
     * {@code test/&lt;pathSegment&gt;/manifest.json} (same host/scheme, query/fragment dropped).
     * For {@code https://launcher.example/pack/manifest.json} that is
     * {@code https://launcher.example/pack/test/&lt;segment&gt;/manifest.json}.
     *
     * @param liveManifestUrl the live manifest URL (its filename is the last path segment)
     * @param key             the opt-in invite key
     * @throws IllegalArgumentException if the URL is blank/has no path, or the key is blank
     */
    public static String manifestUrl(String liveManifestUrl, String key) {
        // The key is checked first, so a blank key fails as a key error even when the URL is also
        // bad.
        String segment = pathSegment(key); // also validates the key
        String base = baseDir(liveManifestUrl);
        return base + "/test/" + segment + "/manifest.json";
    }

    /**
     * The directory the live manifest URL sits in: scheme/host preserved, query and fragment
     * dropped, and only the final path segment removed.
     *
     * <p>A slash belonging to the scheme separator ({@code ://}) is not treated as a path
     * separator, so {@code https://host} is rejected rather than truncated at {@code https:/}.
     */
    static String baseDir(String liveManifestUrl) {
        if (liveManifestUrl == null || liveManifestUrl.isBlank()) {
            throw new IllegalArgumentException("Live manifest URL is blank");
        }
        String url = liveManifestUrl.trim();
        // drop any query, then any fragment
        int q = url.indexOf('?');
        // The query is cut before looking for '/', so a slash inside "?a=b/c" is not mistaken for
        // the last path separator.
        if (q >= 0) url = url.substring(0, q);
        int h = url.indexOf('#');
        if (h >= 0) url = url.substring(0, h);
        int slash = url.lastIndexOf('/');
        // Only a slash strictly after the "://" separator is a path separator.
        int schemeEnd = url.indexOf("://");
        if (slash < 0 || (schemeEnd >= 0 && slash <= schemeEnd + 2)) {
            throw new IllegalArgumentException(
                    "Live manifest URL has no path to derive from: " + liveManifestUrl);
        }
        return url.substring(0, slash);
    }

    /** Lowercase hex of SHA-256(utf8(s)). */
    static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // The mask removes the sign extension of negative bytes. forDigit gives lowercase
                // 'a'..'f'.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}

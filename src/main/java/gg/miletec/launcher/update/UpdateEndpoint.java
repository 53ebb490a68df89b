package gg.miletec.launcher.update;

/**
 * Derives launcher update endpoints from the configured live game manifest URL.
 *
 * <p>The base is everything up to the last path segment of the manifest URL
 * (query string and fragment removed). Sibling documents are then resolved
 * relative to that base:
 *
 * <ul>
 *   <li>{@code downloads/launcher-latest.json} — the self-update document.</li>
 *   <li>{@code changelog.json} — the changelog document.</li>
 * </ul>
 */
public final class UpdateEndpoint {
    /** Path of the document carrying the current release pointer, relative to the base. */
    public static final String LATEST_PATH = "/downloads/launcher-latest.json";

    /** Path of the changelog document, relative to the base. */
    public static final String CHANGELOG_PATH = "/changelog.json";

    private UpdateEndpoint() {}

    /**
     * @param liveManifestUrl the configured game manifest URL.
     * @return the directory URL the update docs live under, with no trailing
     *     slash.
     * @throws IllegalArgumentException if {@code liveManifestUrl} is blank or has
     *     no path component to derive a base from.
     */
    public static String baseDir(String liveManifestUrl) {
        if (liveManifestUrl == null || liveManifestUrl.isBlank()) {
            throw new IllegalArgumentException("Live manifest URL is blank");
        }
        String url = liveManifestUrl.trim();
        // Strip any query string / fragment before slicing the path.
        int q = url.indexOf('?');
        if (q >= 0) {
            url = url.substring(0, q);
        }
        int h = url.indexOf('#');
        if (h >= 0) {
            url = url.substring(0, h);
        }
        int slash = url.lastIndexOf('/');
        // Require a path (scheme://host is not enough to host update docs
        // relative to).
        int schemeEnd = url.indexOf("://");
        if (slash < 0 || (schemeEnd >= 0 && slash <= schemeEnd + 2)) {
            throw new IllegalArgumentException(
                    "Live manifest URL has no path to derive from: " + liveManifestUrl);
        }
        return url.substring(0, slash);
    }

    /** @return the full URL of the self-update document. */
    public static String latestUrl(String liveManifestUrl) {
        return baseDir(liveManifestUrl) + LATEST_PATH;
    }

    /** @return the full URL of the changelog document. */
    public static String changelogUrl(String liveManifestUrl) {
        return baseDir(liveManifestUrl) + CHANGELOG_PATH;
    }
}

package gg.miletec.launcher.update;

/**
 * GSON model of {@code downloads/launcher-latest.json} (the self-update
 * document).
 *
 * <pre>
 * {
 *   "version": "1.0.3",
 *   "url": "https://&lt;host&gt;/downloads/&lt;jar&gt;",
 *   "sha256": "&lt;hex&gt;",
 *   "notes": "what's new, shown in the UI"
 * }
 * </pre>
 *
 * All fields are tolerated as absent; {@link #isValid()} reports whether the
 * minimum actionable set (version + url + sha256) is present.
 */
public final class LatestRelease {
    private String version;
    private String url;
    private String sha256;
    private String notes;

    /** Default no-arg constructor for GSON. */
    public LatestRelease() {}

    public LatestRelease(String version, String url, String sha256, String notes) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.notes = notes;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getSha256() {
        return sha256;
    }

    public String getNotes() {
        return notes == null ? "" : notes;
    }

    /**
     * @return true if the release carries the fields needed to both announce it
     *     and download/verify it. A release missing the url or sha256 cannot be
     *     self-applied safely and must not be offered as an update.
     */
    public boolean isValid() {
        return notBlank(version) && notBlank(url) && notBlank(sha256)
                && (url.startsWith("https://") || url.startsWith("http://"))
                && sha256.trim().matches("(?i)[0-9a-f]{64}");
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}

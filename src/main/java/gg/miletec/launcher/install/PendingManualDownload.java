package gg.miletec.launcher.install;

import gg.miletec.launcher.manifest.FileEntry;

/**
 * A file that could not be auto-downloaded (e.g. the CurseForge CDN returned 403) and must be
 * fetched by hand. Carries everything the manual-download dialog needs: a friendly name, the page
 * to open, and the expected size/hash/target path for verification.
 */
public final class PendingManualDownload {

    /**
     * Size, hashes and target path are not stored here; they are read from this entry on every
     * call.
     */
    private final FileEntry entry;
    private final String displayName;
    private final String pageUrl;

    /**
     * No argument is checked. A null entry fails only when a getter that delegates to it is
     * called.
     */
    public PendingManualDownload(FileEntry entry, String displayName, String pageUrl) {
        this.entry = entry;
        this.displayName = displayName;
        this.pageUrl = pageUrl;
    }

    public FileEntry getEntry() {
        return entry;
    }
    public String getDisplayName() {
        return displayName;
    }

    /** The URL to open in the browser so the user can download the file. */
    public String getPageUrl() {
        return pageUrl;
    }

    public long getExpectedSize() {
        return entry.getSize();
    }
    public String getSha1() {
        return entry.getSha1();
    }

    public String getSha256() {
        return entry.getSha256();
    }
    public String getTargetPath() {
        return entry.getTargetPath();
    }
}

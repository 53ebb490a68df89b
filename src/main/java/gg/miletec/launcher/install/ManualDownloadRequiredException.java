package gg.miletec.launcher.install;

import gg.miletec.launcher.manifest.FileEntry;

import java.io.IOException;

/**
 * Thrown when a manifest entry requires a manual download.
 */
public class ManualDownloadRequiredException extends IOException {
    /**
     * Transient, so the entry is lost if the exception is serialized, and getEntry then returns
     * null.
     */
    private final transient FileEntry entry;

    public ManualDownloadRequiredException(FileEntry entry, String message) {
        super(message);
        this.entry = entry;
    }

    public FileEntry getEntry() {
        return entry;
    }
}

package gg.miletec.launcher.install;

import java.util.Collections;
import java.util.List;

/**
 * Result of a {@link InstallService#syncFiles(gg.miletec.launcher.manifest.Manifest, ProgressCallback)}
 * call. Carries the list of pending manual downloads.
 */
public final class SyncResult {

    private final List<PendingManualDownload> pendingManualDownloads;

    public SyncResult(List<PendingManualDownload> pendingManualDownloads) {
        // Null becomes an empty list, so the getter never returns null. Otherwise the caller's
        // list is wrapped read-only, and changes made through the caller's reference still show
        // through.
        this.pendingManualDownloads = pendingManualDownloads == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(pendingManualDownloads);
    }

    /** Files that the user must download manually before launching. Never null. */
    public List<PendingManualDownload> getPendingManualDownloads() {
        return pendingManualDownloads;
    }

    public boolean hasPendingManualDownloads() {
        return !pendingManualDownloads.isEmpty();
    }
}

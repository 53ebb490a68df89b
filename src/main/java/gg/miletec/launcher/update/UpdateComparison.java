package gg.miletec.launcher.update;

import gg.miletec.launcher.launch.VersionCompare;

/**
 * Decides whether a remote release is strictly newer than the running launcher.
 *
 * <p>The update manifest is the sole source of truth with no client-side ignore
 * or skip list: once a new version is published, <em>every</em> launcher whose
 * running version is older than it is offered it. Equal or newer running
 * versions are "up to date".
 *
 * <p>Comparison is numeric-aware via {@link gg.miletec.launcher.launch.VersionCompare}.
 * When the running version is the unknown sentinel ({@link AppVersion#UNKNOWN}),
 * or the remote version is blank, we conservatively report "not newer".
 */
public final class UpdateComparison {
    private UpdateComparison() {}

    /**
     * @param remote the version published in the manifest (may be null/blank)
     * @param running the running launcher version (may be {@link AppVersion#UNKNOWN})
     * @return true iff {@code remote} is strictly newer than {@code running}.
     */
    public static boolean isNewer(String remote, String running) {
        if (remote == null || remote.isBlank()) {
            return false;
        }
        if (AppVersion.isUnknown(running)) {
            // Cannot compare without knowing what we're running; do not nag.
            return false;
        }
        return VersionCompare.compare(remote.trim(), running.trim()) > 0;
    }
}

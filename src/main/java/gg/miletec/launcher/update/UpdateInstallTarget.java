package gg.miletec.launcher.update;

import gg.miletec.launcher.util.AppDirs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Decides whether (and where) the launcher can <b>apply</b> a downloaded update
 * next to its own running jar.
 *
 * <p>In-place apply is only possible when the launcher runs from a jar on disk,
 * is not an AppImage, and the jar's directory is writable. The probe is purely
 * "is the directory writable", rather than OS sniffing: if we cannot create a
 * file in the jar's directory, we cannot place the update there. Otherwise a
 * user data directory is reported as the target, with in-place apply disabled.
 */
public final class UpdateInstallTarget {
    private final Path targetDir;
    private final boolean canApplyInPlace;

    private UpdateInstallTarget(Path targetDir, boolean canApplyInPlace) {
        this.targetDir = targetDir;
        this.canApplyInPlace = canApplyInPlace;
    }

    /**
     * @return the directory the update jar should be staged into (the running
     *     jar's directory when applicable; otherwise the fallback directory).
     */
    public Path targetDir() {
        return targetDir;
    }

    /** @return true when the staged jar can be applied in place. */
    public boolean canApplyInPlace() {
        return canApplyInPlace;
    }

    /**
     * Resolve the target for a real startup: the running jar's parent directory
     * when it is writable, otherwise {@code AppDirs.dataDir()/update}.
     */
    public static UpdateInstallTarget resolve() {
        return resolve(RunningJar.directory(), AppDirs.dataDir().resolve("update"),
                isAppImage());
    }

    /**
     * Pure (injectable) resolution, so the skip path is deterministic regardless
     * of the real install location. An AppImage run never applies in place.
     */
    public static UpdateInstallTarget resolve(Path jarDir, Path fallbackDir, boolean appImage) {
        if (appImage) {
            return new UpdateInstallTarget(fallbackDir, false);
        }
        if (jarDir == null) {
            // Not running from a jar on disk (exploded dev classpath): no in-place apply.
            return new UpdateInstallTarget(fallbackDir, false);
        }
        if (isWritableDir(jarDir)) {
            return new UpdateInstallTarget(jarDir, true);
        }
        return new UpdateInstallTarget(fallbackDir, false);
    }

    /** True when the {@code APPIMAGE} environment variable is set and not blank. */
    public static boolean isAppImage() {
        String appImage = System.getenv("APPIMAGE");
        return appImage != null && !appImage.isBlank();
    }

    /**
     * Probe whether we can create a file in {@code dir}, cleaning up the probe
     * file afterwards.
     */
    public static boolean isWritableDir(Path dir) {
        if (dir == null) {
            return false;
        }
        Path probe = null;
        try {
            if (!Files.isDirectory(dir)) {
                return false;
            }
            probe = Files.createTempFile(dir, ".update-probe", ".tmp");
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (probe != null) {
                try {
                    Files.deleteIfExists(probe);
                } catch (IOException ignored) {
                    // best-effort cleanup of the probe
                }
            }
        }
    }
}

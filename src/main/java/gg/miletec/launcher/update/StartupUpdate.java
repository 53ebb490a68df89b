package gg.miletec.launcher.update;

import gg.miletec.launcher.log.LauncherLog;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The startup-time update step.
 *
 * <p>Behaviour:
 *
 * <ul>
 *   <li>Runs a best-effort check against the live manifest. On no network /
 *       server error the check just no-ops and the launcher proceeds offline —
 *       startup never fails over an update.
 *   <li>A newer version is <b>downloaded and verified</b> next to the running
 *       jar, but <b>not</b> swapped in yet. Returns the verified downloaded jar
 *       (or {@code null}) so the UI can surface a "new version ready" restart
 *       control.
 *   <li>Downloads only when the update can be applied in place: not an
 *       AppImage, running from a jar, and the jar's directory is writable.
 * </ul>
 */
public final class StartupUpdate {
    private final UpdateService updateService;
    private final LauncherLog log;

    public StartupUpdate(UpdateService updateService, LauncherLog log) {
        this.updateService = updateService;
        this.log = log;
    }

    /**
     * Check for an update and, if one is available and downloadable, store it
     * (verified) next to the running jar.
     *
     * <p>This never raises: any failure is logged and yields {@code null}, so a
     * startup check can never block or fail the launcher.
     *
     * @return the verified downloaded jar path when an update is staged and
     *     ready to apply on demand, or {@code null} when nothing was staged
     *     (up to date, update unavailable, download failed, or the platform /
     *     install location cannot apply in place).
     */
    public Path checkAndDownload() {
        if (updateService == null) {
            return null;
        }
        UpdateInstallTarget target = UpdateInstallTarget.resolve();
        if (!target.canApplyInPlace()) {
            log.info("Startup update skipped: cannot apply in place (AppImage, read-only install, or not running from a jar).");
            return null;
        }
        Path jarDir = target.targetDir();
        UpdateService.CheckResult result;
        try {
            result = updateService.check();
        } catch (UpdateException ex) {
            log.info("Startup update check skipped: " + ex.getMessage());
            return null;
        } catch (RuntimeException ex) {
            log.warn("Startup update check failed unexpectedly: " + ex.getMessage());
            return null;
        }
        if (!result.isUpdateAvailable()) {
            return null;
        }
        try {
            Path jar = updateService.download(result.getLatest(), jarDir,
                    bytes -> { /* background: no progress surface needed */ },
                    new AtomicBoolean(false));
            log.info("Startup update " + result.getLatest().getVersion()
                    + " downloaded and verified; a restart control will be offered.");
            return jar;
        } catch (UpdateException ex) {
            log.info("Startup update download skipped: " + ex.getMessage());
            return null;
        } catch (RuntimeException ex) {
            // Never let a startup update failure escape; it is strictly best-effort.
            log.warn("Startup update download failed unexpectedly: " + ex.getMessage());
            return null;
        }
    }

}

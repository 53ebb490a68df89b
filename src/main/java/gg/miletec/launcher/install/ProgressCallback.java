package gg.miletec.launcher.install;

/**
 * Progress sink for a long-running install step.
 */
public interface ProgressCallback {
    /**
     * @param fraction overall progress in [0, 1], or a negative value for "unknown/indeterminate"
     * @param message  a short human-readable status line
     */
    void onProgress(double fraction, String message);
}

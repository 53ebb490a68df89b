package gg.miletec.launcher.update;

/**
 * Resolves the running launcher's version. The value comes from
 * {@link gg.miletec.launcher.BuildInfo#VERSION}; a jar manifest {@code Implementation-Version} is only consulted
 * as a fallback when that constant is blank.
 *
 * <p>{@link #current()} returns an empty string only if neither source yields a
 * version; callers treat that as "version unknown, cannot compare" and never
 * claim the launcher is up to date in that case.
 */
public final class AppVersion {
    /** Sentinel for a version that could not be determined. */
    public static final String UNKNOWN = "";

    private AppVersion() {}

    /** @return the running launcher version, or {@link #UNKNOWN} if undeterminable. */
    public static String current() {
        String fromConstant = safeTrim(readConstant());
        if (!fromConstant.isEmpty()) {
            return fromConstant;
        }
        // Fallback: a manifest Implementation-Version, when present.
        String fromManifest = safeTrim(AppVersion.class.getPackage() == null
                ? null
                : AppVersion.class.getPackage().getImplementationVersion());
        if (!fromManifest.isEmpty()) {
            return fromManifest;
        }
        return UNKNOWN;
    }

    /** @return true if the given version is the unknown sentinel (cannot compare). */
    public static boolean isUnknown(String version) {
        return version == null || version.isBlank();
    }

    private static String readConstant() {
        return gg.miletec.launcher.BuildInfo.VERSION;
    }

    private static String safeTrim(String s) {
        return s == null ? UNKNOWN : s.trim();
    }
}

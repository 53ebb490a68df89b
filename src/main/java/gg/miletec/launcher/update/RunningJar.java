package gg.miletec.launcher.update;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * Locates the jar the running launcher itself was loaded from, for self-update:
 * the update is downloaded next to it and the running jar is left untouched
 * (it is replaced on the next launch, never in-process). Returns {@code null}
 * when the launcher is not running from a jar on disk (e.g. an exploded
 * classpath during development) — callers treat that as "self-update not
 * available".
 */
public final class RunningJar {
    private RunningJar() {}

    /** @return the running launcher jar, or null if it isn't running from a jar file on disk. */
    public static Path path() {
        try {
            File src = new File(RunningJar.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (!src.isFile() || !src.getName().toLowerCase().endsWith(".jar")) {
                return null;
            }
            return src.toPath().toAbsolutePath();
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /** @return the directory containing the running jar, or null when unknown. */
    public static Path directory() {
        Path jar = path();
        return jar == null ? null : jar.getParent();
    }
}

package gg.miletec.launcher.util;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resolves the gameDir path against the various layouts we might encounter:
 *  - Vanilla launcher: <dataDir>/instance/  (gameDir IS the game dir)
 *  - Prism managed:    user passed   <prism>/instances/<name>/minecraft
 *                      we will receive that path
 *  - Prism root given: <prism>/instances/<name>  → resolve to .../minecraft
 *
 * No external Prism dependencies. Pure path arithmetic + isDirectory checks.
 */
public final class PrismInstanceLayout {

    private static final String MC = "minecraft";
    private static final String DOT_MC = ".minecraft";

    private PrismInstanceLayout() {}

    public static Path resolveGameDir(Path base) {
        if (base == null) return null;
        // A path already named minecraft or .minecraft is returned as-is, with no existence check.
        if (isGameDirName(base)) return base;

        // minecraft takes precedence over .minecraft when both directories exist.
        Path mc = base.resolve(MC);
        if (Files.isDirectory(mc)) return mc;

        Path dotMc = base.resolve(DOT_MC);
        if (Files.isDirectory(dotMc)) return dotMc;

        // A Prism instance root maps to minecraft even when that folder does not exist yet.
        if (isPrismInstanceRoot(base)) return mc;

        // Anything else, such as the vanilla instance dir, is used unchanged.
        return base;
    }

    public static boolean isPrismInstanceRoot(Path base) {
        if (base == null) return false;
        return Files.isRegularFile(base.resolve("instance.cfg"))
                || Files.isRegularFile(base.resolve("mmc-pack.json"));
    }

    public static boolean isPrismManaged(Path base) {
        if (base == null) return false;
        if (isPrismInstanceRoot(base)) return true;
        // A game dir counts as managed only when its parent holds instance.cfg or mmc-pack.json.
        if (isGameDirName(base)) {
            Path parent = base.getParent();
            return parent != null && isPrismInstanceRoot(parent);
        }
        return false;
    }

    private static boolean isGameDirName(Path p) {
        Path name = p.getFileName();
        if (name == null) return false;
        String s = name.toString();
        return s.equals(MC) || s.equals(DOT_MC);
    }
}

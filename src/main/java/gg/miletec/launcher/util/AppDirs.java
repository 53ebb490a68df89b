package gg.miletec.launcher.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Resolves OS-appropriate per-app directories. No external deps. */
public final class AppDirs {

    private static final String WIN_NAME = "DmzRagnarokLauncher";
    private static final String NIX_NAME = "dmz-ragnarok-launcher";

    private AppDirs() {}

    /** Per-user data directory.
     *  Windows: %APPDATA%\DmzRagnarokLauncher
     *  macOS:   ~/Library/Application Support/DmzRagnarokLauncher
     *  Linux:   $XDG_DATA_HOME/dmz-ragnarok-launcher or ~/.local/share/dmz-ragnarok-launcher */
    public static Path dataDir() {
        // When user.home is unset, "." makes every fallback path relative to the working
        // directory.
        String home = System.getProperty("user.home", ".");
        return switch (OperatingSystem.current()) {
            case WINDOWS -> {
                String appData = System.getenv("APPDATA");
                // A blank APPDATA counts as unset, so the path falls back to the home-based
                // Roaming folder.
                Path base = (appData != null && !appData.isBlank())
                        ? Paths.get(appData)
                        : Paths.get(home, "AppData", "Roaming");
                yield base.resolve(WIN_NAME);
            }
            // macOS reuses the Windows-style name; only the default branch uses the lowercase
            // NIX_NAME.
            case MAC -> Paths.get(home, "Library", "Application Support", WIN_NAME);
            default -> {
                String xdg = System.getenv("XDG_DATA_HOME");
                Path base = (xdg != null && !xdg.isBlank())
                        ? Paths.get(xdg)
                        : Paths.get(home, ".local", "share");
                yield base.resolve(NIX_NAME);
            }
        };
    }

    /** Where settings.json lives.
     *  Windows/macOS: same as dataDir().
     *  Linux:         $XDG_CONFIG_HOME/dmz-ragnarok-launcher or ~/.config/dmz-ragnarok-launcher. */
    public static Path configDir() {
        // Only LINUX keeps settings apart from data; every other value shares dataDir().
        if (OperatingSystem.current() != OperatingSystem.LINUX) {
            return dataDir();
        }
        String home = System.getProperty("user.home", ".");
        String xdg = System.getenv("XDG_CONFIG_HOME");
        Path base = (xdg != null && !xdg.isBlank())
                ? Paths.get(xdg)
                : Paths.get(home, ".config");
        return base.resolve(NIX_NAME);
    }

    public static Path instanceDir() {
        return dataDir().resolve("instance");
    }

    public static Path settingsFile() {
        return configDir().resolve("settings.json");
    }

    /**
     * Best-effort cross-OS resolver for the user's real Downloads directory.
     *
     *   Windows: %USERPROFILE%\Downloads
     *   macOS:   ~/Downloads
     *   Linux:   parse $XDG_CONFIG_HOME/user-dirs.dirs -> XDG_DOWNLOAD_DIR,
     *            falling back to ~/Downloads
     */
    public static Path downloadsDir() {
        String home = System.getProperty("user.home", ".");
        return switch (OperatingSystem.current()) {
            case WINDOWS -> {
                String profile = System.getenv("USERPROFILE");
                Path base = (profile != null && !profile.isBlank())
                        ? Paths.get(profile)
                        : Paths.get(home);
                yield base.resolve("Downloads");
            }
            case MAC -> Paths.get(home, "Downloads");
            default -> {
                Path linux = linuxXdgDownloadDir(home);
                yield (linux != null) ? linux : Paths.get(home, "Downloads");
            }
        };
    }

    /** Reads user-dirs.dirs and returns XDG_DOWNLOAD_DIR expanded. Null on miss. */
    private static Path linuxXdgDownloadDir(String home) {
        Path userDirs = configBaseForXdg(home).resolve("user-dirs.dirs");
        // A missing or unreadable file returns null, which makes downloadsDir() fall back to
        // ~/Downloads.
        if (!Files.isReadable(userDirs)) return null;
        try {
            // The first line that matches the key wins, and later duplicates are ignored. A read
            // error also ends in null.
            for (String line : Files.readAllLines(userDirs)) {
                String value = parseXdgLine(line, "XDG_DOWNLOAD_DIR", home);
                // The parsed path is returned without checking that it exists.
                if (value != null) return Paths.get(value);
            }
        } catch (IOException ignored) {
            // fall through to null
        }
        return null;
    }

    private static Path configBaseForXdg(String home) {
        String xdg = System.getenv("XDG_CONFIG_HOME");
        return (xdg != null && !xdg.isBlank())
                ? Paths.get(xdg)
                : Paths.get(home, ".config");
    }

    /**
     * Parse a single line of user-dirs.dirs-shaped content.
     * Recognizes lines like: [optional whitespace] KEY = "value"
     * Substitutes $HOME with the supplied home directory. Returns null if the
     * line isn't a match for the requested key.
     */
    public static String parseXdgLine(String line, String key, String home) {
        if (line == null) return null;
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return null;
        // Splits at the first '=', so a value may itself contain '='.
        int eq = s.indexOf('=');
        if (eq < 0) return null;
        String lhs = s.substring(0, eq).trim();
        if (!lhs.equals(key)) return null;
        String rhs = s.substring(eq + 1).trim();
        // Quotes are stripped only when both ends have one; a single stray quote stays in the
        // value.
        if (rhs.length() >= 2 && rhs.startsWith("\"") && rhs.endsWith("\"")) {
            rhs = rhs.substring(1, rhs.length() - 1);
        }
        // An empty value, such as KEY="", counts as a miss rather than an empty path.
        if (rhs.isEmpty()) return null;
        if (rhs.equals("$HOME")) return home;
        // Only a leading $HOME is expanded, and the slash is kept: "$HOME/Downloads" with home
        // /home/u gives /home/u/Downloads. ${HOME} and $HOMEX are returned verbatim.
        if (rhs.startsWith("$HOME/")) return home + rhs.substring("$HOME".length());
        return rhs;
    }
}

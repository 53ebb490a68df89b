package gg.miletec.launcher.export;

import gg.miletec.launcher.util.OperatingSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Standard data locations of the other launchers, per operating system.
 *
 * <p>The per-OS methods are pure path arithmetic over the given home and AppData folders, so
 * they can be pinned to any OS; {@link #home()} and {@link #appData()} supply the real ones.
 */
public final class ExportPaths {

    private ExportPaths() { }

    /** The user's home folder ({@code user.home}). */
    public static String home() {
        return System.getProperty("user.home", ".");
    }

    /** The roaming AppData folder: {@code %APPDATA%}, else {@code <home>/AppData/Roaming}. */
    public static String appData() {
        String appData = System.getenv("APPDATA");
        return appData != null && !appData.isBlank()
                ? appData : Paths.get(home(), "AppData", "Roaming").toString();
    }

    /** The official Minecraft Launcher's game folder.
     *  Windows: {@code %APPDATA%\.minecraft}; macOS: {@code ~/Library/Application Support/minecraft};
     *  Linux and others: {@code ~/.minecraft}. */
    public static Path dotMinecraft(OperatingSystem os, String home, String appData) {
        return switch (os) {
            case WINDOWS -> Paths.get(appData, ".minecraft");
            case MAC -> Paths.get(home, "Library", "Application Support", "minecraft");
            default -> Paths.get(home, ".minecraft");
        };
    }

    /** Prism Launcher's data folder (holds {@code instances/}, {@code icons/}, {@code java/}). */
    public static Path prismDataDir(OperatingSystem os, String home, String appData) {
        return dataDir(os, home, appData, "PrismLauncher");
    }

    /** Prism Launcher's instances folder. */
    public static Path prismInstances(OperatingSystem os, String home, String appData) {
        return prismDataDir(os, home, appData).resolve("instances");
    }

    /** PolyMC's instances folder. */
    public static Path polyMcInstances(OperatingSystem os, String home, String appData) {
        return dataDir(os, home, appData, "PolyMC").resolve("instances");
    }

    /** The CurseForge app's base folder (holds {@code minecraft/Install}).
     *  Windows and Linux: {@code ~/curseforge}; macOS: {@code ~/Documents/curseforge}. */
    public static Path curseForgeBaseDir(OperatingSystem os, String home, String appData) {
        return os == OperatingSystem.MAC
                ? Paths.get(home, "Documents", "curseforge")
                : Paths.get(home, "curseforge");
    }

    /** Windows: {@code %APPDATA%\<name>}; macOS: {@code ~/Library/Application Support/<name>};
     *  Linux and others: {@code ~/.local/share/<name>}. */
    private static Path dataDir(OperatingSystem os, String home, String appData, String name) {
        return switch (os) {
            case WINDOWS -> Paths.get(appData, name);
            case MAC -> Paths.get(home, "Library", "Application Support", name);
            default -> Paths.get(home, ".local", "share", name);
        };
    }
}

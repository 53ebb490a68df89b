package gg.miletec.launcher.util;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens a directory in the host OS's file manager. Tries java.awt.Desktop first,
 * then falls back to OS-native shell commands (explorer / open / xdg-open).
 */
public final class FolderOpener {

    private FolderOpener() {}

    /** Returns true on best-effort dispatch; false on failure (caller should log). */
    public static boolean open(Path folder) {
        if (folder == null) return false;
        // Make sure the folder exists before asking the OS to open it.
        try { Files.createDirectories(folder); } catch (Exception ignored) {}
        // Desktop errors, including headless or unsupported environments, are swallowed so the
        // shell fallback runs.
        if (tryDesktop(folder)) return true;
        return tryOsCommand(folder);
    }

    private static boolean tryDesktop(Path folder) {
        try {
            if (!Desktop.isDesktopSupported()) return false;
            Desktop d = Desktop.getDesktop();
            if (!d.isSupported(Desktop.Action.OPEN)) return false;
            d.open(folder.toFile());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean tryOsCommand(Path folder) {
        try {
            File dir = folder.toFile();
            String[] cmd = switch (OperatingSystem.current()) {
                case WINDOWS -> new String[] { "explorer", dir.getAbsolutePath() };
                case MAC     -> new String[] { "open", dir.getAbsolutePath() };
                default      -> new String[] { "xdg-open", dir.getAbsolutePath() };
            };
            // True means only that the process started; its exit code is never awaited, so the
            // window may still not appear.
            new ProcessBuilder(cmd).start();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

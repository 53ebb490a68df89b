package gg.miletec.launcher.log;

import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.AppDirs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Holds the launcher's one {@link LauncherLog}; before {@link #init} it logs to SLF4J only. */
public final class Logs {

    private static volatile LauncherLog current = new LauncherLog(AppDirs.dataDir().resolve("logs"), null);

    private Logs() {
    }

    /** Opens {@code launcher.log} in the data dir's logs/ and makes it the log {@link #get} returns. */
    public static LauncherLog init(Settings settings) throws IOException {
        Path dir = AppDirs.dataDir().resolve("logs");
        Files.createDirectories(dir);
        LauncherLog log = new LauncherLog(dir, Files.newBufferedWriter(dir.resolve("launcher.log"),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
        current = log;
        refreshSecrets(settings);
        return log;
    }

    public static LauncherLog get() {
        return current;
    }

    /** Masks, from now on, the CurseForge key, GitHub token and test key that settings hold. */
    public static void refreshSecrets(Settings settings) {
        List<String> secrets = new ArrayList<>();
        if (settings != null) {
            for (String s : new String[]{settings.getCurseForgeApiKey(), settings.getGitHubToken(), settings.getTestKey()}) {
                if (s != null && !s.isBlank()) secrets.add(s.trim());
            }
        }
        current.setSecrets(secrets);
    }
}

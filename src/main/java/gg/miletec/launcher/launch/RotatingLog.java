package gg.miletec.launcher.launch;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Opens a per-launch Minecraft log, rotating older ones so the dir never grows
 * without bound. Keeps {@code game.log} plus up to {@link #KEEP} older logs as
 * {@code game.1.log}, {@code game.2.log}, …; the oldest is dropped.
 */
public final class RotatingLog {

    private static final int KEEP = 5;

    private RotatingLog() {
    }

    /**
     * Ensures {@code logDir} exists, rotates prior logs, and returns a writer for a
     * fresh {@code game.log}.
     */
    public static Writer open(Path logDir) throws IOException {
        Files.createDirectories(logDir);

        // Shift game.N-1.log -> game.N.log, oldest first so we never clobber an
        // unrotated file. The highest-numbered log is overwritten (dropped).
        Path current = logDir.resolve("game.log");
        // With KEEP 5 this moves game.4 to game.5, then each lower one up, down to game.1 to
        // game.2. Each move targets a slot already vacated, and the old game.5 is replaced.
        for (int i = KEEP - 1; i >= 1; i--) {
            Path from = logDir.resolve("game." + i + ".log");
            Path to = logDir.resolve("game." + (i + 1) + ".log");
            if (Files.exists(from)) {
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (Files.exists(current)) {
            // Runs after the shift so game.1.log is free. On a first launch with no game.log it
            // does nothing.
            Files.move(current, logDir.resolve("game.1.log"), StandardCopyOption.REPLACE_EXISTING);
        }
        // The returned writer belongs to the caller, which has to close it.
        return Files.newBufferedWriter(current, StandardCharsets.UTF_8);
    }
}

package gg.miletec.launcher.update;

import gg.miletec.launcher.log.LauncherLog;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies a staged (already downloaded + sha256-verified) launcher jar by
 * starting a new JVM on it, and removes stale launcher jars on a later launch.
 *
 * <p>{@link #restartInto(Path)} does <b>not</b> delete the running jar;
 * old-jar cleanup happens on the next launch via {@link #cleanupOldJars(String)}.
 */
public final class UpdateApplier {
    private final LauncherLog log;

    public UpdateApplier(LauncherLog log) {
        this.log = log;
    }

    /**
     * Spawn a new JVM on {@code newJar} and return its process so the caller can
     * watch it and exit the old launcher once it is running.
     *
     * @throws IOException if the new JVM could not be started.
     */
    public Process restartInto(Path newJar) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(currentJavaBinary());
        command.add("-jar");
        command.add(newJar.toAbsolutePath().toString());
        log.info("Restarting into updated launcher: " + String.join(" ", command));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.inheritIO();
        if (newJar.getParent() != null) {
            pb.directory(newJar.getParent().toFile());
        }
        return pb.start();
    }

    /**
     * On the NEXT launch, remove previously-downloaded launcher jars from the
     * install directory that are not the one now running. Safe to call
     * unconditionally at startup; it is a no-op when nothing stale is present.
     * Never deletes the running jar.
     */
    public void cleanupOldJars(String runningVersion) {
        Path self = RunningJar.path();
        if (self == null || self.getParent() == null) {
            return;
        }
        Path dir = self.getParent();
        try (var list = java.nio.file.Files.list(dir)) {
            list.filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> !p.equals(self))
                    .filter(p -> isLauncherJar(p.getFileName().toString(), runningVersion))
                    .forEach(this::deleteQuietly);
        } catch (IOException e) {
            log.warn("Could not scan for old launcher jars: " + e.getMessage());
        }
    }

    /** True when {@code fileName} is a launcher jar we downloaded and is not the running one. */
    public static boolean isLauncherJar(String fileName, String runningVersion) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase();
        if (!lower.startsWith("dmz-ragnarok-launcher-") || !lower.endsWith("-all.jar")) {
            return false;
        }
        // Keep the jar for the version currently running.
        if (runningVersion != null && fileName.equals(UpdateService.jarFileName(runningVersion))) {
            return false;
        }
        return true;
    }

    private void deleteQuietly(Path p) {
        try {
            java.nio.file.Files.deleteIfExists(p);
            log.info("Removed old launcher jar " + p.getFileName());
        } catch (IOException e) {
            log.warn("Could not remove old launcher jar " + p.getFileName() + ": " + e.getMessage());
        }
    }

    private static String currentJavaBinary() {
        String home = System.getProperty("java.home");
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String exe = windows ? "java.exe" : "java";
        if (home != null && !home.isBlank()) {
            Path bin = Path.of(home, "bin", exe);
            if (java.nio.file.Files.isRegularFile(bin)) {
                return bin.toAbsolutePath().toString();
            }
        }
        // Fall back to whatever `java` is on PATH.
        return exe;
    }
}

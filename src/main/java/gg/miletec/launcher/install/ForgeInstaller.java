/*
 * Installs a Forge client version into the root directory. It downloads the installer jar from the
 * Forge Maven repository and runs it as a child Java process with --installClient. install returns
 * early when the version JSON already exists; otherwise it downloads, writes a stub
 * launcher_profiles.json if none is present, and runs the installer. Progress goes to an optional
 * callback, and a shared cancellation flag is passed to the download and checked while installer
 * output is read.
 */
package gg.miletec.launcher.install;

import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(ForgeInstaller.class);
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";
    private final HttpClientWrapper http;
    private final Path root;
    private final String javaPath;

    public ForgeInstaller(HttpClientWrapper http, Path root, String javaPath) {
        this.http = http;
        this.root = root;
        // A null or blank Java path falls back to "java", which the OS resolves through PATH.
        this.javaPath = (javaPath != null && !javaPath.isBlank()) ? javaPath : "java";
    }

    /**
     * For example, "1.20.1" and "47.2.0" give "1.20.1-forge-47.2.0", which names both the version
     * directory and its JSON file.
     */
    public static String forgeVersionId(String mcVersion, String forgeVersion) {
        return mcVersion + "-forge-" + forgeVersion;
    }

    public void install(String mcVersion, String forgeVersion, ProgressCallback progress,
                         AtomicBoolean cancelled) throws IOException {
        // With the same example, combined is "1.20.1-47.2.0", giving the URL
        // .../forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar.
        String combined = mcVersion + "-" + forgeVersion;
        Path versionDir = root.resolve("versions").resolve(forgeVersionId(mcVersion, forgeVersion));
        // The existing versions/<id>/<id>.json file is taken as proof of a finished install, so
        // the download and installer run are skipped.
        if (Files.exists(versionDir.resolve(forgeVersionId(mcVersion, forgeVersion) + ".json"))) {
            report(progress, 1.0, "Forge " + forgeVersion + " already installed");
            return;
        }

        report(progress, -1, "Downloading Forge installer " + combined + "...");
        String installerName = "forge-" + combined + "-installer.jar";
        String url = FORGE_MAVEN + combined + "/" + installerName;
        Path installer = root.resolve("installers").resolve(installerName);
        try {
            http.downloadToFile(url, installer, null, null, cancelled);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted downloading Forge installer", e);
        }

        // This has to run before the installer does, because the installer needs a
        // launcher_profiles.json in the target directory.
        ensureLauncherProfiles();

        report(progress, -1, "Running Forge installer (this can take a minute)...");
        runInstaller(installer, cancelled);

        report(progress, 1.0, "Forge " + forgeVersion + " installed");
    }

    /** Creates a minimal launcher_profiles.json for the Forge installer if none exists. */
    private void ensureLauncherProfiles() throws IOException {
        Path profiles = root.resolve("launcher_profiles.json");
        if (!Files.exists(profiles)) {
            Files.createDirectories(root);
            Files.writeString(profiles, "{\"profiles\":{},\"settings\":{},\"version\":3}",
                    StandardCharsets.UTF_8);
        }
    }

    private void runInstaller(Path installer, AtomicBoolean cancelled) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(javaPath, "-jar",
                installer.toAbsolutePath().toString(), "--installClient", root.toAbsolutePath().toString());
        pb.directory(root.toFile());
        // Merging stderr into stdout lets a single reader drain all output, so the child cannot
        // stall on a full error pipe.
        pb.redirectErrorStream(true);
        Process proc;
        try {
            proc = pb.start();
        } catch (IOException e) {
            throw new IOException("Could not start the Forge installer. Is a JRE on PATH, or is "
                    + "the Java path in settings valid? (" + javaPath + ")", e);
        }
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                LOG.info("[forge-installer] {}", line);
                // Cancellation is checked only when a line arrives, so a silent installer keeps
                // running until it prints again or exits.
                if (cancelled != null && cancelled.get()) {
                    proc.destroy();
                    throw new IOException("Forge install cancelled");
                }
            }
            // The ten-minute wait starts only after the output stream closes, which normally
            // happens when the process ends.
            boolean finished = proc.waitFor(10, TimeUnit.MINUTES);
            if (!finished) {
                proc.destroyForcibly();
                throw new IOException("Forge installer timed out");
            }
            int code = proc.exitValue();
            if (code != 0) {
                throw new IOException("Forge installer exited with code " + code);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            proc.destroyForcibly();
            throw new IOException("Interrupted running Forge installer", e);
        }
    }

    /**
     * A null callback is allowed and simply drops the update.
     */
    private void report(ProgressCallback cb, double f, String msg) {
        if (cb != null) cb.onProgress(f, msg);
    }
}

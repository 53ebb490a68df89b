package gg.miletec.launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import gg.miletec.launcher.log.LauncherLog;
import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * Self-update check and download, driven off the live game manifest URL.
 *
 * <p>The check needs the <em>configured</em> live manifest URL, so it is
 * resolved through a {@link Supplier} at call time rather than baked at
 * construction. It fetches the sibling {@link UpdateEndpoint#LATEST_PATH}
 * document as GSON.
 *
 * <p>Downloads are pinned by the document's sha256 (verified via
 * {@link Hashing} after the download completes). A mismatch discards the file
 * and surfaces as an error rather than silently accepting a corrupt or tampered
 * update.
 */
public final class UpdateService {
    private final HttpClientWrapper http;
    private final Supplier<String> manifestUrl;
    private final Supplier<String> currentVersion;
    private final LauncherLog log;
    private final Gson gson = new Gson();

    /**
     * @param manifestUrl supplies the configured live manifest URL at check time.
     */
    public UpdateService(HttpClientWrapper http, Supplier<String> manifestUrl, LauncherLog log) {
        this(http, manifestUrl, AppVersion::current, log);
    }

    /**
     * @param currentVersion supplies the running launcher version at check time.
     */
    public UpdateService(HttpClientWrapper http, Supplier<String> manifestUrl,
            Supplier<String> currentVersion, LauncherLog log) {
        this.http = http;
        this.manifestUrl = manifestUrl;
        this.currentVersion = currentVersion;
        this.log = log;
    }

    /** Outcome of an update check: the resolved release plus comparison verdict. */
    public static final class CheckResult {
        private final boolean updateAvailable;
        private final String runningVersion;
        private final LatestRelease latest;

        CheckResult(boolean updateAvailable, String runningVersion, LatestRelease latest) {
            this.updateAvailable = updateAvailable;
            this.runningVersion = runningVersion;
            this.latest = latest;
        }

        /** @return true iff the published version is strictly newer than the running one. */
        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        /** @return the running launcher version that was compared against (may be UNKNOWN). */
        public String getRunningVersion() {
            return runningVersion;
        }

        /** @return the published release (always valid; check never reports updateAvailable without one). */
        public LatestRelease getLatest() {
            return latest;
        }
    }

    /**
     * Fetch the published release document and compare it to the running
     * version. No ignore/skip list: if the published version is strictly newer,
     * an update is available.
     *
     * @throws UpdateException on network failure, a non-2xx status, or a
     *     malformed/incomplete document.
     */
    public CheckResult check() throws UpdateException {
        String url = endpointUrl();
        String body = fetch(url);

        LatestRelease latest;
        try {
            latest = gson.fromJson(body, LatestRelease.class);
        } catch (JsonSyntaxException e) {
            log.warn("Update document was not valid JSON");
            throw new UpdateException(UpdateException.Kind.BAD_DOCUMENT,
                    "The update information could not be read.");
        }
        if (latest == null || !latest.isValid()) {
            log.warn("Update document was missing required fields");
            throw new UpdateException(UpdateException.Kind.BAD_DOCUMENT,
                    "The update information was incomplete.");
        }

        String running = currentVersion.get();
        boolean available = UpdateComparison.isNewer(latest.getVersion(), running);
        log.info("Update check: running=" + describe(running)
                + " latest=" + latest.getVersion()
                + " -> " + (available ? "update available" : "up to date"));
        return new CheckResult(available, running, latest);
    }

    /**
     * Download the release jar to {@code targetDir}, verify its sha256, and
     * return the verified file. On hash mismatch the file is deleted and a
     * {@link UpdateException} is thrown.
     *
     * @param targetDir directory to write into (created if absent).
     * @param onBytes progress callback of bytes downloaded.
     * @param cancelled flag a concurrent caller sets to abort the download;
     *     a fresh unset flag is used when null.
     */
    public Path download(LatestRelease latest, Path targetDir, LongConsumer onBytes,
            AtomicBoolean cancelled) throws UpdateException {
        Path dest = targetDir.resolve(singleFileName(targetDir, jarFileName(latest.getVersion())));
        log.info("Downloading launcher update " + latest.getVersion() + " to " + dest);
        try {
            java.nio.file.Files.createDirectories(targetDir);
            http.downloadToFile(latest.getUrl(), dest, java.util.Map.of(),
                    onBytes, cancelled == null ? new AtomicBoolean(false) : cancelled);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            deleteQuietly(dest);
            throw new UpdateException(UpdateException.Kind.DOWNLOAD_FAILED,
                    "The download was interrupted.", e);
        } catch (IOException e) {
            deleteQuietly(dest);
            log.warn("Update download failed: " + e.getMessage());
            throw new UpdateException(UpdateException.Kind.DOWNLOAD_FAILED,
                    "The update could not be downloaded.", e);
        }

        try {
            if (!Hashing.matches(dest, latest.getSha256(), "SHA-256")) {
                deleteQuietly(dest);
                log.warn("Update jar failed sha256 verification; discarded");
                throw new UpdateException(UpdateException.Kind.HASH_MISMATCH,
                        "The downloaded update did not verify and was discarded.");
            }
        } catch (IOException e) {
            deleteQuietly(dest);
            throw new UpdateException(UpdateException.Kind.HASH_MISMATCH,
                    "The downloaded update could not be verified and was discarded.", e);
        }
        log.info("Update " + latest.getVersion() + " verified at " + dest);
        return dest;
    }

    /** File name for a downloaded update. */
    public static String jarFileName(String version) {
        return "dmz-ragnarok-launcher-" + version + "-all.jar";
    }

    private static String singleFileName(Path dir, String fileName) throws UpdateException {
        Path name;
        try {
            name = dir.getFileSystem().getPath(fileName);
        } catch (java.nio.file.InvalidPathException e) {
            name = null;
        }
        if (name == null || name.isAbsolute() || name.getNameCount() != 1
                || !fileName.equals(name.getFileName().toString())) {
            throw new UpdateException(UpdateException.Kind.BAD_DOCUMENT,
                    "The update information named an invalid version.");
        }
        return fileName;
    }

    /**
     * Exposed so the caller can present which endpoint will be checked. Throws
     * if the live manifest URL cannot yield a base directory.
     */
    public String endpointUrl() throws UpdateException {
        try {
            return UpdateEndpoint.latestUrl(manifestUrl.get());
        } catch (IllegalArgumentException e) {
            throw new UpdateException(UpdateException.Kind.BAD_DOCUMENT,
                    "The update location could not be worked out from settings.", e);
        }
    }

    private String fetch(String url) throws UpdateException {
        HttpResponse<String> resp;
        try {
            resp = http.sendString(url, java.util.Map.of("Cache-Control", "no-cache"));
        } catch (IOException e) {
            log.info("Update check could not reach the server");
            throw new UpdateException(UpdateException.Kind.UNREACHABLE,
                    "Could not reach the update server.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UpdateException(UpdateException.Kind.UNREACHABLE,
                    "The update check was interrupted.", e);
        }
        int status = resp.statusCode();
        if (status / 100 != 2) {
            log.info("Update check returned HTTP " + status);
            throw new UpdateException(UpdateException.Kind.BAD_DOCUMENT,
                    "The update server did not return update information (HTTP " + status + ").");
        }
        return resp.body();
    }

    private static String describe(String version) {
        return AppVersion.isUnknown(version) ? "unknown" : version;
    }

    private void deleteQuietly(Path p) {
        try {
            java.nio.file.Files.deleteIfExists(p);
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }
}

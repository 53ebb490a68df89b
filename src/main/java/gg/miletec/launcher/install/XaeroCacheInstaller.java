package gg.miletec.launcher.install;

import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.update.UpdateEndpoint;
import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seeds the Xaero's minimap/worldmap disk cache.
 *
 * <p>The pack installs fully without this archive — it only pre-generates the
 * map tiles (the {@code overrides-xaero.zip}). So this installer DEGRADES
 * rather than fails: if the manifest has no Xaero block, or no URL
 * can be resolved, it skips and the user just generates the map in-game.
 *
 * <p>Idempotency: a sentinel file ({@code .ragnarok_xaero_seeded}) is written
 * into the seed target, recording the archive sha256. On re-run the
 * download+extract is skipped if the sentinel matches, so an update only
 * re-extracts when the archive hash actually changed.
 *
 * <p>Flow: resolve URL (explicit, else derived from the manifest URL's directory)
 * → download the archive into the seed dir → verify its sha256 → extract into
 * the seed dir with a zip-slip guard → delete the archive → write the sentinel.
 *
 * <p>{@link #DEFAULT_ARCHIVE_PATH} fixes the conventional artifact name
 * ({@code overrides-xaero.zip}) used when deriving the URL.
 */
public final class XaeroCacheInstaller {

    private static final Logger LOG = LoggerFactory.getLogger(XaeroCacheInstaller.class);

    /** Sentinel basename written into the seed dir after a successful extract. */
    static final String SENTINEL_NAME = ".ragnarok_xaero_seeded";

    /** Conventional archive name, appended to the manifest's base directory. */
    static final String DEFAULT_ARCHIVE_PATH = "/overrides-xaero.zip";

    private final HttpClientWrapper http;

    public XaeroCacheInstaller(HttpClientWrapper http) {
        this.http = http;
    }

    /**
     * Ensure the Xaero cache is seeded. Returns true iff a download+extract ran
     * (false when skipped - no manifest block, no URL, or already seeded).
     */
    public boolean ensure(Path root, Manifest manifest, String liveManifestUrl,
                          ProgressCallback progress) throws IOException, InterruptedException {
        Manifest.XaeroArchive cfg = manifest == null ? null : manifest.getXaero();
        String expectedHash = cfg == null ? null : cfg.getSha256();
        // A blank sha256 counts as not configured, even when a URL is present. With no hash there
        // is nothing to check the archive or the sentinel against.
        if (cfg == null || isBlank(expectedHash)) {
            LOG.info("Xaero cache not configured in manifest; skipping (pack still fully installed)");
            // -1.0 is the indeterminate fraction, the same value the download callback sends when
            // the size is unknown.
            report(progress, -1.0, "Skipping map cache (not configured)");
            return false;
        }

        String url = resolveUrl(cfg, liveManifestUrl);
        if (isBlank(url)) {
            LOG.info("Xaero cache has a hash but no derivable URL; skipping");
            report(progress, -1.0, "Skipping map cache (no URL)");
            return false;
        }

        Path sentinel = root.resolve(SENTINEL_NAME);
        // The check runs only after a URL resolves, so an unconfigured or underivable source skips
        // before the sentinel is read.
        if (sentinelMatches(sentinel, expectedHash)) {
            LOG.info("Xaero cache already seeded (sentinel matches); skipping 643 MB download");
            return false;
        }

        // The seed dir may not exist on a first run, and the archive is downloaded straight into
        // it.
        Files.createDirectories(root);
        // If extraction throws, this file stays and no sentinel is written, so the next run
        // downloads and extracts again.
        Path archive = root.resolve("overrides-xaero.zip");
        long total = cfg.getSize();
        report(progress, -1.0, "Downloading map cache...");
        http.downloadToFile(
                url, archive, null,
                bytes -> {
                    // Example: total 1000 and bytes 250 give 0.25. The value is capped at 1.0 if
                    // more bytes than declared arrive. A size of 0 or less gives -1.0.
                    double frac = total > 0 ? Math.min(1.0, (double) bytes / total) : -1.0;
                    report(progress, frac, "Downloading map cache...");
                },
                new AtomicBoolean(false));

        // The archive is deleted on mismatch and the sentinel is left untouched, so the next run
        // retries from scratch.
        if (!Hashing.matches(archive, expectedHash, "SHA-256")) {
            Files.deleteIfExists(archive);
            throw new IOException("Xaero archive sha256 mismatch; discarded");
        }

        report(progress, -1.0, "Extracting map cache...");
        extractInto(archive, root);
        Files.deleteIfExists(archive);
        // The sentinel is written last, only after a full extract and archive removal. An
        // interrupted run leaves none, so everything re-runs.
        writeSentinel(sentinel, expectedHash);
        LOG.info("Xaero cache seeded from {}", url);
        report(progress, 1.0, "Map cache ready");
        return true;
    }

    private String resolveUrl(Manifest.XaeroArchive cfg, String liveManifestUrl) {
        if (!isBlank(cfg.getUrl())) {
            // An explicit URL always wins over the derived one and is trimmed.
            return cfg.getUrl().trim();
        }
        if (isBlank(liveManifestUrl)) {
            return null;
        }
        try {
            return UpdateEndpoint.baseDir(liveManifestUrl) + DEFAULT_ARCHIVE_PATH;
        } catch (RuntimeException e) {
            LOG.warn("Could not derive Xaero archive URL from {}: {}", liveManifestUrl, e.getMessage());
            return null;
        }
    }

    private static boolean sentinelMatches(Path sentinel, String expectedHash) {
        if (!Files.exists(sentinel)) {
            return false;
        }
        try {
            String have = Files.readString(sentinel, StandardCharsets.UTF_8).trim();
            // The comparison is trimmed and case-insensitive, so a trailing newline or different
            // hex case does not force a re-download.
            return have.equalsIgnoreCase(expectedHash.trim());
        } catch (IOException e) {
            // An unreadable sentinel counts as not seeded, so the archive is fetched again.
            return false;
        }
    }

    private static void writeSentinel(Path sentinel, String expectedHash) throws IOException {
        Files.writeString(sentinel, expectedHash.trim(), StandardCharsets.UTF_8);
    }

    /**
     * Extract {@code archive} into {@code root}, guarding each entry against
     * zip-slip via {@link PathSafety}.
     */
    private static void extractInto(Path archive, Path root) throws IOException {
        byte[] buf = new byte[65536];
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.isBlank()) {
                    continue;
                }
                // Every entry, directory or file, goes through PathSafety.resolveInside before
                // anything is created on disk.
                Path dest = PathSafety.resolveInside(root, name);
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                    continue;
                }
                // Parents are created here because archives may omit directory entries for nested
                // files.
                Files.createDirectories(dest.getParent());
                try (OutputStream out = Files.newOutputStream(dest)) {
                    int read;
                    // read() returns -1 at the end of the current entry, not of the whole archive.
                    while ((read = zin.read(buf)) != -1) {
                        out.write(buf, 0, read);
                    }
                }
            }
        }
    }

    private static void report(ProgressCallback progress, double fraction, String message) {
        if (progress != null) {
            progress.onProgress(fraction, message);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}

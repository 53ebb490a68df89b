package gg.miletec.launcher.install;

import gg.miletec.launcher.launch.JavaLocator;
import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.FileEntry;
import gg.miletec.launcher.manifest.FileSource;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;
import gg.miletec.launcher.util.PrismInstanceLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads and verifies the real pack using the shared {@link HttpClientWrapper}.
 *
 * <p>Each manifest file is SHA-1/SHA-256 checked and skipped when already current. {@code mods/} is
 * pruned of files not in the manifest after a <b>full</b> sync (see {@link #pruneAllowed()}). The
 * effective install directory comes from {@link Settings} ({@link Settings#getEffectiveInstallDir()}).</p>
 *
 * <p>Files that cannot be fetched automatically end up as {@link ManualDownloadRequiredException}
 * entries; {@link #syncFiles(Manifest, ProgressCallback)} collects them and returns a {@link SyncResult}
 * listing what the user must download and where to put it. Vanilla Minecraft and Forge are
 * supplied by {@link #installMinecraftAndForge(Manifest, ProgressCallback)} rather than downloaded here.</p>
 */
public class RealInstallService implements InstallService {

    private static final Logger LOG = LoggerFactory.getLogger(RealInstallService.class);

    /** Concurrent file downloads for the GUI sync. */
    private static final int DOWNLOAD_THREADS = 5;

    /**
     * Top-level directories that are fully owned by the pack manifest.
     * Only these are pruned after a full sync — everything else under the install root
     * (saves/, journeymap/, config/, screenshots/, etc.) is player-owned and left untouched.
     */
    private static final Set<String> MANAGED_DIRS = Set.of("mods");

    private final HttpClientWrapper http;
    private final Settings settings;
    private final DownloadUrlResolver resolver;

    /** Set by {@link #cancel()} to stop the running sync or install. */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public RealInstallService(HttpClientWrapper http, Settings settings) {
        this.http = http;
        this.settings = settings;
        this.resolver = new DownloadUrlResolver(http, settings);
    }

    /**
     * Resolves the install root from the current settings at call time.
     * Never cached so a mid-session custom-dir change takes effect immediately.
     */
    Path currentRoot() {
        return Paths.get(settings.getEffectiveInstallDir());
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Whether {@link #prune} may delete stale {@code mods/} files not listed in the manifest.
     *
     * <p>Pruning is skipped for a custom install directory and for a Prism-managed instance,
     * where player-added mods may be present.</p>
     *
     * @return {@code true} only when it is safe to prune
     */
    private boolean pruneAllowed() {
        if (settings.isCustomInstallDir()) {
            return false;
        }
        return !PrismInstanceLayout.isPrismManaged(currentRoot());
    }

    @Override
    public SyncResult syncFiles(Manifest manifest, ProgressCallback progress) throws IOException {
        // The flag is reset at the start, so a cancel() issued before this call has no effect on
        // this sync.
        cancelled.set(false);
        Path root = currentRoot();
        Files.createDirectories(root);

        List<FileEntry> files = manifest.getFiles();
        // If every declared size is zero, overall() falls back to counting files.
        long totalBytes = files.stream().mapToLong(FileEntry::getSize).sum();
        AtomicLong doneBytes = new AtomicLong(0);
        AtomicLong doneFiles = new AtomicLong(0);
        ConcurrentLinkedQueue<String> errors = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<FileEntry> manual = new ConcurrentLinkedQueue<>();

        // A fresh pool is created per sync. shutdownNow in the finally block interrupts any tasks
        // still running.
        ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (FileEntry entry : files) {
                futures.add(pool.submit(() -> {
                    // This return sits outside the try, so skipped tasks do not increment
                    // doneFiles.
                    if (cancelled.get()) {
                        return;
                    }
                    try {
                        syncOne(entry, progress, totalBytes, doneBytes);
                    } catch (ManualDownloadRequiredException e) {
                        LOG.info("Manual download needed for {}: {}", entry.getTargetPath(), e.getMessage());
                        manual.add(entry);
                    } catch (Exception e) {
                        String msg = entry.getTargetPath() + ": " + e.getMessage();
                        LOG.error("Sync failed for {}", msg);
                        errors.add(msg);
                    } finally {
                        // Runs for success, manual-download and error alike, so every attempted
                        // file is counted once.
                        long n = doneFiles.incrementAndGet();
                        report(progress, overall(totalBytes, doneBytes.get(), n, files.size()),
                                "Synced " + n + "/" + files.size() + " files");
                    }
                }));
            }
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    // An interrupt is treated as a cancel. The remaining get() calls then throw at
                    // once while the flag is still set.
                    Thread.currentThread().interrupt();
                    cancelled.set(true);
                } catch (ExecutionException e) {
                    // Only throwables not caught inside the task, such as Errors, reach this
                    // point.
                    errors.add(String.valueOf(e.getCause()));
                }
            }
        } finally {
            pool.shutdownNow();
        }

        // Cancellation takes precedence over errors, and any pending manual downloads are dropped.
        if (cancelled.get()) {
            throw new IOException("Sync cancelled");
        }
        if (!errors.isEmpty()) {
            throw new IOException(errors.size() + " file(s) failed to sync:\n  " + String.join("\n  ", errors));
        }

        List<PendingManualDownload> pending = new ArrayList<>();
        for (FileEntry e : manual) {
            pending.add(toPending(e));
        }
        // Pruning runs only when there were no errors and no manual downloads.
        if (pending.isEmpty()) {
            // A full sync is now trustworthy: every manifest file is in place. Prune anything in a
            // launcher-managed directory that the manifest no longer lists, but ONLY when it is safe:
            // a custom or Prism-managed directory must never have its files deleted by the prune.
            if (pruneAllowed()) {
                prune(manifest, progress);
            } else {
                LOG.info("Skipping mods/ prune: custom or Prism install dir, leaving any player-added mods alone");
                Logs.get().info("Prune skipped for custom install dir " + currentRoot()
                        + "; player-added mods are left in place");
            }
            report(progress, 1.0, "Files up to date");
        } else {
            report(progress, 1.0, pending.size() + " mod(s) need manual download");
        }
        return new SyncResult(pending);
    }

    private PendingManualDownload toPending(FileEntry entry) {
        String name = fileNameOf(entry.getTargetPath());
        String pageUrl = resolver.curseForgePageUrl(entry);
        return new PendingManualDownload(entry, name, pageUrl);
    }

    /**
     * Copies the existing file to {@code <name>.launcher-bak} before a force-update overwrites it,
     * so any pre-existing player modification is preserved rather than silently replaced.
     */
    private void backupBeforeRefresh(Path dest) throws IOException {
        // REPLACE_EXISTING means only the most recent backup is kept.
        Path backup = dest.resolveSibling(
                dest.getFileName().toString() + EmbeddedOverridesInstaller.BACKUP_SUFFIX);
        Files.copy(dest, backup, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * For example, "mods\a.jar" yields "a.jar".
     */
    private static String fileNameOf(String targetPath) {
        String p = targetPath.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    /* ----------------------------- per-file sync ----------------------------- */

    private void syncOne(FileEntry entry, ProgressCallback progress,
                          long totalBytes, AtomicLong doneBytes) throws IOException {
        // An unsafe target path throws UnsafePathException, a RuntimeException that syncFiles
        // records as a per-file error.
        Path dest = PathSafety.resolveInside(currentRoot(), entry.getTargetPath());

        if (entry.isForceUpdate()) {
            // Registry-managed pack config: refresh on drift, backing up the prior copy first so a
            // user tweak isn't silently destroyed. Never clobber something the hash already confirms.
            if (Files.exists(dest)) {
                // A file whose declared hash matches is neither backed up nor downloaded again.
                if (hasHash(entry) && hashMatches(dest, entry)) {
                    // Only positive sizes are counted, so undeclared sizes never distort byte
                    // progress.
                    if (entry.getSize() > 0) {
                        doneBytes.addAndGet(entry.getSize());
                    }
                    return; // already current
                }
                backupBeforeRefresh(dest);
                LOG.info("Force-refreshing registry config {}", entry.getTargetPath());
                Logs.get().info("Force-refreshed pack config " + entry.getTargetPath()
                        + " (previous copy saved as " + fileNameOf(entry.getTargetPath())
                        + EmbeddedOverridesInstaller.BACKUP_SUFFIX + ")");
            }
        } else if (entry.isInstallOnce() && Files.exists(dest)) {
            // Install-once file the user may have customised: never clobber an existing copy.
            if (entry.getSize() > 0) {
                doneBytes.addAndGet(entry.getSize());
            }
            return;
        }

        // A force-update entry that reaches this point is refreshed: an existing copy was judged
        // above, and with no declared hash hashMatches would trust it.
        if (!entry.isForceUpdate() && Files.exists(dest) && hashMatches(dest, entry)) {
            if (entry.getSize() > 0) {
                doneBytes.addAndGet(entry.getSize());
            }
            return; // already current
        }

        String url = resolver.resolve(entry);
        report(progress, -1, "Downloading " + entry.getTargetPath());
        // Holds the last cumulative count reported, so only the delta is added. Callbacks of 100
        // and then 250 add 100 and then 150.
        AtomicLong perFile = new AtomicLong(0);
        try {
            http.downloadToFile(url, dest, null, bytes -> {
                long delta = bytes - perFile.getAndSet(bytes);
                doneBytes.addAndGet(delta);
            }, cancelled);
        } catch (IOException e) {
            // If the CurseForge CDN refuses the file (403/404), route it to the manual-download
            // flow instead of failing the whole sync.
            if (entry.getSource() == FileSource.CURSEFORGE && isForbiddenOrNotFound(e)) {
                // Takes back the bytes counted for the refused attempt, so overall progress is not
                // overstated.
                doneBytes.addAndGet(-perFile.get());
                Files.deleteIfExists(dest);
                throw new ManualDownloadRequiredException(entry, "CDN refused (" + e.getMessage() + ")");
            }
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted downloading " + entry.getTargetPath(), e);
        }

        if (hasHash(entry) && !hashMatches(dest, entry)) {
            // One transparent retry with a fresh download.
            Files.deleteIfExists(dest);
            try {
                // The retry reports no bytes, so doneBytes keeps the first attempt's count for
                // this file.
                http.downloadToFile(url, dest, null, null, cancelled);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted retrying " + entry.getTargetPath(), e);
            }
            if (!hashMatches(dest, entry)) {
                Files.deleteIfExists(dest);
                throw new IOException("hash mismatch after retry");
            }
        }
    }

    /* ----------------------------- verify ----------------------------- */

    @Override
    public boolean verifyHashes(Manifest manifest, ProgressCallback progress) throws IOException {
        Path root = currentRoot();
        List<FileEntry> files = manifest.getFiles();
        int total = files.size();
        int i = 0;
        boolean allOk = true;
        for (FileEntry entry : files) {
            i++;
            Path dest = PathSafety.resolveInside(root, entry.getTargetPath());
            report(progress, (double) i / total, "Verifying " + entry.getTargetPath());
            // Entries without any hash are not even checked for presence.
            if (!hasHash(entry)) {
                continue;
            }
            // Verification only reports problems; it never modifies or deletes files.
            if (!Files.exists(dest) || !hashMatches(dest, entry)) {
                LOG.warn("Verify: missing or bad hash for {}", entry.getTargetPath());
                allOk = false;
            }
        }
        report(progress, 1.0, allOk ? "All files verified" : "Some files need repair");
        return allOk;
    }

    /* ----------------------------- install Minecraft + Forge ----------------------------- */

    /**
     * Installs vanilla Minecraft (via {@link MinecraftInstaller}) and then the pack's Forge version
     * (via {@code ForgeInstaller}) into the current install root.
     *
     * @param manifest for the {@code minecraftVersion} and {@code forgeVersion} strings
     */
    @Override
    public void installMinecraftAndForge(Manifest manifest, ProgressCallback progress) throws IOException {
        cancelled.set(false);
        Path root = currentRoot();
        String mc = manifest.getMinecraft().getMinecraftVersion();
        String forge = manifest.getMinecraft().getForgeVersion();

        MinecraftInstaller mcInstaller = new MinecraftInstaller(http, root);
        mcInstaller.install(mc, progress, cancelled);

        // The Java path setting is resolved as for the game, so a JDK home folder works here too.
        ForgeInstaller forgeInstaller = new ForgeInstaller(http, root,
                new JavaLocator().resolve(settings.getJavaPath()));
        forgeInstaller.install(mc, forge, progress, cancelled);

        report(progress, 1.0, "Minecraft " + mc + " + Forge " + forge + " ready");
    }

    /* ----------------------------- prune ----------------------------- */

    /**
     * Removes files from {@link #MANAGED_DIRS} (i.e. {@code mods/}) that are no longer
     * present in the manifest; any {@code .part} leftovers are ignored.
     */
    private void prune(Manifest manifest, ProgressCallback progress) throws IOException {
        Path root = currentRoot();
        Set<Path> keep = new HashSet<>();
        for (FileEntry e : manifest.getFiles()) {
            // Resolved the same way as in syncOne, so the paths compare equal to those found by
            // the walk.
            keep.add(PathSafety.resolveInside(root, e.getTargetPath()).normalize());
        }

        for (String dir : MANAGED_DIRS) {
            Path managed = root.resolve(dir);
            if (!Files.isDirectory(managed)) {
                continue;
            }
            List<Path> toDelete = new ArrayList<>();
            // Paths are collected first and deleted afterwards, so the tree is not changed while
            // being walked. The walk is recursive, so nested files are pruned too, while
            // directories remain.
            try (Stream<Path> walk = Files.walk(managed)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> !keep.contains(p.normalize()))
                        .filter(p -> !p.getFileName().toString().endsWith(".part"))
                        .forEach(toDelete::add);
            }
            for (Path p : toDelete) {
                LOG.info("Pruning stale file {}", root.relativize(p));
                Files.deleteIfExists(p);
            }
            if (!toDelete.isEmpty()) {
                report(progress, -1, "Removed " + toDelete.size() + " stale file(s) from " + dir + "/");
                Logs.get().info("Pruned " + toDelete.size() + " stale file(s) from " + dir + "/");
            }
        }
    }

    /* ----------------------------- helpers ----------------------------- */

    private boolean hasHash(FileEntry e) {
        return notBlank(e.getSha1()) || notBlank(e.getSha256());
    }

    /** True if the file's preferred declared hash (SHA-256, else SHA-1) matches. */
    private boolean hashMatches(Path file, FileEntry e) throws IOException {
        // When both hashes are declared, only SHA-256 is checked.
        if (notBlank(e.getSha256())) {
            return Hashing.matches(file, e.getSha256(), "SHA-256");
        }
        if (notBlank(e.getSha1())) {
            return Hashing.matches(file, e.getSha1(), "SHA-1");
        }
        return true; // nothing to compare; trust the file
    }

    /** Weighted overall fraction: byte progress once sizes are declared, else file count. */
    private double overall(long totalBytes, long doneBytes, long doneFiles, int fileCount) {
        if (totalBytes > 0) {
            // Clamped because downloaded bytes can exceed the declared sizes.
            return Math.min(1.0, (double) doneBytes / totalBytes);
        }
        // Zero files reports complete and avoids dividing by zero.
        return fileCount == 0 ? 1.0 : (double) doneFiles / fileCount;
    }

    private void report(ProgressCallback cb, double f, String msg) {
        if (cb != null) {
            cb.onProgress(f, msg);
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * True when any exception in the cause chain carries an HTTP 403 or 404 marker in its message.
     */
    private static boolean isForbiddenOrNotFound(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            String m = c.getMessage();
            // Detection relies on the message text containing "HTTP 403" or "HTTP 404".
            if (m != null && (m.contains("HTTP 403") || m.contains("HTTP 404"))) {
                return true;
            }
            // Stops if a cause refers to itself, which would otherwise loop forever.
            if (c.getCause() == c) {
                break;
            }
        }
        return false;
    }
}

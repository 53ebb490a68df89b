/*
 * Runs the post-download pipeline on a daemon thread and reports the outcome through onDone,
 * passing null on success or the caught throwable. Both entry points install Minecraft and Forge,
 * sync pack files, seed the embedded configs, enable the resource pack, optionally wait for manual
 * downloads, and seed the Xaero map cache; play then also launches the game process. Failures in
 * installation, sync, the manual-download wait or the launch abort the run. The three seeding and
 * enabling helpers catch their own exceptions, so their failures only log and the pipeline
 * continues.
 */
package gg.miletec.launcher.install;

import gg.miletec.launcher.auth.MinecraftAccount;
import gg.miletec.launcher.launch.GameLauncher;
import gg.miletec.launcher.log.LauncherLog;
import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI-free launcher helpers that run the post-download install/launch pipeline
 * on a background thread.
 */
public final class GameLauncherSupport {
    private static final Logger LOG = LoggerFactory.getLogger(GameLauncherSupport.class);

    private GameLauncherSupport() {
    }

    /**
     * The handler gets the pending downloads and returns a future; the pipeline thread blocks on
     * join, so a future that never completes stalls the pipeline, and one that completes
     * exceptionally fails it through the catch below.
     */
    public interface ManualDownloadHandler
            extends Function<List<PendingManualDownload>, CompletableFuture<Void>> {
    }

    /**
     * Run the full install / manual-download / post-launch pipeline and start the game
     * process. Returns the started install thread.
     */
    public static Thread play(InstallService installService,
                              GameLauncher launcher,
                              Manifest manifest,
                              MinecraftAccount account,
                              Settings settings,
                              ProgressCallback progress,
                              ManualDownloadHandler manualHandler,
                              Consumer<Throwable> onDone) {
        // The file log is obtained on the calling thread, before the worker starts.
        LauncherLog fileLog = Logs.get();
        Thread t = new Thread(() -> {
            try {
                // A missing manifest is reported through onDone from the worker, not thrown to the
                // caller of play.
                if (manifest == null) {
                    throw new IllegalStateException("No manifest loaded");
                }
                fileLog.info("Install starting for pack " + manifest.getPackName()
                        + " v" + manifest.getPackVersion()
                        + " (" + manifest.getFiles().size() + " files)");
                progress.onProgress(-1, "Installing Minecraft and Forge...");
                installService.installMinecraftAndForge(manifest, progress);
                progress.onProgress(-1, "Syncing pack files...");
                SyncResult sync = installService.syncFiles(manifest, progress);
                fileLog.info("Install finished: " + manifest.getFiles().size()
                        + " manifest file(s), " + sync.getPendingManualDownloads().size()
                        + " needing manual download");
                // Embedded overrides and the resource pack are set up before the manual-download
                // wait, so they do not depend on those files.
                seedEmbeddedOverrides(settings, progress, fileLog);
                enableResourcePack(settings, fileLog);
                // Without a handler, pending manual downloads are not waited for and the pipeline
                // goes straight on.
                if (sync.hasPendingManualDownloads() && manualHandler != null) {
                    progress.onProgress(-1, "Waiting for manual downloads...");
                    manualHandler.apply(sync.getPendingManualDownloads()).join();
                }
                seedXaeroCache(manifest, settings, progress, fileLog);
                progress.onProgress(-1, "Launching...");
                fileLog.info("Launching game for pack " + manifest.getPackName());
                Process game = launcher.launch(manifest, account, settings);
                // A null process is turned into an error so that onDone reports failure instead of
                // success.
                if (game == null) {
                    throw new IllegalStateException(
                            "The game process did not start. No process was returned by "
                                    + launcher.getClass().getSimpleName() + ".");
                }
                progress.onProgress(1.0, "Launched");
                onDone.accept(null);
            } catch (Throwable e) {
                LOG.error("Play pipeline failed", e);
                fileLog.error("Play pipeline failed", e);
                onDone.accept(e);
            }
        }, "ragnarok-install");
        // As a daemon thread, it does not keep the JVM alive on exit; the thread is returned so
        // the caller can join it or check on it.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Run the install / file-sync / post-setup pipeline without launching the game.
     */
    public static Thread installOnly(InstallService installService,
                                     Manifest manifest,
                                     Settings settings,
                                     ProgressCallback progress,
                                     ManualDownloadHandler manualHandler,
                                     Consumer<Throwable> onDone) {
        // Follows the same sequence as play, minus the launch step and the launch null-check.
        LauncherLog fileLog = Logs.get();
        Thread t = new Thread(() -> {
            try {
                if (manifest == null) {
                    throw new IllegalStateException("No manifest loaded");
                }
                fileLog.info("Download-only starting for pack " + manifest.getPackName()
                        + " v" + manifest.getPackVersion()
                        + " (" + manifest.getFiles().size() + " files)");
                progress.onProgress(-1, "Installing Minecraft and Forge...");
                installService.installMinecraftAndForge(manifest, progress);
                progress.onProgress(-1, "Syncing pack files...");
                SyncResult sync = installService.syncFiles(manifest, progress);
                seedEmbeddedOverrides(settings, progress, fileLog);
                enableResourcePack(settings, fileLog);
                if (sync.hasPendingManualDownloads() && manualHandler != null) {
                    progress.onProgress(-1, "Waiting for manual downloads...");
                    manualHandler.apply(sync.getPendingManualDownloads()).join();
                }
                seedXaeroCache(manifest, settings, progress, fileLog);
                fileLog.info("Download-only finished for pack " + manifest.getPackName());
                progress.onProgress(1.0, "Download complete");
                onDone.accept(null);
            } catch (Throwable e) {
                LOG.error("Download-only pipeline failed", e);
                fileLog.error("Download-only pipeline failed", e);
                onDone.accept(e);
            }
        }, "ragnarok-download");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void seedEmbeddedOverrides(Settings settings,
                                              ProgressCallback progress,
                                              LauncherLog fileLog) {
        try {
            // The effective install directory serves as the root for all three post-sync helpers.
            Path root = Paths.get(settings.getEffectiveInstallDir());
            progress.onProgress(-1, "Setting up config...");
            // Only newly written files are counted here; force-refreshed files are logged by the
            // installer itself.
            int wrote = EmbeddedOverridesInstaller.install(root);
            fileLog.info("Embedded overrides seeded: " + wrote + " new file(s)");
        } catch (Exception e) {
            LOG.warn("Embedded overrides seeding failed (continuing)", e);
            fileLog.error("Embedded overrides seeding failed (continuing)", e);
        }
    }

    private static void enableResourcePack(Settings settings, LauncherLog fileLog) {
        try {
            Path root = Paths.get(settings.getEffectiveInstallDir());
            ResourcePackEnabler.ensure(root);
        } catch (Exception e) {
            LOG.warn("Resourcepack enable failed (pack still installed)", e);
            fileLog.error("Resourcepack enable failed (pack still installed)", e);
        }
    }

    /**
     * Seed Xaero's map cache. Failure-tolerant: the pack installs and launches either way.
     */
    private static void seedXaeroCache(Manifest manifest,
                                       Settings settings,
                                       ProgressCallback progress,
                                       LauncherLog fileLog) {
        try {
            Path root = Paths.get(settings.getEffectiveInstallDir());
            // A new HTTP client wrapper is created for each call; the manifest URL is passed
            // alongside the manifest.
            XaeroCacheInstaller xaero = new XaeroCacheInstaller(new HttpClientWrapper());
            xaero.ensure(root, manifest, settings.getManifestUrl(), progress);
        } catch (Exception e) {
            LOG.warn("Xaero map cache seeding failed (pack still installed)", e);
            fileLog.error("Xaero map cache seeding failed (pack still installed)", e);
            // The user sees that the map cache was skipped while the pipeline continues.
            progress.onProgress(-1, "Map cache unavailable; continuing without it");
        }
    }
}

/*
 * Runs the pack install and play pipelines the way the main view joins them, against the servers
 * StandInServer starts and a temp install folder. run() fetches a fresh manifest and builds the
 * pipeline with a callback that completes a future with the error, or null on success, then waits
 * up to two minutes. Manual downloads are either skipped or saved into the Downloads folder, where
 * a DownloadWatcher verifies each file. assertInstalled then checks the game files, every manifest
 * file's SHA-1, options.txt and the Xaero cache sentinel.
 */
package gg.miletec.launcher.install;

import com.google.gson.Gson;
import gg.miletec.launcher.auth.MinecraftAccount;
import gg.miletec.launcher.launch.RealGameLauncher;
import gg.miletec.launcher.manifest.FileEntry;
import gg.miletec.launcher.manifest.HttpManifestService;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.AppDirs;
import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;
import gg.miletec.launcher.util.OperatingSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The pack jobs run the way the main view joins them, against the stand-ins. */
class PackPipelineTest {

    /** Made once the stand-ins' trust store exists, since the first client fixes the JVM's TLS trust. */
    static HttpClientWrapper HTTP;

    @TempDir Path dir;
    final Settings settings = new Settings();
    /**
     * Thread-safe lists, because the pipeline reports progress and offers downloads from its own
     * thread.
     */
    final List<String> progress = new CopyOnWriteArrayList<>();
    final List<PendingManualDownload> offered = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void standIns() {
        StandInServer.ensureStarted();
        HTTP = new HttpClientWrapper();
    }

    @BeforeEach
    void installDir() {
        // Each test gets its own install folder inside the temp dir.
        settings.setInstallDir(dir.resolve("instance").toString());
    }

    Path root() {
        // Reads the effective install dir, so the assertions look where the settings point.
        return Path.of(settings.getEffectiveInstallDir());
    }

    /** Runs a pipeline on a freshly fetched manifest and waits for its outcome. */
    Manifest run(Function<Manifest, Function<Consumer<Throwable>, Thread>> pipeline) throws Exception {
        Manifest m = new HttpManifestService(HTTP, settings::getManifestUrl).fetchLatest();
        CompletableFuture<Throwable> done = new CompletableFuture<>();
        // The pipeline reports its outcome by calling done, and the test waits on that future
        // rather than on the returned thread.
        pipeline.apply(m).apply(done::complete);
        Throwable err = done.get(2, TimeUnit.MINUTES);
        // Passing err as the cause keeps the pipeline's stack trace in the failure.
        if (err != null) fail("pipeline failed: " + err, err);
        return m;
    }

    Manifest installOnly(GameLauncherSupport.ManualDownloadHandler handler) throws Exception {
        // Progress messages are kept in order, so a test can check the last one.
        return run(m -> done -> GameLauncherSupport.installOnly(new RealInstallService(HTTP, settings), m, settings,
                (f, msg) -> progress.add(msg), handler, done));
    }

    /** "Skip" in the manual-download view. */
    CompletableFuture<Void> skip(List<PendingManualDownload> pending) {
        offered.addAll(pending);
        // Completes at once, so the pipeline carries on without the refused files.
        return CompletableFuture.completedFuture(null);
    }

    /** The player saves each file from its CurseForge page into Downloads, where the watcher picks it up. */
    CompletableFuture<Void> saveIntoDownloads(List<PendingManualDownload> pending) {
        offered.addAll(pending);
        CompletableFuture<Void> all = new CompletableFuture<>();
        // Counts the files still to arrive. The future completes when the last one is satisfied,
        // and any failed hash fails it at once.
        AtomicInteger left = new AtomicInteger(pending.size());
        DownloadWatcher watcher = new DownloadWatcher(AppDirs.downloadsDir(), root(), pending,
                new DownloadWatcher.Listener() {
                    @Override public void onSatisfied(PendingManualDownload p) {
                        if (left.decrementAndGet() == 0) all.complete(null);
                    }
                    @Override public void onFailedHash(PendingManualDownload p) {
                        all.completeExceptionally(new AssertionError("Failed hash: " + p.getDisplayName()));
                    }
                });
        try {
            Files.createDirectories(AppDirs.downloadsDir());
            // The watcher starts before any download, so it sees each file appear.
            watcher.start();
            for (PendingManualDownload p : pending) {
                // Takes the first href on the file page as the download link, prefixes it with the
                // CurseForge site and saves the file under its display name.
                Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(HTTP.getString(p.getPageUrl()));
                assertTrue(link.find(), p.getPageUrl());
                HTTP.downloadToFile("https://www.curseforge.com" + link.group(1),
                        AppDirs.downloadsDir().resolve(p.getDisplayName()));
            }
        } catch (Exception e) {
            all.completeExceptionally(e);
        }
        // The 30-second limit keeps a missing file from hanging the test, and the watcher is
        // closed however the future ends.
        return all.orTimeout(30, TimeUnit.SECONDS).whenComplete((v, e) -> watcher.close());
    }

    void assertInstalled(Manifest m, String... missing) throws Exception {
        Path root = root();
        assertTrue(Files.isRegularFile(root.resolve("versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json")));
        assertTrue(Files.isRegularFile(root.resolve("versions/1.20.1/1.20.1.jar")));
        assertTrue(Files.isDirectory(root.resolve("libraries/org/lwjgl")));
        assertTrue(Files.isDirectory(root.resolve("assets/objects")));
        for (FileEntry e : m.getFiles()) {
            Path f = root.resolve(e.getTargetPath());
            // Files named as missing must be absent. Every other file must match its manifest
            // SHA-1.
            if (List.of(missing).contains(e.getTargetPath())) {
                assertFalse(Files.exists(f), e.getTargetPath());
            } else {
                assertTrue(Hashing.matches(f, e.getSha1(), "SHA-1"), e.getTargetPath());
            }
        }
        // The resource pack must be enabled in options.txt, and the sentinel file must hold the
        // Xaero archive's SHA-256.
        assertTrue(Files.readString(root.resolve("options.txt")).contains("\"file/Ragnarok-Textures.zip\""));
        assertEquals(m.getXaero().getSha256(), Files.readString(root.resolve(XaeroCacheInstaller.SENTINEL_NAME)));
        assertTrue(Files.isDirectory(root.resolve("XaeroWorldMap")));
    }

    @Test
    void downloadOnlyInstallsThePackAndOffersTheRefusedFile() throws Exception {
        Manifest m = installOnly(this::skip);
        // Exactly one file is refused and offered for manual download, and after the skip it stays
        // absent.
        assertEquals(List.of("frostbite-armory-1.2.jar"), offered.stream().map(PendingManualDownload::getDisplayName).toList());
        assertInstalled(m, StandInServer.MOD_REFUSED);
        assertEquals("Download complete", progress.get(progress.size() - 1));
    }

    @Test
    void manualDownloadSavedIntoDownloadsIsVerifiedAndInstalled() throws Exception {
        Manifest m = installOnly(this::saveIntoDownloads);
        assertEquals(1, offered.size());
        assertInstalled(m);
    }

    @Test
    void playInstallsAndStartsTheGameWithTheOfflineIdentity() throws Exception {
        settings.setOfflineMode(true);
        settings.setOfflineUsername("Freya");
        // A JDK home folder, as the settings pane accepts it, runs both the Forge installer and the game.
        settings.setJavaPath(System.getProperty("java.home"));
        // No account is passed, and with offline mode on the launch must use the offline username.
        run(m -> done -> GameLauncherSupport.play(new RealInstallService(HTTP, settings), new RealGameLauncher(), m,
                (MinecraftAccount) null, settings, (f, msg) -> progress.add(msg), this::skip, done));
        assertEquals("Launched", progress.get(progress.size() - 1));
        Path log = root().resolve("logs/launcher/game.log");
        String out = "";
        // Polls the game log up to 100 times at 100 ms, about ten seconds, until it contains the
        // stop line.
        for (int i = 0; i < 100 && !out.contains("game stopped"); i++) {
            Thread.sleep(100);
            out = Files.exists(log) ? Files.readString(log) : "";
        }
        // The logged arguments must show the offline name, the Forge version id and the install
        // folder as the game dir.
        assertTrue(out.contains("--username Freya --version 1.20.1-forge-47.2.0 --gameDir " + root()), out);
        assertTrue(out.contains("--userType legacy") && out.contains("--launchTarget forgeclient"), out);
        assertTrue(out.contains("forge-1.20.1-47.2.0-client.jar"), out);
        assertTrue(out.contains("liblwjgl.so") && out.contains("Ragnarok-Textures.zip"), out);
    }

    @Test
    void updatePrunesStrayModsAndDownloadsNothingCurrent() throws Exception {
        Manifest m = installOnly(this::saveIntoDownloads);
        // A jar not in the manifest, which the second install must remove.
        Files.writeString(root().resolve("mods/stray-1.0.jar"), "not in the pack");
        // Modification times before the update. Unchanged times afterwards show that current files
        // were not downloaded again.
        Map<String, FileTime> before = new HashMap<>();
        for (FileEntry e : m.getFiles()) {
            before.put(e.getTargetPath(), Files.getLastModifiedTime(root().resolve(e.getTargetPath())));
        }
        offered.clear();
        // The manually downloaded file is now present, so nothing should be offered.
        installOnly(this::skip);
        assertTrue(offered.isEmpty());
        assertFalse(Files.exists(root().resolve("mods/stray-1.0.jar")));
        for (FileEntry e : m.getFiles()) {
            assertEquals(before.get(e.getTargetPath()), Files.getLastModifiedTime(root().resolve(e.getTargetPath())),
                    e.getTargetPath());
        }
        assertInstalled(m);
    }

    @Test
    void windowsNativesNamedWithTheArchPlaceholderAreDownloaded() throws Exception {
        // Installs only the vanilla game for WINDOWS. The native jar's file name must have its
        // arch placeholder filled in, which yields the -64 name checked here.
        new MinecraftInstaller(HTTP, root(), OperatingSystem.WINDOWS).install(StandInServer.MC_VERSION, null, null);
        assertTrue(Files.isRegularFile(root().resolve(
                "libraries/org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-windows-64.jar")));
    }

    @Test
    void forcedConfigWithoutAHashIsRefreshedAndBackedUp() throws Exception {
        Path config = root().resolve(StandInServer.CONFIG_FORCED);
        Files.createDirectories(config.getParent());
        Files.writeString(config, "spawnProtection = 0\n");
        // A one-file manifest with forceUpdate set and no hash. Single quotes are swapped for
        // double quotes before parsing.
        Manifest m = new Gson().fromJson(("{'files':[{'targetPath':'" + StandInServer.CONFIG_FORCED
                + "','url':'https://" + StandInServer.PACK_HOST + "/pack/files/" + StandInServer.CONFIG_FORCED
                + "','forceUpdate':true}]}").replace('\'', '"'), Manifest.class);
        new RealInstallService(HTTP, settings).syncFiles(m, (f, msg) -> progress.add(msg));
        assertTrue(Files.readString(config).contains("spawnProtection = 16"), Files.readString(config));
        // The player's previous content must survive in a .launcher-bak file beside the refreshed
        // config.
        assertEquals("spawnProtection = 0\n",
                Files.readString(config.resolveSibling("ragnarok-common.toml.launcher-bak")));
    }
}

package gg.miletec.launcher;

import gg.miletec.launcher.auth.AuthSelfCheck;
import gg.miletec.launcher.auth.MicrosoftAuthService;
import gg.miletec.launcher.auth.RealMicrosoftAuthService;
import gg.miletec.launcher.auth.StubAuthService;
import gg.miletec.launcher.changelog.HttpChangelogService;
import gg.miletec.launcher.install.InstallService;
import gg.miletec.launcher.install.RealInstallService;
import gg.miletec.launcher.launch.GameLauncher;
import gg.miletec.launcher.launch.RealGameLauncher;
import gg.miletec.launcher.log.LauncherLog;
import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.HttpManifestService;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.manifest.ManifestService;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.settings.SettingsManager;
import gg.miletec.launcher.settings.TokenStore;
import gg.miletec.launcher.testbranch.TestBranchService;
import gg.miletec.launcher.ui.Fonts;
import gg.miletec.launcher.ui.MainView;
import gg.miletec.launcher.update.AppVersion;
import gg.miletec.launcher.update.UpdateApplier;
import gg.miletec.launcher.update.UpdateService;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX entry point. Builds the auth services and the install + launch pipeline, and parses
 * the bundled {@code /sample-manifest.json} resource into a {@link Manifest} for the main view.
 */
public class LauncherApp extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(LauncherApp.class);

    private final SettingsManager settingsManager = new SettingsManager();
    private final HttpClientWrapper http = new HttpClientWrapper();
    private final GameLauncher gameLauncher = new RealGameLauncher();
    private final TokenStore tokenStore = new TokenStore();

    @Override
    public void start(Stage stage) {
        // Load the bundled fonts before any scene is built so JavaFX resolves the named families
        // instead of substituting a system font.
        Fonts.load();

        // Open the launcher log first so every later step is captured. It is optional: if it fails
        // we log the warning to the console and carry on with the fallback logger.
        Settings settings = settingsManager.load();
        // Both branches assign log, so every later step has a logger even when file logging fails.
        LauncherLog log;
        try {
            log = Logs.init(settings);
        } catch (Throwable t) {
            // Any failure here must NOT prevent the launcher from running.
            LOG.warn("Launcher file log could not be initialised: {}", t.getMessage());
            log = Logs.get(); // the fallback logger
        }

        // Remove launcher jars left over from older versions.
        try {
            // Runs after the log is set up, so a failed cleanup is recorded there. Throwable is
            // caught so even errors cannot stop startup.
            new UpdateApplier(log).cleanupOldJars(AppVersion.current());
        } catch (Throwable t) {
            log.warn("Old-jar cleanup skipped: " + t.getMessage()); // best-effort; never block startup
        }

        // A single online service holds the token store for the whole session.
        MicrosoftAuthService onlineAuth = new RealMicrosoftAuthService(tokenStore);
        // Fresh offline stub per request, bound to the configured offline username.
        Supplier<MicrosoftAuthService> offlineAuthFactory =
                () -> new StubAuthService(settings.getOfflineUsername());
        AuthSelfCheck.run();   // sanity-check the auth parsers on every startup (result goes to the log)
        // These are method references, so each service reads the manifest URL from settings
        // whenever it calls the supplier.
        ManifestService manifestService = new HttpManifestService(http, settings::getManifestUrl);
        HttpChangelogService changelogService = new HttpChangelogService(http, settings::getManifestUrl);
        InstallService installService = new RealInstallService(http, settings);
        TestBranchService testBranchService = new TestBranchService(http, manifestService, settings::getManifestUrl);
        // Parse the locally bundled sample manifest up front so the main view has a manifest
        // from the start.
        Manifest manifest = loadSampleManifest(manifestService);
        // Launcher update check against the manifest host; passed into MainView.
        UpdateService updateService = new UpdateService(http, settings::getManifestUrl, log);
        // manifest is null here when the bundled sample is missing or fails to parse, and MainView
        // receives it as is.
        MainView view = new MainView(onlineAuth, offlineAuthFactory, manifestService, changelogService, installService,
                gameLauncher, settingsManager, settings, manifest, testBranchService, updateService, log);
        // Initial size is 1040x560, above the 900x480 minimum set on the stage.
        Scene scene = new Scene(view.getRoot(), 1040, 560);
        // The stylesheet must be on the classpath: getResource returns null otherwise, and
        // toExternalForm then throws out of start.
        scene.getStylesheets().add(
                LauncherApp.class.getResource("/css/launcher.css").toExternalForm());

        stage.setTitle("DMZ Ragnarok Launcher");
        loadWindowIcons(stage);
        stage.setScene(scene);
        stage.setMinWidth(900);
        stage.setMinHeight(480);
        stage.show();
    }

    /**
     * Load the window icon set, one PNG per size, so JavaFX can pick the closest available size
     * for each place the icon is shown. Missing or unreadable images are logged and skipped so a
     * broken asset never stops the launcher from starting.
     */
    private void loadWindowIcons(Stage stage) {
        // Each size is loaded independently from /images/icon-<size>.png.
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
            String path = "/images/icon-" + size + ".png";
            // new Image(InputStream) decodes synchronously, so the bytes are fully read before the
            // stream closes.
            try (InputStream in = LauncherApp.class.getResourceAsStream(path)) {
                // getResourceAsStream returns null for an absent resource. That size is skipped,
                // and the other sizes still load.
                if (in == null) {
                    LOG.warn("Window icon not found on classpath: {}", path);
                    continue;
                }
                stage.getIcons().add(new Image(in));
            } catch (Exception e) {
                // Caught per size, so one undecodable image leaves the other icons in place.
                LOG.warn("Failed to load window icon {}", path, e);
            }
        }
    }

    /**
     * Returns null on a missing resource or any read or parse failure, and never throws. It uses
     * the service's own parse, so the same parser handles this and fetched manifests.
     */
    private Manifest loadSampleManifest(ManifestService manifestService) {
        try (InputStream in = LauncherApp.class.getResourceAsStream("/sample-manifest.json")) {
            if (in == null) {
                LOG.warn("Bundled sample manifest not found on classpath");
                return null;
            }
            // The whole resource is read as UTF-8 before parsing.
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Manifest m = manifestService.parse(json);
            LOG.info("Parsed sample manifest {} v{} ({} files)", m.getPackName(), m.getPackVersion(), m.getFiles().size());
            return m;
        } catch (Exception e) {
            LOG.error("Failed to parse bundled sample manifest", e);
            return null;
        }
    }

    /** Launches the JavaFX application. */
    public static void main(String[] args) {
        // Application.launch creates this class and calls start on the JavaFX application thread.
        launch(args);
    }
}

package gg.miletec.launcher.ui;

import gg.miletec.launcher.auth.AuthConfig;
import gg.miletec.launcher.auth.AuthException;
import gg.miletec.launcher.auth.BrowserLauncher;
import gg.miletec.launcher.auth.DeviceCodeInfo;
import gg.miletec.launcher.auth.MicrosoftAuthService;
import gg.miletec.launcher.auth.MinecraftAccount;
import gg.miletec.launcher.auth.PkceAuthFlow;
import gg.miletec.launcher.auth.SignInPrompt;
import gg.miletec.launcher.changelog.Changelog;
import gg.miletec.launcher.changelog.HttpChangelogService;
import gg.miletec.launcher.export.ExportOverlay;
import gg.miletec.launcher.install.GameLauncherSupport;
import gg.miletec.launcher.install.InstallService;
import gg.miletec.launcher.install.PendingManualDownload;
import gg.miletec.launcher.install.ProgressCallback;
import gg.miletec.launcher.launch.GameLauncher;
import gg.miletec.launcher.log.LauncherLog;
import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.manifest.ManifestService;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.settings.SettingsManager;
import gg.miletec.launcher.testbranch.TestBranchService;
import gg.miletec.launcher.testbranch.TestManifestException;
import gg.miletec.launcher.update.StartupUpdate;
import gg.miletec.launcher.update.UpdateApplier;
import gg.miletec.launcher.update.UpdateService;
import gg.miletec.launcher.util.AppDirs;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.net.ssl.SSLException;

/**
 * Front page: header, a centered column with the play button above a
 * compact footer carrying the account control and status, plus a
 * changelog panel on the right. Settings stay behind the corner gear;
 * interactive Microsoft sign-in renders as an overlay inside the window.
 */
public class MainView {
    /** Factory for the offline auth service. */
    private final Supplier<MicrosoftAuthService> offlineAuthFactory;
    /** Online (Microsoft) auth service. */
    private final MicrosoftAuthService onlineAuth;
    private MicrosoftAuthService authService;
    private final ManifestService manifestService;
    private final HttpChangelogService changelogService;
    private final InstallService installService;
    private final GameLauncher gameLauncher;
    private final SettingsManager settingsManager;
    private final Settings settings;
    private final TestBranchService testBranchService;
    private final UpdateService updateService;
    private final LauncherLog log;
    private Manifest manifest;

    private final Label subtitleLabel = new Label();
    private final Label testBranchBadge = new Label("TEST BRANCH");
    private final Button updateReadyButton = new Button("Restart to update");
    private Path pendingUpdateJar;

    private final BorderPane root = new BorderPane();
    private final StackPane rootStack = new StackPane();
    private final ChangelogPanel changelogPanel = new ChangelogPanel();

    // controls referenced by the sign-in flow below
    private final Button playButton = new Button("PLAY");
    private final Button downloadButton = new Button("Download only (no sign-in needed)");
    private final Button updatePackButton = new Button("Update modpack");
    private final Button signInButton = new Button("Sign in with Microsoft");
    private final Label accountLabel = new Label("Not signed in");
    private final Label statusLabel = new Label("Ready");
    private final Label doneLabel = new Label("");
    private final ProgressBar progressBar = new ProgressBar(0);

    private boolean actionRunning = false;
    private MinecraftAccount account;
    private Region authPanel;
    private Region manualOverlay;
    private Region exportOverlay;

    public MainView(MicrosoftAuthService onlineAuth,
                    Supplier<MicrosoftAuthService> offlineAuthFactory,
                    ManifestService manifestService,
                    HttpChangelogService changelogService,
                    InstallService installService,
                    GameLauncher gameLauncher,
                    SettingsManager settingsManager,
                    Settings settings,
                    Manifest manifest,
                    TestBranchService testBranchService,
                    UpdateService updateService,
                    LauncherLog log) {
        this.onlineAuth = onlineAuth;
        this.offlineAuthFactory = offlineAuthFactory;
        // The starting auth service follows the saved offline setting; onOfflineModeChanged swaps
        // it later without a restart.
        this.authService = settings.isOfflineMode() ? offlineAuthFactory.get() : onlineAuth;
        this.manifestService = manifestService;
        this.changelogService = changelogService;
        this.installService = installService;
        this.gameLauncher = gameLauncher;
        this.settingsManager = settingsManager;
        this.settings = settings;
        this.manifest = manifest;
        this.testBranchService = testBranchService;
        this.updateService = updateService;
        this.log = log;
        // build runs first so every control is styled and placed before the sign-in path touches
        // it. The footer's initial sign-in action is replaced by onSignedIn once an account
        // arrives.
        build();
        if (settings.isOfflineMode()) {
            applyOfflineMode();
        } else {
            restoreSession();
        }
        // Runs in both modes; a null updateService turns the check off.
        startSilentUpdateCheck();
    }

    /**
     * Checks for a newer launcher on startup, off the FX thread and silently:
     * a failed check is ignored and the launcher simply starts normally.
     * When an update is ready, reveals the "Restart to update" button instead
     * of forcing a restart.
     */
    private void startSilentUpdateCheck() {
        if (updateService == null) {
            return;
        }
        // A daemon thread, so a slow check never keeps the JVM alive after the window closes.
        // Throwable is caught so even errors leave startup unaffected.
        Thread t = new Thread(() -> {
            Path jar;
            try {
                jar = new StartupUpdate(updateService, log).checkAndDownload();
            } catch (Throwable ignored) {
                // A failed check is not shown to the user.
                return;
            }
            // A null jar means there is nothing to apply, so the button stays hidden.
            if (jar == null) {
                return;
            }
            // Controls may only be changed on the FX thread.
            Platform.runLater(() -> showUpdateReady(jar));
        }, "startup-update-check");
        t.setDaemon(true);
        t.start();
    }

    private void showUpdateReady(Path jar) {
        pendingUpdateJar = jar;
        // Visible and managed are set together so the hidden button takes no header space. The
        // same pairing is used for the Done label and the test-branch badge.
        updateReadyButton.setVisible(true);
        updateReadyButton.setManaged(true);
    }

    /** Restarts into the downloaded jar and quits. */
    private void onRestartToUpdate() {
        if (pendingUpdateJar == null) {
            return;
        }
        try {
            new UpdateApplier(log).restartInto(pendingUpdateJar);
            // Exit happens only after restartInto returns normally. If it throws, the launcher
            // stays open with an error status and the jar stays pending for another try.
            Platform.exit();
        } catch (Exception ex) {
            log.error("Could not restart into the updated jar", ex);
            setStatusError("Update downloaded, but the restart failed. Please reopen the "
                    + "launcher to finish updating.");
        }
    }

    public Region getRoot() {
        return rootStack;
    }

    private void build() {
        root.getStyleClass().add("launcher-root");
        root.setTop(buildHeader());
        root.setCenter(buildCenter());
        root.setBottom(buildFooter());
        root.setRight(changelogPanel.getRoot());
        rootStack.getChildren().add(root);
        fetchChangelog();
    }

    /**
     * Fetches the changelog off the FX thread. Any failure degrades the
     * panel to its unavailable state and never disrupts the rest of the
     * launcher.
     */
    private void fetchChangelog() {
        new Thread(() -> {
            try {
                Changelog changelog = changelogService.fetchLatest();
                Platform.runLater(() -> changelogPanel.showEntries(changelog.getEntries()));
            } catch (Exception ex) {
                log.info("Changelog unavailable: " + ex.getMessage());
                Platform.runLater(changelogPanel::showUnavailable);
            }
        }, "changelog-fetch").start();
    }

    private Region buildHeader() {
        // The subtitle falls back to a fixed title when no manifest was supplied;
        // fetchManifestThen overwrites it after each fetch.
        subtitleLabel.setText(manifest != null
                ? manifest.getPackName() + "  v" + manifest.getPackVersion()
                : "Corvin's DMZ Ragnarok");
        subtitleLabel.getStyleClass().add("subtitle");

        VBox brand = new VBox(2, subtitleLabel);
        brand.setAlignment(Pos.CENTER_LEFT);

        testBranchBadge.getStyleClass().add("test-branch-badge");
        refreshTestBranchBadge();
        updateReadyButton.getStyleClass().add("update-ready");
        updateReadyButton.setVisible(false);
        updateReadyButton.setManaged(false);
        updateReadyButton.setOnAction(e -> onRestartToUpdate());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button gear = new Button("⚙");
        gear.getStyleClass().add("gear");
        gear.setOnAction(e -> openSettings());

        HBox header = new HBox(12, brand, testBranchBadge, spacer, updateReadyButton, gear);
        header.getStyleClass().add("header");
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(18, 24, 18, 24));
        return header;
    }

    private Region buildCenter() {
        // The art box shows the pack logo loaded from the classpath, scaled
        // to fit without growing past its natural size. Falls back to a
        // text title if the resource is missing.
        StackPane artBox = new StackPane();
        artBox.getStyleClass().add("art-box");
        VBox.setVgrow(artBox, Priority.ALWAYS);

        ImageView logoView = loadLogo();
        if (logoView != null) {
            Image img = logoView.getImage();
            // Each fit dimension is the smaller of 85% of the art box and the image's natural
            // size, so the logo shrinks with the window but never scales up. For a 600 px wide
            // image, a 1000 px box gives 600 and a 500 px box gives 425. Preserve-ratio then keeps
            // the aspect.
            logoView.fitWidthProperty().bind(Bindings.min(
                    artBox.widthProperty().multiply(0.85), img.getWidth()));
            logoView.fitHeightProperty().bind(Bindings.min(
                    artBox.heightProperty().multiply(0.85), img.getHeight()));
            artBox.getChildren().add(logoView);
        } else {
            Label art = new Label("DMZ RAGNAROK");
            art.getStyleClass().add("art-title");
            artBox.getChildren().add(art);
        }

        playButton.getStyleClass().add("play-button");
        NineSlice.button(playButton, 1.6);
        playButton.setDisable(true); // enabled after sign-in
        playButton.setOnAction(e -> onPlay());

        downloadButton.getStyleClass().add("signin-button");
        NineSlice.button(downloadButton, 1.0);
        downloadButton.setOnAction(e -> onDownloadOnly());
        updatePackButton.getStyleClass().add("signin-button");
        NineSlice.button(updatePackButton, 1.0);
        updatePackButton.setOnAction(e -> onUpdatePack());
        HBox packActions = new HBox(12, downloadButton, updatePackButton);
        packActions.setAlignment(Pos.CENTER);

        Button exportButton = new Button("Send pack to another launcher");
        exportButton.getStyleClass().add("signin-button");
        NineSlice.button(exportButton, 1.0);
        exportButton.setOnAction(e -> openExportOverlay());

        VBox center = new VBox(20, artBox, playButton, packActions, exportButton);
        center.setAlignment(Pos.CENTER);
        center.setPadding(new Insets(10, 24, 10, 24));
        return center;
    }

    /**
     * Loads the menu logo ({@code /images/menu-logo.png}) from the classpath.
     * Returns {@code null} if the resource is missing or unreadable, so
     * the caller can fall back to the text title instead of failing.
     */
    private ImageView loadLogo() {
        // try-with-resources closes the stream; the Image constructor reads it while it is still
        // open.
        try (InputStream in = MainView.class.getResourceAsStream("/images/menu-logo.png")) {
            if (in == null) {
                log.warn("Menu logo not found on classpath: /images/menu-logo.png");
                return null;
            }
            ImageView view = new ImageView(new Image(in));
            view.setPreserveRatio(true);
            view.setSmooth(true);
            return view;
        } catch (Exception ex) {
            log.warn("Could not load menu logo: " + ex.getMessage());
            return null;
        }
    }

    private Region buildFooter() {
        accountLabel.getStyleClass().add("account-label");
        signInButton.getStyleClass().add("signin-button");
        NineSlice.button(signInButton, 1.0);
        signInButton.setOnAction(e -> onSignIn());

        VBox accountBox = new VBox(4, accountLabel, signInButton);
        accountBox.setAlignment(Pos.CENTER_LEFT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        statusLabel.getStyleClass().add("status-label");
        doneLabel.getStyleClass().add("done-label");
        doneLabel.setVisible(false);
        doneLabel.setManaged(false);
        progressBar.setPrefWidth(240);
        progressBar.getStyleClass().add("progress");
        VBox statusBox = new VBox(4, statusLabel, doneLabel, progressBar);
        statusBox.setAlignment(Pos.CENTER_RIGHT);

        HBox footer = new HBox(16, accountBox, spacer, statusBox);
        footer.getStyleClass().add("footer");
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(16, 24, 20, 24));
        return footer;
    }

    /**
     * Offline mode has no interactive sign-in step: signs in without a
     * prompt and shows the offline account name in the footer.
     */
    private void applyOfflineMode() {
        // The sign-in future may complete on any thread, so all control updates are posted to the
        // FX thread.
        authService.signIn(MicrosoftAuthService.NO_PROMPT).whenComplete((acct, err) -> Platform.runLater(() -> {
            if (err != null) {
                log.warn("Offline sign-in failed", err);
                setStatusError(friendlyError(err));
                playButton.setDisable(true);
                return;
            }
            // A null account with no error is treated as a failure too, keeping Play disabled.
            if (acct == null) {
                setStatusError("Could not start offline mode. Please try again.");
                playButton.setDisable(true);
                return;
            }
            onSignedIn(acct);
            accountLabel.setText("Offline: " + acct.getUsername());
            setStatusOk("Offline mode (cannot join online servers)");
        }));
    }

    /** Silently re-authenticates a previous session on startup, if one exists. */
    private void restoreSession() {
        statusLabel.setText("Restoring session...");
        // Disabled while the restore runs so a manual sign-in cannot start alongside it;
        // re-enabled on every outcome below.
        signInButton.setDisable(true);
        authService.restoreSession().whenComplete((acct, err) -> Platform.runLater(() -> {
            signInButton.setDisable(false);
            if (err != null) {
                log.warn("Session restore failed", err);
                // A failed restore leaves the launcher usable (signed out);
                // surface a clear reason instead of a silent blank state.
                setStatusError(friendlyError(err));
                return;
            }
            if (acct != null) {
                onSignedIn(acct);
                setStatusOk("Ready to play");
            } else {
                setStatusOk("Ready");
            }
        }));
    }

    // -- status + progress helpers (all called on the FX thread) -------------

    private void setStatusError(String text) {
        statusLabel.setText(text);
        // Style classes form a list that accepts duplicates, and setStatusOk removes only one
        // occurrence. Adding "status-error" twice would leave the error styling on after the next
        // OK status.
        if (!statusLabel.getStyleClass().contains("status-error")) {
            statusLabel.getStyleClass().add("status-error");
        }
    }

    private void setStatusOk(String text) {
        statusLabel.setText(text);
        statusLabel.getStyleClass().remove("status-error");
    }

    /** Indeterminate progress + a status message; lives until a finish/fail call. */
    private void progressStart(String message) {
        // actionRunning stays true until progressDone or progressFail clears it.
        actionRunning = true;
        hideDone();
        // -1 is the JavaFX indeterminate value; progressDone and progressFail replace it with 1 or
        // 0.
        progressBar.setProgress(-1);
        setStatusOk(message);
    }

    /** Fill the bar and light the visible "Done" indicator. */
    private void progressDone(String message) {
        actionRunning = false;
        progressBar.setProgress(1);
        showDone();
        setStatusOk(message);
    }

    /** Reset the bar and show an error, with no "Done" indicator. */
    private void progressFail(String message) {
        actionRunning = false;
        hideDone();
        progressBar.setProgress(0);
        setStatusError(message);
    }

    private void showDone() {
        doneLabel.setText("Done");
        doneLabel.setVisible(true);
        doneLabel.setManaged(true);
    }

    private void hideDone() {
        doneLabel.setText("");
        doneLabel.setVisible(false);
        doneLabel.setManaged(false);
    }

    /**
     * Shows or hides the test-branch header badge to match the effective
     * branch. Called when the header is built and after settings change.
     */
    private void refreshTestBranchBadge() {
        boolean on = settings.isTestBranchActive();
        testBranchBadge.setVisible(on);
        testBranchBadge.setManaged(on);
    }

    // -- sign-in --------------------------------------------------------------

    private void onSignIn() {
        signInButton.setDisable(true);
        setStatusOk("Starting Microsoft sign-in...");
        authService.signIn(this::showPrompt).whenComplete((acct, err) -> Platform.runLater(() -> {
            // Runs on every outcome, success or failure, so the prompt overlay is removed when the
            // attempt ends.
            closeAuthPanel();
            if (err != null) {
                log.warn("Microsoft sign-in failed", err);
                signInButton.setDisable(false);
                setStatusError(friendlyError(err));
                return;
            }
            if (acct == null) {
                // a null account without an exception means nothing completed
                signInButton.setDisable(false);
                setStatusError("Sign-in did not complete. Please try again.");
                return;
            }
            onSignedIn(acct);
            setStatusOk("Ready to play");
        }));
    }

    private void onSignedIn(MinecraftAccount acct) {
        this.account = acct;
        accountLabel.setText("Signed in as " + acct.getUsername());
        signInButton.setText("Sign out");
        signInButton.setDisable(false);
        signInButton.setOnAction(e -> onSignOut());
        // Play is enabled by PlayGate's verdict on the account, not by sign-in alone.
        playButton.setDisable(!PlayGate.canPlay(account));
    }

    private void onSignOut() {
        authService.signOut();
        this.account = null;
        accountLabel.setText("Not signed in");
        signInButton.setText("Sign in with Microsoft");
        signInButton.setOnAction(e -> onSignIn());
        playButton.setDisable(!PlayGate.canPlay(account));
        setStatusOk("Ready");
    }

    /**
     * Renders the sign-in prompt as an in-window overlay: either the
     * Microsoft device code panel or the browser sign-in notice.
     */
    private void showPrompt(SignInPrompt prompt) {
        // The auth service calls this prompt callback from its own flow, not necessarily on the FX
        // thread, so the overlay is built inside runLater.
        Platform.runLater(() -> {
            // Any panel already shown is removed first, so a second prompt replaces the first
            // rather than stacking on it.
            closeAuthPanel();
            if (prompt.getKind() == SignInPrompt.Kind.DEVICE_CODE) {
                authPanel = buildDevicePanel(prompt.getDeviceCode());
                statusLabel.setText("Waiting for you to finish sign-in...");
            } else {
                authPanel = buildBrowserPanel();
                statusLabel.setText("Waiting for you to finish in your browser...");
            }
            rootStack.getChildren().add(authPanel);
        });
    }

    /**
     * The lightweight overlay for browser sign-in: the browser is already
     * open at the Microsoft login page, so there is nothing to copy or type
     * here, just a heads-up and a Cancel button.
     */
    private Region buildBrowserPanel() {
        Label title = new Label("Sign in with Microsoft");
        title.getStyleClass().add("settings-title");
        Label line1 = new Label("Your browser has opened for Microsoft sign-in.");
        Label line2 = new Label("Pick your account there, then come back. "
                + "This window updates automatically.");
        line2.getStyleClass().add("account-label");

        Button cancel = new Button("Cancel");
        cancel.setOnAction(e -> {
            // closeAuthPanel is null-safe, so the sign-in completion calling it again after a
            // cancel does nothing.
            authService.cancel();
            closeAuthPanel();
            signInButton.setDisable(false);
            statusLabel.setText("Sign-in cancelled");
        });
        HBox buttons = new HBox(10, cancel);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox form = new VBox(10, title, line1, line2, buttons);
        form.getStyleClass().add("settings-form");
        form.setPadding(new Insets(24));
        form.setMaxWidth(460);
        form.setMaxHeight(Region.USE_PREF_SIZE);

        StackPane overlay = new StackPane(form);
        overlay.getStyleClass().add("settings-overlay");
        StackPane.setAlignment(form, Pos.CENTER);
        return overlay;
    }

    private Region buildDevicePanel(DeviceCodeInfo info) {
        Label title = new Label("Sign in with Microsoft");
        title.getStyleClass().add("settings-title");

        Label step1 = new Label("1. Open this page in your browser:");
        Label url = new Label(info.getVerificationUri());
        url.getStyleClass().add("account-label");

        Label step2 = new Label("2. Enter this code:");
        Label code = new Label(info.getUserCode());
        code.getStyleClass().add("logo");

        Button copy = new Button("Copy code");
        copy.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(info.getUserCode());
            Clipboard.getSystemClipboard().setContent(cc);
            copy.setText("Copied");
        });
        // Best-effort convenience only: copying the code/URL above always
        // works; if the platform can't open a browser, say so in the button
        // instead of failing silently.
        Button openBrowser = new Button("Open page");
        openBrowser.setOnAction(e -> {
            // open returns false when the platform cannot launch a browser; the button text then
            // points to the visible link.
            boolean ok = BrowserLauncher.open(info.getVerificationUri());
            if (!ok) {
                openBrowser.setText("Copy the link above");
            }
        });
        Button cancel = new Button("Cancel");
        cancel.setOnAction(e -> {
            authService.cancel();
            closeAuthPanel();
            signInButton.setDisable(false);
            statusLabel.setText("Sign-in cancelled");
        });
        HBox buttons = new HBox(10, openBrowser, copy, cancel);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox form = new VBox(10, title, step1, url, step2, code, buttons);
        form.getStyleClass().add("settings-form");
        form.setPadding(new Insets(24));
        form.setMaxWidth(460);
        // USE_PREF_SIZE stops the StackPane from stretching the form to the full window height.
        form.setMaxHeight(Region.USE_PREF_SIZE);

        StackPane overlay = new StackPane(form);
        overlay.getStyleClass().add("settings-overlay");
        StackPane.setAlignment(form, Pos.CENTER);
        return overlay;
    }

    private void closeAuthPanel() {
        if (authPanel != null) {
            rootStack.getChildren().remove(authPanel);
            authPanel = null;
        }
    }

    /**
     * Maps a sign-in failure to a one-line, actionable message: auth errors
     * keep their own message, loopback-port and connectivity failures get
     * specific hints, and anything else gets a plain generic message rather
     * than raw exception text. The full throwable is logged by the callers.
     */
    private String friendlyError(Throwable err) {
        // The checks run in order and the first match wins. An AuthException at the top keeps its
        // own text even if a network error sits in its cause chain, and a loopback failure is
        // reported before any connectivity cause it wraps.
        Throwable t = unwrapCompletion(err);
        if (t instanceof AuthException) {
            return t.getMessage();
        }
        if (hasCause(t, PkceAuthFlow.LoopbackUnavailableException.class)) {
            return "Could not open a local sign-in port (" + loopbackPortRange()
                    + "). A firewall or another program may be blocking it.";
        }
        if (hasCause(t, UnknownHostException.class)
                || hasCause(t, ConnectException.class)
                || hasCause(t, NoRouteToHostException.class)
                || hasCause(t, SSLException.class)
                || hasCause(t, HttpTimeoutException.class)) {
            return "Could not reach the sign-in service. Check your connection, "
                    + "and any VPN or proxy.";
        }
        return "Sign-in failed. Please check your connection and try again.";
    }

    private static Throwable unwrapCompletion(Throwable err) {
        Throwable t = err;
        // Peels only CompletionException layers, as added by the async sign-in futures. It stops
        // at a null or self-referencing cause so the loop always ends. Other wrappers are left for
        // hasCause to search through.
        while (t instanceof CompletionException && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        Throwable c = t;
        while (c != null) {
            if (type.isInstance(c)) {
                return true;
            }
            // Stops on a cause that points at itself, which would otherwise loop forever; a chain
            // ending in null ends the walk normally.
            if (c.getCause() == c) {
                break;
            }
            c = c.getCause();
        }
        return false;
    }

    private static String loopbackPortRange() {
        int[] ports = AuthConfig.LOOPBACK_PORTS;
        if (ports == null || ports.length == 0) {
            return "the local sign-in ports";
        }
        // Min and max are taken over the whole array, so order does not matter and gaps are not
        // shown. Ports {53682, 53680, 53681} give "53680-53682", {53680, 53690} give
        // "53680-53690", and a single port {53680} gives "53680".
        int min = ports[0];
        int max = ports[0];
        for (int p : ports) {
            min = Math.min(min, p);
            max = Math.max(max, p);
        }
        return min == max ? String.valueOf(min) : min + "-" + max;
    }

    // -- launch pipeline -------------------------------------------------------
    // All pipelines fetch a fresh manifest first, off the FX thread.

    /** Install everything, then launch the game. */
    private void onPlay() {
        fetchManifestThen("Checking for pack updates...", resolved -> {
            ProgressCallback progress = progressCallback();
            GameLauncherSupport.play(installService, gameLauncher, resolved, account,
                    settings, progress,
                    this::showManualDownloads,
                    err -> Platform.runLater(() -> {
                        playButton.setDisable(!PlayGate.canPlay(account));
                        setPackButtonsDisabled(false);
                        if (err != null) {
                            progressFail("Error: " + err.getMessage());
                        } else {
                            progressDone("Launched");
                        }
                    }));
        });
    }

    /** Download-only mode: no sign-in required, just the install. */
    private void onDownloadOnly() {
        fetchManifestThen("Downloading the pack...", resolved -> {
            ProgressCallback progress = progressCallback();
            GameLauncherSupport.installOnly(installService, resolved, settings,
                    progress, this::showManualDownloads,
                    err -> Platform.runLater(() -> {
                        playButton.setDisable(!PlayGate.canPlay(account));
                        setPackButtonsDisabled(false);
                        if (err != null) {
                            progressFail("Download failed: " + err.getMessage());
                        } else {
                            progressDone("Pack downloaded. Sign in to play.");
                        }
                    }));
        });
    }

    /** Updates the installed pack without launching Minecraft. */
    private void onUpdatePack() {
        fetchManifestThen("Updating the modpack...", resolved -> {
            ProgressCallback progress = progressCallback();
            GameLauncherSupport.installOnly(installService, resolved, settings,
                    progress, this::showManualDownloads,
                    err -> Platform.runLater(() -> {
                        playButton.setDisable(!PlayGate.canPlay(account));
                        setPackButtonsDisabled(false);
                        if (err != null) {
                            progressFail("Modpack update failed: " + err.getMessage());
                        } else {
                            progressDone("Modpack up to date.");
                        }
                    }));
        });
    }

    private ProgressCallback progressCallback() {
        // The callback can be invoked off the FX thread, so each update is posted there; a
        // fraction of -1 gives the indeterminate bar.
        return (fraction, message) -> Platform.runLater(() -> {
            progressBar.setProgress(fraction);
            statusLabel.setText(message);
        });
    }

    /**
     * Fetches the manifest off the FX thread, then runs the pipeline on it.
     * On failure, buttons unlock and a status message explains why.
     */
    private void fetchManifestThen(String startMessage, Consumer<Manifest> then) {
        // Play and both pack buttons are disabled before the worker starts, so a second click
        // cannot start another pipeline. Every failure path below re-enables them.
        playButton.setDisable(true);
        setPackButtonsDisabled(true);
        progressStart(startMessage);
        // Capture the branch on the FX thread; it selects which manifest
        // is fetched for this run.
        final boolean testBranch = settings.isTestBranchActive();
        new Thread(() -> {
            final Manifest live;
            try {
                log.info("Fetching " + (testBranch ? "test" : "live") + " manifest");
                live = testBranch
                        ? testBranchService.fetchTestManifest(settings.getTestKey())
                        : manifestService.fetchLatest();
                log.info("Manifest fetched: " + live.getPackName()
                        + " v" + live.getPackVersion() + " (" + live.getFiles().size() + " files)");
            } catch (TestManifestException ex) {
                Platform.runLater(() -> {
                    // Play goes back to PlayGate's verdict rather than plain enabled, since a
                    // failed fetch changes nothing about the account.
                    playButton.setDisable(!PlayGate.canPlay(account));
                    setPackButtonsDisabled(false);
                    if (ex.isRejected()) {
                        progressFail("Test key no longer accepted. Clear it in settings"
                                + " to return to the live pack.");
                    } else {
                        progressFail("Could not reach the test server."
                                + " Check your connection and try again.");
                    }
                });
                return;
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    playButton.setDisable(!PlayGate.canPlay(account));
                    setPackButtonsDisabled(false);
                    progressFail("Could not load the pack list: " + ex.getMessage());
                });
                return;
            }
            // The manifest field and header are updated on the FX thread before the pipeline runs,
            // so the export overlay and the subtitle reflect the manifest this run used.
            Platform.runLater(() -> {
                manifest = live;
                subtitleLabel.setText(live.getPackName() + "  v" + live.getPackVersion());
                then.accept(live);
            });
        }, "pack-pipeline").start();
    }

    private void setPackButtonsDisabled(boolean disabled) {
        downloadButton.setDisable(disabled);
        updatePackButton.setDisable(disabled);
    }

    /**
     * Shows the manual-download view listing every pending file, and
     * resolves the returned future when the dialog reports completion.
     * The pipeline then continues.
     */
    private CompletableFuture<Void> showManualDownloads(List<PendingManualDownload> pending) {
        // Returned at once, before the dialog exists; the dialog is built later on the FX thread
        // and completes this future through its done callback. Closing the overlay is a separate
        // callback from completing the future.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            statusLabel.setText(pending.size() + " mod(s) need a manual download");
            Path downloads = AppDirs.downloadsDir();
            Path installRoot = Paths.get(settings.getEffectiveInstallDir());
            ManualDownloadDialog dialog = new ManualDownloadDialog(pending, downloads,
                    installRoot, () -> done.complete(null), this::removeManualOverlay);
            manualOverlay = dialog.getRoot();
            rootStack.getChildren().add(manualOverlay);
        });
        return done;
    }

    private void removeManualOverlay() {
        // Posted to the FX thread so this may be called from any thread; the null check makes a
        // second call do nothing.
        Platform.runLater(() -> {
            if (manualOverlay != null) {
                rootStack.getChildren().remove(manualOverlay);
                manualOverlay = null;
            }
        });
    }

    /**
     * Opens the pack-export overlay with the current manifest and install
     * directory, plus callbacks that route status into the footer.
     */
    private void openExportOverlay() {
        // Uses the manifest field, which is the one passed to the constructor until a pack
        // pipeline has fetched a fresh one. That constructor value may be null, as buildHeader
        // allows.
        ExportOverlay overlay = new ExportOverlay(manifest, settings,
                Paths.get(settings.getEffectiveInstallDir()),
                this::closeExportOverlay,
                this::progressDone,
                this::progressFail,
                msg -> {
                    // Export work is in flight: show indeterminate progress.
                    hideDone();
                    progressBar.setProgress(-1);
                    setStatusOk(msg);
                });
        exportOverlay = overlay.getRoot();
        rootStack.getChildren().add(exportOverlay);
    }

    private void closeExportOverlay() {
        if (exportOverlay != null) {
            rootStack.getChildren().remove(exportOverlay);
            exportOverlay = null;
        }
    }

    /**
     * Opens the settings overlay.
     */
    private void openSettings() {
        SettingsPane pane = new SettingsPane(
                settings,
                settingsManager,
                // Remove the topmost overlay only, leaving the rest of the
                // stack in place.
                () -> rootStack.getChildren().remove(rootStack.getChildren().size() - 1),
                this::onOfflineModeChanged,
                testBranchService,
                () -> {
                    // Run by the settings pane after a change. The logs refresh their secrets from
                    // settings and the badge is re-checked, since the test-branch state may have
                    // changed.
                    Logs.refreshSecrets(settings);
                    refreshTestBranchBadge();
                },
                updateService,
                log);
        rootStack.getChildren().add(pane.getRoot());
    }

    /**
     * Switches between offline and online (Microsoft) auth without requiring a
     * full restart. Called back when the player toggles offline mode in
     * settings.
     *
     * <ul>
     *   <li><b>Online → offline:</b> sign out, close any in-flight auth panel,
     *       swap in the offline service, and immediately trigger offline
     *       sign-in.</li>
     *   <li><b>Offline → online:</b> clear the offline account, show the
     *       Microsoft sign-in button, and leave the player to sign in
     *       manually.</li>
     * </ul>
     */
    private void onOfflineModeChanged(boolean nowOffline) {
        // 1. Abort anything in-flight and drop the current account.
        authService.cancel();
        authService.signOut();
        closeAuthPanel();
        account = null;
        // With account null, this disables Play unless PlayGate allows playing without an
        // account; the label and Play no longer show the old account while a new sign-in runs.
        accountLabel.setText("Not signed in");
        playButton.setDisable(!PlayGate.canPlay(account));

        // 2. Swap in the right auth provider.
        authService = nowOffline ? offlineAuthFactory.get() : onlineAuth;

        // 3. Reset the sign-in control, then auto-sign-in if needed.
        if (nowOffline) {
            // Offline: auto-sign-in so the player is ready without touching the UI.
            signInButton.setText("Sign in with Microsoft");
            signInButton.setOnAction(e -> onSignIn());
            applyOfflineMode();
        } else {
            // Online: require the player to sign in manually.
            signInButton.setText("Sign in with Microsoft");
            signInButton.setDisable(false);
            signInButton.setOnAction(e -> onSignIn());
            setStatusOk("Ready");
        }
    }

}

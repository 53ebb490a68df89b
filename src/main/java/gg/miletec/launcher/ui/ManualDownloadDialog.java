package gg.miletec.launcher.ui;

import gg.miletec.launcher.auth.BrowserLauncher;
import gg.miletec.launcher.install.DownloadWatcher;
import gg.miletec.launcher.install.PendingManualDownload;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Modal overlay prompting the user to manually download mods that can't be fetched
 * automatically.
 *
 * <p>Each pending mod gets a row with the mod name, a status label, and two actions:
 * "Open CurseForge page" (opens the mod's page URL in the system browser) and
 * "Choose file..." (opens a FileChooser and validates the picked file's hash).
 *
 * <p>The dialog also starts a {@link DownloadWatcher} so downloads that land in the
 * Downloads folder are auto-detected. As soon as every pending entry is verified, the
 * dialog closes and runs {@code onContinue}.
 *
 * <p>"Skip for now" closes the dialog without verifying anything and also runs
 * {@code onContinue}.
 */
public final class ManualDownloadDialog {

    private final StackPane root = new StackPane();
    private final List<PendingManualDownload> pending;
    private final Path downloadsDir;
    private final Path installRoot;
    private final Runnable onContinue;
    private final Runnable onClose;

    /** Mapping of pending entries to the status label the user sees on their row. */
    private final Map<PendingManualDownload, Label> statusLabels = new IdentityHashMap<>();
    private final Label counter;
    /**
     * This is only changed from markVerified, which runs on the FX thread. It holds the distinct
     * verified entries, and reaching pending.size() closes the dialog.
     */
    private final Set<PendingManualDownload> counted = Collections.newSetFromMap(new IdentityHashMap<>());

    private DownloadWatcher watcher;
    private ExecutorService chooserPool;
    /**
     * Guards finish() so the watcher, pool and onClose are torn down only once.
     */
    private boolean finished;

    public ManualDownloadDialog(List<PendingManualDownload> pending, Path downloadsDir,
                                Path installRoot, Runnable onContinue, Runnable onClose) {
        this.pending = pending;
        this.downloadsDir = downloadsDir;
        this.installRoot = installRoot;
        this.onContinue = onContinue;
        this.onClose = onClose;
        this.counter = new Label();
        // build() runs before startWatching() so every status label is in the map before any
        // watcher callback looks one up. counter is created first because build() calls
        // updateCounter().
        build();
        startWatching();
    }

    public Region getRoot() {
        return root;
    }

    private void build() {
        Label title = new Label("A few mods need a manual download");
        title.getStyleClass().add("settings-title");

        Label explain = new Label(
                "The authors of these mods turned off third-party downloads, so no launcher "
                + "can fetch them for you. Open each CurseForge page, download the file, "
                + "and the launcher will pick it up from your Downloads folder automatically.");
        explain.getStyleClass().add("account-label");
        explain.setWrapText(true);
        explain.setMaxWidth(560);

        VBox rows = new VBox(8);
        for (PendingManualDownload p : pending) {
            rows.getChildren().add(buildRow(p));
        }

        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(240);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        counter.getStyleClass().add("account-label");
        updateCounter();

        Button skip = new Button("Skip for now");
        skip.setOnAction(e -> onSkip());

        Label skipWarn = new Label(
                "Skipping leaves these mods missing. The game may fail to launch or desync from the server.");
        skipWarn.getStyleClass().add("subtitle");
        skipWarn.setWrapText(true);
        skipWarn.setMaxWidth(560);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bottom = new HBox(12, counter, spacer, skip);
        bottom.setAlignment(Pos.CENTER_LEFT);

        VBox form = new VBox(12, title, explain, scroll, skipWarn, bottom);
        form.getStyleClass().add("settings-form");
        form.setPadding(new Insets(24));
        form.setMaxWidth(620);
        form.setMaxHeight(Region.USE_PREF_SIZE);

        root.getStyleClass().add("settings-overlay");
        root.getChildren().add(form);
        StackPane.setAlignment(form, Pos.CENTER);
    }

    private Region buildRow(PendingManualDownload p) {
        Label name = new Label(p.getDisplayName());
        name.getStyleClass().add("account-label");
        name.setMinWidth(220);

        Label status = new Label("Waiting");
        status.getStyleClass().add("status-label");
        status.setMinWidth(90);
        // The map is identity-keyed, so the watcher must report the same instances held in
        // pending. Otherwise setStatus finds no label and does nothing.
        statusLabels.put(p, status);

        Button open = new Button("Open CurseForge page");
        open.setOnAction(e -> BrowserLauncher.open(p.getPageUrl()));

        Button choose = new Button("Choose file...");
        choose.setOnAction(e -> chooseFile(p));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(10, name, status, spacer, open, choose);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-color: rgba(21, 12, 43, 0.6);"
                + " -fx-background-radius: 8;"
                + " -fx-border-color: rgba(120, 90, 200, 0.32);"
                + " -fx-border-radius: 8;");
        return row;
    }

    private void startWatching() {
        DownloadWatcher.Listener listener = new DownloadWatcher.Listener() {
            @Override public void onSatisfied(PendingManualDownload p) {
                // Watcher callbacks may arrive off the FX thread, so all label and counter changes
                // are posted with runLater.
                Platform.runLater(() -> markVerified(p));
            }
            @Override public void onFailedHash(PendingManualDownload p) {
                Platform.runLater(() -> setStatus(p, "Failed hash", "#ff3b47"));
            }
        };
        watcher = new DownloadWatcher(downloadsDir, installRoot, pending, listener);
        watcher.start();
    }

    private void chooseFile(PendingManualDownload p) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select " + p.getDisplayName());
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mod jar", "*.jar"));
        // Before the dialog is in a scene there is no window, and the chooser opens unowned.
        Window owner = root.getScene() != null ? root.getScene().getWindow() : null;
        File chosen = fc.showOpenDialog(owner);
        // Cancelling the chooser leaves the row status unchanged.
        if (chosen == null) {
            return;
        }
        setStatus(p, "Checking...", "#b3a8d9");

        // Hash validation runs on a background thread so the FX thread never blocks.
        Path path = chosen.toPath();
        // The pool is created lazily on the first pick. A single thread checks chosen files one at
        // a time, and as a daemon thread it never holds the JVM open.
        if (chooserPool == null) {
            chooserPool = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "manual-download-chooser");
                t.setDaemon(true);
                return t;
            });
        }
        chooserPool.submit(() -> {
            boolean ok = watcher.submitChosenFile(p, path);
            if (!ok) {
                // Only a label still reading "Checking..." is overwritten, so a "Verified" status
                // set by the watcher in the meantime is kept.
                Platform.runLater(() -> {
                    if (statusLabels.get(p) != null && "Checking...".equals(statusLabels.get(p).getText())) {
                        setStatus(p, "Failed hash", "#ff3b47");
                    }
                });
            }
        });
    }

    private void markVerified(PendingManualDownload p) {
        // A callback still queued when the dialog was skipped or closed changes nothing.
        if (finished) {
            return;
        }
        setStatus(p, "Verified", "#6ddcff");
        // A file reported by both the watcher and the chooser, or chosen again, is counted once.
        if (!counted.add(p)) {
            return; // already counted
        }
        updateCounter();
        // With 3 pending entries, the third distinct verification closes the dialog and runs
        // onContinue.
        if (counted.size() >= pending.size()) {
            finishAndContinue();
        }
    }

    private void setStatus(PendingManualDownload p, String text, String colorHex) {
        Label label = statusLabels.get(p);
        if (label != null) {
            label.setText(text);
            label.setStyle("-fx-text-fill: " + colorHex + ";");
        }
    }

    private void updateCounter() {
        counter.setText(counted.size() + " of " + pending.size() + " collected");
    }

    /**
     * Skip runs onContinue even though nothing was verified.
     */
    private void onSkip() {
        finish();
        onContinue.run();
    }

    private void finishAndContinue() {
        finish();
        onContinue.run();
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        if (watcher != null) {
            watcher.close();
        }
        if (chooserPool != null) {
            // shutdownNow interrupts a hash check that is still running and drops any queued ones.
            chooserPool.shutdownNow();
        }
        // onClose runs at most once, before onContinue in both closing paths.
        onClose.run();
    }
}

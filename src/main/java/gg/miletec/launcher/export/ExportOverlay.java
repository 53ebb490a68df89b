/*
 * Builds an in-window panel that copies the installed pack into another launcher. The constructor
 * builds one row for each of two fixed targets, PrismExport and MinecraftLauncherExport, plus a
 * Close button. A press disables every collected button, reports through onBusy and runs the
 * target's export on a daemon thread. The outcome comes back on the FX thread as onOk followed by
 * onClose, or as onError with the buttons enabled again. The caller places getRoot() in the window
 * and removes it when onClose runs.
 */
package gg.miletec.launcher.export;

import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.ui.NineSlice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * In-window overlay that sends the installed pack to another launcher.
 *
 * <p>Lists each {@link ExportTarget} as a row: name, description and a button labelled with
 * the target's {@link ExportTarget#actionLabel() action}. A target that isn't available shows
 * its reason instead, with the button disabled. Pressing a button reports through
 * {@code onBusy}, runs the export off the FX thread, then reports the result through
 * {@code onOk} (and closes the overlay) or {@code onError}.
 */
public final class ExportOverlay {

    private final StackPane root = new StackPane();
    private final Manifest manifest;
    private final Settings settings;
    private final Path installDir;
    private final Runnable onClose;
    private final Consumer<String> onOk;
    private final Consumer<String> onError;
    private final Consumer<String> onBusy;
    /** Every button of the overlay, disabled together while an export runs. */
    private final List<Button> actions = new ArrayList<>();

    public ExportOverlay(Manifest manifest, Settings settings, Path installDir, Runnable onClose,
                         Consumer<String> onOk, Consumer<String> onError, Consumer<String> onBusy) {
        this.manifest = manifest;
        this.settings = settings;
        this.installDir = installDir;
        this.onClose = onClose;
        this.onOk = onOk;
        this.onError = onError;
        this.onBusy = onBusy;
        // The list order is the order of the rows.
        build(List.of(new PrismExport(settings), new MinecraftLauncherExport()));
    }

    public Region getRoot() {
        return root;
    }

    private void build(List<ExportTarget> targets) {
        Label title = new Label("Send pack to another launcher");
        title.getStyleClass().add("settings-title");

        Label explain = new Label("Copies the installed pack into another launcher so you can play it"
                + " from there. Download the pack here first.");
        explain.getStyleClass().add("account-label");
        explain.setWrapText(true);

        VBox rows = new VBox(10);
        for (ExportTarget target : targets) {
            rows.getChildren().add(buildRow(target));
        }

        Button close = new Button("Close");
        close.setOnAction(e -> onClose.run());
        actions.add(close);
        HBox bottom = new HBox(close);
        bottom.setAlignment(Pos.CENTER_RIGHT);

        VBox form = new VBox(12, title, explain, rows, bottom);
        form.getStyleClass().add("settings-form");
        NineSlice.panel(form);
        form.setPadding(new Insets(24));
        form.setMaxWidth(620);
        // Capping the height at the preferred size keeps the StackPane from stretching the panel
        // to the full window, so it sits centred at its natural size.
        form.setMaxHeight(Region.USE_PREF_SIZE);

        root.getStyleClass().add("settings-overlay");
        root.getChildren().add(form);
        StackPane.setAlignment(form, Pos.CENTER);
    }

    private Region buildRow(ExportTarget target) {
        Label name = new Label(target.name());
        name.getStyleClass().add("settings-title");

        // Availability is read once here; a target that becomes available later keeps showing its
        // reason until a new overlay is built.
        boolean available = target.isAvailable();
        Label description = new Label(available ? target.description() : target.unavailableReason());
        description.getStyleClass().add("account-label");
        if (!available) description.getStyleClass().add("status-error");
        description.setWrapText(true);

        VBox text = new VBox(4, name, description);
        HBox.setHgrow(text, Priority.ALWAYS);

        Button action = new Button(target.actionLabel());
        action.setMinWidth(Region.USE_PREF_SIZE);
        action.setDisable(!available);
        action.setOnAction(e -> runExport(target));
        // Only enabled buttons join actions, so re-enabling after a failure never turns on the
        // button of an unavailable target.
        if (available) actions.add(action);

        HBox row = new HBox(12, text, action);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(8, 10, 8, 10));
        return row;
    }

    /** Runs the export on a background thread and reports the outcome on the FX thread. */
    private void runExport(ExportTarget target) {
        // Without a manifest no export runs, and the buttons stay enabled.
        if (manifest == null) {
            onError.accept("The pack details haven't loaded yet, so there is nothing to send."
                    + " Download the pack first, then try again.");
            return;
        }
        // Every collected button, Close included, stays disabled until the export ends, so a
        // second export cannot start and the overlay cannot be closed mid-run.
        actions.forEach(b -> b.setDisable(true));
        onBusy.accept("Sending the pack to " + target.name() + "...");
        Thread worker = new Thread(() -> {
            try {
                String message = target.export(manifest, settings, installDir);
                Logs.get().info("Exported the pack to " + target.name());
                // The callbacks touch the UI, so they run on the FX thread; on success the buttons
                // are not re-enabled because the overlay closes.
                Platform.runLater(() -> {
                    onOk.accept(message);
                    onClose.run();
                });
            } catch (Exception ex) {
                Logs.get().error("Export to " + target.name() + " failed", ex);
                // An exception with no message falls back to toString, which at least names its
                // class.
                String why = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                Platform.runLater(() -> {
                    onError.accept("Export to " + target.name() + " failed: " + why);
                    actions.forEach(b -> b.setDisable(false));
                });
            }
        }, "pack-export");
        // Daemon, so an export still running does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }
}

package gg.miletec.launcher.ui;

import gg.miletec.launcher.launch.JavaLocator;
import gg.miletec.launcher.log.LauncherLog;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.settings.SettingsManager;
import gg.miletec.launcher.testbranch.TestBranchService;
import gg.miletec.launcher.update.AppVersion;
import gg.miletec.launcher.update.LatestRelease;
import gg.miletec.launcher.update.UpdateException;
import gg.miletec.launcher.update.UpdateInstallTarget;
import gg.miletec.launcher.update.UpdateService;
import gg.miletec.launcher.util.AppDirs;
import gg.miletec.launcher.util.PrismInstanceLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The settings screen, shown as an overlay over the main panel. RAM, Java path,
 * install directory, Prism export folder and offline options are written when the
 * user presses Save; "Cancel" closes the overlay without saving them. The channel
 * dropdown and the test-branch key are saved immediately when changed or applied.
 *
 * <p>The install directory has a folder picker, a Prism-instance-aware preview of
 * where the game files will land, and a "Use default" reset. Save validates the
 * chosen directory and blocks with a message on a path that is a file, not
 * writable, or cannot be created.
 *
 * <p>{@code onClose} fires on both Save and Cancel; {@code onOfflineModeChanged}
 * fires only on a successful save that actually changed the offline flag (it may be
 * {@code null}).
 *
 * <p>Pressing "Apply key" checks the test-branch key against the server in the
 * background and reports the outcome inline.
 */
public class SettingsPane {

    private final StackPane root = new StackPane();

    /** Channel dropdown labels (what the user sees and picks). */
    private static final String CHANNEL_MAIN = "Main";
    private static final String CHANNEL_TESTING = "Testing";

    /**
     * settings, settingsManager and onClose are used without null checks; testBranchService,
     * onTestBranchChanged, updateService and log are each checked before use.
     */
    public SettingsPane(Settings settings, SettingsManager settingsManager, Runnable onClose,
                        Consumer<Boolean> onOfflineModeChanged,
                        TestBranchService testBranchService, Runnable onTestBranchChanged,
                        UpdateService updateService, LauncherLog log) {
        // The offline flag as loaded, so Save can tell whether the user actually
        // switched it.
        final boolean offlineBefore = settings.isOfflineMode();

        Label title = new Label("Settings");
        title.getStyleClass().add("settings-title");

        // --- memory -------------------------------------------------------
        Label ramLabel = new Label("Max RAM: " + settings.getMaxRamMb() + " MB");
        // The slider spans 512 to 16384 MB, which is 1 to 32 steps of 512.
        Slider ramSlider = new Slider(512, 16384, settings.getMaxRamMb());
        ramSlider.setMajorTickUnit(2048);
        ramSlider.setBlockIncrement(512);
        ramSlider.valueProperty().addListener((obs, o, n) -> {
            // Snaps to the nearest multiple of 512, e.g. 3000 / 512 = 5.86, rounded to 6, giving
            // 3072 MB. The slider value is not snapped, so this label and Save must use the same
            // formula.
            int mb = (int) Math.round(n.doubleValue() / 512) * 512;
            ramLabel.setText("Max RAM: " + mb + " MB");
        });

        // --- java ---------------------------------------------------------
        Label javaLabel = new Label("Java path (blank = auto-detect)");
        TextField javaField = new TextField(settings.getJavaPath());
        Label javaResolved = new Label();
        javaResolved.getStyleClass().add("account-label");
        javaResolved.setWrapText(true);
        Runnable refreshResolved = () -> javaResolved.setText(describeJava(javaField.getText()));
        javaField.textProperty().addListener((obs, o, n) -> refreshResolved.run());
        refreshResolved.run();

        // --- install directory (folder picker + Prism instance preview) ---
        Label dirLabel = new Label("Install directory");
        TextField dirField = new TextField(settings.getInstallDir());
        Button dirPick = new Button("Choose folder...");
        Button dirDefault = new Button("Use default");
        HBox dirButtons = new HBox(10, dirPick, dirDefault);
        dirButtons.setAlignment(Pos.CENTER_LEFT);
        // The resolved-path preview: shows which folder will hold the game files
        // (resolved through PrismInstanceLayout for a Prism instance).
        Label dirResolved = new Label();
        dirResolved.getStyleClass().add("account-label");
        dirResolved.setWrapText(true);
        Label dirStatus = new Label("");
        dirStatus.getStyleClass().add("account-label");
        dirStatus.setWrapText(true);

        // Whether the directory is a custom choice or the default. It starts as
        // settings.isCustomInstallDir() and only changes when the user edits the
        // field or presses a button.
        final AtomicBoolean customChosen = new AtomicBoolean(settings.isCustomInstallDir());
        // A blank field or a path that fails to parse or resolve clears the preview, so partial
        // input typed mid-edit never throws out of the text listener.
        Runnable refreshResolvedDir = () -> {
            String txt = dirField.getText() == null ? "" : dirField.getText().trim();
            if (txt.isEmpty()) {
                dirResolved.setText("");           // nothing to preview
                return;
            }
            try {
                Path base = Paths.get(txt);
                Path game = PrismInstanceLayout.resolveGameDir(base);
                dirResolved.setText(game.equals(base) ? "Game files: " + game
                        : "Game files: " + game + "  (Prism instance detected)");
            } catch (RuntimeException ex) {
                dirResolved.setText("");
            }
        };
        // Every text change sets customChosen, including the setText calls from the picker and
        // "Use default"; only the explicit reset after the text change can clear it again.
        dirField.textProperty().addListener((obs, o, n) -> {
            customChosen.set(true);                // any edit makes it custom
            dirStatus.getStyleClass().remove("status-error");
            dirStatus.setText("");
            refreshResolvedDir.run();
        });
        // Called directly rather than through the listener, so showing the preview for the loaded
        // value leaves customChosen at its saved state.
        refreshResolvedDir.run();

        dirPick.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Choose install folder (or a Prism instance)");
            try {
                // A current path that does not parse is ignored, and the chooser opens at its
                // default location.
                Path cur = Paths.get(dirField.getText() == null ? "" : dirField.getText().trim());
                if (Files.isDirectory(cur)) chooser.setInitialDirectory(cur.toFile());
            } catch (RuntimeException ignored) { }
            // Before the pane is attached to a scene there is no window, and the dialog opens
            // without an owner.
            File picked = chooser.showDialog(root.getScene() != null ? root.getScene().getWindow() : null);
            if (picked != null) {
                dirField.setText(picked.getAbsolutePath());
                customChosen.set(true);            // an explicit folder picked = custom
            }
        });
        dirDefault.setOnAction(e -> {
            // Order matters here: setText fires the field listener, which marks the choice custom,
            // so the flag must be cleared after it or "Use default" would be saved as a custom
            // directory.
            dirField.setText(AppDirs.instanceDir().toString());
            customChosen.set(false);               // back to the recommended location
        });

        // --- Prism export directory (destination picker for "Install for Prism") ---
        // "Use default" blanks the field, which means auto-detect.
        Label exportLabel = new Label("Prism export folder (blank = auto-detect)");
        TextField exportField = new TextField(settings.getPrismExportDir());
        Button exportPick = new Button("Choose folder...");
        Button exportDefault = new Button("Use default");
        HBox exportButtons = new HBox(10, exportPick, exportDefault);
        exportButtons.setAlignment(Pos.CENTER_LEFT);
        Label exportStatus = new Label("");
        exportStatus.getStyleClass().add("account-label");
        exportStatus.setWrapText(true);
        final AtomicBoolean exportChosen = new AtomicBoolean(settings.isCustomPrismExportDir());
        exportField.textProperty().addListener((obs, o, n) -> {
            exportChosen.set(true);                // typing a path = a custom choice
            exportStatus.getStyleClass().remove("status-error");
            exportStatus.setText("");
        });
        exportPick.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Choose the Prism instances folder to export into");
            try {
                Path cur = Paths.get(exportField.getText() == null ? "" : exportField.getText().trim());
                if (Files.isDirectory(cur)) chooser.setInitialDirectory(cur.toFile());
            } catch (RuntimeException ignored) { }
            File picked = chooser.showDialog(root.getScene() != null ? root.getScene().getWindow() : null);
            if (picked != null) {
                exportField.setText(picked.getAbsolutePath());
                exportChosen.set(true);
            }
        });
        exportDefault.setOnAction(e -> {
            // As with the install directory, clearing the text fires the listener that sets
            // exportChosen, so the reset to false has to come after setText.
            exportField.setText("");               // blank = auto-detect
            exportChosen.set(false);
        });

        // --- offline -----------------------------------------------------
        CheckBox offlineBox = new CheckBox("Offline mode (skip sign-in, local username)");
        offlineBox.setSelected(settings.isOfflineMode());
        Label offlineNameLabel = new Label("Offline username");
        TextField offlineNameField = new TextField(settings.getOfflineUsername());
        offlineNameField.setDisable(!offlineBox.isSelected());
        offlineBox.selectedProperty().addListener((obs, o, n) -> offlineNameField.setDisable(!n));

        // --- test branch -------------------------------------------------
        Label testLabel = new Label("Test branch key (leave blank for the live pack)");
        TextField testField = new TextField(settings.getTestKey());
        Label testStatus = new Label(settings.isTestBranchActive()
                ? "Test branch is active." : "");
        testStatus.getStyleClass().add("account-label");
        Button testApply = new Button("Apply key");

        // --- update channel ----------------------------------------------
        // "Main" is the live pack; "Testing" is the test build. Selecting Testing is
        // only possible once a tester key is saved: with no key the box is disabled.
        Label channelLabel = new Label("Channel");
        ChoiceBox<String> channelBox = new ChoiceBox<>();
        channelBox.getItems().addAll(CHANNEL_MAIN, CHANNEL_TESTING);
        channelBox.setValue(settings.isUseTestBranch() ? CHANNEL_TESTING : CHANNEL_MAIN);
        Label channelHint = new Label("A tester key is required to switch to Testing.");
        channelHint.getStyleClass().add("account-label");
        // Fixed when the pane opens; later changes to the key toggle the box and hint directly in
        // the apply handler.
        boolean keySavedAtOpen = !settings.getTestKey().isBlank();
        channelBox.setDisable(!keySavedAtOpen);
        channelHint.setVisible(!keySavedAtOpen);
        channelHint.setManaged(!keySavedAtOpen);
        // Selecting a channel is saved immediately, but only while the box is
        // enabled, so a programmatic reset while disabled writes nothing.
        channelBox.valueProperty().addListener((obs, o, n) -> {
            if (channelBox.isDisable()) return;        // no tester key: Testing unreachable
            settings.setUseTestBranch(CHANNEL_TESTING.equals(n));
            settingsManager.save(settings);
            if (onTestBranchChanged != null) onTestBranchChanged.run();
        });

        testApply.setOnAction(e -> {
            String typed = testField.getText() == null ? "" : testField.getText().trim();
            if (typed.isEmpty()) {
                // A blank key erases the saved key and drops back to the live pack.
                boolean wasActive = settings.isTestBranchActive();
                settings.setTestKey("");
                settingsManager.save(settings);
                // Disabled before the value is reset so the channel listener returns early and
                // writes nothing; the save above is the only write for a blank key, and
                // onTestBranchChanged runs once.
                channelBox.setDisable(true);
                channelBox.setValue(CHANNEL_MAIN);
                channelHint.setVisible(true);
                channelHint.setManaged(true);
                testStatus.getStyleClass().remove("status-error");
                testStatus.setText(wasActive
                        ? "Test branch turned off. Back on the live pack."
                        : "");
                if (onTestBranchChanged != null) onTestBranchChanged.run();
                return;
            }
            if (testBranchService == null) {
                testStatus.setText("Test branch is unavailable in this build.");
                return;
            }
            // Validate in the background. The key is only saved (and the Testing
            // channel only unlocks) once the server accepts it.
            testApply.setDisable(true);
            testField.setDisable(true);
            testStatus.getStyleClass().remove("status-error");
            testStatus.setText("Checking key...");
            // The server check blocks, so it runs off the FX thread; each outcome returns to the
            // FX thread through Platform.runLater before touching any control.
            new Thread(() -> {
                try {
                    gg.miletec.launcher.manifest.Manifest m =
                            testBranchService.fetchTestManifest(typed);
                    Platform.runLater(() -> {
                        // The key is written only on this success path; a rejected or unreachable
                        // check keeps whatever key was saved before.
                        settings.setTestKey(typed);   // an accepted key is saved
                        settingsManager.save(settings);
                        channelBox.setDisable(false); // the channel dropdown can now pick Testing
                        channelHint.setVisible(false);
                        channelHint.setManaged(false);
                        testStatus.getStyleClass().remove("status-error");
                        // The wording depends on isTestBranchActive after the new key is stored,
                        // and it tells the user whether the channel still has to be switched to
                        // Testing.
                        testStatus.setText(settings.isTestBranchActive()
                                ? "Test key accepted. Testing channel is active: "
                                        + m.getPackName() + " v" + m.getPackVersion() + "."
                                : "Test key accepted (" + m.getPackName() + " v"
                                        + m.getPackVersion()
                                        + "). Switch the channel to Testing to use it.");
                        testApply.setDisable(false);
                        testField.setDisable(false);
                        if (onTestBranchChanged != null) onTestBranchChanged.run();
                    });
                } catch (gg.miletec.launcher.testbranch.TestManifestException ex) {
                    Platform.runLater(() -> {
                        // The style class list can hold duplicates and remove drops only one
                        // entry, so the class is added only when missing; one remove then clears
                        // it.
                        if (!testStatus.getStyleClass().contains("status-error")) {
                            testStatus.getStyleClass().add("status-error");
                        }
                        testStatus.setText(ex.isRejected()
                                ? "That key was not accepted. Double-check it with the owner."
                                : "Could not reach the server. Check your connection and retry.");
                        testApply.setDisable(false);
                        testField.setDisable(false);
                    });
                }
            }, "test-key-validate").start();
        });

        // --- maintenance (version + update check + log location) ----------
        String running = AppVersion.current();
        Label versionLabel = new Label("Launcher version: "
                + (AppVersion.isUnknown(running) ? "unknown" : running));
        versionLabel.getStyleClass().add("account-label");
        Label updateStatus = new Label("");
        updateStatus.getStyleClass().add("account-label");
        updateStatus.setWrapText(true);
        // "Done" confirmation for a download, shown above the update status.
        Label updateDone = new Label("");
        updateDone.getStyleClass().add("done-label");
        updateDone.setVisible(false);
        updateDone.setManaged(false);
        ProgressBar updateProgress = new ProgressBar(0);
        updateProgress.setPrefWidth(240);
        updateProgress.setVisible(false);
        updateProgress.setManaged(false);

        Button checkUpdates = new Button("Check for updates");
        checkUpdates.setOnAction(e -> onCheckUpdates(updateService, log, checkUpdates,
                updateStatus, updateProgress, updateDone));

        Button openLog = new Button("Open log folder");
        openLog.setOnAction(e -> {
            Path dir = log != null ? log.logDir() : AppDirs.dataDir().resolve("logs");
            // The desktop call can block the FX thread on Linux, so it runs on a worker thread.
            Thread opener = new Thread(() -> {
                boolean opened = gg.miletec.launcher.util.FolderOpener.open(dir);
                Platform.runLater(() -> {
                    if (opened) {
                        updateStatus.getStyleClass().remove("status-error");
                        updateStatus.setText("Opened the log folder.");
                    } else {
                        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
                        cc.putString(dir.toString());
                        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
                        updateStatus.getStyleClass().remove("status-error");
                        updateStatus.setText("Log folder path copied: " + dir);
                    }
                });
            }, "open-log-folder");
            opener.setDaemon(true);
            opener.start();
        });

        HBox maintRow = new HBox(10, checkUpdates, openLog);
        maintRow.setAlignment(Pos.CENTER_LEFT);

        // --- actions ------------------------------------------------------
        Button save = new Button("Save");
        save.setOnAction(e -> {
            // Both directories are validated before any setter runs, so a blocked save leaves the
            // settings object unchanged. Validation can create folders on disk, so a later error
            // can still leave the install folder created.
            String chosenDir = dirField.getText() == null ? "" : dirField.getText().trim();
            String dirError = validateInstallDir(chosenDir);
            if (dirError != null) {
                showError(dirStatus, dirError);
                return;                    // stay open: the save is blocked
            }
            // The export folder, when customized, is validated as a parent directory;
            // a blank field means auto-detect and is always valid.
            String chosenExport = exportField.getText() == null ? "" : exportField.getText().trim();
            // The choice counts as custom only with both the flag and a non-blank path; a flagged
            // but blank field is saved as blank with the custom flag off, which means auto-detect.
            boolean exportIsCustom = exportChosen.get() && !chosenExport.isBlank();
            if (exportIsCustom) {
                String exportError = validatePrismExportDir(chosenExport);
                if (exportError != null) {
                    showError(exportStatus, exportError);
                    return;
                }
            }
            // Same rounding as the label listener, so the saved value matches what was shown; e.g.
            // a slider value of 8000 gives 15.6, rounded to 16, saving 8192 MB.
            int mb = (int) Math.round(ramSlider.getValue() / 512) * 512;
            settings.setMaxRamMb(mb);
            // Saved as typed, untrimmed; a blank value means auto-detect, as the label says.
            settings.setJavaPath(javaField.getText());
            settings.setInstallDir(chosenDir);
            // Unchanged from the saved flag unless the user edited the directory.
            settings.setCustomInstallDir(customChosen.get());
            settings.setPrismExportDir(exportIsCustom ? chosenExport : "");
            settings.setCustomPrismExportDir(exportIsCustom);
            // The channel and the tester key were already saved when changed; this
            // save writes all the other values.
            boolean offlineNow = offlineBox.isSelected();
            settings.setOfflineMode(offlineNow);
            // The username is saved even when offline mode is off; the disabled field keeps its
            // text.
            settings.setOfflineUsername(offlineNameField.getText());
            settingsManager.save(settings);
            // The overlay closes before the offline change is reported, so the callback runs with
            // the settings pane already gone.
            onClose.run();
            // Only a real offline/online switch is reported.
            if (onOfflineModeChanged != null && offlineNow != offlineBefore) {
                onOfflineModeChanged.accept(offlineNow);
            }
        });
        Button cancel = new Button("Cancel");
        cancel.setOnAction(e -> onClose.run());
        HBox buttons = new HBox(10, save, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        HBox testRow = new HBox(10, testField, testApply);
        testRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(testField, Priority.ALWAYS);

        VBox form = new VBox(10,
                title,
                ramLabel, ramSlider,
                javaLabel, javaField, javaResolved,
                dirLabel, dirField, dirButtons, dirResolved, dirStatus,
                exportLabel, exportField, exportButtons, exportStatus,
                offlineBox, offlineNameLabel, offlineNameField,
                testLabel, testRow, testStatus,
                channelLabel, channelBox, channelHint,
                versionLabel, maintRow, updateDone, updateProgress, updateStatus,
                buttons);
        form.getStyleClass().add("settings-form-inner");
        form.setPadding(new Insets(4));
        form.setFillWidth(true);

        // The horizontal bar never shows (children fit the width) and the vertical
        // bar shows only when the content exceeds the panel.
        ScrollPane scroller = new ScrollPane(form);
        scroller.getStyleClass().add("settings-scroll");
        scroller.setFitToWidth(true);
        scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // One nine-sliced panel holding the scrollable form.
        VBox sheet = new VBox(scroller);
        sheet.getStyleClass().add("settings-form");
        NineSlice.panel(sheet);
        sheet.setPadding(new Insets(20));
        // The width is capped at 90% of the overlay and never exceeds 460, e.g. a 400 px overlay
        // gives 360, and an 800 px overlay gives 460.
        sheet.maxWidthProperty().bind(Bindings.min(root.widthProperty().multiply(0.9), 460));
        // At most 88% of the overlay's height; the scroller takes over beyond that.
        sheet.maxHeightProperty().bind(root.heightProperty().multiply(0.88));

        root.getStyleClass().add("settings-overlay");
        root.getChildren().add(sheet);
        StackPane.setAlignment(sheet, Pos.CENTER);
    }

    /**
     * Check for updates off the FX thread. Disables the button, shows a progress
     * bar and status text, then reports the result: up to date, an available
     * update, or the failure. On a newer release it offers a separate manual
     * download via a "Download vN" button.
     */
    private void onCheckUpdates(UpdateService updateService, LauncherLog log, Button checkButton,
                                Label status, ProgressBar progress, Label done) {
        if (updateService == null) {
            status.setText("Updates are unavailable in this build.");
            return;
        }
        checkButton.setDisable(true);
        status.getStyleClass().remove("status-error");
        status.setText("Checking for updates...");
        hideDone(done);
        progress.setVisible(true);
        progress.setManaged(true);
        // A progress of -1 puts the JavaFX bar into indeterminate mode while the check runs.
        progress.setProgress(-1);

        new Thread(() -> {
            UpdateService.CheckResult result;
            try {
                // Runs on the worker thread; each branch below re-enables the check button on the
                // FX thread before returning.
                result = updateService.check();
            } catch (UpdateException ex) {
                Platform.runLater(() -> {
                    hideProgress(progress);
                    checkButton.setDisable(false);
                    showError(status, friendlyUpdate(ex));
                });
                return;
            }
            if (!result.isUpdateAvailable()) {
                Platform.runLater(() -> {
                    hideProgress(progress);
                    checkButton.setDisable(false);
                    status.getStyleClass().remove("status-error");
                    // When the running version is unknown, the check reports no update, and this
                    // tells the user why instead of claiming the launcher is current.
                    if (AppVersion.isUnknown(result.getRunningVersion())) {
                        status.setText("Cannot tell the current version, so the update check was skipped.");
                    } else {
                        status.setText("You are on the latest version (" + result.getRunningVersion() + ").");
                    }
                });
                return;
            }
            // Update available: offer a separate manual download.
            Platform.runLater(() -> {
                hideProgress(progress);
                checkButton.setDisable(false);
                promptDownload(updateService, log, result.getLatest(), checkButton,
                        status, progress, done);
            });
        }, "update-check").start();
    }

    /**
     * Show the available release with a separate "Download vN" button. The download
     * runs off the FX thread; on success a "Restart now" button may be offered.
     */
    private void promptDownload(UpdateService updateService, LauncherLog log, LatestRelease latest,
                                Button checkButton, Label status, ProgressBar progress, Label done) {
        status.getStyleClass().remove("status-error");
        String note = latest.getNotes().isBlank() ? "" : "  " + latest.getNotes();
        status.setText("Version " + latest.getVersion() + " is available." + note);

        // Decide once whether the update can be applied in place; if not, no
        // "Restart now" is offered after the download.
        UpdateInstallTarget target = UpdateInstallTarget.resolve();
        final boolean canRestart = target.canApplyInPlace();
        final Path targetDir = target.targetDir();

        Button download = new Button("Download " + latest.getVersion());
        download.setId("update-download");
        download.setOnAction(ev -> {
            download.setDisable(true);
            checkButton.setDisable(true);
            progress.setVisible(true);
            progress.setManaged(true);
            progress.setProgress(-1);
            hideDone(done);
            status.getStyleClass().remove("status-error");
            status.setText("Downloading " + latest.getVersion() + "...");

            AtomicBoolean cancelled = new AtomicBoolean(false);
            new Thread(() -> {
                Path jar;
                try {
                    // The byte count passed to the callback is not shown; the bar stays
                    // indeterminate until the success path sets it to 1.
                    jar = updateService.download(latest, targetDir,
                            bytes -> Platform.runLater(() -> progress.setProgress(-1)), cancelled);
                } catch (UpdateException ex) {
                    Platform.runLater(() -> {
                        hideDone(done);
                        hideProgress(progress);
                        checkButton.setDisable(false);
                        download.setDisable(false);
                        showError(status, friendlyUpdate(ex));
                    });
                    return;
                }
                Platform.runLater(() -> {
                    progress.setProgress(1);
                    showDone(done);
                    checkButton.setDisable(false);
                    onDownloaded(log, jar, canRestart, latest.getVersion(), status);
                });
            }, "update-download").start();
        });

        // The download button is placed next to the check button only when that button sits in an
        // HBox; otherwise it is never added to the form.
        if (checkButton.getParent() instanceof HBox) {
            HBox row = (HBox) checkButton.getParent();
            // The button of an earlier check is replaced, so the row holds one download button.
            row.getChildren().removeIf(n -> "update-download".equals(n.getId()));
            row.getChildren().add(download);
        }
    }

    /**
     * An update landed in {@code jar}. Offer to restart into it only when
     * {@code canRestart}; otherwise tell the user to get it from the download page.
     */
    private void onDownloaded(LauncherLog log, Path jar, boolean canRestart, String version, Label status) {
        status.getStyleClass().remove("status-error");
        // Without an in-place install target no restart is offered, even though the file was
        // downloaded.
        if (!canRestart) {
            status.setText("Update " + version + " cannot be installed automatically on this build."
                    + " Download " + version + " from the download page (launcher-downloads.example) to finish updating.");
            return;
        }
        Button restart = new Button("Restart now");
        restart.setOnAction(ev -> {
            try {
                // The launcher exits only after restartInto returns normally; on any exception it
                // stays open and the status names the downloaded file.
                new gg.miletec.launcher.update.UpdateApplier(log).restartInto(jar);
                Platform.exit();
            } catch (Exception ex) {
                if (log != null) log.error("Could not restart into the updated jar", ex);
                showError(status, "Downloaded to " + jar + ", but the restart failed."
                        + " Close the launcher and start that file to finish updating.");
            }
        });
        status.setText("Downloaded " + jar.getFileName() + ". Restart to finish updating.");
        // The restart button goes directly below the status label, and only when the label's
        // parent is a VBox.
        if (status.getParent() instanceof VBox) {
            VBox box = (VBox) status.getParent();
            int idx = box.getChildren().indexOf(status);
            if (idx >= 0 && !box.getChildren().contains(restart)) {
                box.getChildren().add(idx + 1, restart);
            }
        }
    }

    /** Reset the updater progress UI to its hidden/idle state. */
    private static void hideProgress(ProgressBar progress) {
        progress.setProgress(0);
        progress.setVisible(false);
        progress.setManaged(false);
    }

    /** Reveal the "Done" confirmation. */
    private static void showDone(Label done) {
        done.setText("Done");
        done.setVisible(true);
        done.setManaged(true);
    }

    /** Hide the "Done" confirmation until the next action completes. */
    private static void hideDone(Label done) {
        done.setText("");
        done.setVisible(false);
        done.setManaged(false);
    }

    /** Show an error and flag it with the error style. */
    private static void showError(Label status, String text) {
        status.setText(text);
        // Guarded because a second copy of the class would survive the single remove calls that
        // clear the error state.
        if (!status.getStyleClass().contains("status-error")) status.getStyleClass().add("status-error");
    }

    /** Map an updater failure to a short line for the settings panel. */
    private static String friendlyUpdate(UpdateException ex) {
        // Any kind without its own case gets the generic download message.
        switch (ex.getKind()) {
            case UNREACHABLE: return "Could not reach the update server. Check your connection.";
            case BAD_DOCUMENT: return "The update information could not be read. Try again later.";
            case HASH_MISMATCH: return "The download did not verify and was discarded. Try again.";
            default: return "The update could not be downloaded. Try again.";
        }
    }

    /** Live "what will be used" hint for the Java field, recomputed on each edit. */
    private static String describeJava(String javaPath) {
        // Runs on every keystroke in the Java field, so any runtime failure while inspecting the
        // path only blanks the hint.
        try {
            JavaLocator.Resolution r = new JavaLocator().describe(javaPath);
            return "Using: " + r.javaCommand() + "  (" + r.source() + ")";
        } catch (RuntimeException ex) {
            // Never let a path-inspection error break the settings UI.
            return "";
        }
    }

    /**
     * Validate a chosen install directory at save time. The path is resolved with
     * {@link PrismInstanceLayout#resolveGameDir}, and the resolved folder must be a
     * writable directory; it is created if it does not exist yet.
     *
     * @return a human-readable error to show and block the save on, or {@code null}
     *         when the directory is usable (it now exists and is writable).
     */
    static String validateInstallDir(String dir) {
        if (dir == null || dir.isBlank()) {
            return "Choose an install directory.";
        }
        Path base;
        try {
            // Paths.get throws InvalidPathException, a RuntimeException, on text the file system
            // cannot represent.
            base = Paths.get(dir);
        } catch (RuntimeException ex) {
            return "That path is not valid: " + dir;
        }
        Path game;
        try {
            game = PrismInstanceLayout.resolveGameDir(base);
        } catch (RuntimeException ex) {
            return "That path could not be resolved: " + dir;
        }
        // The checks apply to the resolved game folder, not the typed base, so for a Prism
        // instance the folder inside the instance is the one created and tested.
        if (Files.exists(game)) {
            if (!Files.isDirectory(game)) {
                return "That path is a file, not a folder: " + game;
            }
            if (!Files.isWritable(game)) {
                return "That folder is not writable. Pick another, or fix its"
                        + " permissions: " + game;
            }
            // An existing writable folder is accepted as is; creation is attempted only when
            // nothing exists at the path.
            return null;
        }
        try {
            Files.createDirectories(game);
        } catch (IOException ex) {
            return "Could not create that folder: " + game + " (" + ex.getMessage() + ")";
        }
        // A newly created folder is checked again, because creating it does not prove it can be
        // written.
        if (!Files.isWritable(game)) {
            return "That folder is not writable. Pick another, or fix its"
                    + " permissions: " + game;
        }
        return null;
    }

    /**
     * Validate a chosen Prism export directory at save time. The path is the
     * parent folder that instances are exported into, so it is validated as a
     * plain directory, without {@link PrismInstanceLayout#resolveGameDir}.
     *
     * <ul>
     *   <li>it must not be a {@linkplain PrismInstanceLayout#isPrismInstanceRoot
     *       Prism-instance root} itself;
     *   <li>it must be a writable directory, created if it does not exist yet.
     * </ul>
     *
     * A blank value means auto-detect and is therefore valid.
     *
     * @return a human-readable error to show and block the save on, or {@code null}
     *         when the export directory is usable (blank, or created-and-writable).
     */
    static String validatePrismExportDir(String dir) {
        if (dir == null || dir.isBlank()) {
            return null;               // blank = auto-detect, always valid
        }
        Path path;
        try {
            // Trimmed here as well, so the validator gives the same result whether or not the
            // caller trimmed.
            path = Paths.get(dir.trim());
        } catch (RuntimeException ex) {
            return "That export path is not valid: " + dir;
        }
        // Checked before the existence test, so a folder that is a single instance is refused even
        // when it is writable.
        if (PrismInstanceLayout.isPrismInstanceRoot(path)) {
            return "That folder is itself a Prism instance (it has instance.cfg /"
                    + " mmc-pack.json). Choose the instances folder that holds your"
                    + " instances, not one instance.";
        }
        if (Files.exists(path)) {
            if (!Files.isDirectory(path)) {
                return "That export path is a file, not a folder: " + path;
            }
            if (!Files.isWritable(path)) {
                return "That export folder is not writable. Pick another, or fix"
                        + " its permissions: " + path;
            }
            return null;
        }
        try {
            Files.createDirectories(path);
        } catch (IOException ex) {
            return "Could not create that export folder: " + path
                    + " (" + ex.getMessage() + ")";
        }
        if (!Files.isWritable(path)) {
            return "That export folder is not writable. Pick another, or fix"
                    + " its permissions: " + path;
        }
        return null;
    }

    public Region getRoot() {
        return root;
    }
}

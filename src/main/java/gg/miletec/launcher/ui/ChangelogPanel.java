package gg.miletec.launcher.ui;

import gg.miletec.launcher.changelog.Changelog;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Changelog panel. Renders the entries produced by {@link Changelog}: each entry
 * as a small card with its version + date header followed by bullet lines.
 *
 * <p>Every mutation method must be invoked on the JavaFX Application Thread.
 */
public final class ChangelogPanel {

    /** Maximum number of recent changelog entries to render. */
    public static final int MAX_ENTRIES = 3;

    /**
     * root keeps the fixed title and scroll pane. entryBox is the only part the show methods
     * replace, so the title stays through every state change.
     */
    private final VBox root = new VBox(12);
    private final VBox entryBox = new VBox(12);

    public ChangelogPanel() {
        Label title = new Label("What's new");
        title.getStyleClass().add("settings-title");

        entryBox.setFillWidth(true);

        ScrollPane scroll = new ScrollPane(entryBox);
        // Fit-to-width makes wrapped labels wrap at the viewport width instead of growing
        // sideways.
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(360);
        // Both properties are needed so neither the scroll pane nor its viewport paints a
        // background over the panel art.
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        root.getChildren().addAll(title, scroll);
        root.getStyleClass().add("changelog-panel");
        root.setPadding(new Insets(18));
        root.setPrefWidth(260);

        // Start in a muted loading state.
        showLoading();
    }

    /** The panel's root node, added to the menu layout by the caller. */
    public Region getRoot() {
        return root;
    }

    /** Shows a muted "Loading..." placeholder while entries are fetched. */
    public void showLoading() {
        entryBox.getChildren().setAll(muted("Loading recent updates..."));
    }

    /**
     * Renders up to the first {@link #MAX_ENTRIES} entries as cards. Falls back
     * to {@link #showUnavailable()} when the list is null or empty.
     */
    public void showEntries(List<Changelog.ChangelogEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            showUnavailable();
            return;
        }

        entryBox.getChildren().clear();
        // Entries render in list order, so the caller decides which count as recent. For example,
        // 5 entries show the first 3.
        int shown = Math.min(entries.size(), MAX_ENTRIES);
        for (int i = 0; i < shown; i++) {
            entryBox.getChildren().add(buildCard(entries.get(i)));
        }
    }

    /** Shows a muted "unavailable" placeholder. */
    public void showUnavailable() {
        entryBox.getChildren().setAll(
                muted("Recent updates are unavailable right now. Check your connection."));
    }

    private Region buildCard(Changelog.ChangelogEntry entry) {
        VBox card = new VBox(6);
        card.getStyleClass().add("changelog-card");
        NineSlice.panel(card); // ui-panel.png frame
        card.setPadding(new Insets(4));

        // A null version still gets a header, so a card is never headerless.
        String versionText = entry.getVersion() == null ? "Update" : entry.getVersion();
        Label version = new Label(versionText);
        version.getStyleClass().add("changelog-version");
        version.setWrapText(true);
        card.getChildren().add(version);

        if (entry.getDate() != null && !entry.getDate().isBlank()) {
            Label date = new Label(entry.getDate());
            date.getStyleClass().add("changelog-date");
            card.getChildren().add(date);
        }

        // getChanges() must not return null. Null or blank lines are dropped so no empty bullets
        // appear.
        for (String change : entry.getChanges()) {
            if (change == null || change.isBlank()) {
                continue;
            }
            Label line = new Label("• " + change);
            line.getStyleClass().add("changelog-change");
            line.setWrapText(true);
            card.getChildren().add(line);
        }

        return card;
    }

    /**
     * Placeholders reuse the bullet-line style class so they match card text, with a 4 px top gap.
     */
    private Label muted(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("changelog-change");
        label.setWrapText(true);
        VBox.setMargin(label, new Insets(4, 0, 0, 0));
        return label;
    }
}

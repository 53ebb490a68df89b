package gg.miletec.launcher.export;

import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Another launcher the installed pack can be sent to. {@link ExportOverlay} lists each
 * target as a row: its name, description and a button labelled {@link #actionLabel()}.
 */
public interface ExportTarget {

    /** Display name of the other launcher, e.g. {@code "Prism Launcher"}. */
    String name();

    /** One line telling the player what the export will do. */
    String description();

    /** Button label: {@code "Create"} for a first export, {@code "Update"} when ours is already there. */
    String actionLabel();

    /** Whether the other launcher (or a folder to export into) was found. */
    boolean isAvailable();

    /** Why the target can't be used, or {@code null} when it is available. */
    String unavailableReason();

    /**
     * Sends the pack installed in {@code installDir} to this launcher.
     *
     * @return the status message to show the player
     * @throws IOException when the export fails; the message says why
     */
    String export(Manifest manifest, Settings settings, Path installDir) throws IOException;
}

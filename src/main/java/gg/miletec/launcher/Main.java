package gg.miletec.launcher;

/**
 * Entry point that does NOT extend {@link javafx.application.Application}.
 *
 * <p>The real JavaFX entry point is {@link LauncherApp}; we just delegate to its
 * static {@code main}, which calls {@code Application.launch}.</p>
 */
public final class Main {

    public static void main(String[] args) {
        // Delegates unchanged; all startup work happens in LauncherApp.start.
        LauncherApp.main(args);
    }
}

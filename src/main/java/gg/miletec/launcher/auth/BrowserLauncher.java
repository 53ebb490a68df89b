package gg.miletec.launcher.auth;

import gg.miletec.launcher.util.OperatingSystem;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Best-effort "open this URL in the default browser". Tries {@link Desktop} first, then an
 * OS command, and always returns normally — a failure must never crash the auth flow.
 */
public final class BrowserLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(BrowserLauncher.class);

    private BrowserLauncher() {
    }

    /** @return true if a browser was launched, false if the caller must show the URL for manual entry. */
    public static boolean open(String url) {
        // A null or blank URL returns false without trying either route.
        if (url == null || url.isBlank()) {
            return false;
        }
        if (tryDesktop(url)) {
            return true;
        }
        return tryOsCommand(url);
    }

    /**
     * Throwable is caught so that headless, unsupported-platform or malformed-URI failures fall
     * through to the OS command.
     */
    private static boolean tryDesktop(String url) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            desktop.browse(new URI(url));
            return true;
        } catch (Throwable t) {
            LOG.debug("Desktop.browse failed, trying OS command: {}", t.getMessage());
            return false;
        }
    }

    private static boolean tryOsCommand(String url) {
        try {
            String[] cmd;
            switch (OperatingSystem.current()) {
                case WINDOWS:
                    cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
                    break;
                case MAC:
                    cmd = new String[]{"open", url};
                    break;
                default:
                    cmd = new String[]{"xdg-open", url};
                    break;
            }
            // The URL is passed as its own argument, without a shell. True means only that the
            // process started; its exit status is not checked.
            new ProcessBuilder(cmd).start();
            return true;
        } catch (Exception e) {
            LOG.warn("Could not open a browser automatically: {}", e.getMessage());
            return false;
        }
    }
}

/*
 * Tests the launcher log. Logs.get still writes to standard error before Logs.init has run, and
 * secret values held in Settings are replaced by <redacted> in launcher.log, including a key set
 * after init once refreshSecrets has been called. The tests share the static Logs state, so the
 * OrderAnnotation orderer runs the only @Order test, the one that needs no init, ahead of the
 * unannotated ones.
 */
package gg.miletec.launcher.log;

import gg.miletec.launcher.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogsTest {

    @Test
    @Order(1)
    void beforeInitTheLogStillWritesToSlf4j() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so the fallback output can be read; the finally block
        // puts the real stream back even if warn throws.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Logs.get().warn("fallback line before init");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("fallback line before init"));
    }

    @Test
    void secretsFromSettingsNeverReachTheFile() throws Exception {
        Settings settings = new Settings();
        settings.setGitHubToken("ghp_secretGitHubToken42");
        settings.setCurseForgeApiKey("cf-secret-key-77");
        LauncherLog log = Logs.init(settings);

        log.info("Fetching with token ghp_secretGitHubToken42");
        // The secret sits inside an exception message, so masking must also cover the printed
        // throwable, not only the message text.
        log.error("Request failed", new IllegalStateException("key cf-secret-key-77 refused"));

        String file = Files.readString(log.logDir().resolve("launcher.log"));
        assertTrue(file.contains("Fetching with token <redacted>"));
        assertTrue(file.contains("IllegalStateException: key <redacted> refused"));
        assertFalse(file.contains("ghp_secretGitHubToken42") || file.contains("cf-secret-key-77"));
    }

    @Test
    void aKeyChangedLaterIsMaskedAfterRefresh() throws Exception {
        Settings settings = new Settings();
        LauncherLog log = Logs.init(settings);
        settings.setTestKey("RAGNAROK-LATER-KEY");
        // This test expects a key set after init to be masked once refreshSecrets is given the
        // updated settings.
        Logs.refreshSecrets(settings);

        // Logs.get is used here, so it must hand back the logger that init built.
        Logs.get().info("Applying test key RAGNAROK-LATER-KEY");

        String file = Files.readString(log.logDir().resolve("launcher.log"));
        assertTrue(file.contains("Applying test key <redacted>"));
        assertFalse(file.contains("RAGNAROK-LATER-KEY"));
    }
}

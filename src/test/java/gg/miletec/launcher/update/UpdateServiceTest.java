/*
 * Checks UpdateService against the local StandInServer. check finds the newer release, and
 * download saves it in the given folder under its jar name with the SHA-256 that was announced. A
 * hash mismatch fails with HASH_MISMATCH and leaves the folder empty. An error from the host and a
 * host that cannot be reached give different failure kinds.
 */
package gg.miletec.launcher.update;

import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;
import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateServiceTest {

    private final Settings settings = new Settings();
    /**
     * The URL supplier reads settings on each call, so a test can point the next check elsewhere
     * by changing the manifest URL.
     */
    private final UpdateService service = new UpdateService(new HttpClientWrapper(), settings::getManifestUrl, Logs.get());

    @TempDir
    Path jarDir;

    @BeforeAll
    static void standIns() {
        StandInServer.ensureStarted();
    }

    @AfterEach
    void healHost() {
        // Both host flags are static, so they are cleared after every test.
        StandInServer.wrongUpdateHash = false;
        StandInServer.packHostFailing = false;
    }

    @Test
    void aNewerReleaseIsFoundDownloadedAndVerified() throws Exception {
        UpdateService.CheckResult result = service.check();
        assertTrue(result.isUpdateAvailable());
        assertEquals(StandInServer.UPDATE_VERSION, result.getLatest().getVersion());

        // The progress callback discards the byte counts it is given.
        Path jar = service.download(result.getLatest(), jarDir, bytes -> { }, null);

        assertEquals(jarDir.resolve(StandInServer.UPDATE_JAR), jar);
        assertEquals(result.getLatest().getSha256(), Hashing.sha256(jar));
    }

    @Test
    void aDownloadThatDoesNotMatchItsHashIsDiscarded() throws Exception {
        StandInServer.wrongUpdateHash = true;
        UpdateService.CheckResult result = service.check();

        UpdateException ex = assertThrows(UpdateException.class,
                () -> service.download(result.getLatest(), jarDir, bytes -> { }, null));

        assertEquals(UpdateException.Kind.HASH_MISMATCH, ex.getKind());
        // The folder must hold nothing afterwards, so a file that fails its hash check is not left
        // behind.
        try (var left = Files.list(jarDir)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void anUnreachableServerAndAnErrorStatusAreToldApart() {
        StandInServer.packHostFailing = true;
        // With the host failing, check reports BAD_DOCUMENT; only the host that cannot be resolved
        // below counts as UNREACHABLE.
        assertEquals(UpdateException.Kind.BAD_DOCUMENT, assertThrows(UpdateException.class, service::check).getKind());

        settings.setManifestUrl("https://nowhere.invalid/pack/manifest.json");
        assertEquals(UpdateException.Kind.UNREACHABLE, assertThrows(UpdateException.class, service::check).getKind());
    }
}

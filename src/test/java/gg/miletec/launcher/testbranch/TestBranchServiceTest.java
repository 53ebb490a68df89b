/*
 * Checks how TestBranchService fetches the test manifest for a key against the local
 * StandInServer. The published key, padded with spaces, gives the test pack version, and an
 * unknown key is a rejection. A failing host or a host that cannot be reached is UNREACHABLE, not
 * a rejection. The manifest URL is read from settings through a method reference on each fetch, so
 * changing settings inside a test redirects the next call.
 */
package gg.miletec.launcher.testbranch;

import gg.miletec.launcher.manifest.HttpManifestService;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.HttpClientWrapper;
import standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestBranchServiceTest {

    private final Settings settings = new Settings();
    private final HttpClientWrapper http = new HttpClientWrapper();
    private final TestBranchService service = new TestBranchService(http,
            new HttpManifestService(http, settings::getManifestUrl), settings::getManifestUrl);

    @BeforeAll
    static void standIns() {
        StandInServer.ensureStarted();
    }

    @AfterEach
    void healHost() {
        // packHostFailing is a static flag shared by every test, so it is reset after each one to
        // keep a failing host from leaking into the next.
        StandInServer.packHostFailing = false;
    }

    @Test
    void thePublishedKeyGetsTheTestManifest() throws Exception {
        assertEquals(StandInServer.TEST_PACK_VERSION,
                service.fetchTestManifest(" " + StandInServer.TEST_KEY + " ").getPackVersion());
    }

    @Test
    void anUnknownKeyIsRejected() {
        TestManifestException ex = assertThrows(TestManifestException.class,
                () -> service.fetchTestManifest("NOT-A-KEY"));
        assertTrue(ex.isRejected());
    }

    @Test
    void aServerErrorOrUnreachableHostIsNotARejection() {
        StandInServer.packHostFailing = true;
        TestManifestException ex = assertThrows(TestManifestException.class,
                () -> service.fetchTestManifest(StandInServer.TEST_KEY));
        assertEquals(TestManifestException.Kind.UNREACHABLE, ex.getKind());

        // The .invalid top-level domain is reserved and never resolves, so this request cannot
        // connect at all.
        settings.setManifestUrl("https://nowhere.invalid/pack/manifest.json");
        assertFalse(assertThrows(TestManifestException.class,
                () -> service.fetchTestManifest(StandInServer.TEST_KEY)).isRejected());
    }
}

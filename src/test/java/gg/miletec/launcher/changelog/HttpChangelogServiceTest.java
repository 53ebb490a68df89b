/*
 * Tests HttpChangelogService against the server StandInServer runs, with the URL supplied through
 * a Settings getter. One test checks that entries keep document order with the newest version
 * first. The other sets packHostFailing and then points the setting at an unresolvable host,
 * expecting an IOException both times.
 */
package gg.miletec.launcher.changelog;

import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.HttpClientWrapper;
import standin.StandInServer;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpChangelogServiceTest {

    private final Settings settings = new Settings();
    /**
     * The service gets the getter settings::getManifestUrl rather than a string, which lets the
     * second test redirect it after construction.
     */
    private final HttpChangelogService service = new HttpChangelogService(new HttpClientWrapper(), settings::getManifestUrl);

    @BeforeAll
    static void standIns() {
        StandInServer.ensureStarted();
    }

    @AfterEach
    void healHost() {
        // The server is shared, so the failing flag is cleared after each test to keep it from
        // reaching the next one.
        StandInServer.packHostFailing = false;
    }

    @Test
    void fetchesTheChangelogBesideTheManifestInDocumentOrder() throws Exception {
        List<Changelog.ChangelogEntry> entries = service.fetchLatest().getEntries();

        assertEquals(List.of(StandInServer.PACK_VERSION, "2.2.1", "2.2.0", "2.1.0"),
                entries.stream().map(Changelog.ChangelogEntry::getVersion).toList());
        assertEquals("2026-12-12", entries.get(0).getDate());
        assertEquals(3, entries.get(0).getChanges().size());
    }

    @Test
    void aServerErrorOrAnUnreachableHostThrows() {
        StandInServer.packHostFailing = true;
        assertThrows(IOException.class, service::fetchLatest);

        StandInServer.packHostFailing = false;
        // The URL is read at call time, so a setting changed after construction applies.
        settings.setManifestUrl("https://nowhere.invalid/pack/manifest.json");
        assertThrows(IOException.class, service::fetchLatest);
    }
}

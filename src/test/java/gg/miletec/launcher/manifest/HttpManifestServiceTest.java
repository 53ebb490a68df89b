/*
 * Checks that HttpManifestService.parse reads a valid manifest, giving an empty file list when
 * none is present. It must throw for an HTML page, an empty body, an error object and a manifest
 * that lacks forgeVersion.
 */
package gg.miletec.launcher.manifest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpManifestServiceTest {

    /**
     * Only parse is exercised, so the client is null and the URL supplier returns null.
     */
    final ManifestService service = new HttpManifestService(null, () -> null);

    @Test
    void parsesAManifestAndRejectsAnythingElse() {
        Manifest m = service.parse("{\"packName\":\"P\",\"packVersion\":\"1\",\"minecraft\":"
                + "{\"minecraftVersion\":\"1.20.1\",\"forgeVersion\":\"47.2.0\"}}");
        assertEquals("1.20.1", m.getMinecraft().getMinecraftVersion());
        assertTrue(m.getFiles().isEmpty());
        for (String body : new String[] {"<html>404</html>", "", "{\"error\":\"bad key\"}",
                "{\"packName\":\"P\",\"packVersion\":\"1\",\"minecraft\":{\"minecraftVersion\":\"1.20.1\"}}"}) {
            assertThrows(RuntimeException.class, () -> service.parse(body), body);
        }
    }
}

/*
 * Checks that StubAuthService answers both signIn and restoreSession with one offline account: the
 * given name, the UUID OfflineIdentity derives from it, and the fixed offline token.
 */
package gg.miletec.launcher.auth;

import gg.miletec.launcher.launch.OfflineIdentity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StubAuthServiceTest {

    @Test
    void signsInAndRestoresAsTheOfflineAccountOfTheName() throws Exception {
        StubAuthService service = new StubAuthService("Steve");
        // Both futures are awaited while the array is built, so the loop checks two finished
        // accounts.
        for (MinecraftAccount a : new MinecraftAccount[] {
                service.signIn(MicrosoftAuthService.NO_PROMPT).get(), service.restoreSession().get()}) {
            assertEquals("Steve", a.getUsername());
            assertEquals(OfflineIdentity.offlineUuid("Steve").toString(), a.getUuid());
            assertEquals(OfflineIdentity.OFFLINE_TOKEN, a.getAccessToken());
            assertTrue(a.isOffline());
        }
    }
}

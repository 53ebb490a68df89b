package gg.miletec.launcher.launch;

import gg.miletec.launcher.auth.MinecraftAccount;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;

import java.io.IOException;

/**
 * Launches the installed Minecraft (+ Forge) client.
 *
 * <p>The authenticated {@link MinecraftAccount} is supplied here to fill the
 * {@code ${auth_*}} placeholders (see {@link ArgumentTemplater#redactForLog}
 * for masking the token in logged command lines).
 */
public interface GameLauncher {

    /**
     * Build the command from {@code manifest} + {@code account} + {@code settings},
     * spawn it, and return the live game {@link Process}.
     */
    Process launch(Manifest manifest, MinecraftAccount account, Settings settings)
            throws IOException;
}

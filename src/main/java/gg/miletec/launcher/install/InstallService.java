/*
 * Install steps used by the pipeline helpers, in order: Minecraft and Forge first, then a pack
 * file sync that returns pending manual downloads.
 */
package gg.miletec.launcher.install;

import gg.miletec.launcher.manifest.Manifest;

import java.io.IOException;

public interface InstallService {
    SyncResult syncFiles(Manifest manifest, ProgressCallback progress) throws IOException;
    boolean verifyHashes(Manifest manifest, ProgressCallback progress) throws IOException;
    void installMinecraftAndForge(Manifest manifest, ProgressCallback progress) throws IOException;
}

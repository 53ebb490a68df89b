/*
 * Implements the install service while performing no file sync, hash check or install: each
 * operation only logs and, if given a progress callback, reports a single completion at fraction
 * 1.0. syncFiles returns an empty SyncResult, so no manual downloads are ever pending, and
 * verifyHashes always reports success.
 */
package gg.miletec.launcher.install;

import gg.miletec.launcher.manifest.Manifest;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder install service that pretends everything is fine and emits
 * coarse-grained progress so the surrounding wiring can exercise the UI.
 */
public class StubInstallService implements InstallService {

    private static final Logger LOG = LoggerFactory.getLogger(StubInstallService.class);

    @Override
    public SyncResult syncFiles(Manifest manifest, ProgressCallback progress) {
        // The manifest is dereferenced here, so a null manifest throws before any progress is
        // reported.
        LOG.info("StubInstallService.syncFiles: would sync {} files", manifest.getFiles().size());
        // The progress callback is optional; when it is null, reporting is skipped.
        if (progress != null) {
            progress.onProgress(1.0, "Files up to date (stub)");
        }
        return new SyncResult(Collections.emptyList());
    }

    @Override
    public boolean verifyHashes(Manifest manifest, ProgressCallback progress) {
        LOG.info("StubInstallService.verifyHashes: pretending all hashes match");
        if (progress != null) {
            progress.onProgress(1.0, "Verified (stub)");
        }
        return true;
    }

    @Override
    public void installMinecraftAndForge(Manifest manifest, ProgressCallback progress) {
        // Unlike the other two methods, this one never reads the manifest's files, only its
        // Minecraft target.
        LOG.info("StubInstallService.installMinecraftAndForge: target {}", manifest.getMinecraft());
        if (progress != null) {
            progress.onProgress(1.0, "Minecraft and Forge ready (stub)");
        }
    }
}

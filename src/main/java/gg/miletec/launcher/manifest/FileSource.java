package gg.miletec.launcher.manifest;

/** Where a pack file is downloaded from; the manifest's {@code source} value. */
public enum FileSource {
    URL, GITHUB, CURSEFORGE
}

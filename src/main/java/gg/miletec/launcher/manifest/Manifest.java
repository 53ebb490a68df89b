package gg.miletec.launcher.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * GSON model of the pack manifest:
 * <pre>
 * { "packName": "...", "packVersion": "...",
 *   "minecraft": { "minecraftVersion": "1.20.1", "forgeVersion": "47.2.0" },
 *   "files": [ { "targetPath": "mods/x.jar", "source": "URL", ... } ],
 *   "xaero": { "url": null, "sha256": "...", "size": 123 } }
 * </pre>
 */
public class Manifest {
    private String packName;
    private String packVersion;
    private MinecraftInfo minecraft;
    private List<FileEntry> files;
    private XaeroArchive xaero;

    public String getPackName() { return packName; }
    public String getPackVersion() { return packVersion; }
    public MinecraftInfo getMinecraft() { return minecraft; }
    public List<FileEntry> getFiles() {
        if (files == null) files = new ArrayList<>();
        return files;
    }
    public XaeroArchive getXaero() { return xaero; }

    /** The game and Forge versions the pack runs on. */
    public static class MinecraftInfo {
        private String minecraftVersion;
        private String forgeVersion;

        public String getMinecraftVersion() { return minecraftVersion; }
        public String getForgeVersion() { return forgeVersion; }

        @Override
        public String toString() { return minecraftVersion + " / Forge " + forgeVersion; }
    }

    /** The optional Xaero map cache archive; a blank url is derived from the manifest URL. */
    public static class XaeroArchive {
        private String url;
        private String sha256;
        private long size;

        public String getUrl() { return url; }
        public String getSha256() { return sha256; }
        public long getSize() { return size; }
    }
}

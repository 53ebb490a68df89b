/*
 * Pins where ExportPaths puts each launcher folder on each OperatingSystem, given a home path and
 * an app-data path. Windows resolves under app-data, except curseforge, which goes under home. MAC
 * resolves under Library/Application Support, with curseforge under Documents. LINUX and OTHER use
 * dot-folders and .local/share in the home.
 */
package gg.miletec.launcher.export;

import gg.miletec.launcher.util.OperatingSystem;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.nio.file.Paths;

import static gg.miletec.launcher.util.OperatingSystem.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ExportPathsTest {

    /**
     * Built with Paths.get so separators follow the platform running the test. check compares
     * parsed Path objects, so the forward slashes in the expected strings still compare equal.
     */
    static final String HOME = Paths.get("/users/ana").toString();
    static final String APPDATA = Paths.get("/users/ana/AppData/Roaming").toString();

    static void check(String expected, Path actual) {
        assertEquals(Paths.get(expected), actual);
    }

    @Test
    void windowsUsesAppData() {
        OperatingSystem os = WINDOWS;
        check(APPDATA + "/.minecraft", ExportPaths.dotMinecraft(os, HOME, APPDATA));
        check(APPDATA + "/PrismLauncher", ExportPaths.prismDataDir(os, HOME, APPDATA));
        check(APPDATA + "/PrismLauncher/instances", ExportPaths.prismInstances(os, HOME, APPDATA));
        check(APPDATA + "/PolyMC/instances", ExportPaths.polyMcInstances(os, HOME, APPDATA));
        check(HOME + "/curseforge", ExportPaths.curseForgeBaseDir(os, HOME, APPDATA));
    }

    @Test
    void macUsesApplicationSupport() {
        OperatingSystem os = MAC;
        String support = HOME + "/Library/Application Support";
        check(support + "/minecraft", ExportPaths.dotMinecraft(os, HOME, APPDATA));
        check(support + "/PrismLauncher", ExportPaths.prismDataDir(os, HOME, APPDATA));
        check(support + "/PrismLauncher/instances", ExportPaths.prismInstances(os, HOME, APPDATA));
        check(support + "/PolyMC/instances", ExportPaths.polyMcInstances(os, HOME, APPDATA));
        check(HOME + "/Documents/curseforge", ExportPaths.curseForgeBaseDir(os, HOME, APPDATA));
    }

    @Test
    void linuxAndOthersUseHomeDotFolders() {
        for (OperatingSystem os : new OperatingSystem[]{LINUX, OTHER}) {
            // The app-data argument is null here, so these results must not depend on it.
            check(HOME + "/.minecraft", ExportPaths.dotMinecraft(os, HOME, null));
            check(HOME + "/.local/share/PrismLauncher", ExportPaths.prismDataDir(os, HOME, null));
            check(HOME + "/.local/share/PrismLauncher/instances", ExportPaths.prismInstances(os, HOME, null));
            check(HOME + "/.local/share/PolyMC/instances", ExportPaths.polyMcInstances(os, HOME, null));
            check(HOME + "/curseforge", ExportPaths.curseForgeBaseDir(os, HOME, null));
        }
    }
}

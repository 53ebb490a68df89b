/*
 * Tests exporting the pack as an instance under a temp home on LINUX, then updating it. install()
 * builds a pack with one of the pack's own versioned jars, a third-party jar and a config file. A
 * first export must create the instance, the icon and the config files. A second export must write
 * the new pack jar, remove its old version and leave the player's mods alone. Other tests cover a
 * custom export folder, refusing a folder that is itself an instance, an unavailable target, and
 * finding a PolyMC instance by the name in its instance.cfg.
 */
package gg.miletec.launcher.export;

import com.google.gson.Gson;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.OperatingSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PrismExportTest {

    /**
     * Only the game and Forge versions are set, and that is all these exports read.
     * MinecraftLauncherExportTest reuses this manifest.
     */
    static final Manifest MANIFEST = new Gson().fromJson(
            "{\"minecraft\":{\"minecraftVersion\":\"1.20.1\",\"forgeVersion\":\"47.2.0\"}}", Manifest.class);

    @TempDir Path home;

    /**
     * Creates missing parent folders before writing. MinecraftLauncherExportTest shares this
     * helper.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** An installed pack: one of our jars, a third-party jar and a config file. */
    Path install() throws IOException {
        Path dir = home.resolve("install");
        write(dir.resolve("mods/sdu-1.0.jar"), "ours v1");
        write(dir.resolve("mods/jei.jar"), "jei");
        write(dir.resolve("config/pack.toml"), "x=1");
        return dir;
    }

    PrismExport prism(Settings settings) {
        // An app-data path is passed, but LINUX paths resolve under the home.
        return new PrismExport(OperatingSystem.LINUX, home.toString(), home.resolve("AppData").toString(), settings);
    }

    @Test
    void createsThenUpdatesInstanceKeepingPlayerJar() throws IOException {
        // Creating the instances folder is what makes the target available.
        Path instances = Files.createDirectories(home.resolve(".local/share/PrismLauncher/instances"));
        Path install = install();
        Settings settings = new Settings();
        PrismExport target = prism(settings);
        assertTrue(target.isAvailable());
        assertEquals("Create", target.actionLabel());

        String created = target.export(MANIFEST, settings, install);
        Path inst = instances.resolve("DMZ Ragnarok");
        assertTrue(created.startsWith("Created a new \"DMZ Ragnarok\" instance"), created);
        // The Forge version from MANIFEST must appear in the instance's component file.
        assertTrue(Files.readString(inst.resolve("mmc-pack.json")).contains("\"version\": \"47.2.0\""));
        String cfg = Files.readString(inst.resolve("instance.cfg"));
        assertTrue(cfg.contains("name=DMZ Ragnarok") && cfg.contains("iconKey=dmz_ragnarok"), cfg);
        assertTrue(Files.isRegularFile(instances.resolveSibling("icons/dmz_ragnarok.png")));
        assertEquals("ours v1", Files.readString(inst.resolve("minecraft/mods/sdu-1.0.jar")));
        assertTrue(Files.isRegularFile(inst.resolve("minecraft/config/pack.toml")));

        // The player adds a mod in Prism; the pack moves our jar to a new version.
        write(inst.resolve("minecraft/mods/player-mod.jar"), "mine");
        // Replacing sdu-1.0.jar with sdu-1.1.jar moves the pack's own jar to a new version, and
        // the update must recognise 1.0 as an old version to remove.
        Files.delete(install.resolve("mods/sdu-1.0.jar"));
        write(install.resolve("mods/sdu-1.1.jar"), "ours v1.1");
        assertEquals("Update", target.actionLabel());

        String updated = target.export(MANIFEST, settings, install);
        // The two mods left alone are jei.jar and player-mod.jar. Only the sdu jar counts as a
        // pack jar written.
        assertTrue(updated.startsWith("Updated your existing \"DMZ Ragnarok\" instance: 1 pack jar written,"
                + " 1 old version of our mods removed, 2 of your own mods left alone."), updated);
        Path mods = inst.resolve("minecraft/mods");
        assertFalse(Files.exists(mods.resolve("sdu-1.0.jar")));
        assertEquals("ours v1.1", Files.readString(mods.resolve("sdu-1.1.jar")));
        assertEquals("mine", Files.readString(mods.resolve("player-mod.jar")));
        // The existing instance must be updated in place, not copied to a numbered folder.
        assertFalse(Files.exists(instances.resolve("DMZ Ragnarok (2)")), "no duplicate instance");
    }

    @Test
    void customExportFolderIsUsedWithoutPrismInstalled() throws IOException {
        Path custom = home.resolve("my-instances");
        Settings settings = new Settings();
        // Both the folder and the custom flag are set. The export must use this folder even though
        // no Prism data folder exists.
        settings.setPrismExportDir(custom.toString());
        settings.setCustomPrismExportDir(true);
        PrismExport target = prism(settings);
        assertTrue(target.isAvailable());

        String msg = target.export(MANIFEST, settings, install());
        assertTrue(msg.contains(custom.toString()), msg);
        assertTrue(Files.isRegularFile(custom.resolve("DMZ Ragnarok/minecraft/mods/jei.jar")));
        assertFalse(Files.exists(home.resolve(".local/share/PrismLauncher")));
    }

    @Test
    void customFolderThatIsAnInstanceIsRefused() throws IOException {
        Path custom = home.resolve("one-instance");
        // An instance.cfg at the root marks the custom folder as an instance. Export must refuse
        // it before creating the pack folder inside.
        write(custom.resolve("instance.cfg"), "name=Other");
        Settings settings = new Settings();
        settings.setPrismExportDir(custom.toString());
        settings.setCustomPrismExportDir(true);

        IOException e = assertThrows(IOException.class, () -> prism(settings).export(MANIFEST, settings, install()));
        assertTrue(e.getMessage().contains("itself a Prism instance"), e.getMessage());
        assertFalse(Files.exists(custom.resolve("DMZ Ragnarok")));
    }

    @Test
    void withoutPrismTheTargetIsUnavailableAndExportRefuses() throws IOException {
        Settings settings = new Settings();
        PrismExport target = prism(settings);
        assertFalse(target.isAvailable());
        assertTrue(target.unavailableReason().contains("PrismLauncher"), target.unavailableReason());

        assertThrows(IOException.class, () -> target.export(MANIFEST, settings, install()));
        assertFalse(Files.exists(home.resolve(".local/share/PrismLauncher")));
    }

    @Test
    void updatesAPolyMcInstanceRecognisedByItsCfgName() throws IOException {
        Path instances = home.resolve(".local/share/PolyMC/instances");
        // The folder name differs and the cfg name only contains the pack name, yet export must
        // find and update this instance.
        write(instances.resolve("renamed/instance.cfg"), "[General]\nname=Marlow's DMZ Ragnarok\n");
        // A leftover .bak-dmz-update file that the export is expected to delete and report.
        write(instances.resolve("renamed/.minecraft/mods/sdu.jar.bak-dmz-update"), "old backup");
        Settings settings = new Settings();

        String msg = prism(settings).export(MANIFEST, settings, install());
        assertTrue(msg.startsWith("Updated your existing \"Marlow's DMZ Ragnarok\" instance"), msg);
        assertTrue(msg.contains("Cleaned up 1 leftover backup file"), msg);
        // This instance keeps its files under .minecraft, and export must write there instead of
        // creating a minecraft folder.
        assertTrue(Files.isRegularFile(instances.resolve("renamed/.minecraft/mods/sdu-1.0.jar")));
        assertFalse(Files.exists(instances.resolve("renamed/minecraft")));
    }
}

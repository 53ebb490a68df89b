/*
 * Tests exporting an installed pack into a Minecraft Launcher folder under a temp home on LINUX.
 * install() lays out a game with a Forge version, a vanilla version and one library. Export copies
 * versions and libraries into .minecraft, backs up launcher_profiles.json and merges in one pack
 * profile, keeping the player's other profiles and settings. A second export copies nothing new
 * and keeps a single pack profile. Without .minecraft the target is unavailable and export writes
 * nothing.
 */
package gg.miletec.launcher.export;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.OperatingSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static gg.miletec.launcher.export.PrismExportTest.MANIFEST;
import static gg.miletec.launcher.export.PrismExportTest.write;
import static org.junit.jupiter.api.Assertions.*;

class MinecraftLauncherExportTest {

    /**
     * The Forge version id the exported profile must select as lastVersionId.
     */
    static final String FORGE_ID = "1.20.1-forge-47.2.0";

    @TempDir Path home;

    /** An installed game: Forge and vanilla profiles, the client jar and one library. */
    Path install() throws IOException {
        Path dir = home.resolve("install");
        write(dir.resolve("versions/" + FORGE_ID + "/" + FORGE_ID + ".json"), "{\"id\":\"forge\"}");
        write(dir.resolve("versions/1.20.1/1.20.1.json"), "{\"id\":\"1.20.1\"}");
        write(dir.resolve("versions/1.20.1/1.20.1.jar"), "client");
        write(dir.resolve("libraries/org/example/lib/1.0/lib-1.0.jar"), "lib");
        return dir;
    }

    MinecraftLauncherExport launcher() {
        // The null third argument is the app-data path, which LINUX resolves without.
        return new MinecraftLauncherExport(OperatingSystem.LINUX, home.toString(), null);
    }

    @Test
    void copiesVersionsAndLibrariesAndMergesProfileKeepingOthers() throws IOException {
        Path dotMc = home.resolve(".minecraft");
        // An existing profile file with a foreign profile, a settings block and a version key. The
        // merge must keep all three, and the backup must match this text exactly.
        String before = "{\"profiles\":{\"vanilla\":{\"name\":\"Mine\",\"lastVersionId\":\"1.21\"}},"
                + "\"settings\":{\"locale\":\"de_de\"},\"version\":3}";
        write(dotMc.resolve("launcher_profiles.json"), before);
        // A library the player already had, which the copy must leave in place.
        write(dotMc.resolve("libraries/org/other/keep.jar"), "theirs");
        Path install = install();
        Settings settings = new Settings();
        // A 6144 MB maximum becomes -Xmx6144M, and the expected -Xms3072M is half of it.
        settings.setMaxRamMb(6144);
        MinecraftLauncherExport target = launcher();
        assertTrue(target.isAvailable());
        // The label reads Create before the pack profile exists and Update after it.
        assertEquals("Create", target.actionLabel());

        String msg = target.export(MANIFEST, settings, install);
        // Exactly one library is counted, and the client jar is reported separately.
        assertTrue(msg.startsWith("Exported to the Minecraft Launcher (1 libraries + client jar copied)."), msg);
        assertTrue(Files.isRegularFile(dotMc.resolve("versions/" + FORGE_ID + "/" + FORGE_ID + ".json")));
        assertEquals("client", Files.readString(dotMc.resolve("versions/1.20.1/1.20.1.jar")));
        assertTrue(Files.isRegularFile(dotMc.resolve("versions/1.20.1/1.20.1.json")));
        assertEquals("lib", Files.readString(dotMc.resolve("libraries/org/example/lib/1.0/lib-1.0.jar")));
        assertEquals("theirs", Files.readString(dotMc.resolve("libraries/org/other/keep.jar")));
        assertEquals(before, Files.readString(dotMc.resolve("launcher_profiles.json.bak-dmz-ragnarok")));

        JsonObject root = JsonParser.parseString(Files.readString(dotMc.resolve("launcher_profiles.json"))).getAsJsonObject();
        JsonObject profiles = root.getAsJsonObject("profiles");
        assertEquals("1.21", profiles.getAsJsonObject("vanilla").get("lastVersionId").getAsString());
        assertEquals("de_de", root.getAsJsonObject("settings").get("locale").getAsString());
        JsonObject ours = profiles.getAsJsonObject("dmz-ragnarok");
        assertEquals(FORGE_ID, ours.get("lastVersionId").getAsString());
        assertEquals(install.toAbsolutePath().toString(), ours.get("gameDir").getAsString());
        assertEquals("-Xmx6144M -Xms3072M", ours.get("javaArgs").getAsString());
        assertTrue(ours.get("icon").getAsString().startsWith("data:image/png;base64,"));

        assertEquals("Update", target.actionLabel());
        String again = target.export(MANIFEST, settings, install);
        // On a re-export every library and the client jar already exist, so nothing is counted as
        // copied.
        assertTrue(again.startsWith("Exported to the Minecraft Launcher (0 libraries copied)."), again);
        // Two profiles: the player's and the pack's, with no duplicate of the pack profile.
        assertEquals(2, JsonParser.parseString(Files.readString(dotMc.resolve("launcher_profiles.json")))
                .getAsJsonObject().getAsJsonObject("profiles").size());
    }

    @Test
    void freshLauncherGetsAProfileFileWithoutBackup() throws IOException {
        // With .minecraft present but no profile file, export creates the file and writes no
        // backup.
        Path dotMc = Files.createDirectories(home.resolve(".minecraft"));
        launcher().export(MANIFEST, new Settings(), install());
        JsonObject root = JsonParser.parseString(Files.readString(dotMc.resolve("launcher_profiles.json"))).getAsJsonObject();
        assertTrue(root.getAsJsonObject("profiles").has("dmz-ragnarok"));
        assertFalse(Files.exists(dotMc.resolve("launcher_profiles.json.bak-dmz-ragnarok")));
    }

    @Test
    void withoutMinecraftFolderNothingIsWritten() throws IOException {
        MinecraftLauncherExport target = launcher();
        assertFalse(target.isAvailable());
        assertTrue(target.unavailableReason().contains(".minecraft"), target.unavailableReason());
        // Export must throw rather than create .minecraft.
        assertThrows(IOException.class, () -> target.export(MANIFEST, new Settings(), install()));
        assertFalse(Files.exists(home.resolve(".minecraft")));
    }
}

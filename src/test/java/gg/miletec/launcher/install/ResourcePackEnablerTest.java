/*
 * Checks that ResourcePackEnabler.ensure lists each pack in the resourcepacks folder on the
 * resourcePacks line of options.txt. It writes nothing when there are no packs, adds each missing
 * pack only once, and leaves other option lines and entries already on that line in place.
 */
package gg.miletec.launcher.install;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ResourcePackEnablerTest {

    @TempDir Path root;

    @Test
    void addsEachPackOnceAndKeepsOtherLinesAndEntries() throws IOException {
        ResourcePackEnabler.ensure(root);
        assertFalse(Files.exists(root.resolve("options.txt")), "no packs, nothing written");

        Files.createDirectories(root.resolve("resourcepacks"));
        Files.writeString(root.resolve("resourcepacks/Pack.zip"), "zip");
        ResourcePackEnabler.ensure(root);
        assertEquals(List.of("resourcePacks:[\"file/Pack.zip\"]"), Files.readAllLines(root.resolve("options.txt")));

        Files.write(root.resolve("options.txt"), List.of("fov:0.5", "resourcePacks:[\"vanilla\",\"file/Mine.zip\"]", "lang:de_de"));
        // The test expects notes.txt not to be added, so not every file in the folder counts as a
        // pack.
        Files.writeString(root.resolve("resourcepacks/notes.txt"), "not a pack");
        ResourcePackEnabler.ensure(root);
        // A second call checks that a pack already on the line is not appended again.
        ResourcePackEnabler.ensure(root);
        assertEquals(List.of("fov:0.5", "resourcePacks:[\"vanilla\",\"file/Mine.zip\",\"file/Pack.zip\"]", "lang:de_de"),
                Files.readAllLines(root.resolve("options.txt")));
    }
}

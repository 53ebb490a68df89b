/*
 * Checks that SettingsManager saves and loads through the real settings file named by AppDirs, and
 * that a truncated file makes load return default settings instead of failing. The file is deleted
 * in finally, so running this test removes any settings stored at that path.
 */
package gg.miletec.launcher.settings;

import gg.miletec.launcher.util.AppDirs;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SettingsManagerTest {

    @Test
    void savedSettingsLoadBackAndABrokenFileGivesDefaults() throws Exception {
        SettingsManager manager = new SettingsManager();
        Path file = AppDirs.settingsFile();
        try {
            Settings s = new Settings();
            s.setMaxRamMb(6144);
            manager.save(s);
            assertEquals(6144, manager.load().getMaxRamMb());

            // A write cut short leaves half a document behind.
            Files.writeString(file, "{\"maxRamMb\": 6144, \"javaPath\": ");
            assertEquals(new Settings().getMaxRamMb(), manager.load().getMaxRamMb());
        } finally {
            Files.deleteIfExists(file);
        }
    }
}

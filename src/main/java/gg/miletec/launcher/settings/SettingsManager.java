/*
 * Loads and saves Settings as pretty-printed JSON at AppDirs.settingsFile(). A missing,
 * unreadable, malformed or empty file yields a fresh Settings with defaults, and failures are
 * logged rather than thrown, so callers always get a usable object.
 */
package gg.miletec.launcher.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import gg.miletec.launcher.util.AppDirs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsManager {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsManager.class);

    private final Gson gson;

    public SettingsManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public Settings load() {
        Path file = AppDirs.settingsFile();
        if (!Files.exists(file)) {
            LOG.info("No settings file at {}, using defaults", file);
            return new Settings();
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // Gson fills fields directly, not through setters, so setUseTestBranch's key check is
            // skipped here; isTestBranchActive re-checks the key anyway.
            Settings s = gson.fromJson(json, Settings.class);
            // Gson returns null for an empty or whitespace-only file.
            return s != null ? s : new Settings();
        } catch (IOException | JsonParseException e) {
            LOG.warn("Failed to read settings, using defaults: {}", e.getMessage());
            return new Settings();
        }
    }

    public void save(Settings settings) {
        Path file = AppDirs.settingsFile();
        try {
            // Creates the config directory on first save, so the write does not fail on a fresh
            // install.
            Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(settings), StandardCharsets.UTF_8);
            LOG.info("Saved settings to {}", file);
        } catch (IOException e) {
            LOG.warn("Failed to save settings: {}", e.getMessage());
        }
    }
}

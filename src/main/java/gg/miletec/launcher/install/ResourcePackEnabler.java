package gg.miletec.launcher.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns on the pack's resource packs: every pack in {@code resourcepacks/} gets a
 * {@code "file/<name>"} entry in the {@code resourcePacks:[...]} line of {@code options.txt}.
 * Other lines and entries, and the player's own order, are kept.
 */
public final class ResourcePackEnabler {

    private static final Logger LOG = LoggerFactory.getLogger(ResourcePackEnabler.class);
    private static final String KEY = "resourcePacks:";

    private ResourcePackEnabler() {
    }

    /** Enables every resource pack under {@code root}; creates options.txt when missing. */
    public static void ensure(Path root) throws IOException {
        List<String> packs = listPacks(root.resolve("resourcepacks"));
        if (packs.isEmpty()) {
            return;
        }
        Path options = root.resolve("options.txt");
        List<String> lines = Files.exists(options)
                ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
        int idx = -1;
        for (int i = 0; i < lines.size() && idx < 0; i++) {
            if (lines.get(i).startsWith(KEY)) idx = i;
        }
        JsonArray enabled = idx < 0 ? new JsonArray() : parseList(lines.get(idx).substring(KEY.length()));
        boolean changed = idx < 0;
        for (String pack : packs) {
            JsonPrimitive entry = new JsonPrimitive("file/" + pack);
            if (!enabled.contains(entry)) {
                enabled.add(entry);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        String line = KEY + enabled;
        if (idx < 0) lines.add(line); else lines.set(idx, line);
        Files.write(options, lines, StandardCharsets.UTF_8);
        LOG.info("Enabled resource pack(s) {} in {}", packs, options);
    }

    /** Zip files and folders in {@code resourcepacks/}, sorted by name. */
    private static List<String> listPacks(Path dir) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> Files.isDirectory(p) || p.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip"))
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .forEach(out::add);
        }
        return out;
    }

    /** The JSON list after the key; an unreadable value starts a fresh list. */
    private static JsonArray parseList(String value) {
        try {
            JsonElement el = JsonParser.parseString(value.trim());
            if (el.isJsonArray()) return el.getAsJsonArray();
        } catch (RuntimeException e) {
            LOG.warn("Unreadable resourcePacks line in options.txt, rewriting it: {}", e.getMessage());
        }
        return new JsonArray();
    }
}

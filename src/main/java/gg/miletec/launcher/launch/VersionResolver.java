package gg.miletec.launcher.launch;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads {@code versions/<id>/<id>.json} under the install root and follows {@code inheritsFrom}
 * to the vanilla json, merging the chain into one {@link ResolvedVersion}.
 *
 * <p>The child's mainClass, type, minecraftArguments and asset index win; libraries of the child
 * come before those of its parent; jvm and game arguments are the parent's followed by the
 * child's.
 */
public final class VersionResolver {

    private static final Gson GSON = new Gson();

    private final Path root;

    public VersionResolver(Path root) {
        this.root = root;
    }

    public ResolvedVersion resolve(String id) throws IOException {
        // Chain from the requested version up to the root (vanilla) json.
        List<VersionJson> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String rootId = id;
        for (String next = id; next != null && seen.add(next); ) {
            VersionJson json = read(next);
            chain.add(json);
            rootId = next;
            next = json.inheritsFrom;
        }

        ResolvedVersion out = new ResolvedVersion();
        out.id = id;
        out.vanillaId = rootId;
        for (VersionJson v : chain) {
            // Walking child to parent, the first non-null value is the child's.
            if (out.mainClass == null) out.mainClass = v.mainClass;
            if (out.legacyMinecraftArguments == null) out.legacyMinecraftArguments = v.minecraftArguments;
            if (out.assetIndexId == null && v.assetIndex != null) out.assetIndexId = v.assetIndex.id;
            if (v.libraries != null) out.libraries.addAll(v.libraries);
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            VersionJson v = chain.get(i);
            if (v.type != null) out.type = v.type;
            if (v.arguments != null && v.arguments.jvm != null) out.jvmArgs.addAll(v.arguments.jvm);
            if (v.arguments != null && v.arguments.game != null) out.gameArgs.addAll(v.arguments.game);
        }
        return out;
    }

    private VersionJson read(String id) throws IOException {
        Path file = root.resolve("versions").resolve(id).resolve(id + ".json");
        if (!Files.isRegularFile(file)) {
            throw new IOException("Version " + id + " is not installed (missing " + file + ")");
        }
        VersionJson json;
        try {
            json = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), VersionJson.class);
        } catch (JsonParseException e) {
            throw new IOException("Version json of " + id + " is not valid: " + e.getMessage(), e);
        }
        if (json == null) {
            throw new IOException("Version json of " + id + " is empty");
        }
        return json;
    }
}

/*
 * Installs a vanilla Minecraft client under a root directory by reading Mojang's version manifest
 * and then the per-version JSON it points to. install runs the steps in order: find the version
 * URL, save the version JSON, fetch the client jar, fetch the libraries allowed by their OS rules
 * plus their native classifiers, then fetch the asset index and every asset object. Each jar,
 * library and asset file goes through downloadVerified, which skips a file whose SHA-1 already
 * matches and downloads once more on a mismatch. The shared AtomicBoolean is checked before each
 * library and each asset, so a cancel surfaces as an IOException between files.
 */
package gg.miletec.launcher.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.miletec.launcher.util.Hashing;
import gg.miletec.launcher.util.HttpClientWrapper;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the vanilla Minecraft client for a given version directly from Mojang's piston-meta
 * manifest: the client jar, all (rules-applied) libraries including native classifiers, and the
 * full asset index + objects.
 *
 * <p>Files use a "skip if present with a matching SHA-1" scheme, so files that already verify in
 * place are not downloaded again.</p>
 */
public class MinecraftInstaller {

    private static final Logger LOG = LoggerFactory.getLogger(MinecraftInstaller.class);
    private static final String VERSION_MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Asset objects are fetched from this base plus the first two characters of the hash, a slash
     * and the full hash; the asset index supplies only hashes, never URLs.
     */
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    private final HttpClientWrapper http;
    private final Path root;
    /**
     * Selects the piston OS name that rules and natives are matched against; the two-argument
     * constructor uses OperatingSystem.current().
     */
    private final OperatingSystem os;

    public MinecraftInstaller(HttpClientWrapper http, Path root) {
        this(http, root, OperatingSystem.current());
    }

    public MinecraftInstaller(HttpClientWrapper http, Path root, OperatingSystem os) {
        this.http = http;
        this.root = root;
        this.os = os;
    }

    /** Installs client + libraries + assets for {@code mcVersion}. */
    public void install(String mcVersion, ProgressCallback progress, AtomicBoolean cancelled)
            throws IOException {
        // A negative fraction marks the step as indeterminate, as ProgressCallback defines.
        report(progress, -1, "Resolving Minecraft " + mcVersion + "...");
        String versionUrl = findVersionUrl(mcVersion);
        // findVersionUrl throws for an unlisted id before anything is written to disk.
        JsonObject version = getJson(versionUrl);

        // Persist the per-version json next to the client jar.
        Path versionDir = root.resolve("versions").resolve(mcVersion);
        Files.createDirectories(versionDir);
        // Saved before any download, so the version JSON is present even if a later step fails or
        // is cancelled.
        Files.writeString(versionDir.resolve(mcVersion + ".json"), version.toString(),
                StandardCharsets.UTF_8);

        // Client jar.
        report(progress, -1, "Downloading Minecraft client jar...");
        JsonObject clientDl = version.getAsJsonObject("downloads").getAsJsonObject("client");
        Path clientJar = versionDir.resolve(mcVersion + ".jar");
        // The jar's SHA-1 from the version JSON lets a rerun skip an intact jar instead of
        // fetching it again.
        downloadVerified(str(clientDl, "url"), clientJar, str(clientDl, "sha1"), cancelled);

        installLibraries(version.getAsJsonArray("libraries"), progress, cancelled);
        installAssets(version, progress, cancelled);
        report(progress, 1.0, "Minecraft " + mcVersion + " ready");
    }

    private void installLibraries(JsonArray libs, ProgressCallback progress, AtomicBoolean cancelled)
            throws IOException {
        if (libs == null) {
            return;
        }
        Path libRoot = root.resolve("libraries");
        // i counts every library, including those skipped by rules or lacking downloads, so the
        // fraction tracks position in the array: the 3rd of 10 reports 0.3.
        int total = libs.size();
        int i = 0;
        for (JsonElement el : libs) {
            checkCancel(cancelled);
            JsonObject lib = el.getAsJsonObject();
            i++;
            if (!rulesAllow(lib.getAsJsonArray("rules"))) {
                continue;
            }
            JsonObject downloads = lib.getAsJsonObject("downloads");
            if (downloads == null) {
                continue;
            }
            report(progress, (double) i / total, "Libraries " + i + "/" + total + ": " + str(lib, "name"));

            // Plain artifact.
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            // A library whose artifact has no "path" gets no plain jar and may still get a native
            // classifier below.
            if (artifact != null && artifact.has("path")) {
                Path dest = libRoot.resolve(str(artifact, "path"));
                downloadVerified(str(artifact, "url"), dest, str(artifact, "sha1"), cancelled);
            }

            // Natives for this OS: the "natives" key names the entry in "classifiers".
            String nativeKey = nativeClassifier(lib);
            if (nativeKey != null) {
                JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                if (classifiers != null && classifiers.has(nativeKey)) {
                    JsonObject nat = classifiers.getAsJsonObject(nativeKey);
                    Path dest = libRoot.resolve(str(nat, "path"));
                    downloadVerified(str(nat, "url"), dest, str(nat, "sha1"), cancelled);
                }
            }
        }
    }

    private void installAssets(JsonObject version, ProgressCallback progress, AtomicBoolean cancelled)
            throws IOException {
        JsonObject assetIndex = version.getAsJsonObject("assetIndex");
        if (assetIndex == null) {
            return;
        }
        String id = str(assetIndex, "id");
        report(progress, -1, "Downloading asset index " + id + "...");
        Path indexPath = root.resolve("assets").resolve("indexes").resolve(id + ".json");
        downloadVerified(str(assetIndex, "url"), indexPath, str(assetIndex, "sha1"), cancelled);

        JsonObject index = JsonParser.parseString(
                Files.readString(indexPath, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject objects = index.getAsJsonObject("objects");
        if (objects == null) {
            return;
        }
        Path objRoot = root.resolve("assets").resolve("objects");
        int total = objects.size();
        int i = 0;
        for (String key : objects.keySet()) {
            checkCancel(cancelled);
            i++;
            String hash = str(objects.getAsJsonObject(key), "hash");
            // A hash shorter than two characters cannot form the two-character subdirectory, so
            // that object is skipped.
            if (hash == null || hash.length() < 2) {
                continue;
            }
            String sub = hash.substring(0, 2);
            Path dest = objRoot.resolve(sub).resolve(hash);
            // Reports only on every 50th object and on the last; 3,000 objects give 60 reports.
            if (i % 50 == 0 || i == total) {
                report(progress, (double) i / total, "Assets " + i + "/" + total);
            }
            // The object hash is passed as the expected SHA-1, so each asset is checked against
            // its own file name.
            downloadVerified(RESOURCES + sub + "/" + hash, dest, hash, cancelled);
        }
    }

    /** Evaluates a piston "rules" array against the current OS. Default (no rules) = allow. */
    public boolean rulesAllow(JsonArray rules) {
        if (rules == null || rules.size() == 0) {
            return true;
        }
        // With rules present the default is deny, and each rule that applies overwrites the
        // result, so the last applicable rule wins. For [allow, disallow os=osx] the result is
        // false on MAC and true on Linux. A rule with no os name applies on every OS, and only the
        // os name is compared.
        boolean allowed = false;
        for (JsonElement el : rules) {
            JsonObject rule = el.getAsJsonObject();
            String action = str(rule, "action");
            boolean applies = true;
            if (rule.has("os")) {
                JsonObject osObj = rule.getAsJsonObject("os");
                String name = str(osObj, "name");
                if (name != null) {
                    applies = name.equals(pistonOsName());
                }
            }
            if (applies) {
                allowed = "allow".equals(action);
            }
        }
        return allowed;
    }

    private String nativeClassifier(JsonObject lib) {
        JsonObject natives = lib.getAsJsonObject("natives");
        if (natives == null) {
            return null;
        }
        // Returns null when the library's natives object has no key for this OS, so no classifier
        // is fetched.
        String key = pistonOsName();
        // As in NativesExtractor, "natives-windows-${arch}" names the "natives-windows-64" entry.
        return natives.has(key) ? str(natives, key).replace("${arch}", "64") : null;
    }

    private String pistonOsName() {
        switch (os) {
            case WINDOWS: return "windows";
            case MAC: return "osx";
            // Every OS value other than WINDOWS and MAC maps to "linux".
            default: return "linux";
        }
    }

    private String findVersionUrl(String mcVersion) throws IOException {
        JsonObject manifest = getJson(VERSION_MANIFEST);
        JsonArray versions = manifest.getAsJsonArray("versions");
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            if (mcVersion.equals(str(v, "id"))) {
                return str(v, "url");
            }
        }
        // Reached only when no manifest entry's id equals mcVersion exactly.
        throw new IOException("Minecraft version not found in piston manifest: " + mcVersion);
    }

    private JsonObject getJson(String url) throws IOException {
        try {
            return JsonParser.parseString(http.getString(url)).getAsJsonObject();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted fetching " + url, e);
        }
    }

    /** Downloads {@code url} to {@code dest} unless a file with a matching SHA-1 already exists. */
    private void downloadVerified(String url, Path dest, String sha1, AtomicBoolean cancelled)
            throws IOException {
        try {
            // An existing file is kept only when a SHA-1 is known and matches; with a null sha1
            // the file is downloaded again and accepted without any check.
            if (Files.exists(dest) && sha1 != null && Hashing.matches(dest, sha1, "SHA-1")) {
                return; // already good
            }
            http.downloadToFile(url, dest, null, null, cancelled);
            // A first mismatch triggers one fresh download. A second mismatch deletes the file, so
            // no bad copy is left on disk to be treated as present.
            if (sha1 != null && !Hashing.matches(dest, sha1, "SHA-1")) {
                Files.deleteIfExists(dest);
                http.downloadToFile(url, dest, null, null, cancelled);
                if (!Hashing.matches(dest, sha1, "SHA-1")) {
                    Files.deleteIfExists(dest);
                    throw new IOException("Hash mismatch for " + url);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted downloading " + url, e);
        }
    }

    private void checkCancel(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get()) {
            // Cancellation is raised as an IOException, the same type as download failures, so
            // callers handle both on one path.
            throw new IOException("Install cancelled");
        }
    }

    private void report(ProgressCallback cb, double f, String msg) {
        if (cb != null) {
            cb.onProgress(f, msg);
        }
    }

    private static String str(JsonObject o, String key) {
        // Returns null for a null object, a missing key or a JSON null, which lets callers pass
        // the result of getAsJsonObject straight in without checking it first.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        return o.get(key).getAsString();
    }

    /** The canonical piston OS names this installer maps to. */
    static List<String> knownOsNames() {
        // Builds a new mutable list on each call, holding the same three names that pistonOsName
        // can return.
        List<String> l = new ArrayList<>();
        l.add("windows");
        l.add("linux");
        l.add("osx");
        return l;
    }
}

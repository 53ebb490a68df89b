package gg.miletec.launcher.export;

import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.OperatingSystem;
import gg.miletec.launcher.util.PrismInstanceLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Exports the pack into a Prism Launcher (or PolyMC) instance so the player can start it from Prism
 * instead of the embedded game.
 *
 * <p>Two paths on {@link #export}:
 * <ul>
 *   <li>If an instance folder whose name we recognize already exists — an UPDATE that reconciles its
 *       {@code mods/} in place via {@link PackMods}. Worlds, configs and options are not touched.</li>
 *   <li>Otherwise a fresh, self-contained instance: a root with the required metadata files plus a
 *       {@code minecraft/} subfolder holding the pack's mods and config.</li>
 * </ul>
 *
 * <p>Paths inside the target are resolved through {@link SafeCopy}, which refuses anything escaping
 * the target folder.
 */
public class PrismExport implements ExportTarget {

    /** Folder name of the instance this export creates. */
    static final String NEW_INSTANCE_NAME = "DMZ Ragnarok";

    /**
     * Instance names (lowercased) recognized as ours. A folder whose name or {@code instance.cfg} name
     * matches one of these is treated as an update target rather than a fresh instance.
     */
    static final List<String> KNOWN_INSTANCE_NAMES = List.of("marlow's dmz ragnarok", "dmz ragnarok");

    /**
     * The iconKey written into {@code instance.cfg}. The icon image is copied into Prism's
     * {@code icons/} folder under this name so our instances show the pack logo in Prism's list.
     */
    static final String ICON_KEY = "dmz_ragnarok";
    /**
     * Leading slash makes this a classpath-root lookup rather than one relative to this class's
     * package.
     */
    private static final String ICON_RESOURCE = "/images/icon-256.png";

    private final OperatingSystem os;
    private final String home;
    private final String appData;
    /** May be null in tests; when non-null + custom-dir enabled it overrides the default Prism folder. */
    private final Settings settings;

    /**
     * With null settings, a custom folder is only used when one is passed to export or
     * exportInstancesDir.
     */
    public PrismExport() { this(OperatingSystem.current(), ExportPaths.home(), ExportPaths.appData(), null); }

    /** Honors the custom export folder from the given settings. */
    public PrismExport(Settings settings) {
        this(OperatingSystem.current(), ExportPaths.home(), ExportPaths.appData(), settings);
    }

    /** Test constructor (no custom-dir fallback). */
    PrismExport(OperatingSystem os, String home, String appData) { this(os, home, appData, null); }

    PrismExport(OperatingSystem os, String home, String appData, Settings settings) {
        this.os = os; this.home = home; this.appData = appData; this.settings = settings;
    }

    /** The default Prism/PolyMC instances folder (prefers Prism, falls back to PolyMC). */
    Path instancesDir() {
        // Prism wins when both folders exist. When neither exists the Prism path is still
        // returned, so callers get a path that export rejects instead of null.
        Path prism = ExportPaths.prismInstances(os, home, appData);
        if (Files.isDirectory(prism)) return prism;
        Path poly = ExportPaths.polyMcInstances(os, home, appData);
        if (Files.isDirectory(poly)) return poly;
        return prism;
    }

    private static boolean hasCustomExport(Settings s) {
        // A blank or whitespace-only folder counts as not set, even with the toggle on.
        return s != null && s.isCustomPrismExportDir()
                && s.getPrismExportDir() != null && !s.getPrismExportDir().isBlank();
    }

    /**
     * The Prism/PolyMC instances folder to export to: the user's custom export folder when enabled,
     * otherwise the auto-discovered default. Never throws — a missing default yields a path that
     * {@link #export} then rejects with a clear message.
     */
    Path exportInstancesDir(Settings s) {
        // The argument takes precedence over the constructor's settings. findExistingInstance()
        // passes null, so it falls back to the field.
        Settings eff = (s != null) ? s : settings;
        if (hasCustomExport(eff)) return Paths.get(eff.getPrismExportDir().trim());
        return instancesDir();
    }

    @Override public String name() { return "Prism Launcher"; }

    @Override
    public String description() {
        // Scans the instances folder on every call, so the text follows folders created or renamed
        // since the last call.
        Path existing = findExistingInstance();
        if (existing != null) {
            return "Prism / PolyMC / MultiMC. Updates the mods in your existing \""
                    + instanceName(existing) + "\" instance. Worlds and settings untouched.";
        }
        return "Prism / PolyMC / MultiMC. Creates a new DMZ Ragnarok instance.";
    }

    @Override
    public String actionLabel() { return findExistingInstance() != null ? "Update" : "Create"; }

    @Override
    public boolean isAvailable() {
        // The custom folder is not checked here; export validates it and may create it.
        if (hasCustomExport(settings)) return true;                // a custom target is always offered
        return Files.isDirectory(ExportPaths.prismInstances(os, home, appData))
                || Files.isDirectory(ExportPaths.polyMcInstances(os, home, appData));
    }

    @Override
    public String unavailableReason() {
        // Null means available; callers show this text only when it is non-null.
        if (isAvailable()) return null;
        return "Prism Launcher not found at " + ExportPaths.prismInstances(os, home, appData)
                + ". Install and run it once, or set a custom export folder in Settings, then try again.";
    }

    @Override
    public String export(Manifest manifest, Settings settings, Path installDir) throws IOException {
        Path instances = exportInstancesDir(settings);
        // Validation and folder creation follow the settings passed in, not the constructor's
        // settings.
        if (hasCustomExport(settings)) {
            // Validate the custom target up front instead of half-copying a pack into it.
            String problem = validateCustomExportDir(instances);
            if (problem != null) throw new IOException(problem);
            // Runs after validation, which may just have created an empty folder; an empty folder
            // never matches an instance root.
            if (PrismInstanceLayout.isPrismInstanceRoot(instances)) {
                throw new IOException("That folder is itself a Prism instance (it has instance.cfg / mmc-pack.json). "
                        + "Choose the instances folder that holds your instances, not one instance.");
            }
            Files.createDirectories(instances);
        } else if (!Files.isDirectory(instances)) {
            throw new IOException(unavailableReason());
        }

        // Same model for the custom folder and the default folder: if it already holds one of our
        // instances, update only its mods. Otherwise create a brand-new instance.
        Path existing = findExistingInstance(instances);
        // An instance found by folder name or cfg name is updated in place, so a second export
        // never creates a duplicate.
        if (existing != null) return updateExisting(existing, installDir);
        return createNew(instances, manifest, installDir);
    }

    /**
     * Validate a custom export folder: it must be creatable (or an existing directory) and writable.
     * Returns a plain-English reason or {@code null} when usable.
     */
    static String validateCustomExportDir(Path dir) {
        try {
            // Has a side effect: a missing folder is created here, not just checked.
            if (Files.exists(dir)) {
                if (!Files.isDirectory(dir)) return "The export path is a file, not a folder: " + dir;
                if (!Files.isWritable(dir)) return "The export folder is not writable: " + dir;
                return null;
            }
            // If creation succeeds, the permissions to make the folder are there; writability is
            // still checked afterwards.
            Files.createDirectories(dir);                       // creatability == has the needed permissions
            return Files.isWritable(dir) ? null : "The export folder is not writable: " + dir;
        } catch (IOException e) {
            return "Could not create the export folder " + dir + " (" + e.getMessage() + ")";
        }
    }

    /** Reconcile an existing Prism instance's mods with the installed pack; leaves everything else. */
    private String updateExisting(Path instanceDir, Path installDir) throws IOException {
        // Prefers minecraft/, then .minecraft/. If neither exists, minecraft/ is created so the
        // mods folder has a parent.
        Path mcDir = SafeCopy.inside(instanceDir, "minecraft");
        if (!Files.isDirectory(mcDir)) {
            Path dotMc = SafeCopy.inside(instanceDir, ".minecraft");
            if (Files.isDirectory(dotMc)) mcDir = dotMc;
            else Files.createDirectories(mcDir);                // no game folder yet: add one
        }
        Path modsDir = SafeCopy.inside(mcDir, "mods");
        PackMods.Result r = PackMods.updateModsDir(installDir.resolve("mods"), modsDir);
        String name = instanceName(instanceDir);
        // The cleanup sentence appears only when at least one backup was removed.
        String sweptNote = r.backupsSwept > 0
                ? " Cleaned up " + r.backupsSwept + " leftover backup " + plural(r.backupsSwept, "file", "files")
                + " from an older update."
                : "";
        return "Updated your existing \"" + name + "\" instance: " + r.written + " pack "
                + plural(r.written, "jar", "jars") + " written, " + r.pruned + " old "
                + plural(r.pruned, "version", "versions") + " of our mods removed, " + r.preserved
                + " of your own " + plural(r.preserved, "mod", "mods") + " left alone."
                + sweptNote + " Your worlds, config and settings were not touched."
                + " Open Prism, select \"" + name + "\", hit Launch.";
    }

    /** Build a fresh, self-contained instance in a folder that doesn't exist yet. */
    private String createNew(Path instances, Manifest manifest, Path installDir) throws IOException {
        String mcVer = manifest.getMinecraft().getMinecraftVersion();
        String forgeVer = manifest.getMinecraft().getForgeVersion();
        Path instanceDir = chooseNewInstanceDir(instances);
        // Name the new instance after the folder that was actually created.
        String instanceName = instanceDir.getFileName().toString();
        Files.createDirectories(instanceDir);

        // 1) mmc-pack.json — component graph (LWJGL 3, Minecraft, Forge).
        Path pack = SafeCopy.inside(instanceDir, "mmc-pack.json");
        Files.writeString(pack, mmcPackJson(mcVer, forgeVer), StandardCharsets.UTF_8);

        // 2) instance.cfg — display name, notes and icon key.
        //    The icon is installed first so iconKey only references it when the copy succeeded;
        //    otherwise Prism's built-in "default" icon is used.
        boolean iconInstalled = installIcon(instances);
        Path cfg = SafeCopy.inside(instanceDir, "instance.cfg");
        // An existing instance.cfg is kept. This matters when chooseNewInstanceDir falls back to a
        // folder that already exists.
        if (!Files.exists(cfg)) {
            Files.writeString(cfg, instanceCfg(iconInstalled, instanceName), StandardCharsets.UTF_8);
        }

        // 3) minecraft/ — our pack's mods + config, copied with target-locked, size-skipped copies.
        Path mcDir = SafeCopy.inside(instanceDir, "minecraft");
        Files.createDirectories(mcDir);
        // Counts only files actually written. Files already present at the same size are skipped,
        // so a repeat export can report 0.
        int modsCopied = SafeCopy.copyTreeMerge(installDir.resolve("mods"), SafeCopy.inside(mcDir, "mods"));
        int configCopied = SafeCopy.copyTreeMerge(installDir.resolve("config"), SafeCopy.inside(mcDir, "config"));

        return "Created a new \"" + instanceName + "\" instance in " + instances
                + " (" + modsCopied + " mods, " + configCopied + " config files). Open Prism, select \""
                + instanceName + "\", hit Launch.";
    }

    /** Avoids reusing an existing instance folder by falling back to a numbered dir. */
    private Path chooseNewInstanceDir(Path instances) {
        Path base = SafeCopy.inside(instances, NEW_INSTANCE_NAME);
        if (!Files.exists(base)) return base;
        // Tries "(2)" through "(999)". If all are taken, the existing base folder is returned and
        // createNew merges into it.
        for (int n = 2; n <= 999; n++) {
            Path candidate = SafeCopy.inside(instances, NEW_INSTANCE_NAME + " (" + n + ")");
            if (!Files.exists(candidate)) return candidate;
        }
        return base;
    }

    /** Scans the current export target for a Prism instance folder we recognize as ours. */
    Path findExistingInstance() { return findExistingInstance(exportInstancesDir(null)); }

    /** Scans {@code instances} for a Prism instance folder we recognize as ours. */
    Path findExistingInstance(Path instances) {
        // Null or a missing folder means there is nothing to update, so export creates a new
        // instance.
        if (instances == null || !Files.isDirectory(instances)) return null;
        try (Stream<Path> list = Files.list(instances)) {
            for (Path dir : (Iterable<Path>) list::iterator) {
                if (!Files.isDirectory(dir)) continue;
                // Only folders shaped like an instance are considered, so a stray folder named
                // "dmz ragnarok" is ignored.
                boolean looksLikeInstance = Files.isDirectory(dir.resolve("minecraft"))
                        || Files.isDirectory(dir.resolve(".minecraft"))
                        || Files.isRegularFile(dir.resolve("instance.cfg"));
                if (!looksLikeInstance) continue;
                // Locale.ROOT keeps lowercasing independent of the user's locale. The folder name
                // is checked before reading the cfg, which avoids file reads on a name match.
                String folder = dir.getFileName().toString().toLowerCase(Locale.ROOT);
                if (KNOWN_INSTANCE_NAMES.contains(folder)) return dir;
                String cfgName = readCfgName(dir.resolve("instance.cfg"));
                if (cfgName != null && KNOWN_INSTANCE_NAMES.contains(cfgName.toLowerCase(Locale.ROOT))) return dir;
            }
        } catch (IOException ignored) { /* unreadable folder → treat as no existing instance */ }
        return null;
    }

    private String instanceName(Path instanceDir) {
        String cfgName = readCfgName(instanceDir.resolve("instance.cfg"));
        // A missing cfg, a missing name= line, or an empty name all fall back to the folder name.
        return cfgName != null ? cfgName : instanceDir.getFileName().toString();
    }

    private static String readCfgName(Path cfg) {
        if (!Files.isRegularFile(cfg)) return null;
        try {
            // The first name= line wins, whatever section it is in. Only the text after the key is
            // trimmed.
            for (String line : Files.readAllLines(cfg, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.startsWith("name=")) {
                    String v = t.substring("name=".length()).trim();
                    return v.isEmpty() ? null : v;
                }
            }
        } catch (IOException ignored) { /* fall through → null */ }
        return null;
    }

    /**
     * Zero takes the plural form, e.g. "0 jars".
     */
    private static String plural(int n, String one, String many) { return n == 1 ? one : many; }

    /** The mmc-pack.json component graph: LWJGL3 + Minecraft + Forge. */
    static String mmcPackJson(String mcVer, String forgeVer) {
        // Both versions are inserted verbatim without JSON escaping, so they must not contain
        // quotes or backslashes. LWJGL is pinned to 3.3.1, and Forge requires exactly mcVer.
        return "{\n"
            + "    \"components\": [\n"
            + "        {\n"
            + "            \"cachedName\": \"LWJGL 3\",\n"
            + "            \"cachedVersion\": \"3.3.1\",\n"
            + "            \"cachedVolatile\": true,\n"
            + "            \"dependencyOnly\": true,\n"
            + "            \"uid\": \"org.lwjgl3\",\n"
            + "            \"version\": \"3.3.1\"\n"
            + "        },\n"
            + "        {\n"
            + "            \"cachedName\": \"Minecraft\",\n"
            + "            \"cachedRequires\": [\n"
            + "                {\n"
            + "                    \"suggests\": \"3.3.1\",\n"
            + "                    \"uid\": \"org.lwjgl3\"\n"
            + "                }\n"
            + "            ],\n"
            + "            \"cachedVersion\": \"" + mcVer + "\",\n"
            + "            \"important\": true,\n"
            + "            \"uid\": \"net.minecraft\",\n"
            + "            \"version\": \"" + mcVer + "\"\n"
            + "        },\n"
            + "        {\n"
            + "            \"cachedName\": \"Forge\",\n"
            + "            \"cachedRequires\": [\n"
            + "                {\n"
            + "                    \"equals\": \"" + mcVer + "\",\n"
            + "                    \"uid\": \"net.minecraft\"\n"
            + "                }\n"
            + "            ],\n"
            + "            \"cachedVersion\": \"" + forgeVer + "\",\n"
            + "            \"uid\": \"net.minecraftforge\",\n"
            + "            \"version\": \"" + forgeVer + "\"\n"
            + "        }\n"
            + "    ],\n"
            + "    \"formatVersion\": 1\n"
            + "}\n";
    }

    /**
     * Best-effort: copy our bundled icon into the {@code icons/} folder next to {@code instancesDir}
     * under {@link #ICON_KEY}. Returns {@code true} if the icon was copied (so {@code instance.cfg} may
     * reference it by key); {@code false} if the bundled resource is missing or the copy fails.
     */
    boolean installIcon(Path instancesDir) {
        try (InputStream in = PrismExport.class.getResourceAsStream(ICON_RESOURCE)) {
            // getResourceAsStream returns null for a missing resource. That case yields false, not
            // an exception.
            if (in == null) return false;
            // Normalizing first makes getParent name the real parent, even for a relative path or
            // one ending in "..".
            Path parent = instancesDir.toAbsolutePath().normalize().getParent();
            // A filesystem root has no parent to hold icons/.
            if (parent == null) return false;
            Path iconsDir = parent.resolve("icons");
            Files.createDirectories(iconsDir);
            Path dest = SafeCopy.inside(iconsDir, ICON_KEY + ".png");
            // REPLACE_EXISTING refreshes the icon on every export, and each of our instances
            // shares this one file.
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            // Unwritable icons/ or a failed copy: fall back to the built-in icon.
            return false;
        }
    }

    /** instance.cfg contents: display name, notes, and our icon key only if it was installed. */
    static String instanceCfg(boolean iconInstalled, String name) {
        // The name is written raw after name=, and readCfgName reads it back from the first name=
        // line.
        return "[General]\n"
             + "ConfigVersion=1.3\n"
             + "InstanceType=OneSix\n"
             + "name=" + name + "\n"
             + "notes=Generated by the DMZ Ragnarok launcher.\n"
             + "iconKey=" + (iconInstalled ? ICON_KEY : "default") + "\n";
    }
}

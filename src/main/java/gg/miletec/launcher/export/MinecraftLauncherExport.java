package gg.miletec.launcher.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import gg.miletec.launcher.install.ForgeInstaller;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

/**
 * Exports a built DMZ Ragnarok install into the official Minecraft Launcher.
 *
 * <p>What this copies (files of the same size are skipped):</p>
 * <ul>
 *   <li>The Forge profile JSON at {@code versions/<forge-id>/<forge-id>.json}</li>
 *   <li>The base vanilla profile JSON + jar at {@code versions/<mc>/}</li>
 *   <li>The full {@code libraries/} tree, merged into the launcher's own</li>
 * </ul>
 *
 * <p>What this writes into {@code launcher_profiles.json}:</p>
 * <p>One profile entry keyed by {@link LauncherProfilesMerge#PROFILE_ID} that points at
 * our install folder via {@code gameDir}. The user's other profiles aren't touched.</p>
 *
 * <p>Mods, configs, and saves stay in our install folder — the Minecraft Launcher is
 * just told where they are.</p>
 */
public class MinecraftLauncherExport implements ExportTarget {

    private final OperatingSystem os;
    private final String home;
    private final String appData;

    public MinecraftLauncherExport() {
        // Uses the real OS and user folders. The package-private constructor below lets them be
        // replaced.
        this(OperatingSystem.current(), ExportPaths.home(), ExportPaths.appData());
    }

    /** Test seam — override OS/home/appData. */
    MinecraftLauncherExport(OperatingSystem os, String home, String appData) {
        this.os = os;
        this.home = home;
        this.appData = appData;
    }

    Path dotMinecraft() {
        return ExportPaths.dotMinecraft(os, home, appData);
    }

    @Override public String name() { return "Minecraft Launcher"; }
    @Override public String description() {
        var profiles = dotMinecraft().resolve("launcher_profiles.json");
        // Reads and parses launcher_profiles.json on every call, as actionLabel does.
        boolean profileExists = Files.isRegularFile(profiles) && profileHasOurs(profiles);
        if (profileExists) {
            return "Official Mojang launcher. Refreshes your existing DMZ Ragnarok profile.";
        }
        return "Official Mojang launcher. Adds a ready-to-play DMZ Ragnarok profile.";
    }

    /**
     * Look for our profile entry in launcher_profiles.json so the wizard can hint
     * "Update" vs "Create." Cheap check — load the JSON, look under "profiles.<id>".
     */
    private static boolean profileHasOurs(Path profiles) {
        try {
            String json = Files.readString(profiles, StandardCharsets.UTF_8);
            var root = new Gson().fromJson(json, JsonObject.class);
            // Malformed JSON or a non-object "profiles" value throws. The catch below turns that
            // into false.
            return root != null && root.has("profiles")
                    && root.getAsJsonObject("profiles").has(LauncherProfilesMerge.PROFILE_ID);
        } catch (Exception e) {
            return false;  // best-effort; UI hint only
        }
    }

    @Override public String actionLabel() {
        var profiles = dotMinecraft().resolve("launcher_profiles.json");
        return Files.isRegularFile(profiles) && profileHasOurs(profiles) ? "Update" : "Create";
    }

    @Override public boolean isAvailable() {
        return Files.isDirectory(dotMinecraft());
    }

    @Override public String unavailableReason() {
        if (isAvailable()) return null;
        return "Official Minecraft Launcher not found at " + dotMinecraft()
                + ". Install and run it once, then try again.";
    }

    @Override
    public String export(Manifest manifest, Settings settings, Path installDir) throws IOException {
        String mcVer = manifest.getMinecraft().getMinecraftVersion();
        String forgeVer = manifest.getMinecraft().getForgeVersion();
        String forgeId = ForgeInstaller.forgeVersionId(mcVer, forgeVer);
        Path dst = dotMinecraft();
        // Checked before any copy, so a missing launcher folder leaves nothing half-written.
        if (!Files.isDirectory(dst)) {
            throw new IOException(unavailableReason());
        }

        StringBuilder overwriteNote = new StringBuilder();

        // Forge profile JSON — the file the official launcher's version picker reads.
        Path forgeJsonSrc = installDir.resolve("versions").resolve(forgeId).resolve(forgeId + ".json");
        Path forgeJsonDst = SafeCopy.inside(dst, "versions/" + forgeId + "/" + forgeId + ".json");
        // Same-size files are skipped, so a rerun with unchanged files adds no note.
        copyReport(forgeJsonSrc, forgeJsonDst, overwriteNote);

        // Vanilla base, which the Forge profile inherits from.
        Path mcJsonSrc = installDir.resolve("versions").resolve(mcVer).resolve(mcVer + ".json");
        Path mcJsonDst = SafeCopy.inside(dst, "versions/" + mcVer + "/" + mcVer + ".json");
        copyReport(mcJsonSrc, mcJsonDst, overwriteNote);

        Path mcJarSrc = installDir.resolve("versions").resolve(mcVer).resolve(mcVer + ".jar");
        Path mcJarDst = SafeCopy.inside(dst, "versions/" + mcVer + "/" + mcVer + ".jar");
        // The jar goes through SafeCopy directly rather than copyReport, so replacing a jar of a
        // different size is never noted. The boolean only drives the "+ client jar" text.
        boolean jarCopied = SafeCopy.copyFileSkipSameSize(mcJarSrc, mcJarDst);

        // Libraries: merge the whole tree into the launcher's libraries folder.
        Path libSrc = installDir.resolve("libraries");
        Path libDst = SafeCopy.inside(dst, "libraries");
        int libsCopied = SafeCopy.copyTreeMerge(libSrc, libDst);

        // The profile is written after all copies. If a copy throws, launcher_profiles.json is
        // left unchanged, and the profile never points at a version that was not copied.
        mergeProfile(dst, forgeId, installDir, settings.getMaxRamMb());

        StringBuilder msg = new StringBuilder();
        msg.append("Exported to the Minecraft Launcher (")
                .append(libsCopied).append(" libraries");
        if (jarCopied) msg.append(" + client jar");
        msg.append(" copied). ");
        if (overwriteNote.length() > 0) msg.append(overwriteNote).append(" ");
        msg.append("Open the Minecraft Launcher, pick the \"DMZ Ragnarok\" profile, hit Play. ")
                .append("The profile points at our install folder, so future updates apply ")
                .append("automatically the next time you hit PLAY here.");
        return msg.toString();
    }

    private void copyReport(Path src, Path dst, StringBuilder note) throws IOException {
        // A note is only added when both files exist and their sizes differ. A new destination
        // file is not reported.
        if (Files.exists(dst) && Files.exists(src) && Files.size(dst) != Files.size(src)) {
            note.append("Replaced an existing ").append(dst.getFileName()).append(".");
        }
        SafeCopy.copyFileSkipSameSize(src, dst);
    }

    private static final String ICON_RESOURCE = "/images/icon-64.png";

    /**
     * Bundled launcher icon as a {@code data:image/png;base64,...} URL for the profile's
     * {@code icon} field. Returns null when the resource is absent or unreadable. The merge then
     * leaves any existing icon unchanged.
     */
    static String profileIconDataUrl() {
        try (InputStream in = MinecraftLauncherExport.class.getResourceAsStream(ICON_RESOURCE)) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Merge our profile into {@code launcher_profiles.json}. The merge logic lives in
     * {@link LauncherProfilesMerge}; this method handles only the file I/O around it
     * (read existing, back up to .bak, write merged).
     */
    private void mergeProfile(Path dotMc, String forgeId, Path installDir, int maxRamMb)
            throws IOException {
        Path profiles = SafeCopy.inside(dotMc, "launcher_profiles.json");
        String existing = null;
        // The backup is overwritten on every export, so it only holds the file as it was before
        // the latest export.
        if (Files.exists(profiles)) {
            existing = Files.readString(profiles, StandardCharsets.UTF_8);
            Path backup = SafeCopy.inside(dotMc, "launcher_profiles.json.bak-dmz-ragnarok");
            Files.copy(profiles, backup, StandardCopyOption.REPLACE_EXISTING);
        }
        JsonObject merged = LauncherProfilesMerge.merge(
                existing, forgeId, installDir.toAbsolutePath().toString(), maxRamMb,
                profileIconDataUrl());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.createDirectories(profiles.getParent());
        Files.writeString(profiles, gson.toJson(merged), StandardCharsets.UTF_8);
    }
}

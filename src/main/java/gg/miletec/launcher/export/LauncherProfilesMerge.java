package gg.miletec.launcher.export;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Pure JSON merge helper for the Minecraft Launcher's {@code launcher_profiles.json}.
 *
 * <p>This file is the Mojang launcher's per-user config that holds every custom profile
 * the player has set up. Whatever we do has to be additive: add or replace
 * <em>our</em> profile, leave every other profile alone.</p>
 */
final class LauncherProfilesMerge {

    /** The profile ID we own in launcher_profiles.json, so repeated exports update in
     *  place rather than spawning duplicates. */
    static final String PROFILE_ID = "dmz-ragnarok";

    private LauncherProfilesMerge() { }

    /**
     * Merge DMZ Ragnarok's profile entry into the given JSON (or create a minimal
     * skeleton if {@code existing} is null/blank/invalid). Does not write anything to disk.
     *
     * @param existing the file's current contents as JSON text, or null if the file
     *                 doesn't exist yet.
     * @param versionId the Forge version id we want the profile to launch.
     * @param gameDir   absolute path of our install folder, so the launcher uses our
     *                  mods/saves/logs rather than {@code %APPDATA%/.minecraft}.
     * @param maxRamMb  RAM cap to write into JVM args.
     */
    static JsonObject merge(String existing, String versionId, String gameDir, int maxRamMb) {
        return merge(existing, versionId, gameDir, maxRamMb, null);
    }

    /**
     * Overload that also stamps an {@code "icon"} onto the profile when one is supplied
     * (a {@code data:image/png;base64,...} URL the caller builds from the bundled launcher
     * icon). A {@code null}/blank {@code icon} leaves any existing icon untouched and never
     * writes one.
     */
    static JsonObject merge(String existing, String versionId, String gameDir, int maxRamMb, String icon) {
        JsonObject root = parseOrMinimal(existing);

        JsonObject profiles;
        // A missing or non-object "profiles" value is replaced by an empty object, so any other
        // content it held is gone from the result.
        if (root.has("profiles") && root.get("profiles").isJsonObject()) {
            profiles = root.getAsJsonObject("profiles");
        } else {
            profiles = new JsonObject();
            root.add("profiles", profiles);
        }

        // An existing object under our id is reused, so fields this method never sets stay as they
        // were; a non-object value there is replaced by a fresh profile.
        JsonObject ours = profiles.has(PROFILE_ID) && profiles.get(PROFILE_ID).isJsonObject()
                ? profiles.getAsJsonObject(PROFILE_ID)
                : new JsonObject();
        profiles.add(PROFILE_ID, ours);

        ours.addProperty("name",          "DMZ Ragnarok");
        ours.addProperty("type",          "custom");
        ours.addProperty("lastVersionId", versionId);
        ours.addProperty("gameDir",       gameDir);
        if (icon != null && !icon.isBlank()) {
            ours.addProperty("icon", icon);
        }
        // Java args are always rewritten: we own this profile by convention.
        // Xms is half of Xmx, but never below 512 MB nor above Xmx.
        int xmx = Math.max(512, maxRamMb);
        // With maxRamMb 6144 this gives -Xmx6144M -Xms3072M. With 800 it gives -Xmx800M -Xms512M.
        // With 0 or a negative value it gives -Xmx512M -Xms512M.
        ours.addProperty("javaArgs", "-Xmx" + xmx + "M -Xms" + Math.min(xmx, Math.max(512, xmx / 2)) + "M");

        // An existing "version" is kept whatever its value; it is only filled in when absent.
        if (!root.has("version")) root.addProperty("version", 3);
        return root;
    }

    private static JsonObject parseOrMinimal(String json) {
        if (json != null && !json.isBlank()) {
            try {
                JsonElement el = JsonParser.parseString(json);
                // Valid JSON that is an array or a primitive also falls through, so the result is
                // the bare skeleton.
                if (el.isJsonObject()) return el.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // fall through to minimal skeleton
            }
        }
        JsonObject minimal = new JsonObject();
        minimal.add("profiles", new JsonObject());
        minimal.add("settings", new JsonObject());
        minimal.addProperty("version", 3);
        return minimal;
    }
}

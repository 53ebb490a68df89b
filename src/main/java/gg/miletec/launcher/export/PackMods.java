package gg.miletec.launcher.export;

import gg.miletec.launcher.manifest.FileEntry;
import gg.miletec.launcher.manifest.FileSource;
import gg.miletec.launcher.manifest.Manifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Pack-scoped mod reconciliation for launcher exports.
 *
 * <p>{@link #updateModsDir} copies the install's mods/ into the destination, deletes
 * leftover {@code .bak-dmz-update} backups of our own jars, and then prunes any jar
 * belonging to one of our own mods that the install's mods/ doesn't contain, so an
 * older build can't load alongside the new one.
 *
 * <p>Third-party jars the user dropped in themselves are never touched: detection is
 * restricted to a fixed set of jar-name stems.
 */
final class PackMods {

    /**
     * Mod-id stems of the jars we own ({@code <stem>.jar} or
     * {@code <stem>-<version>.jar}). Anything not matching is left untouched.
     */
    static final List<String> OWN_MOD_IDS = List.of(
            "shuruisutilities", "sdu", "shuruis_dmz_dungeons",
            "shuruis_raid_bosses", "shuruis_dmz_tournaments");

    /** Suffix of old overwrite backups. */
    static final String OLD_BACKUP_SUFFIX = ".bak-dmz-update";

    /** What {@link #updateModsDir} did, for the wizard status line. */
    static final class Result {
        final int written;        // files copied from the install
        final int pruned;         // stale own-mod jars deleted from the destination
        final int preserved;      // other files left in place that aren't ours
        final int backupsSwept;   // old .bak-dmz-update files deleted

        Result(int written, int pruned, int preserved, int backupsSwept) {
            this.written = written;
            this.pruned = pruned;
            this.preserved = preserved;
            this.backupsSwept = backupsSwept;
        }
    }

    private PackMods() { }

    /** {@code name} is one of our jars: {@code <id>.jar} or {@code <id>-<version>.jar}
     *  for a known id, compared case-insensitively. */
    static boolean isOwnModJar(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".jar")) return false;
        for (String id : OWN_MOD_IDS) {
            // Matches "SDU.jar" and "sdu-2.1.jar", but not "sduplus.jar". Any jar whose name
            // starts with "<id>-" counts as ours, whoever made it.
            if (lower.equals(id + ".jar") || lower.startsWith(id + "-")) return true;
        }
        return false;
    }

    /** The own-mod jar names (lower-cased) currently present in the install's
     *  mods/ — the authoritative "ours" set {@link #updateModsDir} prunes against. */
    static Set<String> ourJarNamesInInstall(Path installModsDir) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        // With no install mods/ the set is empty. updateModsDir then prunes every own-mod jar in
        // the destination.
        if (!Files.isDirectory(installModsDir)) return names;
        try (Stream<Path> list = Files.list(installModsDir)) {
            for (Path p : (Iterable<Path>) list::iterator) {
                if (!Files.isRegularFile(p)) continue;
                String name = p.getFileName().toString();
                if (isOwnModJar(name)) names.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /**
     * Copy the install's mods/ into the destination mods folder and reconcile it.
     * Third-party jars are never removed; our jars that the install no longer ships
     * are deleted, as are old backups of our jars.
     */
    static Result updateModsDir(Path installModsDir, Path destModsDir) throws IOException {
        Files.createDirectories(destModsDir);
        // Names are lower-cased so that pruning ignores case differences between install and
        // destination.
        Set<String> ourFreshNames = ourJarNamesInInstall(installModsDir);

        int written = SafeCopy.copyTreeMerge(installModsDir, destModsDir);

        int pruned = 0;
        int preserved = 0;
        List<Path> toPrune = new ArrayList<>();
        List<Path> staleBackups = new ArrayList<>();
        // Candidates are collected first and deleted only after the listing stream is closed, so
        // the directory is not changed while it is iterated.
        try (Stream<Path> list = Files.list(destModsDir)) {
            for (Path p : (Iterable<Path>) list::iterator) {
                if (!Files.isRegularFile(p)) continue;
                String name = p.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                // Backups must be tested first. They never end in ".jar", so they would otherwise
                // be counted as preserved.
                if (isOldOwnBackup(name)) {
                    staleBackups.add(p);
                } else if (isOwnModJar(name) && !ourFreshNames.contains(lower)) {
                    toPrune.add(p);
                } else if (!ourFreshNames.contains(lower)) {
                    preserved++;
                }
            }
        }
        for (Path p : toPrune) {
            // A failed delete throws out of the method. Later deletions are skipped and no Result
            // is returned.
            Files.delete(p);
            pruned++;
        }
        int backupsSwept = 0;
        for (Path p : staleBackups) {
            Files.delete(p);
            backupsSwept++;
        }
        return new Result(written, pruned, preserved, backupsSwept);
    }

    /** A {@code <our-jar>.bak-dmz-update} backup sitting in a mods/ directory. */
    static boolean isOldOwnBackup(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(OLD_BACKUP_SUFFIX)) return false;
        // For example, "sdu-1.2.jar.bak-dmz-update" gives the base "sdu-1.2.jar", which counts as
        // ours.
        String base = fileName.substring(0, fileName.length() - OLD_BACKUP_SUFFIX.length());
        return isOwnModJar(base);
    }

    /**
     * Does the manifest ship any of our own jars (anything not resolved from
     * CurseForge — CF-hosted entries are skipped)?
     */
    static boolean manifestShipsOwnMods(Manifest manifest) {
        if (manifest == null) return false;
        for (FileEntry e : manifest.getFiles()) {
            // CurseForge entries are skipped even if their file name matches an own-mod stem.
            if (e.getSource() == FileSource.CURSEFORGE) continue;
            String target = e.getTargetPath();
            if (target == null) continue;
            // For example, "mods\sdu-1.0.jar" becomes "mods/sdu-1.0.jar", and the name taken is
            // "sdu-1.0.jar".
            String norm = target.replace('\\', '/');
            int slash = norm.lastIndexOf('/');
            String name = slash >= 0 ? norm.substring(slash + 1) : norm;
            if (isOwnModJar(name)) return true;
        }
        return false;
    }
}

/*
 * Seeds an install directory with config files shipped on the classpath under overrides/, as
 * listed in a plain-text index resource. install reads the index, maps each entry to a path under
 * the root, and copies only files that are missing, so local edits survive. For files that already
 * exist, only entries named in a second force-refresh list are touched: they are overwritten when
 * their bytes differ from the shipped copy, and the old copy is kept beside them under a backup
 * name. Both list resources are parsed the same way: lines are trimmed, blank and # lines are
 * skipped, and backslashes become slashes.
 */
package gg.miletec.launcher.install;

import gg.miletec.launcher.log.Logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmbeddedOverridesInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedOverridesInstaller.class);

    /**
     * Absolute classpath names; entries inside these lists omit the leading slash and carry the
     * overrides/ prefix, and a slash is added back before each lookup.
     */
    static final String INDEX_RESOURCE = "/overrides-index.txt";
    static final String FORCE_REFRESH_RESOURCE = "/overrides-force-refresh.txt";
    static final String OVERRIDES_PREFIX = "overrides/";

    /** Suffix kept when an embedded config is force-refreshed over an existing copy. */
    public static final String BACKUP_SUFFIX = ".launcher-bak";

    private EmbeddedOverridesInstaller() {}

    /**
     * Copy any embedded override file missing from {@code root}, driven by the embedded
     * index. Existing files are never overwritten — except those listed in
     * {@link #FORCE_REFRESH_RESOURCE}, which are always kept at the pack canon.
     */
    public static int install(Path root) throws IOException {
        // The force-refresh list is read from the classpath again on every call; an absent
        // resource gives an empty set, so nothing is ever overwritten.
        return install(root, readForceRefreshSet());
    }

    /** Same as {@link #install(Path)}, with the force-refresh set supplied explicitly. */
    public static int install(Path root, Set<String> forceRefresh) throws IOException {
        // An absent index, or one holding only blank and comment lines, returns 0 before the root
        // directory is even created.
        List<String> entries = readIndex();
        if (entries.isEmpty()) {
            LOG.info("No embedded overrides index found; nothing to seed");
            return 0;
        }
        Files.createDirectories(root);
        int written = 0;
        int refreshed = 0;
        for (String resourcePath : entries) {
            // For example, "config/foo.cfg" without the prefix is skipped with a warning rather
            // than written outside the overrides tree.
            if (!resourcePath.startsWith(OVERRIDES_PREFIX)) {
                LOG.warn("Skipping index entry outside overrides/: {}", resourcePath);
                continue;
            }
            // "overrides/config/foo.cfg" becomes "config/foo.cfg", which is then resolved against
            // the root.
            String relative = resourcePath.substring(OVERRIDES_PREFIX.length());
            // A bare "overrides/" entry leaves nothing to resolve and would otherwise point at the
            // root itself.
            if (relative.isBlank()) continue;
            Path dest = PathSafety.resolveInside(root, relative);
            // Membership is tested with the full resource path including the prefix, so
            // force-refresh lines must use the same form as index lines.
            if (Files.exists(dest)) {
                if (forceRefresh.contains(resourcePath)) {
                    // The leading slash makes getResourceAsStream look the name up from the
                    // classpath root instead of relative to this class's package.
                    if (refreshIfDifferent("/" + resourcePath, dest)) refreshed++;
                }
                continue;
            }
            if (copyResource("/" + resourcePath, dest)) written++;
        }
        LOG.info("Embedded overrides: wrote {} new file(s), force-refreshed {}, of {} shipped",
                written, refreshed, entries.size());
        // Refreshed files are logged but not counted in the returned total.
        return written;
    }

    /** Resource paths (including the overrides/ prefix) that must equal the pack canon. Empty if absent. */
    public static Set<String> readForceRefreshSet() throws IOException {
        InputStream in = EmbeddedOverridesInstaller.class.getResourceAsStream(FORCE_REFRESH_RESOURCE);
        if (in == null) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                // Normalising separators lets entries written with Windows backslashes match the
                // slash form used in the index.
                out.add(t.replace('\\', '/'));
            }
        }
        return out;
    }

    /**
     * Ensure {@code dest} holds the bytes shipped at {@code resourcePath}. Returns true only
     * when it actually overwrote a differing local copy (the previous copy is saved as
     * {@code dest.name + BACKUP_SUFFIX} and the change logged).
     * No-op (false) when already identical.
     */
    private static boolean refreshIfDifferent(String resourcePath, Path dest) {
        try {
            // Both the shipped resource and the local file are read fully into memory so that they
            // can be compared byte for byte.
            byte[] shipped = readResourceBytes(resourcePath);
            if (shipped == null) {
                LOG.warn("Force-refresh listed a resource not on the classpath: {}", resourcePath);
                return false;
            }
            byte[] current = Files.readAllBytes(dest);
            // If the bytes are identical, nothing is written and no backup is made.
            if (Arrays.equals(shipped, current)) return false;

            // For example, options.txt is backed up as options.txt.launcher-bak; REPLACE_EXISTING
            // means only the most recent previous copy is kept.
            Path backup = dest.resolveSibling(dest.getFileName().toString() + BACKUP_SUFFIX);
            Files.copy(dest, backup, StandardCopyOption.REPLACE_EXISTING);
            Files.write(dest, shipped);
            LOG.info("Force-refreshed embedded config {} (previous copy saved as {})",
                    dest.getFileName(), dest.getFileName() + BACKUP_SUFFIX);
            // substring(1) drops the leading slash so that the file log shows the path as it
            // appears in the index.
            Logs.get().info("Force-refreshed embedded config " + resourcePath.substring(1)
                    + " (previous copy saved as " + dest.getFileName() + BACKUP_SUFFIX + ")");
            return true;
        } catch (IOException | UncheckedIOException e) {
            LOG.warn("Failed to force-refresh embedded override {}: {}", resourcePath, e.getMessage());
            return false;
        }
    }

    private static byte[] readResourceBytes(String resourcePath) throws IOException {
        try (InputStream in = EmbeddedOverridesInstaller.class.getResourceAsStream(resourcePath)) {
            // A null return marks a missing resource, which the caller reports separately from
            // read failures.
            if (in == null) return null;
            return in.readAllBytes();
        }
    }

    /** The index as resource paths, e.g. {@code overrides/config/foo.cfg}. Empty if absent. */
    public static List<String> readIndex() throws IOException {
        InputStream in = EmbeddedOverridesInstaller.class.getResourceAsStream(INDEX_RESOURCE);
        if (in == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                out.add(t.replace('\\', '/'));
            }
        }
        return out;
    }

    /**
     * Files.copy is called without REPLACE_EXISTING, so a file appearing between the existence
     * check and this copy causes an IOException that is logged and counted as not written; parent
     * directories are created first for nested paths.
     */
    private static boolean copyResource(String resourcePath, Path dest) {
        try (InputStream in = EmbeddedOverridesInstaller.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                LOG.warn("Embedded override listed in index but not on classpath: {}", resourcePath);
                return false;
            }
            Files.createDirectories(dest.getParent());
            Files.copy(in, dest);
            return true;
        } catch (IOException | UncheckedIOException e) {
            LOG.warn("Failed to write embedded override {}: {}", resourcePath, e.getMessage());
            return false;
        }
    }
}

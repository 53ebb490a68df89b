package gg.miletec.launcher.launch;

import gg.miletec.launcher.install.MinecraftInstaller;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@code -cp} classpath for a launch: every library jar the resolved
 * version needs, followed by the vanilla client jar.
 *
 * <p>Filters applied:
 * <ul>
 *   <li><b>Version de-dupe:</b> if the same {@code group:artifact} appears with
 *       different versions across the merged set, the HIGHER version wins.</li>
 *   <li><b>Jar-less entries:</b> libraries that declare a {@code downloads}
 *       block without an artifact and have no {@code url} have no jar on disk
 *       and are skipped.</li>
 *   <li><b>Derived paths:</b> for a library with no {@code downloads.artifact.path}
 *       but with a Maven {@code name}, derive
 *       {@code groupPath/artifact/version/artifact-version.jar} under the
 *       libraries root.</li>
 * </ul>
 */
public final class ClasspathBuilder {

    private final Path librariesRoot;
    /** Reuse the version.json rule evaluator so os/feature rules match the installer. */
    private final MinecraftInstaller ruleEvaluator;
    @SuppressWarnings("unused")
    private final OperatingSystem os;

    public ClasspathBuilder(Path installRoot, OperatingSystem os) {
        // All relative library paths resolve under installRoot/libraries.
        this.librariesRoot = installRoot.resolve("libraries");
        this.os = os;
        // Only used for rule evaluation, so no download client is passed.
        this.ruleEvaluator = new MinecraftInstaller(null, installRoot, os);
    }

    /**
     * Collect the classpath. {@code clientJar} may be null, in which case it is
     * simply not appended.
     */
    public List<Path> collect(ResolvedVersion resolved, Path clientJar) {
        // group:artifact -> highest-version library jar.
        Map<String, Entry> chosen = new LinkedHashMap<>();

        for (VersionJson.Library lib : resolved.libraries) {
            if (lib == null || lib.name == null) {
                continue;
            }
            if (!ruleEvaluator.rulesAllow(lib.rules)) {
                continue;
            }

            MavenCoordinate coord;
            try {
                // An unparseable name drops that library silently.
                coord = MavenCoordinate.parse(lib.name);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            Path jar = resolveJar(lib, coord);
            if (jar == null) {
                // Jar-less entry -> skip.
                continue;
            }

            String key = coord.key();
            Entry existing = chosen.get(key);
            // Strict > keeps the first jar seen when versions are equal. LinkedHashMap keeps a key
            // at its first position even when a later, higher version replaces the value. Example:
            // x:y:1.0 then x:y:2.0 puts the 2.0 jar in 1.0's slot.
            if (existing == null || VersionCompare.compare(coord.version, existing.version) > 0) {
                chosen.put(key, new Entry(coord.version, jar));
            }
        }

        // The +1 leaves room for the client jar.
        List<Path> out = new ArrayList<>(chosen.size() + 1);
        for (Entry e : chosen.values()) {
            out.add(e.jar);
        }
        // The vanilla client jar goes last.
        if (clientJar != null) {
            out.add(clientJar);
        }
        return out;
    }

    /** Render the resolved list as the platform classpath string. */
    public static String join(List<Path> jars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jars.size(); i++) {
            if (i > 0) {
                sb.append(File.pathSeparatorChar);
            }
            // Absolute paths keep the classpath independent of the child's working directory. The
            // separator is ';' on Windows and ':' elsewhere.
            sb.append(jars.get(i).toAbsolutePath());
        }
        return sb.toString();
    }

    /**
     * Resolve the on-disk jar for a library: prefer {@code downloads.artifact.path}
     * (join under libraries root), else derive from the Maven coordinate. Returns
     * null when the library is jar-less.
     */
    private Path resolveJar(VersionJson.Library lib, MavenCoordinate coord) {
        // Explicit downloads.artifact (the normal case).
        if (lib.downloads != null && lib.downloads.artifact != null
                && lib.downloads.artifact.path != null) {
            return resolveArtifactPath(lib.downloads.artifact.path);
        }
        // A downloads block without an artifact and no url: no jar to put on the classpath.
        if (lib.url == null && lib.downloads != null && lib.downloads.artifact == null) {
            return null;
        }
        // Has a Maven coordinate and no explicit path:
        // derive the standard groupPath/artifact/version/artifact-version.jar.
        return coord.resolveUnder(librariesRoot);
    }

    private Path resolveArtifactPath(String mavenPath) {
        Path p = librariesRoot;
        // Backslashes are normalised and empty segments dropped. Example: "a//b\c.jar" becomes
        // libraries/a/b/c.jar.
        for (String seg : mavenPath.replace('\\', '/').split("/")) {
            if (!seg.isEmpty()) {
                p = p.resolve(seg);
            }
        }
        return p;
    }

    /**
     * Holds the version that won for a group:artifact key, together with its jar path.
     */
    private static final class Entry {
        final String version;
        final Path jar;

        Entry(String version, Path jar) {
            this.version = version;
            this.jar = jar;
        }
    }
}

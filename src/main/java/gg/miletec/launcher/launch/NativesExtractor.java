package gg.miletec.launcher.launch;

import gg.miletec.launcher.install.MinecraftInstaller;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts native libraries (LWJGL etc.) into a per-version {@code natives/} dir.
 *
 * <p>For each allowed library with a natives classifier for this OS, the classifier jar
 * (from {@code downloads.classifiers}, or derived from the library coordinate) is unpacked;
 * only native binaries are copied, flattened by basename.
 */
public final class NativesExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(NativesExtractor.class);

    private final Path librariesRoot;
    private final MinecraftInstaller ruleEvaluator;
    private final OperatingSystem os;

    public NativesExtractor(Path installRoot, OperatingSystem os) {
        this.librariesRoot = installRoot.resolve("libraries");
        this.os = os;
        // Only rulesAllow is used from this installer.
        this.ruleEvaluator = new MinecraftInstaller(null, installRoot, os);
    }

    public void extract(ResolvedVersion resolved, Path nativesDir) throws IOException {
        Files.createDirectories(nativesDir);
        for (VersionJson.Library lib : resolved.libraries) {
            if (lib == null || lib.name == null) continue;
            // Libraries whose rules exclude this OS are skipped before any jar is looked up.
            if (!ruleEvaluator.rulesAllow(lib.rules)) continue;

            Path nativeJar = locateNativeJar(lib);
            if (nativeJar == null) continue;
            if (!Files.exists(nativeJar)) {
                // Warn and continue rather than hard-fail the launch.
                LOG.warn("Native jar missing, skipping: {}", nativeJar);
                continue;
            }
            // Jars are unpacked in library order, so when two contain a native of the same file
            // name, the later library's copy remains.
            unzipNatives(nativeJar, nativesDir);
        }
    }

    /** Where the library's native classifier-jar lives (coordinate derived if absent). */
    private Path locateNativeJar(VersionJson.Library lib) {
        String classifier = nativeClassifier(lib);
        if (classifier == null) return null;

        // Prefer the explicit downloads.classifiers.<classifier> path.
        if (lib.downloads != null && lib.downloads.classifiers != null) {
            VersionJson.Artifact art = lib.downloads.classifiers.get(classifier);
            if (art != null && art.path != null) {
                return resolveArtifactPath(art.path);
            }
        }
        // Fall back to deriving the coord: group:artifact:version:classifier.
        try {
            MavenCoordinate base = MavenCoordinate.parse(lib.name);
            // E.g. "g:a:1.0" with classifier "natives-linux" becomes "g:a:1.0:natives-linux". A
            // name that does not parse yields null, and the library is skipped.
            String derived = base.group + ":" + base.artifact + ":" + base.version + ":" + classifier;
            return MavenCoordinate.parse(derived).resolveUnder(librariesRoot);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** The native classifier for this OS (with {@code ${arch}} -> 64), or null if none. */
    private String nativeClassifier(VersionJson.Library lib) {
        if (lib.natives == null) return null;
        String key = pistonOsName();
        String raw = lib.natives.get(key);
        if (raw == null) return null;
        // Only the 64 form is substituted, e.g. "natives-windows-${arch}" becomes
        // "natives-windows-64".
        return raw.replace("${arch}", "64");
    }

    /** Unzip the native binaries of the jar into the natives dir, skipping META-INF and flattening the path. */
    private void unzipNatives(Path jar, Path nativesDir) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                if (name.startsWith("META-INF/")) continue;
                // Any entry whose name contains ".." anywhere is left out entirely.
                if (name.contains("..")) continue; // zip-slip guard
                if (!isNativeBinary(name)) continue;
                // Flatten to the basename so java.library.path finds the native.
                String flat = name.substring(name.lastIndexOf('/') + 1);
                Path dest = nativesDir.resolve(flat);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A zip entry is a native binary by extension. */
    private boolean isNativeBinary(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".dll") || lower.endsWith(".so")
                || lower.endsWith(".dylib") || lower.endsWith(".jnilib");
    }

    private Path resolveArtifactPath(String mavenPath) {
        Path p = librariesRoot;
        // Backslashes become separators and empty segments are dropped, so a leading or doubled
        // slash adds no empty path part.
        for (String seg : mavenPath.replace('\\', '/').split("/")) {
            if (!seg.isEmpty()) p = p.resolve(seg);
        }
        return p;
    }

    private String pistonOsName() {
        switch (os) {
            case WINDOWS: return "windows";
            case MAC: return "osx";
            // Every OS other than Windows and Mac uses the linux natives key.
            default: return "linux";
        }
    }
}

package gg.miletec.launcher.launch;

import gg.miletec.launcher.export.ExportPaths;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finds Java runtimes by scanning the install locations of other Minecraft launchers:
 * <b>Prism</b>, the official <b>Minecraft launcher</b>, and <b>CurseForge</b>.
 *
 * <p>Every candidate is version-checked from its own {@code release} file
 * ({@link #readMajorVersion(Path)}) rather than trusting a directory name, so only a
 * runtime of Java {@value #MIN_MAJOR}+ counts as suitable. All filesystem work is
 * read-only and every {@code list}/{@code walk} stream is closed; I/O errors while
 * scanning are ignored.
 */
public final class JavaRuntimeDiscovery {

    /** Sentinel for "could not determine the major version". Never {@code >= MIN_MAJOR}. */
    public static final int UNKNOWN_VERSION = -1;

    /** Minimum Java major version a candidate must satisfy to be auto-selected. */
    public static final int MIN_MAJOR = 17;

    private final OperatingSystem os;
    private final String home;
    private final String appData;

    /** Discovers against the real OS / user home. */
    public JavaRuntimeDiscovery() {
        // The no-argument form reads the OS and base directories once, here; later changes to them
        // are not picked up by this instance.
        this(OperatingSystem.current(), ExportPaths.home(), ExportPaths.appData());
    }

    /** Pins the OS and base paths. */
    public JavaRuntimeDiscovery(OperatingSystem os, String home, String appData) {
        this.os = os;
        this.home = home;
        this.appData = appData;
    }

    /** A discovered Java runtime. */
    public static final class Candidate {
        private final Path javaBinary;
        private final int majorVersion;
        private final Source source;

        Candidate(Path javaBinary, int majorVersion, Source source) {
            this.javaBinary = javaBinary;
            this.majorVersion = majorVersion;
            this.source = source;
        }

        public Path javaBinary() { return javaBinary; }
        public int majorVersion() { return majorVersion; }
        public Source source() { return source; }

        /** Meets the {@value JavaRuntimeDiscovery#MIN_MAJOR}+ floor. */
        public boolean isSuitable() { return majorVersion >= MIN_MAJOR; }

        /** Short label for logs / pickers, e.g. {@code "Prism managed runtime, Java 17"}. */
        public String describe() {
            // An unknown version is spelled out rather than shown as -1, e.g. "Prism managed
            // runtime, unknown Java version".
            String ver = majorVersion == UNKNOWN_VERSION ? "unknown Java version" : "Java " + majorVersion;
            return source.label + ", " + ver;
        }
    }

    /** Where a discovered runtime came from (shown to the user). */
    public enum Source {
        PRISM("Prism managed runtime"),
        MINECRAFT_LAUNCHER("Minecraft launcher managed runtime"),
        CURSEFORGE("CurseForge managed runtime");

        final String label;
        Source(String label) { this.label = label; }
    }

    /** Scans every known location and returns all runtimes found. */
    public List<Candidate> discover() {
        // The result keeps call order: Prism, then the Minecraft launcher, then CurseForge.
        // chooseSuitable relies on this order to break ties, and one runtime may appear more than
        // once.
        List<Candidate> found = new ArrayList<>();
        discoverPrism(found);
        discoverMinecraftLauncher(found);
        discoverCurseForge(found);
        return found;
    }

    /** The best suitable (&ge;{@value #MIN_MAJOR}) candidate, preferring the highest version, or null. */
    public Candidate chooseSuitable() {
        Candidate best = null;
        for (Candidate c : discover()) {
            if (!c.isSuitable()) continue;
            // Strictly greater, so among equal versions the earliest candidate wins; e.g. Java 21
            // from both Prism and CurseForge yields the Prism one.
            if (best == null || c.majorVersion > best.majorVersion) best = c;
        }
        return best;
    }

    // ---------- discovery (every level is best-effort and read-only) ----------

    /** Prism: {@code <data>/java/<runtime>/bin/java}. */
    private void discoverPrism(List<Candidate> out) {
        // Only the immediate children of java/ are checked, each as a home or as the directory
        // directly above a bundle home.
        Path javaDir = ExportPaths.prismDataDir(os, home, appData).resolve("java");
        for (Path child : listDirs(javaDir)) {
            addIfJavaHome(child, Source.PRISM, out);
        }
    }

    /** Minecraft launcher: {@code <.minecraft>/runtime/}, walked up to 6 levels deep so
     *  {@code java} is found wherever it lands (directly or under a {@code jre.bundle} on macOS). */
    private void discoverMinecraftLauncher(List<Candidate> out) {
        Path runtime = ExportPaths.dotMinecraft(os, home, appData).resolve("runtime");
        if (!Files.isDirectory(runtime)) return;
        // The start directory is depth 0 and every directory down to depth 6 is offered as a
        // possible home. normalizeHome also looks for Contents/Home beneath each one. With no
        // FOLLOW_LINKS option, symbolic links to directories are not descended into.
        try (Stream<Path> walk = Files.walk(runtime, 6)) {
            // A home is visited both directly and through the directory holding its Contents/Home
            // or jre.bundle, so the same binary can be added twice.
            walk.filter(Files::isDirectory).forEach(dir -> addIfJavaHome(dir, Source.MINECRAFT_LAUNCHER, out));
        } catch (IOException | UncheckedIOException e) {
            // best-effort: an unreadable runtime dir must not break discovery; a subfolder that
            // cannot be read ends the walk, keeping what it found
        }
    }

    /** CurseForge: {@code <baseDir>/minecraft/Install/runtime/}, walked up to 6 levels deep. */
    private void discoverCurseForge(List<Candidate> out) {
        Path install = ExportPaths.curseForgeBaseDir(os, home, appData)
                .resolve("minecraft").resolve("Install").resolve("runtime");
        if (!Files.isDirectory(install)) return;
        // Same walk as for the Minecraft launcher; if it cannot be opened, candidates already
        // found stay in the list.
        try (Stream<Path> walk = Files.walk(install, 6)) {
            walk.filter(Files::isDirectory).forEach(dir -> addIfJavaHome(dir, Source.CURSEFORGE, out));
        } catch (IOException | UncheckedIOException e) {
            // best-effort
        }
    }

    /** If {@code dir} (or a bundle home beneath it) is a real JRE — has {@code bin/java[.exe]} —
     *  adds a candidate. Resolves macOS {@code jre.bundle/Contents/Home} and
     *  {@code Contents/Home} layouts. */
    private void addIfJavaHome(Path dir, Source source, List<Candidate> out) {
        Path javaHome = normalizeHome(dir);
        if (javaHome == null) return;
        Path bin = javaHome.resolve("bin").resolve(exeName());
        if (!Files.isRegularFile(bin)) return;
        // The version comes from the normalized home, so for a macOS bundle it is
        // Contents/Home/release that is read.
        int major = readMajorVersion(javaHome);
        // Added even when the version is unknown. discover returns such runtimes, and only
        // chooseSuitable filters them out.
        out.add(new Candidate(bin.toAbsolutePath(), major, source));
    }

    /** Returns {@code dir} itself if it is a JRE home, else the {@code Contents/Home}
     *  (or {@code jre.bundle/Contents/Home}) beneath it if that is, else null. */
    private Path normalizeHome(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        // A plain home takes precedence over any bundle layout nested inside it.
        if (hasJavaBin(dir)) return dir;
        Path contentsHome = dir.resolve("Contents").resolve("Home");
        if (hasJavaBin(contentsHome)) return contentsHome;
        Path bundleHome = dir.resolve("jre.bundle").resolve("Contents").resolve("Home");
        if (hasJavaBin(bundleHome)) return bundleHome;
        return null;
    }

    private boolean hasJavaBin(Path javaHome) {
        // exeName follows the pinned os rather than the machine running this code.
        return Files.isRegularFile(javaHome.resolve("bin").resolve(exeName()));
    }

    // ---------- version detection (from the runtime's own release file) ----------

    /**
     * Reads the Java major version from a runtime's {@code release} file
     * ({@code JAVA_VERSION="21.0.7"} / {@code "1.8.0_361"} / {@code "17"}). Returns
     * {@link #UNKNOWN_VERSION} if the file is missing or unparseable — which, since unknown
     * never counts as suitable, ensures such a runtime is never auto-selected.
     */
    public static int readMajorVersion(Path javaHome) {
        Path release = javaHome.resolve("release");
        if (!Files.isRegularFile(release)) return UNKNOWN_VERSION;
        try {
            // Bytes that are not valid UTF-8 make readAllLines throw, which ends in
            // UNKNOWN_VERSION.
            for (String line : Files.readAllLines(release, StandardCharsets.UTF_8)) {
                String t = line.trim();
                // The first trimmed line beginning with JAVA_VERSION decides the result; no later
                // line is examined.
                if (t.startsWith("JAVA_VERSION")) {
                    return parseMajor(valueAfterEquals(t));
                }
            }
            return UNKNOWN_VERSION;
        } catch (IOException e) {
            return UNKNOWN_VERSION;
        }
    }

    /** {@code JAVA_VERSION="21.0.7"} -> {@code 21.0.7}; strips quotes and whitespace. */
    private static String valueAfterEquals(String line) {
        int eq = line.indexOf('=');
        // Without an '=', the whole line is taken as the value.
        String v = eq >= 0 ? line.substring(eq + 1) : line;
        v = v.trim();
        // Quotes are removed only as a pair around the whole value. A lone leading quote stays and
        // then fails the digit read.
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * Parses a version string to its major number: {@code "21.0.7"} -> 21,
     * {@code "17"} -> 17, {@code "1.8.0_361"} -> 8. Returns {@link #UNKNOWN_VERSION} on
     * anything it can't read. Leading {@code "1."} (Java ≤ 8) is unwrapped to the next
     * component; each component is read only up to its first non-digit.
     */
    public static int parseMajor(String version) {
        if (version == null || version.isBlank()) return UNKNOWN_VERSION;
        // "1.8.0_361" splits into ["1", "8", "0_361"], so the leading 1 defers to "8". "21.0.7"
        // gives 21 from its first part.
        String[] parts = version.trim().split("\\.");
        try {
            int first = Integer.parseInt(digitsOnly(parts[0]));
            // A bare "1" has no second part and is returned as 1, which is below MIN_MAJOR.
            if (first == 1 && parts.length > 1) {
                return Integer.parseInt(digitsOnly(parts[1]));
            }
            return first;
        } catch (NumberFormatException e) {
            return UNKNOWN_VERSION;
        }
    }

    private static String digitsOnly(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) break;
            b.append(c);
        }
        // The non-numeric marker makes parseInt throw, so a part with no leading digit, such as
        // "ea", yields UNKNOWN_VERSION instead of 0.
        return b.length() == 0 ? "x" : b.toString();
    }

    // ---------- helpers ----------

    private String exeName() {
        return os == OperatingSystem.WINDOWS ? "java.exe" : "java";
    }

    /** Immediate subdirectories of {@code dir}; empty if it isn't a directory. Stream closed. */
    private static List<Path> listDirs(Path dir) {
        List<Path> dirs = new ArrayList<>();
        // A missing directory is not an error; it just contributes no candidates.
        if (!Files.isDirectory(dir)) return dirs;
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).forEach(dirs::add);
        } catch (IOException e) {
            // best-effort
        }
        return dirs;
    }
}

package gg.miletec.launcher.launch;

import gg.miletec.launcher.util.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the {@code java} executable to launch Minecraft with, given the
 * user's optional {@code java.path} setting.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>Explicit {@code java.path} setting — a file (the java binary itself) or a
 *       directory (a JDK/JRE home to complete with {@code bin/<exe>}). A bare
 *       {@code java}/{@code java.exe} is ignored here.</li>
 *   <li>A managed runtime chosen by {@link JavaRuntimeDiscovery}.</li>
 *   <li>{@code JAVA_HOME} / {@code java.home}, if it points at a runtime we
 *       accept per {@link #acceptableHome}.</li>
 *   <li>The bare {@code java} on {@code PATH} as a last resort.</li>
 * </ol>
 *
 * <p>The {@code .exe} suffix is appended on Windows; the returned command is
 * always an absolute path or a {@code PATH}-resolvable name the
 * {@code ProcessBuilder} can spawn directly.
 */
public final class JavaLocator {

    private final OperatingSystem os;
    private final JavaRuntimeDiscovery discovery;

    public JavaLocator() {
        this(OperatingSystem.current());
    }

    public JavaLocator(OperatingSystem os) {
        this(os, new JavaRuntimeDiscovery());
    }

    public JavaLocator(OperatingSystem os, JavaRuntimeDiscovery discovery) {
        this.os = os;
        this.discovery = discovery;
    }

    /**
     * The outcome of a {@link #describe} resolution: the java command and where it
     * came from.
     */
    public static final class Resolution {
        private final String javaCommand;
        private final String source;

        Resolution(String javaCommand, String source) {
            this.javaCommand = javaCommand;
            this.source = source;
        }

        public String javaCommand() {
            return javaCommand;
        }

        public String source() {
            return source;
        }
    }

    /**
     * Resolve the java command for {@code settingsJavaPath} (a setting value;
     * may be blank). Never returns null — at minimum the bare {@code java}
     * command.
     */
    public String resolve(String settingsJavaPath) {
        return describe(settingsJavaPath).javaCommand();
    }

    /** Resolve the java command AND report its source. */
    public Resolution describe(String settingsJavaPath) {
        // 1. Explicit setting wins.
        String fromSettings = fromExplicit(settingsJavaPath);
        if (fromSettings != null) {
            return new Resolution(fromSettings, "Explicit path from settings");
        }
        // 2. A managed runtime picked by discovery.
        JavaRuntimeDiscovery.Candidate managed = discovery.chooseSuitable();
        if (managed != null) {
            // A discovered runtime is preferred over JAVA_HOME and the launcher's own JVM.
            return new Resolution(managed.javaBinary().toString(), managed.describe());
        }
        // 3. JAVA_HOME, then the JVM running the launcher — only if acceptable.
        String env = System.getenv("JAVA_HOME");
        // Each home must pass acceptableHome and also contain bin/<exe>; otherwise resolution
        // falls through to the next source.
        if (acceptableHome(env)) {
            String bin = fromHome(env);
            if (bin != null) {
                return new Resolution(bin, "JAVA_HOME");
            }
        }
        String sysHome = System.getProperty("java.home");
        if (acceptableHome(sysHome)) {
            String bin = fromHome(sysHome);
            if (bin != null) {
                return new Resolution(bin, "JVM running the launcher");
            }
        }
        // 4. Fall back to the bare executable name on the user's PATH.
        return new Resolution(exeName(), "'java' on PATH");
    }

    /** The java executable file name for this OS (with {@code .exe} on Windows). */
    public String exeName() {
        // Uses the configured os, not necessarily the host's.
        return os == OperatingSystem.WINDOWS ? "java.exe" : "java";
    }

    /**
     * True when a {@code JAVA_HOME} / {@code java.home} value is non-blank and
     * either its version can't be read or its major is {@literal >=} 17.
     */
    private boolean acceptableHome(String home) {
        if (home == null || home.isBlank()) {
            return false;
        }
        int major = JavaRuntimeDiscovery.readMajorVersion(Paths.get(home));
        // An unreadable version (-1) is accepted. Example: major 8 is rejected, 17 and 21 are
        // accepted.
        return major == JavaRuntimeDiscovery.UNKNOWN_VERSION || major >= JavaRuntimeDiscovery.MIN_MAJOR;
    }

    /** Interpret the explicit setting (file / home dir) or null if unusable. */
    private String fromExplicit(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        // An exact, case-sensitive match after trimming, so anything else is treated as a path.
        if (v.equals("java") || v.equals("java.exe")) {
            return null; // bare name -> let the later steps handle it
        }
        Path p = Paths.get(v);
        // Any regular file is accepted as is, with no check of its name or Java version.
        if (Files.isRegularFile(p)) {
            return p.toAbsolutePath().toString(); // points at the java binary itself
        }
        String completed = fromHome(v);
        if (completed != null) {
            return completed; // a JDK/JRE home directory
        }
        // Something else exists at that path: use it as given. A folder without bin/<java> is
        // not a java command, so discovery is tried next.
        if (Files.exists(p) && !Files.isDirectory(p)) {
            return p.toAbsolutePath().toString();
        }
        // A path that does not exist yields null too.
        return null;
    }

    /** {@code <home>/bin/<java>} if it exists, else null. */
    private String fromHome(String home) {
        if (home == null || home.isBlank()) {
            return null;
        }
        Path bin = Paths.get(home, "bin", exeName());
        return Files.isRegularFile(bin) ? bin.toAbsolutePath().toString() : null;
    }
}

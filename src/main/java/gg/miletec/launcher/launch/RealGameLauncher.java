package gg.miletec.launcher.launch;

import gg.miletec.launcher.auth.MinecraftAccount;
import gg.miletec.launcher.install.ForgeInstaller;
import gg.miletec.launcher.log.Logs;
import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Production {@link GameLauncher}: assembles and starts the real Minecraft
 * process, or throws {@link IOException} when a prerequisite
 * (Java / install) isn't satisfied.
 */
public final class RealGameLauncher implements GameLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(RealGameLauncher.class);

    private static final String LAUNCHER_NAME = "DmzRagnarokLauncher";
    private static final String LAUNCHER_VERSION = "0.1.0";
    private static final String CLIENT_ID = "dmz-ragnarok-launcher";

    private final OperatingSystem os;

    public RealGameLauncher() {
        this(OperatingSystem.current());
    }

    public RealGameLauncher(OperatingSystem os) {
        this.os = os;
    }

    @Override
    public Process launch(Manifest manifest, MinecraftAccount account, Settings settings) throws IOException {
        // Launching through the interface joins no server and passes no console sink.
        return launchGame(manifest, account, settings, LaunchOptions.none()).raw();
    }

    public GameProcess launchGame(Manifest manifest, MinecraftAccount account, Settings settings,
                                  LaunchOptions options) throws IOException {
        if (manifest == null || manifest.getMinecraft() == null) {
            throw new IOException("No manifest / minecraft spec to launch");
        }
        if (options == null) options = LaunchOptions.none();
        Path root = Paths.get(settings.getEffectiveInstallDir());
        String mc = manifest.getMinecraft().getMinecraftVersion();
        String forge = manifest.getMinecraft().getForgeVersion();
        String forgeId = ForgeInstaller.forgeVersionId(mc, forge);

        // 1. Resolve the Forge version json against its parent.
        ResolvedVersion resolved = new VersionResolver(root).resolve(forgeId);
        if (resolved.mainClass == null || resolved.mainClass.isBlank()) {
            throw new IOException("No mainClass in resolved version " + forgeId);
        }

        // 2. Vanilla client jar; omitted when the version json supplies its own client.
        Path clientJar = root.resolve("versions").resolve(resolved.vanillaId)
                .resolve(resolved.vanillaId + ".jar");
        // With a null jar, the classpath builder is given no vanilla client path.
        if (suppliesMinecraftClient(resolved)) clientJar = null;

        // 3. Classpath + extracted natives.
        ClasspathBuilder cpBuilder = new ClasspathBuilder(root, os);
        List<Path> cpEntries = cpBuilder.collect(resolved, clientJar);
        String classpath = ClasspathBuilder.join(cpEntries);

        Path nativesDir = root.resolve("natives").resolve(forgeId);
        // Natives are unpacked before the command is built, so the paths passed to the game
        // already hold files. A missing native jar only logs a warning.
        new NativesExtractor(root, os).extract(resolved, nativesDir);

        // 4. Identity: online if a MS account is signed in, else offline-legacy.
        Identity id = resolveIdentity(account, settings);

        // 5. Build the argument vector.
        Map<String, String> vars = placeholders(resolved, root, nativesDir, classpath, id);
        ArgumentTemplater templater = new ArgumentTemplater(os, options.hasServer());

        // Order matters: the java binary comes first, then all JVM options, then mainClass.
        // Everything after mainClass goes to the game, not the JVM.
        List<String> command = new ArrayList<>();
        command.add(new JavaLocator(os).resolve(settings.getJavaPath()));
        // Default memory and GC flags come ahead of any JVM arguments from the version json.
        command.addAll(defaultJvmArgs(settings, nativesDir));
        if (resolved.hasModernArgs()) {
            command.addAll(templater.buildArgs(resolved.jvmArgs, vars));
        } else {
            // Legacy format: no jvm args block; supply the essentials.
            command.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
            command.add("-cp");
            command.add(classpath);
        }
        command.add(resolved.mainClass);
        if (resolved.hasModernArgs()) {
            command.addAll(templater.buildArgs(resolved.gameArgs, vars));
        } else if (resolved.legacyMinecraftArguments != null) {
            command.addAll(templater.buildLegacyArgs(resolved.legacyMinecraftArguments, vars));
        }
        // Server arguments are appended after all game arguments.
        addServerArgs(command, resolved, options);

        // 6. Working directory + rotated log.
        Path gameDir = root; // the whole launcher dir doubles as the game dir
        // The install root is the game directory; it is created here so the process can start
        // inside it.
        Files.createDirectories(gameDir);

        // Logged before start, so a failed start still leaves the command in the log, with the
        // token passed for redaction; the offline "0" is no secret and would mask every zero.
        logCommand(command, id.offline ? null : id.accessToken);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(gameDir.toFile());
        pb.redirectErrorStream(true); // merge stderr into stdout

        // Opening the log rotates the previous game logs even if the start below fails.
        Writer logWriter = RotatingLog.open(root.resolve("logs").resolve("launcher"));
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            // After a failed start nothing else holds the writer, so it is closed here; on success
            // it passes to GameProcess.
            safeClose(logWriter);
            throw new IOException("Failed to start the game process with java '" + command.get(0)
                    + "'. Is the Java path valid?", e);
        }
        LOG.info("Game started (pid unknown until running), mainClass {}", resolved.mainClass);
        return new GameProcess(process, logWriter, options.lineConsumer);
    }

    // ---- identity ----------------------------------------------------------

    /** Resolved per-launch identity. Online when a real MS account is present. */
    private static final class Identity {
        final String username;
        final String uuid;        // un-dashed
        final String accessToken; // "0" offline, MC bearer online
        final String xuid;        // always ""
        final String userType;    // "legacy" offline, "msa" online
        final boolean offline;

        Identity(String username, String uuid, String accessToken, String xuid, String userType, boolean offline) {
            this.username = username;
            this.uuid = uuid;
            this.accessToken = accessToken;
            this.xuid = xuid;
            this.userType = userType;
            this.offline = offline;
        }
    }

    private Identity resolveIdentity(MinecraftAccount account, Settings settings) {
        // Offline mode in settings forces an offline identity even when a signed-in account is
        // given.
        boolean offline = settings.isOfflineMode() || account == null || account.isOffline();
        if (offline) {
            // The account's own name is used when it has one; otherwise the configured offline
            // name is used.
            String name = account != null && account.getUsername() != null && !account.getUsername().isBlank()
                    ? account.getUsername() : settings.getOfflineUsername();
            String uuid = OfflineIdentity.offlineUuidString(name);
            return new Identity(name, uuid, OfflineIdentity.OFFLINE_TOKEN, "", OfflineIdentity.OFFLINE_USER_TYPE, true);
        }
        // A missing account UUID becomes an empty string rather than null.
        String uuid = account.getUuid() != null ? account.getUuid().replace("-", "") : "";
        return new Identity(account.getUsername(), uuid, account.getAccessToken(), "", "msa", false);
    }

    // ---- placeholders ------------------------------------------------------

    private Map<String, String> placeholders(ResolvedVersion resolved, Path root, Path nativesDir,
                                             String classpath, Identity id) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("auth_player_name", id.username);
        v.put("auth_uuid", id.uuid);
        v.put(ArgumentTemplater.TOKEN_KEY, id.accessToken);
        // Offline launches get no session token.
        v.put("auth_session", id.offline ? "-" : "token:" + id.accessToken + ":" + id.uuid);
        v.put("auth_xuid", id.xuid);
        v.put("user_type", id.userType);
        v.put("user_properties", "{}");
        v.put("clientid", CLIENT_ID);
        v.put("version_name", resolved.id);
        v.put("version_type", resolved.type);
        v.put("game_directory", root.toAbsolutePath().toString());
        v.put("assets_root", root.resolve("assets").toAbsolutePath().toString());
        v.put("assets_index_name", resolved.assetIndexId);
        v.put("natives_directory", nativesDir.toAbsolutePath().toString());
        v.put("classpath", classpath);
        v.put("classpath_separator", File.pathSeparator);
        v.put("library_directory", root.resolve("libraries").toAbsolutePath().toString());
        v.put("launcher_name", LAUNCHER_NAME);
        v.put("launcher_version", LAUNCHER_VERSION);
        return v;
    }

    // ---- JVM args + quickplay ---------------------------------------------

    private List<String> defaultJvmArgs(Settings settings, Path nativesDir) {
        int maxRam = Math.max(512, settings.getMaxRamMb());
        // E.g. 4096 gives -Xmx4096M -Xms2048M. 800 gives 800 and 512. 0 or a negative setting
        // gives 512 and 512. The minimum never exceeds the maximum.
        int minRam = Math.min(maxRam, Math.max(512, maxRam / 2));
        List<String> jvm = new ArrayList<>();
        jvm.add("-Xmx" + maxRam + "M");
        jvm.add("-Xms" + minRam + "M");
        jvm.add("-XX:+UseG1GC");
        jvm.add("-XX:+UnlockExperimentalVMOptions");
        jvm.add("-XX:G1NewSizePercent=20");
        jvm.add("-XX:MaxGCPauseMillis=50");
        jvm.add("-Dfile.encoding=UTF-8");
        jvm.add("-Djava.rmi.server.useCodebaseOnly=true");
        return jvm;
    }

    /**
     * Auto-join the server on launch via {@code --quickPlayMultiplayer host:port}.
     * Does nothing when no server was requested.
     */
    private void addServerArgs(List<String> command, ResolvedVersion resolved, LaunchOptions options) {
        if (!options.hasServer()) {
            return;
        }
        command.add("--quickPlayMultiplayer");
        // Host and port are rebuilt, so an address given without a port is passed as "host:25565".
        command.add(options.serverHost() + ":" + options.serverPort());
    }

    // ---- helpers -----------------------------------------------------------

    /**
     * Logs the launch command with the bearer token redacted
     * (see {@link ArgumentTemplater#redactForLog}).
     */
    private void logCommand(List<String> command, String accessToken) {
        List<String> safe = ArgumentTemplater.redactForLog(command, accessToken);
        String joined = String.join(" ", safe);
        // Mirror to the user-facing launcher log too.
        LOG.info("Launch command: {}", joined);
        Logs.get().info("Launch command: " + joined);
    }

    private void safeClose(Writer w) {
        if (w != null) {
            try {
                w.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Whether this version JSON already supplies the Minecraft client: its {@code id}
     * differs from the vanilla id it inherits from. In that case no vanilla client jar
     * is passed to the classpath builder. Null-safe.
     */
    static boolean suppliesMinecraftClient(ResolvedVersion resolved) {
        // When either id is null the result is false, so the vanilla client jar stays on the
        // classpath.
        return resolved != null && resolved.id != null && resolved.vanillaId != null
                && !resolved.id.equals(resolved.vanillaId);
    }
}

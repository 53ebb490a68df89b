// Stand-in for the Minecraft client started through Forge: prints what it was started with, lists its mods and exits 0.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The game's main class; the value after {@code --accessToken} is shown only as a short hash. */
public final class Game {

    private Game() {
    }

    public static void main(String[] args) throws Exception {
        say("Minecraft stand-in started from "
                + Game.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        StringBuilder shown = new StringBuilder();
        String gameDir = ".";
        for (int i = 0; i < args.length; i++) {
            String prev = i > 0 ? args[i - 1] : "";
            shown.append(' ').append("--accessToken".equals(prev) ? masked(args[i]) : args[i]);
            if ("--gameDir".equals(prev)) {
                gameDir = args[i];
            }
        }
        say("arguments:" + shown);
        say("classpath: " + System.getProperty("java.class.path"));
        String natives = System.getProperty("java.library.path", "");
        say("natives in " + natives + ": " + list(Paths.get(natives.split(java.io.File.pathSeparator)[0]), ""));
        Path mods = Paths.get(gameDir, "mods");
        say("mods in " + mods + ": " + list(mods, ".jar"));
        say("resource packs: " + list(Paths.get(gameDir, "resourcepacks"), ".zip"));
        say("game stopped");
    }

    private static String masked(String token) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        return String.format("<masked sha256:%02x%02x%02x%02x>", d[0], d[1], d[2], d[3]);
    }

    private static String list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return "(no folder)";
        }
        try (Stream<Path> s = Files.list(dir)) {
            String names = s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(suffix)).sorted()
                    .collect(Collectors.joining(", "));
            return names.isEmpty() ? "(none)" : names;
        }
    }

    private static void say(String line) {
        System.out.println("[stand-in game] " + line);
    }
}

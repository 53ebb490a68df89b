// Stand-in for the Forge installer: "--installClient <dir>" writes the Forge version json and its library from this jar.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads {@code version.json} and the {@code maven/} tree packed in its own jar and installs them into
 * the given Minecraft directory, which must already hold launcher_profiles.json and the vanilla
 * version the json inherits from.
 */
public final class ForgeInstallerMain {

    private ForgeInstallerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !"--installClient".equals(args[0])) {
            System.out.println("Usage: java -jar <installer>.jar --installClient <minecraft dir>");
            System.exit(2);
        }
        Path root = Paths.get(args[1]);
        if (!Files.exists(root.resolve("launcher_profiles.json"))) {
            System.out.println("There is no launcher_profiles.json in " + root + "; run the launcher first");
            System.exit(1);
        }
        Path self = Paths.get(ForgeInstallerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self.toFile())) {
            String json;
            try (InputStream in = jar.getInputStream(jar.getEntry("version.json"))) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String id = field(json, "id");
            String parent = field(json, "inheritsFrom");
            if (!Files.exists(root.resolve("versions").resolve(parent).resolve(parent + ".json"))) {
                System.out.println("Minecraft " + parent + " is not installed in " + root);
                System.exit(1);
            }
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory() || !e.getName().startsWith("maven/")) {
                    continue;
                }
                Path dest = root.resolve("libraries").resolve(e.getName().substring("maven/".length()));
                Files.createDirectories(dest.getParent());
                try (InputStream in = jar.getInputStream(e)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("Extracted library " + dest);
            }
            Path versionDir = root.resolve("versions").resolve(id);
            Files.createDirectories(versionDir);
            Files.writeString(versionDir.resolve(id + ".json"), json, StandardCharsets.UTF_8);
            System.out.println("Successfully installed client profile " + id);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        if (!m.find()) {
            throw new IllegalStateException("version.json has no " + name);
        }
        return m.group(1);
    }
}

/*
 * Covers how launch data is built from version JSON files stored as versions/<id>/<id>.json.
 * VersionResolver merges a child version over the one it inheritsFrom, ClasspathBuilder picks
 * library files, MavenCoordinate parses coordinates and VersionCompare orders version strings.
 * Each test writes its JSON into a fresh temporary root, so the resolver and builder read only
 * what the test wrote.
 */
package gg.miletec.launcher.launch;

import gg.miletec.launcher.util.OperatingSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VersionRulesTest {

    @TempDir Path root;

    void version(String id, String json) throws IOException {
        Path dir = Files.createDirectories(root.resolve("versions").resolve(id));
        // Single quotes are turned into double quotes so the JSON can be written inline without
        // escaping; a value holding a quote of its own would be broken by this.
        Files.writeString(dir.resolve(id + ".json"), json.replace('\'', '"'));
    }

    @Test
    void resolverMergesForgeOverVanilla() throws IOException {
        version("1.20.1", "{'id':'1.20.1','type':'release','mainClass':'net.minecraft.client.main.Main',"
                + "'assetIndex':{'id':'5'},'libraries':[{'name':'v:lib:1'}],"
                + "'arguments':{'game':['--username','${auth_player_name}'],'jvm':['-cp','${classpath}']}}");
        version("forge", "{'id':'forge','inheritsFrom':'1.20.1','mainClass':'cpw.mods.BootstrapLauncher',"
                + "'libraries':[{'name':'f:lib:2'}],'arguments':{'game':['--launchTarget','forgeclient'],'jvm':['-Dforge=1']}}");
        ResolvedVersion r = new VersionResolver(root).resolve("forge");
        // The id and mainClass come from the child, vanillaId names the root of the chain, and
        // type and asset index, which the child lacks, are taken from the parent.
        assertEquals("forge", r.id);
        assertEquals("1.20.1", r.vanillaId);
        assertEquals("cpw.mods.BootstrapLauncher", r.mainClass);
        assertEquals("release", r.type);
        assertEquals("5", r.assetIndexId);
        // Libraries list the child's entries first, while both argument lists put the parent's
        // entries first and append the child's.
        assertEquals(List.of("f:lib:2", "v:lib:1"), r.libraries.stream().map(l -> l.name).toList());
        assertEquals("[\"--username\", \"${auth_player_name}\", \"--launchTarget\", \"forgeclient\"]", r.gameArgs.toString());
        assertEquals("[\"-cp\", \"${classpath}\", \"-Dforge=1\"]", r.jvmArgs.toString());

        version("broken", "{'inheritsFrom':'1.12.2'}");
        // A parent that has no JSON file makes resolve throw an IOException whose message names
        // the missing id.
        IOException e = assertThrows(IOException.class, () -> new VersionResolver(root).resolve("broken"));
        assertTrue(e.getMessage().contains("1.12.2"), e.getMessage());
    }

    @Test
    void classpathKeepsNativesApartAndTheHigherVersion() throws IOException {
        version("v", "{'id':'v','mainClass':'M','libraries':[{'name':'org.x:y:1.9'},{'name':'org.x:y:1.10'},"
                + "{'name':'org.x:y:1.10:natives-linux'},{'name':'org.x:y:1.2.0'},{'name':'z:w:3@zip'}]}");
        List<Path> cp = new ClasspathBuilder(root, OperatingSystem.LINUX)
                .collect(new VersionResolver(root).resolve("v"), null);
        Path libs = root.resolve("libraries");
        // Of y 1.9, 1.10 and 1.2.0 only 1.10 is kept, as the highest by numeric comparison. The
        // natives-linux classifier stays as its own entry, and the @zip suffix gives the file a
        // .zip extension instead of .jar.
        assertEquals(List.of(libs.resolve("org/x/y/1.10/y-1.10.jar"),
                libs.resolve("org/x/y/1.10/y-1.10-natives-linux.jar"), libs.resolve("z/w/3/w-3.zip")), cp);
        // A coordinate with only two parts, or with an empty artifact, is rejected.
        assertThrows(IllegalArgumentException.class, () -> MavenCoordinate.parse("org.x:y"));
        assertThrows(IllegalArgumentException.class, () -> MavenCoordinate.parse("org.x::1"));
    }

    @Test
    void versionOrderIsNumericAware() {
        // Parts compare as numbers, so 10 beats 9, and missing trailing parts count as zero, so
        // 1.0 equals 1.0.0.
        assertTrue(VersionCompare.compare("1.10", "1.9") > 0);
        assertTrue(VersionCompare.compare("1.0.4", "1.0.10") < 0);
        assertEquals(0, VersionCompare.compare("1.0", "1.0.0"));
        // A plain release ranks above the same number with a -beta suffix.
        assertTrue(VersionCompare.compare("1.0", "1.0-beta") > 0);
        assertTrue(VersionCompare.compare("47.2.20", "47.2.3") > 0);
    }
}

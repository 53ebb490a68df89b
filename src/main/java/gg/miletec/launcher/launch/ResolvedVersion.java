package gg.miletec.launcher.launch;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The merged result of resolving a Forge version json against its parent vanilla
 * json. {@link VersionResolver} produces this; {@link ClasspathBuilder},
 * {@link ArgumentTemplater}, and {@link NativesExtractor} consume it.
 */
public final class ResolvedVersion {
    /** The launched version id. */
    public String id;
    /** The vanilla minecraft version id it inherits from. */
    public String vanillaId;
    /** Final entrypoint. */
    public String mainClass;
    /** Release type, default "release". */
    public String type = "release";
    /** Asset-index id. */
    public String assetIndexId;
    /** Legacy format: space-separated game args with {@code ${...}} placeholders. */
    public String legacyMinecraftArguments;
    /** All libraries of the resolved version. */
    public final List<VersionJson.Library> libraries = new ArrayList<>();
    /** Modern format: game args. */
    public final List<JsonElement> gameArgs = new ArrayList<>();
    /** Modern format: jvm args. */
    public final List<JsonElement> jvmArgs = new ArrayList<>();

    /**
     * Either list being non-empty selects the modern format. When both are empty, the launcher
     * uses legacyMinecraftArguments and supplies the classpath and natives path itself.
     */
    public boolean hasModernArgs() {
        return !gameArgs.isEmpty() || !jvmArgs.isEmpty();
    }
}

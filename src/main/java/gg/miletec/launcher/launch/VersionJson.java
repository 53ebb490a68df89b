package gg.miletec.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * GSON model of a {@code versions/<id>/<id>.json} file, vanilla or Forge. Only the parts the
 * launcher reads are mapped; {@link VersionResolver} merges a child with the json it inherits from.
 */
public final class VersionJson {
    public String id;
    /** Parent version id (a Forge json names its vanilla version here), or null. */
    public String inheritsFrom;
    public String type;
    public String mainClass;
    /** Legacy format: space-separated game args. */
    public String minecraftArguments;
    /** Modern format: {@code game} and {@code jvm} argument arrays. */
    public Arguments arguments;
    public AssetIndex assetIndex;
    public List<Library> libraries;

    /** The modern {@code arguments} block; entries are strings or rule-gated objects. */
    public static final class Arguments {
        public List<JsonElement> game;
        public List<JsonElement> jvm;
    }

    /** The {@code assetIndex} block; only its id is needed to launch. */
    public static final class AssetIndex {
        public String id;
    }

    /** One library: a Maven name, optional repository url, OS rules, natives and downloads. */
    public static final class Library {
        public String name;
        public String url;
        public JsonArray rules;
        /** OS name ({@code windows}, {@code osx}, {@code linux}) to native classifier. */
        public Map<String, String> natives;
        public Downloads downloads;
    }

    /** A library's {@code downloads} block: the main jar and any classifier jars. */
    public static final class Downloads {
        public Artifact artifact;
        public Map<String, Artifact> classifiers;
    }

    /** One downloadable jar, {@code path} relative to the libraries root. */
    public static final class Artifact {
        public String path;
        public String url;
        public String sha1;
        public long size;
    }
}

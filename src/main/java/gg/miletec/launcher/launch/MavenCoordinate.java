package gg.miletec.launcher.launch;

import java.nio.file.Path;

/**
 * A Maven coordinate {@code group:artifact:version[:classifier][@ext]} as used in a version json's
 * library names, and where its jar sits under a libraries root.
 */
public final class MavenCoordinate {
    public final String group;
    public final String artifact;
    public final String version;
    /** Null when the coordinate names the main jar. */
    private final String classifier;
    /** File extension, {@code jar} unless an {@code @ext} is given. */
    private final String extension;

    private MavenCoordinate(String group, String artifact, String version, String classifier, String extension) {
        this.group = group;
        this.artifact = artifact;
        this.version = version;
        this.classifier = classifier;
        this.extension = extension;
    }

    /** Parses a coordinate; throws {@link IllegalArgumentException} when it is malformed. */
    public static MavenCoordinate parse(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Maven coordinate is null");
        }
        String coord = name.trim();
        String ext = "jar";
        int at = coord.indexOf('@');
        if (at >= 0) {
            ext = coord.substring(at + 1);
            coord = coord.substring(0, at);
        }
        String[] parts = coord.split(":", -1);
        if (parts.length < 3 || parts.length > 4 || ext.isEmpty()) {
            throw new IllegalArgumentException("Not a Maven coordinate: " + name);
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Not a Maven coordinate: " + name);
            }
        }
        return new MavenCoordinate(parts[0], parts[1], parts[2], parts.length == 4 ? parts[3] : null, ext);
    }

    /**
     * Identity of the jar apart from its version: {@code group:artifact}, plus the classifier when
     * there is one, so a natives jar never replaces its main jar.
     */
    public String key() {
        return classifier == null ? group + ":" + artifact : group + ":" + artifact + ":" + classifier;
    }

    /** {@code <root>/group/path/artifact/version/artifact-version[-classifier].ext}. */
    public Path resolveUnder(Path librariesRoot) {
        Path p = librariesRoot;
        for (String seg : group.split("\\.")) {
            p = p.resolve(seg);
        }
        String file = artifact + "-" + version + (classifier == null ? "" : "-" + classifier) + "." + extension;
        return p.resolve(artifact).resolve(version).resolve(file);
    }
}

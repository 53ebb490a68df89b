/*
 * Holds the launcher version as a compile-time constant; never instantiated.
 */
package gg.miletec.launcher;

public final class BuildInfo {

    public static final String VERSION = "1.0.4";

    private BuildInfo() {
    }
}

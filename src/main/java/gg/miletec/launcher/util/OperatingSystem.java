package gg.miletec.launcher.util;

import java.util.Locale;

/** The platform the launcher runs on, read from {@code os.name}. */
public enum OperatingSystem {
    WINDOWS, MAC, LINUX, OTHER;

    public static OperatingSystem current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return WINDOWS;
        if (name.startsWith("mac") || name.contains("darwin")) return MAC;
        if (name.contains("linux")) return LINUX;
        return OTHER;
    }
}

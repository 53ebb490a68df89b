package gg.miletec.launcher.launch;

import java.util.function.Consumer;

/**
 * Per-launch options: the server to join on start, and an optional live-output
 * sink for the embedded console. Built fluently; everything optional defaults to none.
 */
public final class LaunchOptions {

    /** {@code host} or {@code host:port} to auto-join, or null/blank for the main menu. */
    public final String serverAddress;

    /** Called with each raw output line (merged stdout/stderr); may be null. */
    public final Consumer<String> lineConsumer;

    /**
     * Instances are immutable; each with-method returns a new copy that carries the other field
     * over.
     */
    private LaunchOptions(String serverAddress, Consumer<String> lineConsumer) {
        this.serverAddress = serverAddress;
        this.lineConsumer = lineConsumer;
    }

    public static LaunchOptions none() {
        return new LaunchOptions(null, null);
    }

    public LaunchOptions withServer(String address) {
        // A blank address is stored as null and any other is trimmed, so hasServer and the
        // host/port split never see surrounding spaces.
        return new LaunchOptions(blankToNull(address), lineConsumer);
    }

    public LaunchOptions withConsole(Consumer<String> consumer) {
        return new LaunchOptions(serverAddress, consumer);
    }

    public boolean hasServer() {
        return serverAddress != null && !serverAddress.isBlank();
    }

    /** Host part of {@link #serverAddress} (before any port), or null when no server. */
    public String serverHost() {
        if (!hasServer()) return null;
        int colon = serverAddress.lastIndexOf(':');
        // The last colon separates host from port: "host:25570" gives "host". A colon at index 0
        // keeps the whole string as the host.
        return colon > 0 ? serverAddress.substring(0, colon) : serverAddress;
    }

    /** Port part of {@link #serverAddress}, defaulting to Minecraft's 25565 when absent. */
    public int serverPort() {
        if (!hasServer()) return 25565;
        int colon = serverAddress.lastIndexOf(':');
        // No colon, a leading colon, a trailing one as in "host:", or a non-numeric port all fall
        // back to 25565.
        if (colon <= 0 || colon == serverAddress.length() - 1) return 25565;
        try {
            return Integer.parseInt(serverAddress.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return 25565;
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}

package gg.miletec.launcher.install;

import java.nio.file.Path;

/**
 * Validates and resolves manifest {@code targetPath} values against the allowed install root.
 *
 * <h2>Rules</h2>
 * <ul>
 *   <li><b>Relative only</b> — no leading {@code /} or Windows drive roots like {@code C:\}.</li>
 *   <li><b>No {@code ..} segments</b> — cannot be used to climb above the install root.</li>
 *   <li><b>No UNC paths</b> — rejects {@code \\server\share}.</li>
 *   <li><b>Resolved path</b> — must be inside the install root (defence in depth after normalisation).</li>
 * </ul>
 */
public final class PathSafety {

    private PathSafety() { }

    /** Thrown when a manifest path is not safe to write under the install root. */
    public static class UnsafePathException extends RuntimeException {
        public UnsafePathException(String message) {
            super(message);
        }
    }

    /**
     * Resolves a manifest-relative path under the install root, enforcing policy and the
     * root-containment invariant.
     *
     * @throws UnsafePathException if the path violates policy or escapes the root
     */
    public static Path resolveInside(Path root, String targetPath) {
        String reason = reasonUnsafe(targetPath);
        if (reason != null) {
            throw new UnsafePathException(reason);
        }
        Path base = root.toAbsolutePath().normalize();
        // Backslashes become slashes, so Windows-style separators resolve as path segments on
        // every platform.
        Path resolved = base.resolve(targetPath.replace('\\', '/')).normalize();
        // Path.startsWith compares whole name elements, so "/games-old" does not count as inside
        // "/games".
        if (!resolved.startsWith(base)) {
            throw new UnsafePathException("path escapes install root: " + targetPath);
        }
        return resolved;
    }

    /**
     * Returns a human-readable reason if {@code targetPath} is unsafe, or {@code null}
     * if it passes syntactic policy checks (relative, no {@code ..}, not UNC/absolute).
     */
    public static String reasonUnsafe(String targetPath) {
        if (targetPath == null || targetPath.isBlank()) {
            return "empty targetPath";
        }
        // Trimming and normalising the slashes first means "\\server\x" is caught as UNC and
        // "..\x" as traversal.
        String p = targetPath.trim().replace('\\', '/');

        // Reject absolute and drive-letter paths.
        if (p.startsWith("/")) {
            return "absolute path not allowed: " + targetPath;
        }
        // Catches both "C:/x" and the drive-relative "C:x".
        if (p.length() >= 2 && Character.isLetter(p.charAt(0)) && p.charAt(1) == ':') {
            return "drive-letter path not allowed: " + targetPath;
        }
        // UNC paths start with // or \\ (after normalisation)
        if (p.startsWith("//")) {
            return "UNC path not allowed: " + targetPath;
        }

        // Reject .. segments.
        for (String seg : p.split("/")) {
            if (seg.equals("..")) {
                return "path traversal not allowed: " + targetPath;
            }
        }
        return null;
    }

    public static boolean isSafe(String targetPath) {
        return reasonUnsafe(targetPath) == null;
    }
}

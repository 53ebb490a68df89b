/*
 * Computes a file's digest by streaming it through a MessageDigest in 64 KiB chunks and formatting
 * the result as lowercase hex. sha1 and sha256 fix the algorithm name, and matches compares a
 * computed digest with an expected hex string.
 */
package gg.miletec.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Streamed file digests as lowercase hex. */
public final class Hashing {

    private Hashing() {
    }

    public static String sha1(Path file) throws IOException {
        return hash(file, "SHA-1");
    }

    public static String sha256(Path file) throws IOException {
        return hash(file, "SHA-256");
    }

    /** True when the file's digest equals the expected hex, trimmed and case-insensitive. */
    public static boolean matches(Path file, String expectedHex, String algorithm) throws IOException {
        // A null or blank expectation never matches, so a missing hash counts as a failed check,
        // and the file is not read in that case.
        if (expectedHex == null || expectedHex.isBlank()) return false;
        return hash(file, algorithm).equalsIgnoreCase(expectedHex.trim());
    }

    private static String hash(Path file, String algorithm) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is a caller error, so it is thrown as an unchecked
            // exception rather than an IOException.
            throw new IllegalArgumentException("Unknown digest " + algorithm, e);
        }
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}

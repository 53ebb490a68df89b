/*
 * Checks Hashing on a file holding abc. sha1 and sha256 give lowercase hex, and matches accepts an
 * expected hash with surrounding whitespace and any letter case. It fails for the wrong algorithm,
 * a blank value or changed file contents.
 */
package gg.miletec.launcher.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class HashingTest {

    @TempDir Path dir;

    @Test
    void matchesTrimmedAndCaseInsensitiveButNotOtherBytesOrBlank() throws IOException {
        Path f = Files.writeString(dir.resolve("a.txt"), "abc");
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha1, Hashing.sha1(f));
        assertEquals(sha256, Hashing.sha256(f));
        assertTrue(Hashing.matches(f, "  " + sha256.toUpperCase() + "\n", "SHA-256"));
        assertTrue(Hashing.matches(f, sha1, "SHA-1"));
        assertFalse(Hashing.matches(f, sha1, "SHA-256"));
        assertFalse(Hashing.matches(f, " ", "SHA-1"));
        // One changed byte makes the earlier SHA-1 fail, so matches works from the file's current
        // contents.
        Files.writeString(f, "abd");
        assertFalse(Hashing.matches(f, sha1, "SHA-1"));
    }
}

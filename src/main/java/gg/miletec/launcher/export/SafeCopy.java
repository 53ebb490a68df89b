package gg.miletec.launcher.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Target-locked, skip-if-same-size file copying shared by the instance exporters.
 *
 * <p>Every destination path is resolved against the chosen base and rejected if it escapes that
 * subtree (Zip-Slip). Copies skip any file already present with the same byte size, which makes a
 * repeated export cheap.
 */
final class SafeCopy {
    private SafeCopy() {}

    /**
     * Resolves {@code relative} against {@code base}, refusing anything that escapes the {@code base}
     * subtree (e.g. {@code ../../evil}). Forward/back slashes are both accepted as separators.
     */
    static Path inside(Path base, String relative) {
        // Both sides are normalized, so ".." segments are collapsed before the prefix check.
        // Example: base /x/inst with "../evil" resolves to /x/evil and is rejected.
        Path root = base.toAbsolutePath().normalize();
        // Backslashes become slashes, so Windows-style relative paths from relativize still split
        // into segments on every OS.
        Path resolved = root.resolve(relative.replace('\\', '/')).normalize();
        // Path.startsWith compares whole name elements, so /x/instance2 does not count as inside
        // /x/inst. An empty relative path resolves to the root itself and is allowed.
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("path escapes target dir: " + relative);
        }
        return resolved;
    }

    /** {@code true} when {@code dest} already exists and has the same byte size as {@code src}. */
    static boolean sameSize(Path src, Path dest) throws IOException {
        // Compares byte length only. A changed file of identical size counts as the same and is
        // not recopied.
        return Files.exists(dest) && Files.size(dest) == Files.size(src);
    }

    /** Copies {@code src} → {@code dest}, skipping when {@code dest} is already the same size. @return true if written. */
    static boolean copyFileSkipSameSize(Path src, Path dest) throws IOException {
        if (sameSize(src, dest)) return false;
        // Creates nested parent folders on demand, so the caller never has to prepare destination
        // subfolders.
        Files.createDirectories(dest.getParent());
        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * Recursively copies the tree under {@code srcDir} into {@code destDir}, target-locking every path
     * and skipping files already present at the same size. Returns the number of files written. A
     * missing {@code srcDir} copies nothing.
     */
    static int copyTreeMerge(Path srcDir, Path destDir) throws IOException {
        if (!Files.isDirectory(srcDir)) return 0;
        // Normalizing the root keeps relativize consistent with the absolute paths that walk
        // returns.
        Path src = srcDir.toAbsolutePath().normalize();
        int copied = 0;
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Directories are not copied as such, so empty source folders are not recreated at
                // the destination.
                if (!Files.isRegularFile(p)) continue;
                String rel = src.relativize(p).toString();
                // Every destination is rechecked against destDir, so a walked name cannot land
                // outside it.
                Path dest = inside(destDir, rel);
                if (copyFileSkipSameSize(p, dest)) copied++;
            }
        }
        return copied;
    }
}

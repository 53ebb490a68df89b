/*
 * Fetches text over HTTP and streams files to disk through one shared HttpClient that has a
 * 20-second connect timeout and follows redirects, with a 5-minute timeout on each request.
 * getString adds a 2xx check on top of sendString, which returns the raw response. downloadToFile
 * writes into a sibling ".part" file through streamOnce, retrying with doubling backoff and
 * resuming from the partial file's size, then moves it onto the destination. A caller-held
 * AtomicBoolean lets another thread cancel the download between attempts or between read chunks.
 */
package gg.miletec.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;

public class HttpClientWrapper {
    private static final String USER_AGENT = "DmzRagnarokLauncher/0.1 (+https://launcher.example)";
    private static final int MAX_RETRIES = 3;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public String getString(String url) throws IOException, InterruptedException {
        return getString(url, Map.of());
    }

    public String getString(String url, Map<String, String> headers) throws IOException, InterruptedException {
        HttpResponse<String> response = sendString(url, headers);
        // Integer division keeps only 200–299: 304 / 100 = 3 throws, while 204 / 100 = 2 passes
        // and returns its possibly empty body.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    public HttpResponse<String> sendString(String url, Map<String, String> headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", USER_AGENT)
                .GET();
        // A null map just means no extra headers; caller headers are added after the User-Agent.
        if (headers != null) headers.forEach(b::header);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Streams a URL to dest. Supports resume via HTTP Range. Tries up to 3 times with backoff.
     * onBytes is called periodically with cumulative bytes (including any prior partial).
     */
    public void downloadToFile(String url,
                               Path dest,
                               Map<String, String> headers,
                               LongConsumer onBytes,
                               AtomicBoolean cancelled)
            throws IOException, InterruptedException {
        // toAbsolutePath gives a bare relative name such as "x.jar" a parent, so the ".part" file
        // can be created.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        // "x.jar" becomes "x.jar.part" in the same directory, so the final move stays within one
        // directory.
        Path part = dest.resolveSibling(dest.getFileName().toString() + ".part");

        IOException last = null;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            if (isCancelled(cancelled)) {
                throw new IOException("Download cancelled: " + url);
            }
            try {
                // A failed attempt leaves the .part file in place so the next streamOnce can
                // resume it with a Range request.
                streamOnce(url, part, headers, onBytes, cancelled);
                Files.move(part, dest,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                last = e;
                // Only the last failed attempt deletes the partial file, so a later call starts
                // from zero.
                if (attempt == MAX_RETRIES) {
                    Files.deleteIfExists(part);
                } else {
                    sleepBackoff(attempt);
                }
            } catch (InterruptedException e) {
                Files.deleteIfExists(part);
                throw e;
            }
        }
        // The last attempt's IOException is kept as the cause.
        throw new IOException("Download failed after " + MAX_RETRIES + " tries: " + url, last);
    }

    public void downloadToFile(String url, Path dest) throws IOException, InterruptedException {
        downloadToFile(url, dest, null, null, new AtomicBoolean(false));
    }

    private void streamOnce(String url,
                            Path part,
                            Map<String, String> headers,
                            LongConsumer onBytes,
                            AtomicBoolean cancelled)
            throws IOException, InterruptedException {
        // The size of the partial file is the resume offset: 1,000,000 bytes already on disk sends
        // "Range: bytes=1000000-".
        long existing = Files.exists(part) ? Files.size(part) : 0L;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", USER_AGENT)
                .GET();
        if (headers != null) headers.forEach(b::header);
        boolean resuming = existing > 0L;
        if (resuming) b.header("Range", "bytes=" + existing + "-");

        HttpResponse<InputStream> response = client.send(
                b.build(), HttpResponse.BodyHandlers.ofInputStream());
        int status = response.statusCode();

        boolean append = false;
        // A 206 reply continues the partial file, and a 200 reply discards it. Any other 2xx also
        // falls through with append false, so the file is truncated and progress restarts at 0.
        if (status == 206) {
            // Server honored Range. Append to .part.
            append = true;
        } else if (status == 200) {
            // Server ignored Range (or no Range was sent). Start fresh.
            append = false;
            existing = 0L;
            Files.deleteIfExists(part);
        } else if (status / 100 != 2) {
            // The unread body stream is closed before throwing.
            response.body().close();
            throw new IOException("HTTP " + status + " for " + url);
        }

        long done = append ? existing : 0L;
        // After a resume, the first progress report is the bytes already on disk, so progress
        // never jumps back to 0.
        if (onBytes != null && done > 0) onBytes.accept(done);

        StandardOpenOption[] opts = append
                ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                   StandardOpenOption.APPEND}
                : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                   StandardOpenOption.TRUNCATE_EXISTING};

        byte[] buf = new byte[64 * 1024];
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(part, opts)) {
            int read;
            while ((read = in.read(buf)) != -1) {
                // This IOException goes to the catch in downloadToFile, which backs off and then
                // throws the cancellation at the loop's next check. The .part file is kept unless
                // this was the final attempt.
                if (isCancelled(cancelled)) {
                    throw new IOException("Download cancelled: " + url);
                }
                out.write(buf, 0, read);
                done += read;
                if (onBytes != null) onBytes.accept(done);
            }
        }
    }

    private static boolean isCancelled(AtomicBoolean flag) {
        return flag != null && flag.get();
    }

    private static void sleepBackoff(int attempt) throws InterruptedException {
        // Attempt 1 waits 500 ms and attempt 2 waits 1000 ms; attempt 3 is the last one and never
        // sleeps.
        long ms = 500L * (1L << (attempt - 1));
        Thread.sleep(ms);
    }

    public static Map<String, String> headers(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments are read as key/value pairs, and a trailing unpaired key is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Pairs with a null key or a null or blank value are dropped: headers("Authorization",
            // "", "X", "1") yields {X=1}.
            if (kv[i] != null && kv[i + 1] != null && !kv[i + 1].isBlank()) {
                m.put(kv[i], kv[i + 1]);
            }
        }
        return m;
    }
}

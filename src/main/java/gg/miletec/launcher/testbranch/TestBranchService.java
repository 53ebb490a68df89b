package gg.miletec.launcher.testbranch;

import gg.miletec.launcher.manifest.Manifest;
import gg.miletec.launcher.manifest.ManifestService;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the opt-in pre-release ("test branch") manifest for a key. The destination is
 * derived from the key alone, so a successful GET of the derived URL is the authorization:
 *
 * <ul>
 *   <li><b>2xx</b> &rarr; the manifest parsed with {@link ManifestService#parse}.</li>
 *   <li><b>404 / 403</b> &rarr; {@link TestManifestException.Kind#REJECTED}.</li>
 *   <li><b>5xx / connection failure / interruption</b> &rarr;
 *       {@link TestManifestException.Kind#UNREACHABLE}: the key may be fine.</li>
 *   <li><b>other non-2xx / a body that isn't a valid manifest</b> &rarr; REJECTED.</li>
 * </ul>
 */
public class TestBranchService {
    private static final Logger LOG = LoggerFactory.getLogger(TestBranchService.class);

    private final HttpClientWrapper http;
    private final ManifestService parser;
    // The live manifest URL the test destination is derived from; read on each call so the
    // current setting is always used.
    private final Supplier<String> liveManifestUrl;

    public TestBranchService(HttpClientWrapper http, ManifestService parser,
                             Supplier<String> liveManifestUrl) {
        this.http = http;
        this.parser = parser;
        this.liveManifestUrl = liveManifestUrl;
    }

    /**
     * The destination URL for {@code key} under the current live manifest URL -- the exact
     * URL {@link #fetchTestManifest(String)} requests. Throws {@link IllegalArgumentException}
     * if the key is blank or the live URL has no derivable path.
     */
    public String manifestUrlFor(String key) {
        // Reads the supplier on each call, so a changed manifest URL setting applies without
        // rebuilding the service.
        return TestBranch.manifestUrl(liveManifestUrl.get(), key);
    }

    /**
     * Fetch + parse the test branch manifest for {@code key}.
     *
     * @return the parsed {@link Manifest}
     * @throws TestManifestException REJECTED on a blank key, a 404/403, another non-2xx
     *                               non-5xx status, or a non-manifest body; UNREACHABLE on a
     *                               5xx, a connection failure, or an interruption.
     */
    public Manifest fetchTestManifest(String key) throws TestManifestException {
        // Checked before deriving the URL, so a blank key becomes REJECTED and not the
        // IllegalArgumentException from manifestUrlFor.
        if (!TestBranch.isPlausible(key)) {
            throw new TestManifestException(TestManifestException.Kind.REJECTED, "No key entered.");
        }
        // An unusable live manifest URL still surfaces here as IllegalArgumentException, not
        // TestManifestException.
        String url = manifestUrlFor(key);
        HttpResponse<String> resp;
        try {
            // Cache-Control no-cache asks caches to revalidate with the server, so a newly
            // published or withdrawn test manifest is seen at once.
            resp = http.sendString(url, Map.of("Cache-Control", "no-cache"));
        } catch (IOException e) {
            // A network problem, not a key rejection.
            LOG.info("Test manifest fetch could not reach the server");
            throw new TestManifestException(TestManifestException.Kind.UNREACHABLE,
                    "Could not reach the server.");
        } catch (InterruptedException e) {
            // Restore the interrupt flag, then surface as UNREACHABLE.
            Thread.currentThread().interrupt();
            throw new TestManifestException(TestManifestException.Kind.UNREACHABLE,
                    "The request was interrupted.");
        }

        int status = resp.statusCode();
        // Not found / forbidden: the key does not lead to a published test branch.
        if (status == 404 || status == 403) {
            LOG.info("Test manifest returned HTTP {} for the derived path", status);
            throw new TestManifestException(TestManifestException.Kind.REJECTED,
                    "That key was not accepted.");
        }
        // A 5xx is the server failing -- the key may be valid, so this is not a rejection.
        if (status / 100 == 5) {
            LOG.info("Test manifest returned HTTP {} (server error)", status);
            throw new TestManifestException(TestManifestException.Kind.UNREACHABLE,
                    "The server had a problem (HTTP " + status + ").");
        }
        // Every other non-2xx is treated as a rejection.
        if (status / 100 != 2) {
            LOG.info("Test manifest returned HTTP {}", status);
            throw new TestManifestException(TestManifestException.Kind.REJECTED,
                    "That key was not accepted (HTTP " + status + ").");
        }

        try {
            return parser.parse(resp.body());
        } catch (RuntimeException e) {
            LOG.info("Test manifest body was not a valid manifest");
            throw new TestManifestException(TestManifestException.Kind.REJECTED,
                    "That key was not accepted.");
        }
    }
}

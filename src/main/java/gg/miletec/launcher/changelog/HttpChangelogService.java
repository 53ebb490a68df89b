package gg.miletec.launcher.changelog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import gg.miletec.launcher.update.UpdateEndpoint;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Fetches {@code changelog.json} from beside the manifest URL the supplier gives at call time
 * (see {@link UpdateEndpoint#changelogUrl}). Any failure throws, so the caller can fall back to
 * its "unavailable" state.
 */
public class HttpChangelogService {

    private static final Gson GSON = new Gson();

    private final HttpClientWrapper http;
    private final Supplier<String> manifestUrl;

    public HttpChangelogService(HttpClientWrapper http, Supplier<String> manifestUrl) {
        this.http = http;
        this.manifestUrl = manifestUrl;
    }

    /**
     * GETs and parses the changelog.
     *
     * @throws IOException on a network failure, a non-2xx status or a body that is not a changelog
     * @throws IllegalArgumentException when the manifest URL has no path to derive the location from
     */
    public Changelog fetchLatest() throws IOException, InterruptedException {
        String url = UpdateEndpoint.changelogUrl(manifestUrl.get());
        String body;
        try {
            body = http.getString(url);
        } catch (IOException e) {
            throw new IOException("Could not download the changelog from " + url + " (" + e + ")", e);
        }
        Changelog changelog;
        try {
            changelog = GSON.fromJson(body, Changelog.class);
        } catch (JsonParseException e) {
            throw new IOException("Not a valid changelog: " + e.getMessage(), e);
        }
        if (changelog == null) {
            throw new IOException("Empty changelog document");
        }
        return changelog;
    }
}

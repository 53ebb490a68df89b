package gg.miletec.launcher.manifest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.IOException;
import java.util.function.Supplier;

/** Fetches the manifest from the URL the supplier gives at call time. */
public class HttpManifestService implements ManifestService {

    private static final Gson GSON = new Gson();

    private final HttpClientWrapper http;
    private final Supplier<String> manifestUrl;

    public HttpManifestService(HttpClientWrapper http, Supplier<String> manifestUrl) {
        this.http = http;
        this.manifestUrl = manifestUrl;
    }

    @Override
    public Manifest parse(String json) {
        Manifest m;
        try {
            m = GSON.fromJson(json, Manifest.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Not a valid manifest: " + e.getMessage(), e);
        }
        if (m == null || blank(m.getPackName()) || blank(m.getPackVersion()) || m.getMinecraft() == null
                || blank(m.getMinecraft().getMinecraftVersion()) || blank(m.getMinecraft().getForgeVersion())) {
            throw new IllegalArgumentException("Not a valid manifest: pack name, version or Minecraft/Forge version missing");
        }
        return m;
    }

    @Override
    public Manifest fetchLatest() throws IOException, InterruptedException {
        String url = manifestUrl.get();
        String body;
        try {
            body = http.getString(url);
        } catch (IOException e) {
            throw new IOException("Could not download the modpack manifest (" + e.getMessage() + ")", e);
        }
        return parse(body);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

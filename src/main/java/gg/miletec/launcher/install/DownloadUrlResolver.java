package gg.miletec.launcher.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.miletec.launcher.manifest.FileEntry;
import gg.miletec.launcher.settings.Settings;
import gg.miletec.launcher.util.HttpClientWrapper;

import java.io.IOException;
import java.util.Map;

/**
 * Resolves a {@link FileEntry} to a concrete download URL based on its
 * source kind (GITHUB / CURSEFORGE / URL).
 * <p>
 * CurseForge's official API supports downloading mods programmatically. Mods
 * whose author has disabled third-party downloads return a {@code null} {@code downloadUrl};
 * for those we fall back to the known CDN URL shape
 * ({@code mediafilez.forgecdn.net/files/{fileIdDiv1000}/{fileIdMod1000}/{fileName}});
 * if no such URL can be built the file has to be downloaded manually.
 */
public class DownloadUrlResolver {

	/**
	 * The GitHub and CurseForge lookups build request URLs from these bases. The CDN fallback host
	 * is hard-coded separately in forgeCdnFallback.
	 */
	private static final String GITHUB_API = "https://api.github.com";
	private static final String CF_API = "https://api.curseforge.com";

	private final HttpClientWrapper http;
	private final Settings settings;

	public DownloadUrlResolver(HttpClientWrapper http, Settings settings) {
		this.http = http;
		this.settings = settings;
	}

	/**
	 * Resolve an entry to a plain download URL string.
	 */
	public String resolve(FileEntry entry) throws IOException {
		// A URL entry is returned exactly as stored, with no request made. GITHUB and CURSEFORGE
		// each make one API call, except a GITHUB entry that already carries a url.
		switch (entry.getSource()) {
			case URL:
				return entry.getUrl();
			case GITHUB:
				return resolveGitHub(entry);
			case CURSEFORGE:
				return resolveCurseForge(entry);
			default:
				throw new IOException("Unknown source for " + entry.getTargetPath());
		}
	}

	private String resolveGitHub(FileEntry entry) throws IOException {
		// url already fully qualified
		if (entry.getUrl() != null && !entry.getUrl().isBlank()) {
			return entry.getUrl();
		}
		String url = GITHUB_API + "/repos/" + entry.getRepo() + "/releases/tags/" + urlPart(entry.getTag());
		Map<String, String> headers = HttpClientWrapper.headers(
				"Accept", "application/vnd.github+json",
				"Authorization", bearerOrNull(settings.getGitHubToken()));
		String body;
		try {
			body = http.getString(url, headers);
		} catch (IOException e) {
			throw new IOException("GitHub API request failed for " + entry.getRepo() + "@" + entry.getTag()
					+ ": " + e.getMessage()
					+ " (if you are being rate limited, set a GitHub token in settings)", e);
		} catch (InterruptedException e) {
			// Restore the interrupt flag before converting to IOException, so callers up the stack
			// can still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted resolving GitHub asset", e);
		}
		JsonObject release = JsonParser.parseString(body).getAsJsonObject();
		JsonArray assets = release.getAsJsonArray("assets");
		if (assets != null) {
			for (JsonElement el : assets) {
				JsonObject asset = el.getAsJsonObject();
				// Asset names are matched exactly and case-sensitively. The first asset with that
				// name and a non-null download URL wins.
				if (entry.getAssetName().equals(str(asset, "name"))) {
					String dl = str(asset, "browser_download_url");
					if (dl != null) return dl;
				}
			}
		}
		throw new IOException("GitHub release " + entry.getRepo() + "@" + entry.getTag()
				+ " has no asset named '" + entry.getAssetName() + "'");
	}

	private String resolveCurseForge(FileEntry entry) throws IOException {
		String apiKey = settings.getCurseForgeApiKey();
		// Checked before any request, because the CurseForge API rejects calls without x-api-key.
		if (apiKey == null || apiKey.isBlank()) {
			throw new IOException("Cannot install CurseForge mod '" + entry.getTargetPath()
					+ "': no CurseForge API key set. Add curseForgeApiKey to settings.json "
					+ "(free key at https://console.curseforge.com/).");
		}
		String url = CF_API + "/v1/mods/" + entry.getProjectId() + "/files/" + entry.getFileId();
		Map<String, String> headers = HttpClientWrapper.headers(
				"Accept", "application/json",
				"x-api-key", apiKey);
		String body;
		try {
			body = http.getString(url, headers);
		} catch (IOException e) {
			throw new IOException("CurseForge API request failed for project " + entry.getProjectId()
					+ " file " + entry.getFileId() + ": " + e.getMessage()
					+ " (check the API key is valid)", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted resolving CurseForge file", e);
		}
		JsonObject root = JsonParser.parseString(body).getAsJsonObject();
		JsonObject data = root.getAsJsonObject("data");
		if (data == null) {
			throw new IOException("CurseForge API returned no data for project "
					+ entry.getProjectId() + " file " + entry.getFileId());
		}
		String downloadUrl = str(data, "downloadUrl");
		// A blank downloadUrl is treated the same as a missing one.
		if (downloadUrl != null && !downloadUrl.isBlank()) {
			return downloadUrl;
		}
		// downloadUrl missing — mod author disabled third-party downloads. Fall back to the
		// known CDN URL shape; if none can be built, it's a manual-download case.
		String fallback = forgeCdnFallback(data);
		if (fallback != null) {
			return fallback;
		}
		throw new ManualDownloadRequiredException(entry,
				"CurseForge mod (project " + entry.getProjectId() + ", file " + entry.getFileId()
						+ ") disables third-party downloads and no CDN fallback could be built.");
	}

	/**
	 * Resolve the project's public website URL via /v1/mods/{projectId}. Returns
	 * websiteUrl + "/files/{fileId}" as a best-effort "open the page" URL for a
	 * manual-download message. Returns a generic CurseForge URL if unavailable.
	 */
	public String curseForgePageUrl(FileEntry entry) {
		String generic = "https://www.curseforge.com/minecraft/mc-mods";
		String apiKey = settings.getCurseForgeApiKey();
		// This method never throws. Every missing key, missing id, failed request or malformed
		// response yields the generic listing URL.
		if (apiKey == null || apiKey.isBlank() || entry.getProjectId() == null || entry.getFileId() == null) {
			return generic;
		}
		try {
			String url = CF_API + "/v1/mods/" + entry.getProjectId();
			Map<String, String> headers = HttpClientWrapper.headers(
					"Accept", "application/json",
					"x-api-key", apiKey);
			String body = http.getString(url, headers);
			JsonObject root = JsonParser.parseString(body).getAsJsonObject();
			JsonObject data = root.getAsJsonObject("data");
			if (data == null) return generic;
			JsonObject links = data.getAsJsonObject("links");
			String website = links == null ? null : str(links, "websiteUrl");
			if (website == null || website.isBlank()) return generic;
			// For example, websiteUrl ".../mc-mods/foo/" with fileId 123 gives
			// ".../mc-mods/foo/files/123". The slash is trimmed so no "//" appears.
			return trimTrailingSlash(website) + "/files/" + entry.getFileId();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return generic;
		} catch (RuntimeException | IOException e) {
			return generic;
		}
	}

	private static String trimTrailingSlash(String s) {
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Builds the forgecdn.net CDN file URL for a CurseForge file. The download URL follows
	 * a deterministic pattern based on the file's ID and filename:
	 * <pre>
	 * https://mediafilez.forgecdn.net/files/{fileId/1000}/{fileId%1000}/{fileName}
	 * </pre>
	 * Example for fileId=3567678, fileName="geckolib-1.20.1-4.8.3.jar":
	 * <pre>https://mediafilez.forgecdn.net/files/3567/678/geckolib-1.20.1-4.8.3.jar</pre>
	 * Returns {@code null} if fileId or fileName can't be read from the API response.
	 */
	public static String forgeCdnFallback(JsonObject data) {
		if (data == null || !data.has("id") || !data.has("fileName")) return null;
		long id;
		try {
			// A non-numeric id makes getAsLong throw, and that case returns null rather than
			// failing the resolve.
			id = data.get("id").getAsLong();
		} catch (RuntimeException e) {
			return null;
		}
		String fileName = str(data, "fileName");
		if (fileName == null || fileName.isBlank()) return null;
		long idDiv1000 = id / 1000;
		long idMod1000 = id % 1000;
		// The remainder is zero-padded to three digits. For example, id 4012005 gives "4012/005",
		// not "4012/5".
		return "https://mediafilez.forgecdn.net/files/" + idDiv1000 + "/" +
				String.format("%03d", idMod1000) + "/" + urlPart(fileName);
	}

	// --- small helpers ---

	private static String bearerOrNull(String token) {
		return (token == null || token.isBlank()) ? null : "Bearer " + token;
	}

	private static String str(JsonObject o, String key) {
		// Returns null for an absent key and for an explicit JSON null alike.
		return (o != null && o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
	}

	private static String urlPart(String s) {
		// Only spaces and plus signs are escaped here. Every other character passes through
		// unchanged.
		return s.replace(" ", "%20").replace("+", "%2B");
	}
}

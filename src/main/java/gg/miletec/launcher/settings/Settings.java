package gg.miletec.launcher.settings;

import gg.miletec.launcher.util.AppDirs;
import gg.miletec.launcher.util.PrismInstanceLayout;

import java.nio.file.Paths;

/**
 * Persisted as JSON by SettingsManager. Gson fills fields directly and skips the setters, so the
 * getters re-apply the null and blank rules themselves. The implicit no-arg constructor lets
 * fields missing from an older file keep the initial values below.
 */
public class Settings {
    private int maxRamMb = 4096;
    private String javaPath = "java";
    /**
     * Computed once per instance. A saved file that holds installDir overrides it.
     */
    private String installDir = AppDirs.instanceDir().toString();
    // True once the user has chosen the install folder themselves.
    private boolean customInstallDir = false;
    // Read-only Prism export source. Blank means auto-detect the current platform path.
    private String prismExportDir = "";
    // True once the user explicitly chose/typed the Prism export folder.
    private boolean customPrismExportDir = false;
    public static final String DEFAULT_MANIFEST_URL = "https://launcher.example/pack/manifest.json";
    public static final String DEFAULT_CURSEFORGE_API_KEY = "YOUR_CURSEFORGE_API_KEY";
    private String manifestUrl = DEFAULT_MANIFEST_URL;
    private String curseForgeApiKey = "";
    private String gitHubToken = "";
    private boolean offlineMode = false;
    private String offlineUsername = "RagnarokPlayer";
    // Opt-in pre-release ("test branch"). testKey is the key entered to unlock the pre-release
    // update path; useTestBranch is the opt-in toggle. With no test key the branch is inactive.
    private String testKey = "";
    private boolean useTestBranch = false;

    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; }

    /**
     * An empty, blank or JSON-null name falls back to the same default as the field.
     */
    public String getOfflineUsername() { return offlineUsername != null && !offlineUsername.isBlank() ? offlineUsername : "RagnarokPlayer"; }
    public void setOfflineUsername(String offlineUsername) { this.offlineUsername = offlineUsername; }

    public int getMaxRamMb() { return maxRamMb; }
    public void setMaxRamMb(int maxRamMb) { this.maxRamMb = maxRamMb; }

    public String getJavaPath() { return javaPath; }
    public void setJavaPath(String javaPath) { this.javaPath = javaPath; }

    public String getInstallDir() { return installDir; }
    public void setInstallDir(String installDir) { this.installDir = installDir; }

    /** True when the user has explicitly chosen the install folder. */
    public boolean isCustomInstallDir() { return customInstallDir; }
    public void setCustomInstallDir(boolean customInstallDir) { this.customInstallDir = customInstallDir; }

    /** Raw optional Prism import override; blank means platform auto-detection. */
    public String getPrismExportDir() { return prismExportDir == null ? "" : prismExportDir; }
    public void setPrismExportDir(String prismExportDir) { this.prismExportDir = prismExportDir == null ? "" : prismExportDir; }

    /** True when the user explicitly chose/typed the Prism export folder. */
    public boolean isCustomPrismExportDir() { return customPrismExportDir; }
    public void setCustomPrismExportDir(boolean customPrismExportDir) { this.customPrismExportDir = customPrismExportDir; }

    // Falls back to the built-in default for a null/blank manifest URL.
    public String getManifestUrl() {
        return manifestUrl != null && !manifestUrl.isBlank() ? manifestUrl : DEFAULT_MANIFEST_URL;
    }
    public void setManifestUrl(String manifestUrl) { this.manifestUrl = manifestUrl; }

    // The CurseForge API key. Resolution order: the trimmed Settings value, then the
    // RAGNAROK_CF_API_KEY environment variable, then the built-in default key.
    public String getCurseForgeApiKey() {
        if (curseForgeApiKey != null && !curseForgeApiKey.isBlank()) return curseForgeApiKey.trim();
        // Environment override, useful to inject a real key without rebuilding.
        String env = System.getenv("RAGNAROK_CF_API_KEY");
        if (env != null && !env.isBlank()) return env.trim();
        return DEFAULT_CURSEFORGE_API_KEY;
    }
    public void setCurseForgeApiKey(String curseForgeApiKey) { this.curseForgeApiKey = curseForgeApiKey; }

    // Optional GitHub personal-access token. Empty means anonymous.
    public String getGitHubToken() { return gitHubToken == null ? "" : gitHubToken; }
    public void setGitHubToken(String gitHubToken) { this.gitHubToken = gitHubToken; }

    // The opt-in test-channel key. null -> "" so a settings file without the field never NPEs.
    public String getTestKey() { return testKey == null ? "" : testKey; }
    /**
     * Stores the key verbatim (only null-coalescing). A null/blank/whitespace-only key
     * clears the opt-in {@code useTestBranch} flag, so the update source can never be left
     * pointing at the test channel without a usable key. A non-blank key stores the key only;
     * the opt-in flag is set exclusively by {@link #setUseTestBranch}.
     */
    public void setTestKey(String testKey) {
        // JSON null or a null argument is stored as "". Whitespace is kept as entered.
        this.testKey = testKey == null ? "" : testKey;
        // Clearing the key clears the opt-in flag.
        if (this.testKey.isBlank()) useTestBranch = false;
    }

    public boolean isUseTestBranch() { return useTestBranch; }
    /**
     * Sets the opt-in toggle. Opting in with a blank key is coerced to false: the update
     * source cannot point at the test channel without a stored key.
     */
    public void setUseTestBranch(boolean useTestBranch) {
        this.useTestBranch = useTestBranch && !getTestKey().isBlank();
    }

    /**
     * Whether the opt-in test branch is currently engaged: the opt-in flag AND a non-blank
     * stored key -- the same gate {@link #setUseTestBranch} enforces.
     */
    public boolean isTestBranchActive() { return useTestBranch && !getTestKey().isBlank(); }

    /**
     * The effective install directory. Normal branch: derived from {@link #getInstallDir()}.
     * Test branch (active): derived from the sibling given by {@link #testInstallDirFor}.
     */
    public String getEffectiveInstallDir() {
        String live = getInstallDir();
        // Picks the branch before resolving, so the test branch gets its own sibling tree and
        // never shares the live directory.
        String branchDir = isTestBranchActive() ? testInstallDirFor(live) : live;
        // Resolve to the instance game dir rather than the bare instance root.
        return PrismInstanceLayout.resolveGameDir(Paths.get(branchDir)).toString();
    }

    /**
     * Test-instance directory derivation: strip trailing separator(s) from
     * {@code liveInstallDir} then append {@code "-test"}, so {@code instance} ->
     * {@code instance-test} and {@code /opt/ragnarok/instance} -> {@code /opt/ragnarok/instance-test}.
     * A null/blank live dir yields the bare {@code "instance-test"}.
     */
    public static String testInstallDirFor(String liveInstallDir) {
        // A blank live dir gives a relative path, so it resolves against the working directory.
        if (liveInstallDir == null || liveInstallDir.isBlank()) return "instance-test";
        String s = liveInstallDir;
        // The loop stops at one character, so a bare "/" becomes "/-test" and not "-test". Other
        // whitespace is not trimmed. For example, "C:\\games\\inst\\\\" becomes
        // "C:\\games\\inst-test".
        while (s.length() > 1 && (s.endsWith("/") || s.endsWith("\\"))) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "-test";
    }
}

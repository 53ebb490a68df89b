package gg.miletec.launcher.auth;

/**
 * Fixed settings of the Microsoft -&gt; Xbox Live -&gt; XSTS -&gt; Minecraft sign-in chain:
 * the Azure application, the scope it asks for, the endpoints of each step and the local ports
 * the browser redirect may come back to.
 */
public final class AuthConfig {

    private AuthConfig() {
    }

    /** Azure application (client) id. Placeholder: replace it with the id of your own app registration. */
    public static final String CLIENT_ID = "YOUR_AZURE_CLIENT_ID";

    /** Xbox Live sign-in, plus a refresh token so the session survives restarts. */
    public static final String SCOPE = "XboxLive.signin offline_access";

    private static final String MS_BASE = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    public static final String DEVICE_CODE_URL = MS_BASE + "devicecode";
    public static final String AUTHORIZE_URL = MS_BASE + "authorize";
    public static final String TOKEN_URL = MS_BASE + "token";

    public static final String XBL_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate";
    public static final String XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    /** The relying party an XSTS token must be issued for so Minecraft services accept it. */
    public static final String XSTS_RELYING_PARTY = "rp://api.minecraftservices.com/";

    public static final String MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    public static final String MC_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";

    /**
     * Ports the browser redirect may return to, tried in order; the app registration lists a
     * redirect URI for each of them.
     */
    public static final int[] LOOPBACK_PORTS = {53680, 53681, 53682};

    /** Path of the redirect URI on the loopback server. */
    public static final String REDIRECT_PATH = "/callback";
}

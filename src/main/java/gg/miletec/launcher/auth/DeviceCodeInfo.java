package gg.miletec.launcher.auth;

/**
 * The first leg of the OAuth2 device-code flow against Microsoft.
 *
 * <p>The user enters {@link #getUserCode()} at {@link #getVerificationUri()}, while the
 * token endpoint is polled every {@link #getIntervalSeconds()} seconds using
 * {@link #getDeviceCode()} until either the user finishes signing in or the
 * code expires.</p>
 *
 * <p>Plain data class — no behaviour, just a slot for the parsed fields.</p>
 */
public class DeviceCodeInfo {

    /**
     * No validation happens here. The parser guarantees the first three are non-null and fills the
     * defaults for the two durations.
     */
    private final String deviceCode;
    private final String userCode;
    private final String verificationUri;
    /**
     * Both durations are whole seconds, as received or defaulted by the parser (5 and 900).
     */
    private final int intervalSeconds;
    private final int expiresInSeconds;
    private final String message;

    /**
     * Accepts any values, including nulls. Only message is documented as possibly null.
     */
    public DeviceCodeInfo(String deviceCode,
                          String userCode,
                          String verificationUri,
                          int intervalSeconds,
                          int expiresInSeconds,
                          String message) {
        this.deviceCode = deviceCode;
        this.userCode = userCode;
        this.verificationUri = verificationUri;
        this.intervalSeconds = intervalSeconds;
        this.expiresInSeconds = expiresInSeconds;
        this.message = message;
    }

    /** Opaque device code sent back to the token endpoint while polling. */
    public String getDeviceCode() {
        return deviceCode;
    }

    /** Short user-friendly code like {@code ABCD-1234} for the user to enter in their browser. */
    public String getUserCode() {
        return userCode;
    }

    /** URL the user must visit to enter {@link #getUserCode()} and consent to the app. */
    public String getVerificationUri() {
        return verificationUri;
    }

    /** Minimum seconds to wait between token-poll calls. */
    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    /** Seconds until {@link #getDeviceCode()} expires. */
    public int getExpiresInSeconds() {
        return expiresInSeconds;
    }

    /** Human instructions Microsoft supplies; may be null. */
    public String getMessage() {
        return message;
    }
}

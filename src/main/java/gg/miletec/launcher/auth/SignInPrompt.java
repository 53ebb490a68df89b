package gg.miletec.launcher.auth;

/**
 * What the UI must show while a sign-in waits for the player: either the device code to enter
 * on Microsoft's page, or a notice that the browser was opened for them.
 */
public final class SignInPrompt {

    /** The two ways a sign-in can wait for the player. */
    public enum Kind { DEVICE_CODE, BROWSER }

    private final Kind kind;
    private final DeviceCodeInfo deviceCode;

    private SignInPrompt(Kind kind, DeviceCodeInfo deviceCode) {
        this.kind = kind;
        this.deviceCode = deviceCode;
    }

    /** A prompt showing the given device code and its verification page. */
    public static SignInPrompt deviceCode(DeviceCodeInfo info) {
        return new SignInPrompt(Kind.DEVICE_CODE, info);
    }

    /** A prompt saying the browser has opened at Microsoft's sign-in page. */
    public static SignInPrompt browser() {
        return new SignInPrompt(Kind.BROWSER, null);
    }

    public Kind getKind() {
        return kind;
    }

    /** The device code to show; null for a {@link Kind#BROWSER} prompt. */
    public DeviceCodeInfo getDeviceCode() {
        return deviceCode;
    }
}

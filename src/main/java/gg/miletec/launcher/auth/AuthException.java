package gg.miletec.launcher.auth;

/**
 * A sign-in failure whose message is written to be shown to the player as is. The
 * {@code recoverable} flag tells whether simply trying again may succeed (a malformed or
 * interrupted response) or not (the account itself is refused, e.g. no Minecraft licence).
 */
public class AuthException extends RuntimeException {

    private final boolean recoverable;

    public AuthException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public AuthException(String message, boolean recoverable, Throwable cause) {
        super(message, cause);
        this.recoverable = recoverable;
    }

    /** True when retrying the sign-in may succeed. */
    public boolean isRecoverable() {
        return recoverable;
    }
}

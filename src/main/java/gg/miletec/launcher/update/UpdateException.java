package gg.miletec.launcher.update;

/** A failed launcher update check or download; {@link #getKind()} says which step failed. */
public class UpdateException extends Exception {

    public enum Kind { UNREACHABLE, BAD_DOCUMENT, DOWNLOAD_FAILED, HASH_MISMATCH }

    private final Kind kind;

    public UpdateException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public UpdateException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}

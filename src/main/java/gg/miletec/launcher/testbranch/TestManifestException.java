package gg.miletec.launcher.testbranch;

/** The test manifest could not be had: the key was refused, or the server was not reached. */
public class TestManifestException extends Exception {

    public enum Kind { REJECTED, UNREACHABLE }

    private final Kind kind;

    public TestManifestException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isRejected() {
        return kind == Kind.REJECTED;
    }
}

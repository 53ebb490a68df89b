package gg.miletec.launcher.manifest;

/** Reads the pack manifest. */
public interface ManifestService {

    /** Parses a manifest body; throws a RuntimeException when it is not a manifest. */
    Manifest parse(String json);

    /** Fetches and parses the current manifest. */
    Manifest fetchLatest() throws Exception;
}

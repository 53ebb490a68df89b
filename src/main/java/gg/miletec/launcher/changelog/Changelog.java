package gg.miletec.launcher.changelog;

import java.util.ArrayList;
import java.util.List;

/**
 * GSON model of {@code changelog.json}, the document beside the live manifest:
 * <pre>
 * { "entries": [ { "version": "1.2.0", "date": "2026-05-01", "changes": [ "...", "..." ] } ] }
 * </pre>
 * Entries keep the document's order; the panel treats the first ones as the most recent.
 */
public class Changelog {
    private List<ChangelogEntry> entries;

    /** The entries in document order; empty, never null. */
    public List<ChangelogEntry> getEntries() {
        if (entries == null) entries = new ArrayList<>();
        return entries;
    }

    /** One release: its version, date and the lines that describe it. */
    public static class ChangelogEntry {
        private String version;
        private String date;
        private List<String> changes;

        public String getVersion() { return version; }
        public String getDate() { return date; }

        /** The change lines; empty, never null. */
        public List<String> getChanges() {
            if (changes == null) changes = new ArrayList<>();
            return changes;
        }
    }
}

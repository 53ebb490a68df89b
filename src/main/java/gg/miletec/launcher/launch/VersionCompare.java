package gg.miletec.launcher.launch;

/**
 * Numeric-aware version ordering: {@code 1.10 > 1.9}, {@code 2.0.1 > 2.0}, {@code 1.0 == 1.0.0}.
 * Parts are split on {@code . - _ +}; two numeric parts compare as numbers, a numeric part ranks
 * above a text part ({@code 1.0 > 1.0-beta}), and text parts compare case-insensitively.
 */
public final class VersionCompare {

    private VersionCompare() {
    }

    /** Negative, zero or positive as {@code a} is older than, equal to or newer than {@code b}. */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.trim().split("[.\\-_+]");
        String[] pb = b.trim().split("[.\\-_+]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so trailing zeros don't make a version newer.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = comparePart(x, y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int comparePart(String x, String y) {
        boolean nx = isNumber(x);
        boolean ny = isNumber(y);
        if (nx && ny) {
            String sx = stripZeros(x);
            String sy = stripZeros(y);
            // Equal-length digit strings order lexically; a longer one is the larger number.
            return sx.length() != sy.length() ? Integer.compare(sx.length(), sy.length()) : Integer.signum(sx.compareTo(sy));
        }
        if (nx != ny) {
            return nx ? 1 : -1;
        }
        return Integer.signum(x.compareToIgnoreCase(y));
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static String stripZeros(String s) {
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }
}

package com.fenverio.endoscope.utils;

/**
 * String helpers for the values the board and the Wi-Fi scan hand over (IP addresses, SSIDs, the
 * board's customer id): these come as C strings that may carry NUL padding, line ends or blanks.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Drops control characters (NUL padding, line ends); with trim also the surrounding blanks.
     * null stays null.
     */
    public static String sanitize(String s, boolean trim) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs go too:
            // "ab\0\0\n" gives "ab".
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        // trim also drops spaces and anything else up to U+0020 at either end.
        return trim ? sb.toString().trim() : sb.toString();
    }

    /** The value as it is compared and sent: no control characters, no surrounding blanks. */
    public static String normalize(String s) {
        return sanitize(s, true);
    }

    public static String normalizeIp(String ip) {
        return normalize(ip);
    }

    public static String normalizeSsid(String ssid) {
        return normalize(ssid);
    }

    public static String formatHost(String host) {
        return normalize(host);
    }

    /** The board address as NativeUpgrade takes it. */
    public static String encodeId(String ip) {
        return normalize(ip);
    }
}

package com.fensalor.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL path helpers.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    /**
     * Decodes the %XX escapes of a URL path into characters (the escaped bytes are read as
     * UTF-8). '+' is left as is; a '%' not followed by two hex digits is kept literally.
     */
    public static String decode(String s) {
        // Returns the same instance when there is nothing to decode, and null for null.
        if (s == null || s.indexOf('%') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // i + 2 < n requires both hex digits to lie inside the string, so a trailing "%4" is
            // copied literally.
            if (c == '%' && i + 2 < n && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.reset();
                // A run of escapes is gathered before decoding so a multi-byte sequence becomes
                // one character: "%C3%A9" gives "é".
                while (i + 2 < n && s.charAt(i) == '%'
                        && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                    bytes.write((hex(s.charAt(i + 1)) << 4) | hex(s.charAt(i + 2)));
                    i += 3;
                }
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}

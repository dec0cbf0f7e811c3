package com.fensalor.util;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers for HTTP headers and URIs.
 */
public final class StringUtils {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers;
     * Locale.US fixes the English day and month names.
     */
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                         .withZone(ZoneOffset.UTC);

    /** Characters allowed in a URI besides letters and digits (RFC 3986 plus '%'). */
    private static final String URI_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

    private StringUtils() {
    }

    /**
     * Percent-encodes (as UTF-8) every character that may not appear in a URI, such as spaces,
     * quotes and non-ASCII characters; existing escapes are kept.
     */
    public static String escapeURI(String uri) {
        // The builder is made only at the first character to escape; a URI needing none is
        // returned as the same instance.
        StringBuilder sb = null;
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            // The ASCII test comes first because isLetterOrDigit also accepts letters such as 'é',
            // which must be escaped.
            boolean ok = c < 0x80 && (Character.isLetterOrDigit(c) || URI_CHARS.indexOf(c) >= 0);
            if (ok) {
                if (sb != null)
                    sb.append(c);
                continue;
            }
            if (sb == null)
                sb = new StringBuilder(uri.length() + 16).append(uri, 0, i);
            // A surrogate pair is encoded as one code point: U+1F600 gives "%F0%9F%98%80"; a space
            // gives "%20".
            int end = Character.isHighSurrogate(c) && i + 1 < uri.length() ? i + 2 : i + 1;
            for (byte b : uri.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                // b is signed, so each half is masked to 0 to 15 before becoming an upper-case hex
                // digit.
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                  .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
            // Set to the last consumed char; the loop's i++ then moves past a surrogate pair.
            i = end - 1;
        }
        return sb == null ? uri : sb.toString();
    }

    /**
     * ETag from a resource's length and modification time: "len-time" when strong, W/"len-time"
     * otherwise.
     */
    public static String makeETag(long length, long lastModified, boolean strong) {
        // Length 512 and time 1000 give "512-1000" in quotes, or W/"512-1000" when weak.
        String tag = "\"" + length + "-" + lastModified + "\"";
        return strong ? tag : "W/" + tag;
    }

    /** RFC 1123 date as used in HTTP headers, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static String makeLastModifiedHttp(Date date) {
        return HTTP_DATE.format(date.toInstant());
    }

    public static int slashCount(String s) {
        int n = 0;
        // Counts every '/': "/a/b/" gives 3, a string without '/' gives 0.
        for (int i = s.indexOf('/'); i >= 0; i = s.indexOf('/', i + 1))
            n++;
        return n;
    }
}

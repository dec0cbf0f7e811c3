package com.fensalor.web.http;

import com.fensalor.util.ConcurrentDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP date formatting and parsing with caches: the current date string is rebuilt at most once
 * a second, and formatted and parsed values are remembered (the caches are emptied when full).
 */
public final class FastHttpDateFormat {

    /**
     * Bound on each cache. A cache is emptied when it already holds more than this many entries,
     * so it can reach one more entry before the clear.
     */
    private static final int CACHE_SIZE = 1000;

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** RFC 1123, RFC 1036 and ANSI C asctime formats, in the order they are tried. */
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own set. Locale.US keeps the
     * day and month names in English whatever the default locale is.
     */
    private static final ThreadLocal<DateFormat[]> PARSE_FORMATS = new ThreadLocal<DateFormat[]>() {
        @Override
        protected DateFormat[] initialValue() {
            DateFormat[] f = new DateFormat[PATTERNS.length];
            for (int i = 0; i < f.length; i++) {
                f[i] = new SimpleDateFormat(PATTERNS[i], Locale.US);
                f[i].setTimeZone(GMT);
            }
            return f;
        }
    };

    private static final ConcurrentDateFormat currentFormat = new ConcurrentDateFormat();

    private static final ConcurrentHashMap<Long, String> formatCache = new ConcurrentHashMap<Long, String>();

    private static final ConcurrentHashMap<String, Long> parseCache = new ConcurrentHashMap<String, Long>();

    private FastHttpDateFormat() {
    }

    /**
     * Returns the current time as an HTTP date; the string changes once a second.
     */
    public static String getCurrentDate() {
        return currentFormat.format(System.currentTimeMillis(),
                                    ConcurrentDateFormat.HTTP_DATE_FORMAT_HOLDER.get());
    }

    /**
     * Formats a time (to whole seconds) with the given format, or as an RFC 1123 date when the
     * format is null.
     */
    public static String formatDate(long value, DateFormat threadLocalFormat) {
        // floorDiv rounds toward negative infinity, so -1500 ms becomes -2000 rather than -1000.
        // All times within one second share one cache key.
        long seconds = Math.floorDiv(value, 1000L) * 1000L;
        // A format given by the caller skips the cache, since its output may differ from the RFC
        // 1123 form.
        if (threadLocalFormat != null) {
            return threadLocalFormat.format(new Date(seconds));
        }
        Long key = Long.valueOf(seconds);
        String s = formatCache.get(key);
        if (s == null) {
            s = ConcurrentDateFormat.HTTP_DATE_FORMAT_HOLDER.get().format(new Date(seconds));
            if (formatCache.size() > CACHE_SIZE) formatCache.clear();
            formatCache.put(key, s);
        }
        return s;
    }

    /**
     * Parses an HTTP date in any of the three HTTP formats, trying the given formats instead when
     * they are not null. Returns -1 when the value cannot be parsed.
     */
    public static long parseDate(String value, DateFormat[] threadLocalFormats) {
        if (value == null) {
            return -1L;
        }
        Long cached = parseCache.get(value);
        if (cached != null) {
            return cached.longValue();
        }
        DateFormat[] formats = threadLocalFormats != null ? threadLocalFormats : PARSE_FORMATS.get();
        for (DateFormat f : formats) {
            try {
                long t = f.parse(value).getTime();
                // Only results of the default formats are cached, because the same string may
                // parse differently with other formats.
                if (threadLocalFormats == null) {
                    if (parseCache.size() > CACHE_SIZE) parseCache.clear();
                    parseCache.put(value, Long.valueOf(t));
                }
                return t;
            } catch (ParseException ex) {
                // try the next format
            }
        }
        // Reached when no format accepts the value. Nothing is cached for it, so it is parsed
        // again next time.
        return -1L;
    }
}

package com.fensalor.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times to whole seconds for many threads at once. The text of the last second formatted
 * is kept, so calls within the same second do no formatting. An instance must always be given
 * formats of the same pattern; each thread passes its own DateFormat, since DateFormat is not
 * thread-safe.
 */
public class ConcurrentDateFormat {
    /**
     * The HTTP date format (RFC 1123, GMT), one instance per thread.
     */
    public static final ThreadLocal<DateFormat> HTTP_DATE_FORMAT_HOLDER = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    private static final class Entry {
        final long second;
        final String text;

        Entry(long second, String text) {
            this.second = second;
            this.text = text;
        }
    }

    /**
     * The second and its text are published together in one immutable Entry, so a reader never
     * pairs one second with another second's text.
     */
    private volatile Entry last;

    public String format(long millis, DateFormat format) {
        // floorDiv puts times before 1970 in the right second: -1 ms falls in second -1, not 0.
        long second = Math.floorDiv(millis, 1000L);
        Entry e = last;
        if (e != null && e.second == second)
            return e.text;
        String text = format.format(new Date(millis));
        // Racing threads may each format and overwrite. Their texts for one second are equal, so
        // either result is correct.
        last = new Entry(second, text);
        return text;
    }
}

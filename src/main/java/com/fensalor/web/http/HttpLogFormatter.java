/*
 * Turns HTTP request log records into one access-log line each, driven by a pattern of percent
 * codes. The constructor keeps the given pattern or a default, and parseFormat reduces it to one
 * code letter per percent sign. format then walks those letters in order, appending the matching
 * record field and usually a trailing space, and ends the line with the platform line separator.
 * Timestamps use a per-thread SimpleDateFormat whose pattern the static initializer builds once
 * from the default time zone.
 */
package com.fensalor.web.http;

import com.fensalor.util.ConcurrentDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class HttpLogFormatter extends Formatter
{
    private static final ConcurrentDateFormat DATE_FORMAT = new ConcurrentDateFormat();

    /**
     * One buffer is reused for every line, which is why format is synchronized and clears it
     * first.
     */
    private StringBuffer sb = new StringBuffer(256);

    /**
     * Default pattern: remote address, a dash, user, time, request line, status and bytes.
     */
    private String format = "%a %l %u %t %r %s %b";

    private char[] symbols;

    private static final String LINE_SEP;

    /**
     * Date pattern for DATE_FORMAT_HOLDER; the static block below fills it in during class
     * initialization, before any thread can ask the holder for a formatter.
     */
    private static String formatStr = "";

    static {
        {
            // The raw offset leaves out daylight saving, so the suffix is fixed once the class is
            // loaded.
            TimeZone tz = TimeZone.getDefault();
            // Raw offset in milliseconds becomes whole minutes, then hours times 100 plus minutes,
            // so UTC+8 (28800000 ms) becomes 800, UTC-5 becomes -500 and UTC+5:30 becomes 530.
            int rawOffset = tz.getRawOffset() / 60000;
            rawOffset = rawOffset / 60 * 100 + rawOffset % 60;
            String offset = "";
            // The sign is kept apart and the magnitude is padded, e.g. UTC-3:30 is -210 minutes,
            // becomes -330 and ends as "-0330".
            if (rawOffset < 0) {
                offset = "-";
                rawOffset = -rawOffset;
            } else {
                offset = "+";
            }
            // Pads to four digits, so 800 becomes "+0800" and 0 becomes "+0000".
            offset += String.format(Locale.ENGLISH, "%04d", rawOffset);
            formatStr = "dd/MMM/yyyy:HH:mm:ss " + offset;
        }

        LINE_SEP = System.getProperty("line.separator");
    }

    /**
     * SimpleDateFormat keeps mutable state, so each logging thread gets its own instance, built on
     * first get from formatStr.
     */
    public static final ThreadLocal<DateFormat> DATE_FORMAT_HOLDER = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(HttpLogFormatter.formatStr, Locale.ENGLISH);
        }
    };

    public HttpLogFormatter(String format) {
        super();
        if (format != null && format.trim().length() > 0){
        	this.format = format;
        }
        parseFormat();
    }

    /**
     * Splitting on percent signs and taking each token's first character keeps only the code
     * letters and drops literal text after them. When the letter r occurs anywhere after the first
     * character, %m, %U, %q and %H become spaces so those request-line parts are not printed
     * twice; e.g. "%a %m %r" becomes "%a   %r" and yields only a and r.
     */
    private void parseFormat() {
        if (format.indexOf('r') > 0) {
            format = format.replaceAll("%m", " ");
            format = format.replaceAll("%U", " ");
            format = format.replaceAll("%q", " ");
            format = format.replaceAll("%H", " ");
        }
        StringTokenizer tokenizer = new StringTokenizer(format, "%");
        symbols = new char[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String symbol = tokenizer.nextToken();
            symbols[i++] = symbol.charAt(0);
        }
    }

    /**
     * Only HttpLogRecord can be formatted; any other LogRecord fails the cast with
     * ClassCastException. Letters without a case produce no output.
     */
    public synchronized String format(LogRecord r) {
        HttpLogRecord record = (HttpLogRecord) r;
        sb.setLength(0);
        int i = 0;
        while (i < symbols.length) {
            char symbol = symbols[i++];
            switch (symbol) {
                case 'a':
                    sb.append(record.getRemoteAddr()).append(' ');
                    break;
                case 'A':
                    sb.append(record.getLocalAddr()).append(' ');
                    break;
                // A zero or negative length prints "-"; 'B' below prints 0 for an empty body and
                // "-" only for a negative length.
                case 'b':
                    sb.append(record.getContentLength() > 0 ? record
                            .getContentLength() : "-").append(' ');
                    break;
                case 'B'://非W3C，自定义
                    sb.append(record.getContentLength() >= 0 ? record
                            .getContentLength() : "-").append(' ');
                    break;
                case 'g'://自定义
                    sb.append('"').append(record.getUserAgent()).append("\" ");
                    break;
                case 'D'://非W3C，自定义
                    // Non-positive times print "-"; 1250 prints "1250ms".
                    if (record.getResponseTime() > 0)
                        sb.append((record.getResponseTime())).append("ms");
                    else
                        sb.append('-');
                    sb.append(' ');
                    break;
                case 'H':
                    sb.append(record.getProtocol()).append(' ');
                    break;
                case 'l':
                    sb.append("- ");
                    break;
                case 'm':
                    sb.append(record.getHttpMethod()).append(' ');
                    break;
                case 'p':
                    sb.append(record.getLocalPort()).append(' ');
                    break;
                case 'q':
                    // With no query string nothing is appended, not even the trailing space.
                    if (record.getQueryString() != null) {
                        sb.append('?').append(record.getQueryString()).append(
                                ' ');
                    }
                    break;
                case 'R':
                    if (record.getReferer() != null)
                        sb.append('"').append(record.getReferer()).append('"');
                    else
                        sb.append('-');
                    sb.append(' ');
                    break;
                // Quoted request line of method, URI, optional ?query and protocol, e.g. "GET
                // /a?x=1 HTTP/1.1".
                case 'r':
                    sb.append('"');
                    sb.append(record.getHttpMethod()).append(' ');
                    sb.append(record.getRequestURI());
                    if (record.getQueryString() != null) {
                        sb.append('?').append(record.getQueryString());
                    }
                    sb.append(' ');
                    sb.append(record.getProtocol()).append("\" ");
                    break;
                case 'S':
                    sb.append(record.getSessionId() == null ? "-" : record
                            .getSessionId()).append(' ');
                    break;
                case 's':
                    sb.append(
                            record.getResponseStatus() > 0 ? record
                                    .getResponseStatus() : "-").append(' ');
                    break;
                case 't':
                    sb.append('[');
                    // The record's millis are formatted through the calling thread's own
                    // DateFormat from DATE_FORMAT_HOLDER.
                    sb.append(DATE_FORMAT.format(record.getMillis(),
                            DATE_FORMAT_HOLDER.get()));
                    sb.append("] ");
                    break;
                case 'T'://非W3C，自定义
                    // Whole seconds by integer division, so 2500 ms prints "2s" and anything under
                    // 1000 ms prints "-".
                    if (record.getResponseTime() / 1000 > 0)
                        sb
                                .append((record.getResponseTime() / 1000))
                                .append("s");
                    else
                        sb.append('-');
                    sb.append(' ');
                    break;
                case 'U':
                    sb.append(record.getRequestURI()).append(' ');
                    break;
                case 'u':
                    sb.append(record.getRemoteUser() == null ? "-" : record
                            .getRemoteUser()).append(' ');
                    break;
                case 'v':
                    sb.append(record.getLocalName()).append(' ');
                    break;
            }
        }
        sb.append(LINE_SEP);
        return sb.toString();
    }
}

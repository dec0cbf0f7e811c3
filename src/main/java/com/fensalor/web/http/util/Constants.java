package com.fensalor.web.http.util;

/**
 * Byte constants of the HTTP wire format.
 */
public final class Constants {

    public static final byte[] CRLF_BYTES = {'\r', '\n'};

    /** The status line of a plain 200 answer. */
    public static final byte[] COMMON_HEADER_LINE_BYTES = ascii("HTTP/1.1 200 OK\r\n");

    /** The status code 304, written after "HTTP/1.1 ". */
    public static final byte[] _304_BYTES = ascii("304");

    /**
     * HTTP_TOKEN_CHAR[c] is true when the US-ASCII char c may appear in a token (RFC 7230
     * tchar: letters, digits and !#$%&'*+-.^_`|~).
     */
    public static final boolean[] HTTP_TOKEN_CHAR = new boolean[128];

    static {
        // Indexes are US-ASCII codes. Chars of 128 or more are outside the table, so callers must
        // check the range first.
        for (int c = '0'; c <= '9'; c++) HTTP_TOKEN_CHAR[c] = true;
        for (int c = 'a'; c <= 'z'; c++) HTTP_TOKEN_CHAR[c] = true;
        for (int c = 'A'; c <= 'Z'; c++) HTTP_TOKEN_CHAR[c] = true;
        for (char c : "!#$%&'*+-.^_`|~".toCharArray()) HTTP_TOKEN_CHAR[c] = true;
    }

    private Constants() {
    }

    /**
     * Keeps the low 8 bits of each char, which is exact for US-ASCII text.
     */
    private static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        return b;
    }
}

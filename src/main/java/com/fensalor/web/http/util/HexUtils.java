package com.fensalor.web.http.util;

/**
 * Hex digit helpers.
 */
public final class HexUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /**
     * Returns the value of the hex digit ch (0-9, a-f, A-F), or -1 for any other char.
     */
    public static int getDec(int ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
        if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
        return -1;
    }

    /**
     * Writes the lower-case hex form of value (no leading zeros) into b at off and returns the
     * number of digits written.
     */
    public static int toHex(int value, byte[] b, int off) {
        int digits = 1;
        // Counts the hex digits; 0 gives one digit. The shift is unsigned, so -1 gives 8 digits.
        for (int v = value >>> 4; v != 0; v >>>= 4) digits++;
        for (int i = digits - 1; i >= 0; i--) {
            // Fills from the last digit back. Example: 255 writes "ff" and returns 2.
            b[off + i] = (byte) HEX[value & 0xf];
            value >>>= 4;
        }
        return digits;
    }
}

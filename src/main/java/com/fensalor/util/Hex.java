package com.fensalor.util;

/**
 * Hexadecimal text form of byte arrays.
 */
public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static String toHexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask is needed because a byte is sign-extended: (byte) 0xab >> 4 is negative,
            // and masking gives 0xa, so the output is "ab".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Parses pairs of hex digits (either case).
     *
     * @throws IllegalArgumentException for an odd length or a non-hex character
     */
    public static byte[] fromHexString(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd length hex string");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not a hex string: " + s);
            // For "Ab": hi = 10 and lo = 11, giving (byte) 0xab, which is -85.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}

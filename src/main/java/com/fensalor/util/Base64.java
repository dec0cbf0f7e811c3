package com.fensalor.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text encoding (RFC 4648 alphabet). Decoding skips characters outside the alphabet, such
 * as line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        // Standard alphabet, with padding and without line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * Same MIME decoding as decode(String), applied to the bytes.
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** Same as decode(byte[]); looked up by reflection, so it must stay public static. */
    public static byte[] decodeBase64(byte[] data) {
        return decode(data);
    }
}

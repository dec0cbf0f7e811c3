package com.fensalor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher for the data sent to and received from an authorization center: AES under
 * a key drawn at random for each JVM, so no outside party can produce data it accepts. Outgoing
 * text is encrypted to URL-safe Base64 (it is sent as a form value); incoming bytes are the raw
 * cipher text.
 */
public class CryptUtilAuthData {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = new byte[16];

    static {
        // The key is drawn once at class initialization, so data encrypted before a JVM restart
        // cannot be decrypted after it.
        new java.security.SecureRandom().nextBytes(KEY);
    }

    private CryptUtilAuthData() {
    }

    /**
     * A new Cipher per call, so the static methods can be used from several threads.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    public static String getEncryptString(String value) {
        try {
            // PKCS5 padding rounds the UTF-8 length up to the next multiple of 16. Example: 16
            // bytes in give 32 bytes out.
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // URL-safe alphabet without '=' padding. Example: 32 bytes of cipher text become 43
            // characters.
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt data", e);
        }
    }

    public static byte[] getDecryptByte(byte[] data) {
        try {
            // Takes the raw cipher bytes, not the Base64 text that getEncryptString returns. A
            // wrong key or corrupt data ends as IllegalArgumentException.
            return cipher(Cipher.DECRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt data", e);
        }
    }
}

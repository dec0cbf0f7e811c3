package com.fensalor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts configuration values (data source URL, user and password, realm settings) so that
 * they are not stored as plain text. A value is encrypted with AES/GCM under the key below and a
 * fresh random IV; the result is the Base64 text of IV followed by the cipher text, so the same
 * value encrypts differently each time and every form decrypts back to it.
 */
public class CryptUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM takes a 12-byte IV directly. A key must never see the same IV twice, hence a fresh
     * random IV for each value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a full 16-byte tag. Example: a 5-byte value gives 12 + 5 + 16 = 33 bytes,
     * which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final byte[] KEY = {
        -20, -118, -56, -94, -98, -111, 71, 32, 126, -128, -94, 50, -108, -119, 11, -87 };

    private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    private final SecureRandom random = new SecureRandom();

    public String getEncryptString(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // A new Cipher per call, since Cipher instances must not be shared between threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return java.util.Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt value", e);
        }
    }

    /**
     * @throws IllegalArgumentException if the text was not made by getEncryptString
     */
    public String getDecryptString(String value) {
        try {
            // trim drops surrounding whitespace such as a trailing newline. The basic decoder
            // rejects inner line breaks with IllegalArgumentException.
            byte[] in = java.util.Base64.getDecoder().decode(value.trim());
            // Input this short cannot hold any cipher text. Input shorter than the IV plus the
            // 16-byte tag fails in doFinal instead.
            if (in.length <= IV_LENGTH)
                throw new IllegalArgumentException("Not an encrypted value");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // GCM checks the tag before returning any text. A changed byte fails with
            // AEADBadTagException, as does a value encrypted under another key.
            byte[] data = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt value", e);
        }
    }
}

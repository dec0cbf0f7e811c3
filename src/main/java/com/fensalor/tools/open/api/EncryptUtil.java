/*
 * Helpers for the Open API logon: encrypt turns text into Base64 cipher text and decrypt reverses
 * it, each building a fresh cipher from the same key and IV.
 */
package com.fensalor.tools.open.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding over the UTF-8 bytes of a 16-character key and IV; the cipher text
 * travels as Base64.
 */
public class EncryptUtil {

    public static String encrypt(String data, String key, String iv) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String data, String key, String iv) throws Exception {
        // Input that is not valid Base64 throws IllegalArgumentException before any decryption.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(data));
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * AES needs a 16-, 24- or 32-byte key and a 16-byte IV, so a 16-character ASCII key gives
     * AES-128 and other lengths make init throw.
     */
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}

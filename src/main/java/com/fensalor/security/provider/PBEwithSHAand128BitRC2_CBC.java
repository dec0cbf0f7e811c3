/*
 * Runs the PKCS #12 SHA-1 / 128-bit RC2-CBC password cipher. It derives an RC2 key and an IV from
 * the password and PBE parameters, then uses RC2 in CBC mode with PKCS #5 padding.
 */
package com.fensalor.security.provider;

import com.fensalor.security.pkcs.PKCS12;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS #12 pbeWithSHAAnd128BitRC2-CBC (the cipher FileEncrypt uses).
 */
public final class PBEwithSHAand128BitRC2_CBC extends PBECipher {
    public PBEwithSHAand128BitRC2_CBC() {
        try {
            cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
            // "SHA" is the standard name for SHA-1. A missing algorithm leaves the class unusable,
            // so it surfaces as an InternalError.
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new InternalError(e.getMessage());
        }
    }

    protected void engineInit(
        int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // id 1: key material, id 2: initialization vector
        byte[] keyBytes = PKCS12.generateKey(1, key, params, md, 128);
        // 64 lines up with the 8-byte RC2 block that a CBC IV must fill, and 128 with the
        // effective key bits given to RC2ParameterSpec.
        byte[] iv = PKCS12.generateKey(2, key, params, md, 64);
        cipher.init(opmode, new SecretKeySpec(keyBytes, "RC2"), new RC2ParameterSpec(128, iv), random);
    }
}

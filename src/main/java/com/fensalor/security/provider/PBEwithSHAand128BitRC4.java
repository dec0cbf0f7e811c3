/*
 * Password-based RC4: the key and parameters go through PKCS12.generateKey with SHA and id 1 to
 * produce key material. That material is wrapped as a raw "RC4" key for the inner cipher, and the
 * constructor turns lookup failures into InternalError.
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
import javax.crypto.SecretKey;

/**
 * PBEwithSHAand128BitRC4
 */
public final class PBEwithSHAand128BitRC4 extends PBECipher {
    public PBEwithSHAand128BitRC4() {
        try {
            cipher = Cipher.getInstance("RC4");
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
	// id 1: key material
	byte[] keyBytes = PKCS12.generateKey(
	    1, key, params, md, 128);
	// RC4 takes no IV, so no second derivation is made and init receives only the key and random.
	SecretKey rc4Key = new RawSecretKey("RC4", keyBytes);
        cipher.init(opmode, rc4Key, random);
    }
}

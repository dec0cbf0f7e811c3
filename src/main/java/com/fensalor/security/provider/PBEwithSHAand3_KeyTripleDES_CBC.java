/*
 * Password-based triple DES in CBC mode: PKCS12.generateKey with SHA derives key material under id
 * 1 and an IV under id 2 from the same key and parameters. These initialize an inner
 * DESede/CBC/PKCS5Padding cipher, and lookup failures in the constructor become InternalError.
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
import javax.crypto.spec.IvParameterSpec;

/**
 * PBEwithSHAand3_KeyTripleDES_CBC
 */
public final class PBEwithSHAand3_KeyTripleDES_CBC extends PBECipher {
    public PBEwithSHAand3_KeyTripleDES_CBC() {
        try {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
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
	    1, key, params, md, 3*64);

	// id 2: initialization vector
	byte[] ivBytes = PKCS12.generateKey(
	    2, key, params, md, 64);

	// The key bytes and IV bytes come from two calls that differ only in id and requested length,
	// and they are wrapped here as returned.
	DESedeSecretKey desedeKey = new DESedeSecretKey(keyBytes);
	AlgorithmParameterSpec desedeParams = new IvParameterSpec(ivBytes);
        cipher.init(opmode, desedeKey, desedeParams);
    }
}

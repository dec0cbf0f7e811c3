/*
 * Derives a DES key and IV from a PBE key and salt by repeated MD5, then uses them to initialize
 * an inner DES/CBC/PKCS5Padding cipher. The constructor stores that cipher and MD5 in the cipher
 * and md fields and turns lookup failures into InternalError.
 */
package com.fensalor.security.provider;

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
import javax.crypto.spec.PBEParameterSpec;

public class PBEwithMD5andDES_CBC extends PBECipher {

    public PBEwithMD5andDES_CBC() {
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new InternalError(e.getMessage());
        }
    }

    protected void engineInit(
        int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!key.getAlgorithm().equals("PBE")) {
            throw new InvalidKeyException("not a PBE key");
        }
        if (!(params instanceof PBEParameterSpec)) {
            throw new InvalidKeyException("not a PBE parameters");
        }
        byte[] passwordBytes = key.getEncoded();

        // keep only the low byte of each password char
        byte[] pass = new byte[passwordBytes.length / 2];
        // Taking every odd-indexed byte drops the high byte of each char from PBESecretKey's
        // encoding, so 00 61 00 62 for "ab" becomes 61 62.
        for (int i = 0; i < pass.length; i++) {
            pass[i] = passwordBytes[i * 2 + 1];
        }
        byte[] salt = ((PBEParameterSpec) params).getSalt();
        int ic = ((PBEParameterSpec) params).getIterationCount();

        // concatenate the salt and the password
        byte[] data = new byte[pass.length + salt.length];
        System.arraycopy(pass, 0, data, 0, pass.length);
        System.arraycopy(salt, 0, data, pass.length, salt.length);

        // fold-in the password and salt ic times
        for (int i = 0; i < ic; i++) {
            // The first pass hashes the password followed by the salt, and each later pass hashes
            // the previous 16-byte digest. digest() resets md between passes.
            md.update(data);
            data = md.digest();
        }
        // take the leftmost 8 bytes as the key
        byte[] keyBytes = new byte[8];
        // MD5 yields 16 bytes, so the key here and the IV below take separate halves.
        System.arraycopy(data, 0, keyBytes, 0, 8);
        DESSecretKey desKey = new DESSecretKey(keyBytes);

        // take the rightmost 8 bytes as the initialization vector
        byte[] iv = new byte[8];
        System.arraycopy(data, data.length - 8, iv, 0, 8);
        AlgorithmParameterSpec desParams = new IvParameterSpec(iv);

        // opmode and random are passed to the DES cipher unchanged.
        cipher.init(opmode, desKey, desParams, random);
    }
}

/*
 * Computes HMAC over a MessageDigest whose name, block size and reported MAC length are fixed by
 * subclasses. engineInit turns the key into inner and outer padded keys and primes the digest with
 * the inner one. Updates go straight into the digest. engineDoFinal hashes the inner result under
 * the outer key, and init must come before update, doFinal or reset.
 */
package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * HMAC over an arbitrary message digest
 */
public abstract class HMAC extends MacSpi {
    private static final byte IPAD = 0x36;
    private static final byte OPAD = 0x5C;

    private MessageDigest md;
    private int blockSize;
    private int macLength;
    /**
     * These hold the key padded to blockSize and XORed with IPAD and OPAD respectively; init sets
     * them and reset and doFinal reuse them.
     */
    private byte[] iiv, oiv;

    protected HMAC(String mdAlgName, int blockSize, int macLength) {
        try {
            this.md = MessageDigest.getInstance(mdAlgName);
            this.blockSize = blockSize;
            this.macLength = macLength;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MessageDigest " + mdAlgName + " not found");
        }
    }

    protected HMAC(MessageDigest md, int blockSize, int macLength) {
        this.md = md;
        this.blockSize = blockSize;
        this.macLength = macLength;
    }

    protected int engineGetMacLength() {
        return macLength;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] keyBytes = key.getEncoded();
        // A key longer than one block is replaced by its digest. Shorter keys are zero-filled up
        // to blockSize by the new arrays, so a 20-byte key under MD5 leaves 44 bytes that become
        // plain 0x36 and 0x5C.
        if (keyBytes.length > blockSize) { // hash key
            md.reset();
            keyBytes = md.digest(keyBytes);
        }
	iiv = new byte[blockSize];
	oiv = new byte[blockSize];
	System.arraycopy(keyBytes, 0, iiv, 0, keyBytes.length);
	System.arraycopy(keyBytes, 0, oiv, 0, keyBytes.length);
	for (int i = 0; i < blockSize; i++) {
	    iiv[i] ^= IPAD;
	    oiv[i] ^= OPAD;
	}
	md.reset();
	md.update(iiv);
    }

    protected void engineUpdate(byte input) {
        md.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    protected byte[] engineDoFinal() {
	byte[] tmp = md.digest();
	md.reset();
	md.update(oiv);
	md.update(tmp);
	// md.digest() resets md, so the update of iiv that follows starts the next message's inner
	// hash with the same key.
	tmp = md.digest();
	md.update(iiv);
	return tmp;
    }

    protected void engineReset() {
        md.reset();
	md.update(iiv);
    }

    public Object clone() throws CloneNotSupportedException {
        HMAC that = (HMAC) super.clone();
	that.md = (MessageDigest) md.clone();
	that.blockSize = blockSize;
	that.macLength = macLength;
	that.iiv = iiv.clone();
	that.oiv = oiv.clone();
	return that;
    }
}

/*
 * Makes raw RSA signatures from an RSA Cipher, with no digest or padding of its own. An init call
 * sets the cipher's direction and starts a new byte buffer, so it must come before any update.
 * Signing runs the buffered bytes through the private key in encrypt mode. Verifying runs the
 * signature through the public key in decrypt mode and compares the result with the buffered
 * bytes.
 */
package com.fensalor.security.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class RawRSASignature extends SignatureSpi {

    private Cipher rsa;

    // The Raw RSA Signature stores into here
    private ByteArrayOutputStream bos;

    public RawRSASignature () throws NoSuchAlgorithmException {
	try {
	    // A padding failure from the lookup is rethrown as NoSuchAlgorithmException, the one
	    // checked exception the constructor declares.
	    rsa = Cipher.getInstance ("RSA");
	} catch (NoSuchAlgorithmException e) {
	    throw e;
	} catch (NoSuchPaddingException e) {
	    throw new NoSuchAlgorithmException (e.getMessage ());
	}
    }

    /**
     * Parameters are not supported: setting does nothing and getting returns null.
     */
    protected void engineSetParameter (String params, Object value)
	throws InvalidParameterException {
    }

    protected Object engineGetParameter (String param)
	throws InvalidParameterException {
	return null;
    }

    protected void engineSetParameter (AlgorithmParameterSpec params)
	throws InvalidParameterException {
    }

    protected void engineInitSign (PrivateKey privateKey)
	throws InvalidKeyException {

	// The private key is applied in encrypt mode, so the cipher computes data^d.
	rsa.init (Cipher.ENCRYPT_MODE, privateKey);
	bos = new ByteArrayOutputStream ();
    }

    protected void engineInitVerify (PublicKey publicKey)
	throws InvalidKeyException {

	rsa.init (Cipher.DECRYPT_MODE, publicKey);
	bos = new ByteArrayOutputStream ();
    }

    protected byte[] engineSign () throws SignatureException {
	try {
	    byte[] data = bos.toByteArray ();
	    // The buffer is cleared before doFinal, so the next signature starts empty even if the
	    // cipher fails.
	    bos.reset ();
	    return rsa.doFinal (data);
	} catch (Exception e) {
	    throw new SignatureException (e.getMessage ());
	}
    }

    protected boolean engineVerify (byte[] signature) throws SignatureException {
	try {
	    byte[] computed = rsa.doFinal (signature);
	    byte[] actual = bos.toByteArray ();
	    bos.reset ();
	    // The result must match in both length and content to verify.
	    return Arrays.equals (computed, actual);
	} catch (Exception e) {
	    throw new SignatureException (e.getMessage ());
	}
    }

    protected void engineUpdate (byte b) {
	bos.write (b);
    }

    protected void engineUpdate (byte[] data, int off, int len) {
	bos.write (data, off, len);
    }
}

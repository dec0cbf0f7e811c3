/*
 * Signs and verifies with DSA over a caller-supplied 20-byte value, with no hashing step. An init
 * call stores the key's p, q, g and either x or y, and clears the byte count. The update calls
 * fill the 20-byte buffer. Sign or verify then requires exactly 20 bytes and resets the count for
 * the next use. Signatures are written as a DER SEQUENCE of two INTEGERs, r then s, and
 * verification reads that same shape back.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public final class RawDSASignature extends SignatureSpi {

    /**
     * Domain parameters come from whichever key was last given to an init call; x is set only on
     * the signing side and y only on the verifying side.
     */
    private BigInteger p, q, g, y, x;

    // The Raw DSA Signature always signs 160 bits
    private byte[] buf = new byte[20];
    private int count = 0;	// number of bytes in buf
    /**
     * Null until given at init; sign then creates a SecureRandom on first use and keeps it for
     * later signatures.
     */
    private SecureRandom random;

    protected void engineInitSign (PrivateKey privateKey)
	throws InvalidKeyException {

	engineInitSign (privateKey, null);
    }

    protected void engineInitSign (PrivateKey privateKey, SecureRandom random)
	throws InvalidKeyException {

	if (!(privateKey instanceof DSAPrivateKey))
	    throw new InvalidKeyException ("not a DSA private key");
	DSAPrivateKey priv = (DSAPrivateKey) privateKey;
	x = priv.getX ();
	// initialize also zeroes count, so bytes buffered under an earlier key are discarded.
	initialize (priv.getParams ());
	this.random = random;
    }

    protected void engineInitVerify (PublicKey publicKey)
	throws InvalidKeyException {

	if (!(publicKey instanceof DSAPublicKey))
	    throw new InvalidKeyException ("not a DSA public key");
	DSAPublicKey pub = (DSAPublicKey) publicKey;
	y = pub.getY ();
	initialize (pub.getParams ());
    }

    private void initialize (DSAParams params) {

	p = params.getP ();
	q = params.getQ ();
	g = params.getG ();

	// Reset buffer in case state was previously ended
	count = 0;
    }

    protected void engineUpdate (byte b) throws SignatureException {
	// The 21st byte fails; buf is left as it was.
	if (count >= 20)
	    throw new SignatureException ("Signature data too long");
	buf [count++] = b;
    }

    protected void engineUpdate (byte[] data, int off,
				 int len) throws SignatureException {
	// Example: count 15 and len 6 gives 21 > 20, so it throws before copying and nothing is
	// buffered.
	if (count + len > 20)
	    throw new SignatureException ("Signature data too long");
	System.arraycopy (data, off, buf, count, len);
	count += len;
    }

    protected byte[] engineSign () throws SignatureException {
	if (count != 20)
	    throw new SignatureException ("Insufficient data for signature");
	// The count is cleared before any arithmetic, so the next signature starts empty even if
	// encoding below fails.
	count = 0;

	if (random == null)
	    random = new SecureRandom ();

	BigInteger k = null;
	int qBigLength = q.bitLength ();
	// Draws q.bitLength() random bits and retries until 0 < k < q; with a 160-bit q, zero or any
	// value at or above q is redrawn.
	do {
	    k = new BigInteger (qBigLength, random);
	} while (k.signum () <= 0 || k.compareTo (q) >= 0);

	// The 20 bytes are read as an unsigned big-endian integer.
	BigInteger data = new BigInteger (1, buf);
	// r = (g^k mod p) mod q and s = k^-1 (data + x r) mod q; every operand is non-negative here,
	// so remainder acts as mod.
	BigInteger r = g.modPow (k, p).remainder (q);
	BigInteger s = data.add (x.multiply (r));
	s = k.modInverse (q).multiply (s).remainder (q);

	DerOutputStream out = new DerOutputStream ();
	try {
	    // toByteArray gives two's-complement bytes, so a value with its top bit set gets a leading
	    // zero byte and stays positive.
	    out.putInteger (new BigInt (r.toByteArray ()));
	    out.putInteger (new BigInt (s.toByteArray ()));
	    // 0x30 is the DER SEQUENCE tag
	    DerValue result = new DerValue (
		    (byte) 0x30, out.toByteArray ());
	    return result.toByteArray ();
	} catch (IOException e) {
	    throw new SignatureException ("error encoding signature");
	} finally {
	    try {
		out.close ();
	    } catch (IOException ignore) {}
	}
    }

    protected boolean engineVerify (byte[] signature) throws SignatureException {
	// Verifying needs the same exact 20 bytes as signing, and it also resets the count.
	if (count != 20)
	    throw new SignatureException ("Insufficient data for signature");
	count = 0;

	BigInteger r = null, s = null;
	try {
	    DerInputStream in = new DerInputStream (signature);
	    DerValue[] values;
	    // Decoding expects r then s inside a SEQUENCE; a decode IOException becomes a
	    // SignatureException.
	    values = in.getSequence (2);
	    r = values[0].getInteger ().toBigInteger ();
	    s = values[1].getInteger ().toBigInteger ();
	} catch (IOException e) {
	    throw new SignatureException ("invalid encoding for signature");
	}

	// An out-of-range r or s gives false rather than an exception.
	if (r.signum () <= 0 || r.compareTo (q) >= 0
		|| s.signum () <= 0 || s.compareTo (q) >= 0)
	    return false;

	BigInteger data = new BigInteger (1, buf);
	// r and s are range-checked against q first, so modInverse sees 0 < s < q.
	BigInteger w = s.modInverse (q);
	// u1 = data * w mod q and u2 = r * w mod q; v = (g^u1 * y^u2 mod p) mod q must equal r for a
	// valid signature.
	BigInteger u1 = data.multiply (w).remainder (q);
	BigInteger u2 = r.multiply (w).remainder (q);
	BigInteger t1 = g.modPow (u1, p);
	BigInteger t2 = y.modPow (u2, p);
	BigInteger v = t1.multiply (t2).remainder (p).remainder (q);
	
	return v.equals (r);
    }

    /**
     * Parameters are ignored, and getting one always returns null.
     */
    protected void engineSetParameter (String key, Object params) {
    }

    protected Object engineGetParameter (String key) {
	return null;
    }

    protected void engineSetParameter (AlgorithmParameterSpec params)
	throws InvalidParameterException {
    }
}

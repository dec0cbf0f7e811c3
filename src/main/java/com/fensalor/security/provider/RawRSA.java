package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Performs textbook RSA on fixed-size blocks with no padding or modes. Init takes the modulus and
 * exponent, plus the CRT values when the key has them, and sets the block sizes for the chosen
 * mode. Update calls gather input into a one-block buffer, and each full block goes to performOp.
 * doFinal flushes the last partial block, zero-filling it when encrypting. performOp turns the
 * block into an integer, blinds it when a CRT private key supplied e, and calls rsa, which uses
 * the CRT when the primes are known. It then writes a right-aligned, zero-filled output block.
 */
public class RawRSA extends CipherSpi {

    /**
     * Holds the init opmode; only ENCRYPT_MODE is told apart, and every other mode gets the
     * decrypt block sizes.
     */
    private int state;
    private Key key;
    private int keySize;
    /**
     * When encrypting, a keySize-1 byte block is always numerically below the modulus, because the
     * modulus has more than 8*(keySize-1) bits.
     */
    private int inputBlockSize;
    private int outputBlockSize;
    private byte[] buffer;
    /**
     * Number of bytes buffered toward the next input block; it is reset to 0 after each block is
     * processed.
     */
    private int bufferLen;
    private BigInteger modulus;		// modulus			(n = p * q)
    private BigInteger exponent;	// public/private exponent	(e/d)
    private BigInteger p;		// prime #1			(p)
    private BigInteger q;		// prime #2			(q)
    private BigInteger p1, q1, u;	// p1 = d mod (p - 1)		(dP)
    					// q1 = d mod (q - 1)		(dQ)
					// u  = q^^-1 mod p		(qInv)
    private BigInteger publicExponent;	// e of a private CRT key, for blinding
    private SecureRandom random;

    // Constructor

    public RawRSA () { }

    // Modes

    public void engineSetMode (String mode)
	throws NoSuchAlgorithmException {

	throw new NoSuchAlgorithmException (mode + " not supported");
    }

    // Padding Method

    public void engineSetPadding (String padding)
	throws NoSuchPaddingException {

	throw new NoSuchPaddingException (padding + " not supported");
    }

    protected int engineGetBlockSize () {
	return inputBlockSize;
    }

    /**
     * Rounds the total pending input up to whole blocks. Example: a 1024-bit key while encrypting
     * gives 127-byte input blocks; 200 new bytes with none buffered gives (200+126)/127 = 2
     * blocks, or 256 bytes.
     */
    protected int engineGetOutputSize (int inputLen) {
	int dataSize = inputLen + bufferLen;
	return ((dataSize + inputBlockSize - 1) / inputBlockSize) *
		outputBlockSize;
    }

    /**
     * Returns the modulus length in bytes; a 1023-bit modulus gives (1023+7)/8 = 128.
     */
    protected int engineGetKeySize (Key key) throws InvalidKeyException {
	if (key instanceof RSAPublicKey) {
	    RSAPublicKey pub = (RSAPublicKey) key;
	    return (pub.getModulus ().bitLength () + 7) / 8;
	} else if (key instanceof RSAPrivateKey) {
	    RSAPrivateKey priv = (RSAPrivateKey) key;
	    return (priv.getModulus ().bitLength () + 7) / 8;
	} else {
	    throw new InvalidKeyException ("not an RSA key");
	}
    }

    protected byte[] engineGetIV () {
	return null;
    }

    protected AlgorithmParameters engineGetParameters () {
	return null;
    }

    protected void engineInit (int opmode, Key key,
		SecureRandom random) throws InvalidKeyException {
	this.key = key;
	this.random = random;
	// Cleared so that blinding runs only when the current key is a CRT private key.
	publicExponent = null;
	if (key instanceof RSAPublicKey) {
	    RSAPublicKey pub = (RSAPublicKey) key;
	    modulus = pub.getModulus ();
	    exponent = pub.getPublicExponent ();
	    // Nulling p makes rsa() take the plain modPow path.
	    p1 = q1 = p = q = u = null;
	} else if (!(key instanceof RSAPrivateKey)) {
	    throw new InvalidKeyException ("not an RSA key");
	} else {
	    RSAPrivateKey priv = (RSAPrivateKey) key;
	    modulus = priv.getModulus ();
	    exponent = priv.getPrivateExponent ();
	    p1 = q1 = p = q = u = null;
	    if (key instanceof RSAPrivateCrtKey) {
		RSAPrivateCrtKey privCrt = (RSAPrivateCrtKey) key;
		p = privCrt.getPrimeP ();
		q = privCrt.getPrimeQ ();
		p1 = privCrt.getPrimeExponentP ();
		q1 = privCrt.getPrimeExponentQ ();
		u = privCrt.getCrtCoefficient ();
		publicExponent = privCrt.getPublicExponent ();
	    }
	}
	state = opmode;

	// Figure out input and output block sizes
	keySize = (modulus.bitLength () + 7) / 8;
	if (state == Cipher.ENCRYPT_MODE) {
	    inputBlockSize = keySize - 1;
	    outputBlockSize = keySize;
	} else {
	    inputBlockSize = keySize;
	    outputBlockSize = keySize - 1;
	}
	buffer = new byte [inputBlockSize];
	bufferLen = 0;
    }

    protected void engineInit (int opmode, Key key,
		AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
	// Parameters are ignored; only the mode, key and random are used.
	engineInit (opmode, key, random);
    }

    protected void engineInit (int opmode, Key key,
		AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit (opmode, key, random);
    }

    protected byte[] engineUpdate (byte[] input, int inputOffset,
	int inputLen) {

	try {
	    // Counts only whole blocks, since update keeps any partial block buffered; 127-byte blocks
	    // with 30 buffered and 300 new give 330/127 = 2 outputs.
	    int outSize = ((inputLen + bufferLen) / inputBlockSize) *
		    outputBlockSize;
	    byte[] output = new byte [outSize];
	    int done = engineUpdate (input, inputOffset, inputLen, output, 0);
	    assert done == output.length;
	    return output;
	} catch (ShortBufferException e) {
	    return null;	// IMPOSSIBLE
	}
    }

    protected int engineUpdate (byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {

	int retval = 0;
	// The first pass fills whatever room is left in the buffer, and later passes take whole
	// blocks. Example: block 127, bufferLen 100, inputLen 60: 27 bytes finish a block, 33 are left
	// over, and one output block is written.
	for (int remainder = inputBlockSize - bufferLen;
			inputLen >= remainder;
			remainder = inputBlockSize) {

	    System.arraycopy (input, inputOffset, buffer, bufferLen, remainder);
	    performOp (output, outputOffset);
	    inputOffset += remainder;
	    inputLen -= remainder;
	    outputOffset += outputBlockSize;
	    retval += outputBlockSize;
	    bufferLen = 0;
	}

	// Any tail shorter than a block is kept for the next call.
	System.arraycopy (input, inputOffset, buffer, bufferLen, inputLen);
	bufferLen += inputLen;
	return retval;
    }

    protected byte[] engineDoFinal (byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {

	try {
	    byte[] output = new byte [engineGetOutputSize (inputLen)];
	    int done = engineDoFinal (input,
			inputOffset, inputLen, output, 0);
	    assert done == output.length;
	    return output;
	} catch (ShortBufferException e) {
	    return null;	// IMPOSSIBLE
	}
    }

    protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
			throws IllegalBlockSizeException, BadPaddingException,
				ShortBufferException {

	int produced = engineUpdate (input,
		inputOffset, inputLen, output, outputOffset);
	// Input that ended exactly on a block boundary needs no final block.
	if (bufferLen == 0)
	    return produced;
	if (bufferLen != inputBlockSize) {
	    // A partial block is an error when decrypting, but when encrypting the unused tail of the
	    // buffer is zero-filled after the data bytes.
	    if (state == Cipher.DECRYPT_MODE) {
		throw new IllegalBlockSizeException ("input " +
				"length is not a multiple of block size");
	    } else {
		Arrays.fill (buffer, bufferLen, buffer.length, (byte) 0);
	    }
	}
	performOp (output, outputOffset + produced);
	bufferLen = 0;
	return produced + outputBlockSize;
    }

    private void performOp (byte[] output, int outputOffset) {

	// Get operand as an integer
	BigInteger x = new BigInteger (1, buffer);
	// This can only happen in decrypt mode, where a full keySize-byte block can reach or exceed n.
	if (x.compareTo (modulus) >= 0)
	    throw new RuntimeException ("Input block value is out of range");

	// Do RSA operation without padding; private key operations are
	// blinded when the public exponent is known
	BigInteger y;
	if (publicExponent != null) {
	    if (random == null)
		random = new SecureRandom ();
	    BigInteger r;
	    do {
		// r must be in 1..n-1 and coprime to n so that its inverse mod n exists.
		r = new BigInteger (modulus.bitLength (), random);
	    } while (r.signum () <= 0 || r.compareTo (modulus) >= 0
		    || !r.gcd (modulus).equals (BigInteger.ONE));
	    // (r^e * x)^d = r * x^d mod n, so multiplying by r^-1 leaves x^d without exponentiating x
	    // itself.
	    BigInteger blinded = r.modPow (publicExponent, modulus)
		    .multiply (x).mod (modulus);
	    y = rsa (blinded, modulus, exponent, p, q, p1, q1, u)
		    .multiply (r.modInverse (modulus)).mod (modulus);
	} else {
	    y = rsa (x, modulus, exponent, p, q, p1, q1, u);
	}

	// Convert output value to an octet string
	byte[] data = y.toByteArray ();
	int dataLen = Math.min (data.length, outputBlockSize);
	Arrays.fill (output,
		outputOffset, outputOffset + outputBlockSize, (byte) 0);
	System.arraycopy (
	    data, data.length - dataLen,
	    output, outputOffset + outputBlockSize - dataLen, dataLen);
    }

    //////////////////////////////////////////////////////////////////////////

    static BigInteger rsa (
		BigInteger x, BigInteger n,
		BigInteger exp,
		BigInteger p, BigInteger q,
		BigInteger p1, BigInteger q1, BigInteger u) {

	// Do RSA operation without padding or blinding
	if (p != null) {
	    // With CRT values, the result is rebuilt from half-size exponentiations mod p and mod q.
	    BigInteger p2 = x.modPow (p1, p);	// x^dP (mod p)
	    BigInteger q2 = x.modPow (q1, q);	// x^dQ (mod q)
	    if (p2.equals (q2))			// Chinese Remainder Thm
		return q2;
	    else {
		// h = (p2 - q2) * u mod p, result = h*q + q2. Example: p=5, q=7, u=3, p2=2, q2=3: (-1*3)
		// mod 5 = 2, and 2*7+3 = 17.
		return (p2.subtract (q2).multiply (u).mod (p)
			    .multiply (q).add (q2));
	    }
	} else				// No CRT info available
	    return x.modPow (exp, n);
    }
}

package com.fensalor.security.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class represents the core of the RSA algorithm.
 * <p>If no padding scheme is specified, the default padding
 * scheme is <i>PKCS#1</i>.
 * If the modulus length in bits of the RSA key is <code>len</code>, 
 * then when PKCS#1 padding is used,
 * the RSA object can process at most <code>(len-88)</code> bits or 
 * <code>(len-88)/8</code> bytes at a time (one byte contains 8 bits).
 *
 */

public final class RSA extends CipherSpi {
    /**
     * -1 means engineSetMode was never called, so engineInit picks the block type from the key
     * kind and the direction. Once set, a mode applies to every later init of this object.
     */
    private int padMode = -1;
    private int keysize;
    /**
     * PKCS#1 block type. Type 1 fills with 0xff, type 2 fills with random nonzero bytes. The same
     * value is used to pad and to check on unpadding.
     */
    private int blockType;
    /**
     * Holds the opmode. Only ENCRYPT_MODE and DECRYPT_MODE produce output in engineDoFinal.
     */
    private int state;
    private Key key;
    private SecureRandom random;
    private ByteArrayOutputStream bos;
    private BigInteger modulus;
	private BigInteger exponent; // peer's exponent, public or private
	/**
	 * These stay null unless the key is a CRT private key. rsa() switches to the CRT path whenever
	 * p is non-null.
	 */
	private BigInteger p, q, p1, q1, u; // used in CRT algorithm if needed

    /**
     * Sets the mode of this cipher.
     * @param mode the cipher mode
     * @exception NoSuchAlgorithmException if the requested cipher mode does not exist
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Mode "1" or "2" forces that block type, whatever the key kind or direction.
		if ("1".equals(mode)) {
			padMode = 1;
		} else if ("2".equals(mode)) {
			padMode = 2;
		} else {
			throw new NoSuchAlgorithmException(mode + " not supported");
		}
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism
     *
     * @exception NoSuchPaddingException if the requested padding mechanism
     * does not exist
     */
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Only PKCS#1 is accepted. The call stores nothing, because that padding is always
		// applied.
		if (!"PKCS1Padding".equals(padding) && !"PKCS#1".equals(padding)) {
			throw new NoSuchPaddingException(padding + " not supported");
		}
    }

    /**
     * Returns the block size (in bytes).
     * @return the block size (in bytes), or 0 if the underlying algorithm is not a block cipher
     */
    protected int engineGetBlockSize() {
	return 0;
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in order to hold the result of the next <code>update</code> or <code>doFinal</code> operation, given the input length <code>inputLen</code> (in bytes).
     * @param inputLen the input length (in bytes)
     * @return the required output buffer size (in bytes)
     */
    protected int engineGetOutputSize(int inputLen) {
	// RSA always output keysize
		return keysize;
    }

    /**
     * Returns the modulus length in bytes. For example, both a 1024-bit and a 1023-bit modulus
     * give 128.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) key;
			return (pub.getModulus().bitLength() + 7) / 8;
		} else if (key instanceof RSAPrivateKey) {
			RSAPrivateKey priv = (RSAPrivateKey) key;
			return (priv.getModulus().bitLength() + 7) / 8;
		} else {
			throw new InvalidKeyException("not an RSA key");
		}
	}

    /**
     * Returns the initialization vector (IV) in a new buffer.
     * @return always null, RSA does not use an IV.
     */
    protected byte[] engineGetIV() { return null; }

    /**
     * Returns the parameters used with this cipher.
     * <p>To avoid the need to exhaustively list all potential algorithm
     * parameter specifications, a cipher may use an algorithm parameter
     * object to represent the parameters it uses.
     *
     * @return the parameters used with this cipher, which may be null.
     */
    protected AlgorithmParameters engineGetParameters() { return null; }

    /**
     * Initializes this cipher with a key and a source of randomness.
     * <p>The cipher is initialized for one of the following four operations: encryption, decryption, key wrapping or key unwrapping, depending on the value of <b>opmode</b>.
     *
     * @param opmode the operation mode of this cipher (this is one of the
     * following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key the key
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is not an RSA key.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
    {
		this.key = key;
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) key;
			modulus = pub.getModulus();
			exponent = pub.getPublicExponent();
			// The CRT fields are cleared so that primes left over from an earlier private key
			// cannot make rsa() ignore this public key.
			u = q1 = p1 = q = p = null;
		} else if (key instanceof RSAPrivateKey) {
			RSAPrivateKey priv = (RSAPrivateKey) key;
			modulus = priv.getModulus();
			exponent = priv.getPrivateExponent();
			// A non-CRT private key also clears them, so rsa() falls back to modPow with d and n.
			u = q1 = p1 = q = p = null;
			if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
				java.security.interfaces.RSAPrivateCrtKey privCrt = (java.security.interfaces.RSAPrivateCrtKey) key;
				p = privCrt.getPrimeP();
				q = privCrt.getPrimeQ();
				p1 = privCrt.getPrimeExponentP();
				q1 = privCrt.getPrimeExponentQ();			
				u = privCrt.getCrtCoefficient();
			}
		} else {
			throw new InvalidKeyException("not an RSA Key");
		}
		// Default block types: a public key encrypts with type 2 and decrypts expecting type 1. A
		// private key encrypts with type 1 and decrypts expecting type 2.
		if (padMode == -1) {
			if (key instanceof PublicKey) {
				blockType = opmode == Cipher.ENCRYPT_MODE ? 0x02 : 0x01;
			} else {
				blockType = opmode == Cipher.ENCRYPT_MODE ? 0x01 : 0x02;
			}
		} else {
			this.blockType = (byte) padMode;
		}
		state = opmode;
		// Byte length of the modulus. Every RSA block in and out of performOp has this length.
		keysize = (modulus.bitLength() + 7) / 8;	
		this.random = random;
		// A fresh buffer drops any input left from an earlier operation.
		bos = new ByteArrayOutputStream();
    }

    /**
     * Initializes this cipher with a key and a set of algorithm parameters and a source of randomness.
     * 
     * <p>The cipher is initialized for one of the following four operations: encryption, decryption, key wrapping or key unwrapping, depending on the value of <b>opmode</b>.
     * The parameters are ignored.
     * 
     * @param opmode the operation mode of this cipher (this is one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key the encryption key
     * @param params the algorithm parameters
     * @param random the source of randomness
     * @exception InvalidKeyException if the given key is not an RSA key.
     */
    protected void engineInit(int opmode, Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, random);
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     * <p>The cipher is initialized for one of the following four operations:
     * encryption, decryption, key wrapping or key unwrapping, depending on
     * the value of <b>opmode</b>.
     * The parameters are ignored.
     *
     * @param opmode the operation mode of this cipher (this is one of
     * the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key the key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is not an RSA key.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			      SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, random);
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on how this cipher was initialized), processing another data part.
     * @param input the input buffer
     * @param inputOffset the offset in <b>input</b> where the input starts
     * @param inputLen the input length
     * @return the new buffer with the result, or null if the underlying cipher is a block cipher and the input data is too short to result in a new block.
     * @exception IllegalStateException 		 if this cipher is in a wrong state (e.g., has not been initialized)
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Input is only buffered. All work happens in engineDoFinal, so update never returns data.
		bos.write(input, inputOffset, inputLen);
		return null;
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on how this cipher was initialized), processing another data part.
     * 
     * <p>All <b>input.length</b> bytes starting at <b>inputOffset</b> are processed, and the result is stored in the <b>output</b> buffer.
     * 
     * @param input the input buffer
     * @param inputOffset the offset in <b>input</b> where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <b>output</b> where the result is stored
     * @return the number of bytes stored in <b>output</b>
     * @exception IllegalStateException if this cipher is in a wrong state (e.g., has not been initialized)
     * @exception ShortBufferException if the given output buffer is too small to hold the result
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
    throws ShortBufferException {
		bos.write(input, inputOffset, inputLen);
		return 0;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a multiple-part operation.  The data is encrypted or decrypted, depending on how this cipher was initialized.
     * 
     * @param input the input buffer
     * @param inputOffset the offset in <b>input</b> where the input starts
     * @param inputLen the input length
     * @return the new buffer with the result
     * @exception IllegalStateException if this cipher is in a wrong state (e.g., has not been initialized)
     * @exception IllegalBlockSizeException if this cipher is a block cipher, no padding has been requested (only in encryption mode), and the total input length of the data processed by this cipher is not a multiple of block size; or if this encryption algorithm is unable to process the input data provided.
     * @exception BadPaddingException if this cipher is in decryption mode, and (un)padding has been requested, but the decrypted data is not bounded by the appropriate padding bytes
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException {
		engineUpdate(input, inputOffset, inputLen);
		byte[] data = bos.toByteArray();
		// The buffer is emptied before processing, so a padding or size exception still leaves no
		// stale input for the next call.
		bos.reset();
		if (state == Cipher.ENCRYPT_MODE) {
			return performOp(doPadding(data));
		} else if (state == Cipher.DECRYPT_MODE) {
			return doUnPadding(performOp(data));
		}
	return null;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a multiple-part operation.  The data is encrypted or decrypted, depending on how this cipher was initialized.
     * 
     * @param input the input buffer
     * @param inputOffset the offset in <b>input</b> where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <b>output</b> where block the result is stored
     * @return the number of bytes stored in <b>output</b>
     * @exception IllegalStateException if this cipher is in a wrong state (e.g., has not been initialized)
     * @exception IllegalBlockSizeException if this cipher is a block cipher, no padding has been requested (only in encryption mode), and the total input length of the data processed by this cipher is not a multiple of block size; or if this encryption algorithm is unable to process the input data provided.
     * @exception BadPaddingException if this cipher is in decryption mode, and (un)padding has been requested, but the decrypted data is not bounded by the appropriate padding bytes
     * @exception ShortBufferException if the given output buffer is too small to hold the result
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset)
		throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
		engineUpdate(input, inputOffset, inputLen);
		// Compared against keysize, the largest possible result. Decrypted output is shorter, so
		// this check is conservative.
		if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
			throw new ShortBufferException("Output buffer too small");
		}
		byte[] data = bos.toByteArray();
		bos.reset();
		if (state == Cipher.ENCRYPT_MODE) {
			data = performOp(doPadding(data));
		} else if (state == Cipher.DECRYPT_MODE) {
			data = doUnPadding(performOp(data));
		}
		System.arraycopy(data, 0, output, outputOffset, data.length);
		return data.length;
    }

	/**
	 * Treats the input as an unsigned big-endian number and always returns exactly keysize bytes.
	 */
	private byte[] performOp(byte[] input)
		throws IllegalBlockSizeException {
		BigInteger x = new BigInteger(1, input);
		BigInteger y = rsa(x, this.modulus, this.exponent, this.p, this.q, this.p1, this.q1, this.u);
		// toByteArray is minimal two's complement. It can be shorter than keysize, or one byte
		// longer with a leading 0x00 sign byte. For example, with keysize 128, a result whose top
		// bit is set comes back as 129 bytes.
		byte[] data = y.toByteArray();
		if (data.length == this.keysize) {
			return data;
		}
		byte[] retval = new byte[this.keysize];
		if (data.length < this.keysize) {
			// Leading zero bytes dropped by toByteArray are restored on the left.
			System.arraycopy(data, 0, retval, this.keysize - data.length, data.length);
		} else if (data.length - this.keysize == 1 && data[0] == 0) {
			System.arraycopy(data, 1, retval, 0, this.keysize);
		} else {
			// Anything longer than one zero sign byte means the value does not fit in keysize
			// bytes.
			throw new IllegalBlockSizeException("output too large");
		}
		return retval;
	}

	/**
	 * When p is non-null this uses CRT, with p1 = d mod (p-1), q1 = d mod (q-1) and u = q^-1 mod
	 * p. In that case n and exp are unused.
	 */
	static BigInteger rsa(BigInteger x, BigInteger n, BigInteger exp, BigInteger p, BigInteger q, BigInteger p1, BigInteger q1, BigInteger u) {
		if (p != null) {
			BigInteger p2 = x.modPow(p1, p);
			BigInteger q2 = x.modPow(q1, q);
			// Equal residues make the correction term zero, so q2 is already the result.
			if (p2.equals(q2)) {
				return q2;
			} else {
				// Recombination: h = (p2 - q2)·u mod p, result = q2 + h·q. BigInteger.mod is never
				// negative, so p2 < q2 is handled. Example: p=5, q=3, u=2, p2=2, q2=1 gives h=2
				// and a result of 1+2·3=7.
				return p2.subtract(q2).multiply(u).mod(p).multiply(q).add(q2);
			}
		} else {
			return x.modPow(exp, n);
		}
	}

	/**
	 * Builds 00 | blockType | PS | 00 | data, keysize bytes in all.
	 */
	private byte[] doPadding(byte[] data)
		throws IllegalBlockSizeException {
		int len = keysize - 3;
		// Data is limited to keysize-11 bytes. For example, a 128-byte modulus allows at most 117
		// bytes, which leaves at least 8 padding bytes.
		if (data.length > len-8) { // PKCS#1 padding is 11 bytes
			throw new IllegalBlockSizeException("public key modulus is too small");
		}
		byte[] block = new byte[this.keysize];
		block[0] = (byte) 0x00;
		block[1] = (byte) blockType;
		if (blockType == 1) {
			for (int i = 2; i < (keysize - data.length - 1); i++) {
				block[i] = (byte) 0xff;
			}
		} else if (blockType == 2) {
			byte[] b = new byte[1];
			for (int i = 2; i < (keysize - data.length - 1); i++) {
				do {
					// A zero byte is redrawn, because a zero inside PS would be taken as the
					// separator on unpadding.
					random.nextBytes(b);
				} while (b[0] == 0);
				block[i] = b[0];
			}
		}
		// Zero separator directly before the data.
		block[(keysize - data.length - 1)] = (byte) 0x00;
		System.arraycopy(data, 0, block, (keysize - data.length), data.length);
		return block;
	}

	private byte[] doUnPadding(byte[] block) 
		throws BadPaddingException {
		// A block under 11 bytes cannot hold the two header bytes, 8 padding bytes and the
		// separator.
		boolean bad = block.length < 11 || block[0] != (byte) 0x00 || block[1] != (byte) blockType;
		int index = -1;
		// The separator is the first zero after the header. Only bytes before it are checked, but
		// the loop always runs to the end.
		for (int i = 2; i < block.length; i++) {
			if (index < 0) {
				if (block[i] == (byte) 0x00) {
					index = i;
				} else if (blockType == 1 && block[i] != (byte) 0xff) {
					bad = true;
				}
			}
		}
		// PKCS#1 requires at least 8 padding bytes before the zero separator
		if (bad || index < 10) {
			// If no separator is found, index stays -1, which also fails here.
			throw new BadPaddingException("Incorrect encrypted block");
		}
		// Everything after the separator is the message. It is empty when the separator is the
		// last byte.
		byte[] retval = new byte[(block.length - index - 1)];
		System.arraycopy(block, index + 1, retval, 0, retval.length);
		return retval;
	}

}

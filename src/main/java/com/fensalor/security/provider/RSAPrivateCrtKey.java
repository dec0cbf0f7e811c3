/*
 * Holds an RSA private key in Chinese-remainder form and keeps two representations in step: the
 * BigInteger fields read by the getters, and DER bytes stored in the inherited key field. When
 * built from numbers, it derives the CRT values and serializes all nine integers. When built from
 * encoded bytes, it relies on the inherited decode, and parseKeyBits reads the same sequence back
 * in the order the first constructor writes it. The CRT values are the ones RSA.rsa uses to split
 * exponentiation across p and q.
 */
package com.fensalor.security.provider;

import com.fensalor.security.pkcs.PKCS8Key;
import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPrivateCrtKey extends PKCS8Key implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
	private BigInteger modulus;
	private BigInteger publicExponent;
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	private static BigInteger ONE = BigInteger.valueOf(1);

	/**
	 * Constructs a new private RSA key.
	 */
	public RSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent,
				BigInteger privateExponent,
				BigInteger primeP,
				BigInteger primeQ) throws java.security.InvalidKeyException
	{
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.privateExponent = privateExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		// Reducing d modulo p-1 and q-1 gives the smaller exponents used for the per-prime powers;
		// with p=61, q=53 and d=2753 these are 2753 mod 60 = 53 and 2753 mod 52 = 49.
		this.primeExponentP = privateExponent.mod(primeP.subtract(ONE));
		this.primeExponentQ = privateExponent.mod(primeQ.subtract(ONE));
		// The coefficient is q inverse modulo p, which RSA.rsa multiplies by when recombining ((p2
		// - q2) * u mod p) * q + q2. With p=61 and q=53 it is 38, since 53*38 = 2014 = 33*61 + 1.
		// If p equals q there is no inverse, and modInverse throws ArithmeticException.
		this.crtCoefficient = primeQ.modInverse(primeP);
		algid = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
		DerOutputStream out = new DerOutputStream();
		try {
			// The leading zero integer is the version field, which parseKeyBits reads and
			// discards.
			out.putInteger(new BigInt(0));
			out.putInteger(new com.fensalor.security.util.BigInt(modulus.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(publicExponent.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(privateExponent.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(primeP.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(primeQ.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(primeExponentP.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(primeExponentQ.toByteArray()));
			out.putInteger(new com.fensalor.security.util.BigInt(crtCoefficient.toByteArray()));
			// Wraps the integers in a SEQUENCE (tag 0x30); algid and key are both set before
			// encode runs.
			key = new DerValue((byte) 0x30, out.toByteArray()).toByteArray();
			encode();
		} catch (IOException e) {
			throw new InvalidKeyException("could not DER encode: " + e.getMessage());
		} finally {
			// Close errors are swallowed so they cannot replace an encoding exception or the
			// normal result.
			try {
				out.close();
			} catch (Exception ignore) {};
		}
	}
	/**
	 * Constructs a new RSA key from the encoded bytes.
	 */
	public RSAPrivateCrtKey(byte[] encoded) throws java.security.InvalidKeyException
	{
		// Zeroes any encodedKey and key bytes already present before decode fills them.
		clearOldKey();
		decode(encoded);
	}
	/**
	 * Returns the modulus.
	 */
	public BigInteger getModulus()
	{
		return modulus;
	}
	/**
	 * Returns the public exponent.
	 */
	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	/**
	 * Returns the private exponent.
	 */
	public BigInteger getPrivateExponent()
	{
		return privateExponent;
	}

	public BigInteger getPrimeP()
	{
		return primeP;
	}

	public BigInteger getPrimeQ()
	{
		return primeQ;
	}

	public BigInteger getPrimeExponentP()
	{
		return primeExponentP;
	}

	public BigInteger getPrimeExponentQ()
	{
		return primeExponentQ;
	}

	public BigInteger getCrtCoefficient()
	{
		return crtCoefficient;
	}

	private void clearOldKey()
	{
		if (encodedKey != null) {
			for (int i = 0; i < encodedKey.length; i++) {
				encodedKey[i] = 0;
			}
		}
		if (key != null) {
			for (int i = 0; i < key.length; i++) {
				key[i] = 0;
			}
		}
	}

	/**
	 * Reads the integers in the order the numeric constructor writes them. A missing or malformed
	 * element raises IOException, which is rethrown as InvalidKeyException, and any elements after
	 * the coefficient are not read.
	 */
	protected void parseKeyBits() throws java.security.InvalidKeyException
	{
		try {
			DerValue val = new DerValue(key);
			// skip the version
			val.data.getInteger();
			this.modulus = val.data.getInteger().toBigInteger();
			this.publicExponent = val.data.getInteger().toBigInteger();
			this.privateExponent = val.data.getInteger().toBigInteger();
			this.primeP = val.data.getInteger().toBigInteger();
			this.primeQ = val.data.getInteger().toBigInteger();
			this.primeExponentP = val.data.getInteger().toBigInteger();
			this.primeExponentQ = val.data.getInteger().toBigInteger();
			this.crtCoefficient = val.data.getInteger().toBigInteger();
		} catch (java.io.IOException e) {
			throw new InvalidKeyException("invalid key: " + e.getMessage());
		}
	}
}

/*
 * Represents an RSA public key as a modulus and public exponent, kept both as BigInteger fields
 * and as a DER SEQUENCE of those two integers in the inherited key bytes. The numeric constructor
 * writes that sequence and then calls encode. The byte constructor hands its input to decode, and
 * parseKeyBits reads the two integers back in the same order.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable
{
	private BigInteger modulus;
	private BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws java.security.InvalidKeyException {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		algid = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
		DerOutputStream out = new com.fensalor.security.util.DerOutputStream();
		try {
			out.putInteger(new BigInt(modulus.toByteArray()));
			out.putInteger(new BigInt(publicExponent.toByteArray()));
			key = new DerValue((byte) 0x30, out.toByteArray()).toByteArray();
			encode();
		} catch (IOException e) {
			throw new java.security.InvalidKeyException("could not DER encode: " + e.getMessage());
		} finally {
			try {
				out.close();
			} catch (IOException e) {}
		}
    }

    public RSAPublicKey(byte[] encoded)
	throws java.security.InvalidKeyException {
	// Unlike the byte constructor of RSAPrivateCrtKey, this one zeroes no existing key bytes
	// before decoding.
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

	protected void parseKeyBits() throws java.security.InvalidKeyException
	{
		try {
			// An IOException from a malformed or short sequence surfaces as InvalidKeyException.
			DerValue val = new com.fensalor.security.util.DerValue(key);
			this.modulus = val.data.getInteger().toBigInteger();
			this.publicExponent = val.data.getInteger().toBigInteger();
		} catch (IOException e) {
			throw new InvalidKeyException("Invalid key: " + e.getMessage());
		}
	}
}

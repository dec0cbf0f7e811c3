package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * This class generates RSA key pairs.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {

	// default: 1024 bits
	private int modlen = 1024;
	
	// random generator
	private SecureRandom random;	

	// primality parameter
	private static final int CERTAINTY = 80;

	private static final BigInteger F0 = BigInteger.valueOf(3);
	private static final BigInteger F4 = BigInteger.valueOf(65537);
	private static final BigInteger ONE = BigInteger.valueOf(1);
	private static final BigInteger TWO = BigInteger.valueOf(2);

	/**
	 * Constructs a RSA key pair generator.
	 */
	public RSAKeyPairGenerator() {
		super("RSA");
	}

	/**
	 * Initializes this key pair generator.
	 * @param length the key length in terms of bits
	 */
	public void initialize(int length)
	{		
		this.modlen = length;
		this.random = new SecureRandom();
	}

	/**
	 * Initializes this key pair generator.
	 * @param length the key length in terms of bits
	 * @param random the source of randomness for this generator
	 */
	public void initialize(int length, SecureRandom random)
	{
		this.modlen = length;
		this.random = random;
		if (this.random == null) {
			this.random = new SecureRandom();
		}
	}

	/**
	 * Generates a key pair.  
	 * @return the generated key pair
	 */
	public KeyPair generateKeyPair()
	{
		BigInteger p, q, n, d, e;
		BigInteger phi;
		
		// Covers generateKeyPair being called without any initialize.
		if (random == null) {
			random = new SecureRandom();
		}
		// For odd lengths p gets the extra bit, e.g. 1024 gives 512+512 and 1025 gives 513+512. n
		// then has modlen or modlen-1 bits.
		int pbits = (modlen + 1) / 2;
		int qbits = modlen - pbits;
		p = new BigInteger(pbits, CERTAINTY, random);
		do {
			q = new BigInteger(qbits, CERTAINTY, random);
		} while (p.equals(q));
		// Keeps p the larger prime.
		if (p.compareTo(q) < 0) {
			BigInteger t = p; p = q; q = t;
		}
		phi = p.subtract(ONE).multiply(q.subtract(ONE));
		e = F4; 
		// Starting at 65537 and stepping by 2 keeps e odd. phi is even, so an even e could never
		// be coprime to it.
		while (!phi.gcd(e).equals(ONE)) {
			e = e.add(TWO);
		}
		n = p.multiply(q);
		d = e.modInverse(phi);
		try {
			RSAPublicKey pub = new RSAPublicKey(n, e);
			RSAPrivateCrtKey priv = new RSAPrivateCrtKey(n, e, d, p, q);
			return new KeyPair(pub, priv);
		} catch (InvalidKeyException ex) {
			throw new ProviderException(ex.getMessage());
		}
	}
}

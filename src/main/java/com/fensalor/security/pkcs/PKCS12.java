/*
 * Derives key, IV or MAC bytes from a password, salt and iteration count with the PKCS #12 scheme,
 * and the id byte selects which of the three is produced. The char[] and Key overloads turn their
 * input into password bytes and call the byte[] worker. Each overload that returns an array sizes
 * it to (keyBits+7)/8 bytes and fills it through the matching void overload. The worker hashes a
 * block filled with the id byte followed by the repeated salt and password. For outputs longer
 * than one hash, it adds the last hash into each block of that input and hashes again.
 */
package com.fensalor.security.pkcs;

import java.math.BigInteger;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.PBEParameterSpec;

/**
 * PKCS #12 key derivation.
 */

public final class PKCS12 {
    /*
     * ID byte for deriving key material (for encryption)
     */
    public final static int KEY_ID = 1;

    /*
     * ID byte for deriving an IV
     */
    public final static int IV_ID = 2;

    /*
     * ID byte for deriving a MAC key
     */
    public final static int MAC_ID = 3;

    public static byte[] generateKey(int id, char[] password, byte[] salt,
                                     int iter, MessageDigest md, int keyBits)
    {
        // Rounds bits up to whole bytes, e.g. 100 bits give 13 bytes.
        byte[] out = new byte[(keyBits + 7) / 8];
        generateKey(id, password, salt, iter, md, keyBits, out);
        return out;
    }

    public static void generateKey(int id, char[] password, byte[] salt,
                                   int iter, MessageDigest md, int keyBits,
				   byte[] out)
    {
	// Each char becomes two big-endian bytes and a two-byte zero terminator is appended, e.g. "ab"
	// becomes 00 61 00 62 00 00.
	byte[] bpassword = new byte[(password.length + 1) * 2];
	// The array is one char longer than the password, so its last two bytes stay zero as the
	// terminator; an empty password yields only 00 00.
	for (int i = 0, j = 0; i < password.length; i++)
	{
	    bpassword[j++] = (byte)(password[i] >> 8);
	    bpassword[j++] = (byte)(password[i]);
	}
	generateKey(id, bpassword, salt, iter, md, keyBits, out);
    }

    public static byte[] generateKey(int id, byte[] password, byte[] salt,
                                     int iter, MessageDigest md, int keyBits)
    {
        byte[] out = new byte[(keyBits + 7) / 8];
        generateKey(id, password, salt, iter, md, keyBits, out);
        return out;
    }

    public static void generateKey(int id, byte[] password, byte[] salt,
                                   int iter, MessageDigest md, int keyBits,
				   byte[] out)
    {
        // v is the digest's input block size and u its output length, e.g. 64 and 20 for SHA.
        int v = getMessageDigestBlockSize(md), u = getMessageDigestOutputSize(md);
        int n = (keyBits + 7) / 8; // number bits => number bytes
        byte[] D = new byte[v];
        byte[] B1 = new byte[v];
        byte[] Ai = new byte[u];

        // Salt and password are each repeated up to a multiple of the block size.
        int Slen = v * ((salt.length + v - 1) / v);
        // For SHA, a 10-byte password is repeated to fill 64 bytes; an empty password gives Plen
        // 0, so the modulo loop below never runs and nothing from the password enters I.
        int Plen = v * ((password.length + v - 1) / v);
        int Ilen = Slen + Plen;
        byte[] I = new byte[Ilen];

        for (int i = 0; i < v; i++)
            D[i] = (byte)id;

        int j = 0;
        for (int i = 0; i < Slen; i++)
            I[j++] = salt[i % salt.length];
        for (int i = 0; i < Plen; i++)
            I[j++] = password[i % password.length];

        int i = 0;
        // Each pass yields u bytes; i is the write offset into out and n the bytes still needed,
        // e.g. 24 bytes with SHA: the first pass copies 20, n drops to 4, and the second pass
        // copies 4 and stops.
        for (;;) {
            try {
		md.reset();
                md.update(D);
                md.update(I);
		md.digest(Ai, 0, u);
		// Each further iteration rehashes the previous Ai, so iter counts the total hashes; an
		// iter of 1 or less gives a single hash.
		for (j = 1; j < iter; j++) {
		    md.reset();
		    md.update(Ai);
		    md.digest(Ai, 0, u);
		}
            } catch (DigestException dex) {
                // an error occurred during digest
                throw new RuntimeException(dex.getMessage());
            }

	    System.arraycopy(Ai, 0, out, i, Math.min(n, u));
            if (u >= n)
                break;
            n -= u;
            i += u;

            // B1 is Ai repeated to the block length v.
            for (j = 0; j < v; j++)
                B1[j] = Ai[j % u];

            BigInteger Bpl1 = new BigInteger(1, B1).add(BigInteger.ONE);
            for (j = 0; j < Ilen; j += v) {
                byte[] Ij_block = new byte[v];
                System.arraycopy(I, j, Ij_block, 0, v);
                BigInteger Ij = new BigInteger(1, Ij_block).add(Bpl1);
                Ij_block = Ij.toByteArray();
                // keep the low v bytes, left-padding with zeros if the sum is shorter
                if (Ij_block.length >= v) {
                    // A carry or sign byte can make the array v+1 bytes long, and dropping the
                    // leading bytes keeps the sum modulo 2^(8v).
                    System.arraycopy(Ij_block, Ij_block.length - v, I, j, v);
                } else {
                    Arrays.fill(I, j, j + v - Ij_block.length, (byte) 0);
                    System.arraycopy(Ij_block, 0, I, j + v - Ij_block.length, Ij_block.length);
                }
            }
        }
    }

    public static byte[] generateKey(int id, Key key,
                                     AlgorithmParameterSpec params,
                                     MessageDigest md, int keyBits)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        byte[] out = new byte[(keyBits + 7) / 8];
        generateKey(id, key, params, md, keyBits, out);
        return out;
    }

    public static void generateKey(int id, Key key,
                                   AlgorithmParameterSpec params,
                                   MessageDigest md, int keyBits,
				   byte[] out)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// The encoded bytes of the key are used directly as the password bytes.
	if (!key.getAlgorithm().equals("PBE")) {
	    // the key must be a PBE key
	    throw new InvalidKeyException("not a PBE key");
	} else if (!(params instanceof PBEParameterSpec)) {
	    // PBE key but parameters aren't
	    throw new InvalidKeyException("not a PBE parameter spec");
	}
	byte[] password = key.getEncoded();
	byte[] salt = ((PBEParameterSpec)params).getSalt();
	int iter = ((PBEParameterSpec)params).getIterationCount();
	generateKey(id, password, salt, iter, md, keyBits, out);
    }

    /**
     * Names must match exactly, so an alias such as "SHA-1" throws here.
     */
    private static int getMessageDigestBlockSize(MessageDigest md) {
        // unfortunately, MessageDigests give no way to get this at runtime.
        if (md.getAlgorithm().equals("SHA"))
            return 64;
        else if (md.getAlgorithm().equals("MD2"))
            return 64;
        else if (md.getAlgorithm().equals("MD5"))
            return 64;
        else
            throw new RuntimeException("Unknown block size for " + md.getAlgorithm());
    }

    private static int getMessageDigestOutputSize(MessageDigest md) {
	if (md.getAlgorithm().equals("SHA"))
	    return 20;
	else if (md.getAlgorithm().equals("MD2"))
	    return 16;
	else if (md.getAlgorithm().equals("MD5"))
	    return 16;
	else
	    throw new RuntimeException("Unknwon output size for " + md.getAlgorithm());
    }
}

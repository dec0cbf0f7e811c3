/*
 * Implements the IDEA block cipher on 8-byte blocks with a 16-byte key. init expands the key into
 * 52 encryption subkeys and derives the decryption schedule from them. encrypt and decrypt run the
 * same idea routine with one schedule or the other, so init must come first. mul and inv work
 * modulo 65537, with 0 standing for 65536.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public final class IDEA extends BlockCipher {
    private static final int BLOCK_SIZE = 8;
    private static final int ROUNDS = 8;
    private static final int KEY_LENGTH = 16;
    private static final int SUBKEY_LENGTH = ROUNDS*6+4;

    private short[] encKey;
    private short[] decKey;

    public IDEA() {
	super(BLOCK_SIZE);
    }

    protected void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException {
	// params is ignored. The key must name the algorithm exactly "IDEA" and encode to 16 bytes.
	if (!key.getAlgorithm().equals("IDEA")) {
	    throw new InvalidKeyException("not an IDEA key");
	}
	byte[] uKey = key.getEncoded();
	if (uKey.length != KEY_LENGTH) {
	    throw new InvalidKeyException("invalid key length");
	}

	// convert user key to IDEA key schedule
	encKey = new short[SUBKEY_LENGTH];
	encKey[0] = (short)(((uKey[0]&0xFF)<<8) | (uKey[1]&0xFF));
	encKey[1] = (short)(((uKey[2]&0xFF)<<8) | (uKey[3]&0xFF));
	encKey[2] = (short)(((uKey[4]&0xFF)<<8) | (uKey[5]&0xFF));
	encKey[3] = (short)(((uKey[6]&0xFF)<<8) | (uKey[7]&0xFF));
	encKey[4] = (short)(((uKey[8]&0xFF)<<8) | (uKey[9]&0xFF));
        encKey[5] = (short)(((uKey[10]&0xFF)<<8) | (uKey[11]&0xFF));
	encKey[6] = (short)(((uKey[12]&0xFF)<<8) | (uKey[13]&0xFF));
	encKey[7] = (short)(((uKey[14]&0xFF)<<8) | (uKey[15]&0xFF));

	int i = 0;
	int off = 0;
        // Each new subkey is the key rotated left by 25 bits: one word shifted left 9, joined with
        // the top 9 bits of the next word, and the & 0x1FF removes sign extension. After every 8
        // subkeys off grows by 8, so encKey[15] comes from encKey[0] and encKey[1] but encKey[16]
        // comes from encKey[9] and encKey[10].
        for (int j = 8; j < SUBKEY_LENGTH; j++) {
            i++;
            encKey[i+7+off] = (short)(
                (encKey[(i  &7)+off] << 9) |
                (encKey[((i+1)&7)+off] >>> 7 & 0x1FF)
            );
            off += i&8;
            i &= 7;
        }

	// calculate IDEA inverse key schedule
	decKey = new short[SUBKEY_LENGTH];
	// decKey is filled from index 51 downward: multiply keys become inverses, add keys become
	// negations and MA keys are copied. Inner rounds swap the two add keys, while the outer ones
	// keep them in place to match idea's output order.
	int j = 4;
        int k = 51;
        decKey[k--] = inv(encKey[3]);
        decKey[k--] = (short)(-encKey[2]);
        decKey[k--] = (short)(-encKey[1]);
        decKey[k--] = inv(encKey[0]);
        for (int i1 = 1; i1 < ROUNDS; i1++) {
            decKey[k--] = encKey[j+1];
            decKey[k--] = encKey[j];
            decKey[k--] = inv(encKey[j+5]);
            decKey[k--] = (short)(-encKey[j+3]);
            decKey[k--] = (short)(-encKey[j+4]);
            decKey[k--] = inv(encKey[j+2]);
	    j += 6;
        }
        decKey[k--] = encKey[j+1];
        decKey[k--] = encKey[j];
        decKey[k--] = inv(encKey[j+5]);
        decKey[k--] = (short)(-encKey[j+4]);
        decKey[k--] = (short)(-encKey[j+3]);
        decKey[k--] = inv(encKey[j+2]);
    }

    protected void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        idea(in, inOff, out, outOff, encKey);
    }

    protected void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        idea(in, inOff, out, outOff, decKey);
    }

    private static void idea(byte[] in, int inOff, byte[] out, int outOff,
			     short[] subkey) {
        short x1 = (short)(((in[inOff++]&0xFF)<<8) | (in[inOff++]&0xFF));
	short x2 = (short)(((in[inOff++]&0xFF)<<8) | (in[inOff++]&0xFF));
	short x3 = (short)(((in[inOff++]&0xFF)<<8) | (in[inOff++]&0xFF));
	short x4 = (short)(((in[inOff++]&0xFF)<<8) | (in[inOff++]&0xFF));
        short s2;
        short s3;
        int i = 0;
        for (int round = ROUNDS; --round >= 0; ) {
            x1 = mul(x1, subkey[i++]);
            x2 += subkey[i++];
            x3 += subkey[i++];
            x4 = mul(x4, subkey[i++]);

            s3 = x3;
            x3 = mul(x3 ^ x1, subkey[i++]);
            s2 = x2;
            x2 = mul(x3 + (x2 ^ x4), subkey[i++]);
            x3 += x2;

            x1 ^= x2;
            x4 ^= x3;

            x2 ^= s3;
            x3 ^= s2;
        }

        s2 = mul(x1, subkey[i++]);
	// Emitting x1, x3, x2, x4 undoes the swap of the middle words done in the last round.
	out[outOff++] = (byte)(s2 >>> 8);
	out[outOff++] = (byte)s2;

        s2 = (short)(x3 + subkey[i++]);
        out[outOff++] = (byte)(s2 >>> 8);
        out[outOff++] = (byte)s2;

        s2 = (short)(x2 + subkey[i++]);
        out[outOff++] = (byte)(s2 >>> 8);
        out[outOff++] = (byte)s2;

	s2 = mul(x4, subkey[i]);
        out[outOff++] = (byte)(s2 >>> 8);
        out[outOff++] = (byte)s2;
    }

    /**
     * 0 stands for 65536, which is -1 mod 65537, so a zero operand gives 1 minus the other.
     * Otherwise p = lo + hi*65536 ≡ lo - hi, plus 1 on borrow: 2*0x8000 gives lo 0 and hi 1, so
     * the result is 0, meaning 65536. p may go negative as an int, but >>> and & read it as
     * unsigned.
     */
    private static short mul(int a, int b) {
	a &= 0xFFFF;
	if (a == 0) {
	    return (short)(1 - b);
	}
	b &= 0xFFFF;
        if (b == 0) {
            return (short)(1 - a);
        }
	int p = a*b;
	b = p & 0xFFFF;
	a = p >>> 16;
	return (short)(b - a + (b  < a ? 1 : 0));
    }

    /**
     * Extended Euclid modulo 65537, where 0 and 1 are their own inverses. For inv(2), 65537 =
     * 2*32768 + 1, so it returns 1-32768, which is 32769, and 2*32769 ≡ 1.
     */
    private static short inv(short xx) {
	int x = xx & 0xFFFF;
	if (x <= 1) {
	    return (short)x;
	}
        int t1 = 0x10001/x;
        int y = 0x10001%x;
	if (y == 1) {
	    return (short)(1-t1);
	}
	int q;
	int t0 = 1;
	for (;;) {
             q = x / y;
             x %= y;
             t0 += q * t1;
	     if (x == 1) {
		 return (short)t0;
	     }
             q = y / x;
             y %= x;
             t1 += q * t0;
	     if (y == 1) {
		 return (short)(1-t1);
	     }
	}
    }
}

/*
 * Encrypts and decrypts 8-byte DES blocks as a BlockCipher. init turns the key bytes into two
 * schedules, one with the 16 round subkeys in order and one reversed, and encrypt and decrypt both
 * run the same static des routine with one of them. Every bit shuffle goes through permute with a
 * table of 1-based bit positions. The static block derives FP from IP and folds P into the S-box
 * lookups once, at class load. initKey and des use no instance state, so other code can drive them
 * with its own schedules.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The DES block cipher (FIPS 46-3). The static initKey/des pair is also the building block of
 * DESede. A key schedule is 16 rounds of two ints, each holding four 6-bit subkey groups.
 */
public final class DES extends BlockCipher {

    // Bit positions count from 1 at the most significant bit, as in the standard.
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * PC1 keeps 56 of the 64 key bits, forming the C and D halves that initKey rotates; PC2 then
     * picks 48 of those 56 for each round's subkey.
     */
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * The left rotation applied to both C and D before each round, indexed by round number.
     */
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    // S-boxes, each 4 rows of 16.
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    private static final byte[] FP = new byte[64];
    // SP[box][six input bits]: the S-box output already moved by P.
    private static final int[][] SP = new int[8][64];

    static {
        for (int i = 0; i < 64; i++) {
            // Inverts IP: if IP moves input bit b to output position i+1, FP moves it back, so FP
            // undoes the initial permutation once the rounds are done.
            FP[IP[i] - 1] = (byte) (i + 1);
        }
        for (int box = 0; box < 8; box++) {
            for (int v = 0; v < 64; v++) {
                // The row is the outer two of the six bits (bit 5 and bit 0) and the column is the
                // middle four. For v = 33 (binary 100001), row = 2 | 1 = 3 and col = 0.
                int row = ((v >> 4) & 2) | (v & 1);
                int col = (v >> 1) & 0xf;
                // The 4-bit S-box output goes into the box's own nibble of a 32-bit word, with box
                // 0 at the top. P, read as a 32-bit permutation, then moves it to its final
                // positions, so f can simply OR the eight SP values together.
                long s = (long) S[box][row * 16 + col] << (28 - 4 * box);
                SP[box][v] = (int) permute(s, 32, P);
            }
        }
    }

    /**
     * Each schedule holds 16 rounds of two 24-bit halves of the 48-bit subkey, hence 32 ints.
     */
    private final int[] encKey = new int[32];
    private final int[] decKey = new int[32];

    public DES() {
        // 8 is the DES block length in bytes.
        super(8);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null || keyBytes.length != 8) {
            throw new InvalidKeyException("DES keys are 8 bytes");
        }
        // Reports the effective key length in bits. This accepts exactly 8 encoded bytes, while
        // init takes any array of at least 8 and uses the first 8.
        return 56;
    }

    protected void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        if (!"DES".equals(key.getAlgorithm())) {
            throw new InvalidKeyException("not a DES key");
        }
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null || keyBytes.length < 8) {
            throw new InvalidKeyException("DES keys are 8 bytes");
        }
        // Both schedules are built at once, so either direction can run later without setting the
        // key again.
        initKey(keyBytes, 0, encKey, true);
        initKey(keyBytes, 0, decKey, false);
    }

    protected void encrypt(byte[] block, int offset, byte[] output, int outputOffset) {
        des(block, offset, output, outputOffset, encKey);
    }

    protected void decrypt(byte[] block, int offset, byte[] output, int outputOffset) {
        des(block, offset, output, outputOffset, decKey);
    }

    /**
     * Makes the key schedule of the 8 key bytes at offset (parity bits are ignored); a
     * decryption schedule holds the rounds in reverse order.
     */
    public static void initKey(byte[] key, int offset, int[] schedule, boolean encrypt) {
        long cd = permute(toLong(key, offset), 64, PC1);
        // The 56-bit PC1 result is split into C (upper 28 bits) and D (lower 28 bits).
        int c = (int) (cd >>> 28) & 0xfffffff;
        int d = (int) cd & 0xfffffff;
        for (int round = 0; round < 16; round++) {
            c = rotate28(c, SHIFTS[round]);
            d = rotate28(d, SHIFTS[round]);
            long sub = permute(((long) c << 28) | d, 56, PC2);
            // A decryption schedule stores round 0's subkey in the last slot pair. Since des
            // always walks the slots in order, it then applies the subkeys in reverse.
            int i = 2 * (encrypt ? round : 15 - round);
            // The 48-bit subkey is split into two 24-bit halves, and f reads four 6-bit groups
            // from each.
            schedule[i] = (int) (sub >>> 24) & 0xffffff;
            schedule[i + 1] = (int) sub & 0xffffff;
        }
    }

    /**
     * Runs one 8-byte block through the 16 rounds of the given schedule. Input and output may
     * be the same bytes.
     */
    public static void des(byte[] in, int inOffset, byte[] out, int outOffset, int[] schedule) {
        long block = permute(toLong(in, inOffset), 64, IP);
        int l = (int) (block >>> 32);
        int r = (int) block;
        for (int round = 0; round < 16; round++) {
            int t = l ^ f(r, schedule[2 * round], schedule[2 * round + 1]);
            l = r;
            r = t;
        }
        // After the last round the halves go out as R then L, which undoes the swap of the final
        // round. Masking l keeps its sign bit from spreading into the upper 32 bits.
        long result = permute(((long) r << 32) | (l & 0xffffffffL), 64, FP);
        // Writes the block big-endian, lowest byte last. The input was read whole into a long
        // before this loop, which is why in and out may overlap.
        for (int i = 7; i >= 0; i--) {
            out[outOffset + i] = (byte) result;
            result >>>= 8;
        }
    }

    private static int f(int r, int k0, int k1) {
        int out = 0;
        // For j = 0 the rotation is 31, a right rotation by one, so bit 32 lands on top and the
        // six bits are 32, 1, 2, 3, 4, 5. Each larger j rotates four bits further, and >>> 26
        // keeps the top six.
        for (int j = 0; j < 8; j++) {
            // E expansion: group j is bits 4j .. 4j+5 (1-based), wrapping round.
            int e = Integer.rotateLeft(r, (4 * j - 1) & 31) >>> 26;
            // Key group j comes from k0 for j < 4 and from k1 otherwise, six bits at a time from
            // the top of each 24-bit half. The higher bits the shift leaves behind are dropped by
            // the & 0x3f after the XOR.
            int k = (j < 4) ? (k0 >>> (18 - 6 * j)) : (k1 >>> (18 - 6 * (j - 4)));
            out |= SP[j][(e ^ k) & 0x3f];
        }
        return out;
    }

    private static int rotate28(int v, int n) {
        // The mask drops the bits rotated past bit 27, which keeps the value 28 bits wide; n is at
        // most 2 here.
        return ((v << n) | (v >>> (28 - n))) & 0xfffffff;
    }

    private static long toLong(byte[] b, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Bytes are read big-endian, and & 0xff stops a negative byte from sign-extending over
            // the bits already shifted in.
            v = (v << 8) | (b[offset + i] & 0xff);
        }
        return v;
    }

    // Output bit i is input bit table[i]; inBits is the width of the input.
    private static long permute(long in, int inBits, byte[] table) {
        long out = 0;
        for (int i = 0; i < table.length; i++) {
            // With inBits 64 and a table entry of 58, the shift is 6, so input bit 58 becomes the
            // next output bit. The first table entry ends up as the most significant bit, and the
            // result is table.length bits wide.
            out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
        }
        return out;
    }
}

/*
 * Compares the provider's DES, triple-DES and password-based ciphers with the SunJCE
 * implementations of the same transformations, byte for byte on random data, and checks that its
 * own output decrypts back. It also runs the raw DES block function on a published vector, checks
 * that a cipher keeps working after doFinal, and decrypts FileEncrypt's output with a PBE cipher.
 * Random data comes from one fixed-seed generator shared by all tests, so the keys and inputs each
 * test sees depend on what earlier calls drew.
 */
package com.fensalor.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The provider's ciphers against the JDK's own implementations of the same algorithms.
 */
public class DESTest {
    /**
     * The provider instance is handed straight to getInstance, so nothing has to be registered
     * with Security for these lookups.
     */
    private static final Provider OURS = new Provider();
    /**
     * Seed 42 makes every run draw the same bytes, so a failure can be reproduced.
     */
    private static final Random RND = new Random(42);

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /**
     * Ciphertext must equal the JDK's exactly, and our decryption of it must give the data back;
     * iv is null for ECB modes.
     */
    private static void same(String transformation, Key key, IvParameterSpec iv, byte[] data) throws Exception {
        Cipher ours = Cipher.getInstance(transformation, OURS);
        Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, key, iv);
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] ct = ours.doFinal(data);
        assertArrayEquals(transformation, jdk.doFinal(data), ct);
        ours.init(Cipher.DECRYPT_MODE, key, iv);
        assertArrayEquals(transformation, data, ours.doFinal(ct));
    }

    @Test
    public void desAndDesedeMatchTheJdk() throws Exception {
        for (int i = 0; i < 20; i++) {
            Key des = new SecretKeySpec(bytes(8), "DES");
            Key desede = new SecretKeySpec(bytes(24), "DESede");
            IvParameterSpec iv = new IvParameterSpec(bytes(8));
            // NoPadding needs whole 8-byte blocks, hence 64 bytes.
            same("DES/ECB/NoPadding", des, null, bytes(64));
            // i * 3 runs from 0 to 57 bytes: empty input, which pads to one full block, and
            // lengths on and off the block edge; for example, i = 8 gives 24 bytes, three full
            // blocks plus a padding block.
            same("DES/CBC/PKCS5Padding", des, iv, bytes(i * 3));
            // i * 5 + 1 is never zero and runs from 1 to 96 bytes.
            same("DESede/CBC/PKCS5Padding", desede, iv, bytes(i * 5 + 1));
            // The same key bytes wrapped in the provider's DESedeSecretKey must work in both
            // ciphers; 17 bytes pad to 24.
            same("DESede/ECB/PKCS5Padding", new DESedeSecretKey(desede.getEncoded()), null, bytes(17));
        }
        // FIPS 81 sample: "Now is t" under 0123456789ABCDEF
        byte[] key = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
        byte[] out = new byte[8];
        // The last argument of initKey is true for an encryption schedule and false for a
        // decryption one, as the round trip below shows.
        int[] ks = new int[32];
        DES.initKey(key, 0, ks, true);
        DES.des("Now is t".getBytes("US-ASCII"), 0, out, 0, ks);
        assertArrayEquals(new byte[] { 0x3f, (byte) 0xa4, 0x0e, (byte) 0x8a, (byte) 0x98, 0x4d, 0x48, 0x15 }, out);
        DES.initKey(key, 0, ks, false);
        // Decrypts in place, with input and output in the same array.
        DES.des(out, 0, out, 0, ks);
        assertEquals("Now is t", new String(out, "US-ASCII"));
    }

    @Test
    public void cipherReusedAfterDoFinalStartsAgain() throws Exception {
        Key des = new SecretKeySpec(bytes(8), "DES");
        IvParameterSpec iv = new IvParameterSpec(bytes(8));
        byte[] data = bytes(13);
        Cipher ours = Cipher.getInstance("DES/CBC/PKCS5Padding", OURS);
        ours.init(Cipher.ENCRYPT_MODE, des, iv);
        byte[] first = ours.doFinal(data);
        // A second doFinal with no new init must give the same ciphertext, so the chaining state
        // has to start again from the IV.
        assertArrayEquals(first, ours.doFinal(data));
        ours.init(Cipher.DECRYPT_MODE, des, iv);
        assertArrayEquals(data, ours.doFinal(first));
        // The same holds for decryption.
        assertArrayEquals(data, ours.doFinal(first));
    }

    @Test
    public void pbeCiphersMatchTheJdk() throws Exception {
        // Eight random salt bytes and seven iterations; the same spec goes to both providers.
        PBEParameterSpec params = new PBEParameterSpec(bytes(8), 7);
        byte[] data = bytes(100);
        // PKCS #5: the JDK and PBESecretKey agree on the password bytes
        Cipher ours = Cipher.getInstance("PBEWithMD5AndDES", OURS);
        Cipher jdk = Cipher.getInstance("PBEWithMD5AndDES", "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, new PBESecretKey("secret".toCharArray()), params);
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE")
            .generateSecret(new PBEKeySpec("secret".toCharArray())), params);
        assertArrayEquals(jdk.doFinal(data), ours.doFinal(data));

        // PKCS #12: the JDK ends the BMPString password with a NUL char, PBESecretKey does not
        String[][] names = { { "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHA1AndDESede" },
            { "pbeWithSHAAnd128BitRC4", "PBEWithSHA1AndRC4_128" },
            { "pbeWithSHAAnd128BitRC2-CBC", "PBEWithSHA1AndRC2_128" } };
        // Each pair names one algorithm twice: our name first, then the SunJCE name.
        for (String[] n : names) {
            ours = Cipher.getInstance(n[0], OURS);
            jdk = Cipher.getInstance(n[1], "SunJCE");
            ours.init(Cipher.ENCRYPT_MODE, new PBESecretKey("secret\0".toCharArray()), params);
            jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(n[1], "SunJCE")
                .generateSecret(new PBEKeySpec("secret".toCharArray())), params);
            byte[] ct = ours.doFinal(data);
            assertArrayEquals(n[0], jdk.doFinal(data), ct);
            // Decryption needs the same NUL-ended password, or a different key would be derived.
            ours.init(Cipher.DECRYPT_MODE, new PBESecretKey("secret\0".toCharArray()), params);
            assertArrayEquals(n[0], data, ours.doFinal(ct));
        }
    }

    @Test
    public void fileEncryptOutputDecryptsWithThePassword() throws Exception {
        File plain = File.createTempFile("fileencrypt", ".txt");
        File enc = new File(plain.getPath() + ".enc");
        try {
            byte[] data = bytes(5000);
            Files.write(plain.toPath(), data);
            // The output is read back as the input path plus ".enc": an 8-byte salt followed by
            // the ciphertext.
            FileEncrypt.main(new String[] { plain.getPath(), "pa55word" });

            DataInputStream in = new DataInputStream(new FileInputStream(enc));
            byte[] salt = new byte[8];
            in.readFully(salt);
            // Ciphertext length is the file length minus the 8 salt bytes.
            byte[] ct = new byte[(int) enc.length() - 8];
            in.readFully(ct);
            in.close();
            Cipher pbe = Cipher.getInstance("pbeWithSHAAnd128BitRC2-CBC");
            // Only the salt is read from the file, so the iteration count of 3 has to match what
            // FileEncrypt used.
            pbe.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBE", Provider.NAME)
                .generateSecret(new PBEKeySpec("pa55word".toCharArray())), new PBEParameterSpec(salt, 3));
            assertArrayEquals(data, pbe.doFinal(ct));
        } finally {
            plain.delete();
            enc.delete();
        }
    }
}

/*
 * Checks the provider's RSA key classes against keys made by SunRsaSign. The public key must
 * encode to the same X.509 bytes, and the CRT private key must parse the JDK's PKCS #8 encoding,
 * derive CRT values from modulus, exponents and primes, and read back its own encoding. It then
 * signs with one provider and verifies with the other for MD5withRSA and SHA1withRSA, in both
 * directions, and checks RawDSA over a SHA-1 digest against SUN's SHA1withDSA.
 */
package com.fensalor.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.Test;

/**
 * The provider's DER-encoded keys and signatures against the JDK's.
 */
public class RSAKeysTest {
    private static final Provider OURS = new Provider();

    @Test
    public void rsaKeysEncodeLikeTheJdk() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        KeyPair jdk = kpg.generateKeyPair();
        // The JDK interface is written out in full because this package has its own RSAPublicKey
        // class.
        java.security.interfaces.RSAPublicKey jpub = (java.security.interfaces.RSAPublicKey) jdk.getPublic();
        RSAPrivateCrtKey jpriv = (RSAPrivateCrtKey) jdk.getPrivate();

        RSAPublicKey pub = new RSAPublicKey(jpub.getModulus(), jpub.getPublicExponent());
        // Comparing whole encodings checks tags, lengths and field order at once.
        assertArrayEquals(jpub.getEncoded(), pub.getEncoded());
        assertEquals("X.509", pub.getFormat());
        // The encoded-form constructor parses the JDK's X.509 bytes back to the modulus.
        assertEquals(jpub.getModulus(), new RSAPublicKey(jpub.getEncoded()).getModulus());

        // the JDK's PKCS #8 key is read; ours reads back its own encoding
        com.fensalor.security.provider.RSAPrivateCrtKey priv =
            new com.fensalor.security.provider.RSAPrivateCrtKey(jpriv.getEncoded());
        assertEquals(jpriv.getPrivateExponent(), priv.getPrivateExponent());
        assertEquals(jpriv.getCrtCoefficient(), priv.getCrtCoefficient());
        // The five-argument form is given no CRT exponents or coefficient, so the value compared
        // next has to be computed from d and q.
        com.fensalor.security.provider.RSAPrivateCrtKey made = new com.fensalor.security.provider.RSAPrivateCrtKey(
            jpriv.getModulus(), jpriv.getPublicExponent(), jpriv.getPrivateExponent(),
            jpriv.getPrimeP(), jpriv.getPrimeQ());
        assertEquals(jpriv.getPrimeExponentQ(), made.getPrimeExponentQ());
        com.fensalor.security.provider.RSAPrivateCrtKey back =
            new com.fensalor.security.provider.RSAPrivateCrtKey(made.getEncoded());
        assertEquals(jpriv.getModulus(), back.getModulus());
        assertEquals(jpriv.getCrtCoefficient(), back.getCrtCoefficient());
        assertEquals("RSA", back.getAlgorithm());
    }

    @Test
    public void signaturesVerifyAcrossProviders() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        KeyPair rsa = kpg.generateKeyPair();
        byte[] data = "signed data".getBytes("UTF8");
        for (String alg : new String[] { "MD5withRSA", "SHA1withRSA" }) {
            Signature ours = Signature.getInstance(alg, OURS);
            Signature jdk = Signature.getInstance(alg, "SunRsaSign");
            // Our Signature takes the JDK-generated key objects directly.
            ours.initSign(rsa.getPrivate());
            ours.update(data);
            byte[] sig = ours.sign();
            jdk.initVerify(rsa.getPublic());
            jdk.update(data);
            assertTrue(alg, jdk.verify(sig));
            jdk.initSign(rsa.getPrivate());
            jdk.update(data);
            sig = jdk.sign();
            ours.initVerify(rsa.getPublic());
            ours.update(data);
            assertTrue(alg, ours.verify(sig));
            // initVerify starts over, and one byte of other data must make the same signature
            // fail.
            ours.initVerify(rsa.getPublic());
            ours.update(new byte[1]);
            assertFalse(alg, ours.verify(sig));
        }

        // raw DSA over a SHA-1 digest is SHA1withDSA
        KeyPairGenerator dkpg = KeyPairGenerator.getInstance("DSA", "SUN");
        dkpg.initialize(1024);
        KeyPair dsa = dkpg.generateKeyPair();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
        // RawDSA is fed the 20-byte SHA-1 digest, and its signature must verify under SHA1withDSA
        // over the full data.
        Signature raw = Signature.getInstance("RawDSA", OURS);
        raw.initSign(dsa.getPrivate());
        raw.update(digest);
        byte[] sig = raw.sign();
        Signature jdk = Signature.getInstance("SHA1withDSA", "SUN");
        jdk.initVerify(dsa.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(sig));
        jdk.initSign(dsa.getPrivate());
        jdk.update(data);
        raw.initVerify(dsa.getPublic());
        raw.update(digest);
        // The other way round: SUN's signature over the data must verify under RawDSA given only
        // the digest.
        assertTrue(raw.verify(jdk.sign()));
    }
}

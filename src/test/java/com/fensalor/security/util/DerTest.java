/*
 * Exercises the DER utilities: object identifier encoding and parsing through GSSUtil, GSS token
 * and exported-name wrapping, and reading the JDK's X.509 RSA key. It also covers writing and
 * reading sequences, integers and octet strings, short and long length forms, rejection of
 * truncated input, and PBE parameter encoding compared with SunJCE.
 */
package com.fensalor.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.fensalor.security.GSSUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;

import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

public class DerTest {

    @Test
    public void objectIdentifiersEncodeAsDer() throws Exception {
        // getDER returns the full tag, length and value of the OID, and getOID parses those bytes
        // back to an equal identifier.
        byte[] gssup = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        assertArrayEquals(new byte[] { 6, 6, 0x67, (byte) 0x81, 2, 1, 1, 1 }, gssup);
        assertEquals(GSSUtil.GSSUP_MECH_OID, GSSUtil.getOID(gssup));
        assertEquals("2.23.130.1.1.1", GSSUtil.getOID(gssup).toString());
        assertNotEquals(GSSUtil.GSSUP_MECH_OID, GSSUtil.GSS_NT_EXPORT_NAME_OID);
        // Each string must throw IOException: a single arc, a first arc above 2, a second arc of
        // 40 under first arc 1, an empty arc, a non-number and a negative arc.
        for (String bad : new String[] { "1", "3.1", "1.40", "1..2", "1.2.x", "1.-2" }) {
            try {
                new ObjectIdentifier(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        // GSS tokens carry the mechanism OID in front of the mechanism token
        byte[] mech = new byte[300];
        mech[299] = 9;
        byte[] token = GSSUtil.getGSSToken(GSSUtil.GSSUP_MECH_OID, mech);
        assertArrayEquals(mech, GSSUtil.getMechToken(GSSUtil.GSSUP_MECH_OID, token));
        byte[] name = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, "alice".getBytes("UTF8"));
        assertEquals("alice", new String(GSSUtil.importName(GSSUtil.GSSUP_MECH_OID, name), "UTF8"));
    }

    @Test
    public void sequencesAndIntegersReadBackAndMatchJdkEncodings() throws Exception {
        // The JDK's X.509 RSA key: SEQUENCE { SEQUENCE { rsaEncryption, NULL }, BIT STRING }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        java.security.interfaces.RSAPublicKey pub =
            (java.security.interfaces.RSAPublicKey) kpg.generateKeyPair().getPublic();
        // spki.data is read in order: the algorithm SEQUENCE, then the BIT STRING.
        DerValue spki = new DerValue(pub.getEncoded());
        assertEquals(0x30, spki.tag);
        AlgorithmId alg = AlgorithmId.parse(spki.data.getDerValue());
        assertEquals(AlgorithmId.RSAEncryption_oid, alg.getOID());
        // The bit string's content is itself a DER SEQUENCE of modulus and then exponent.
        DerValue rsaKey = new DerValue(spki.data.getBitString());
        assertEquals(pub.getModulus(), rsaKey.data.getInteger().toBigInteger());
        assertEquals(pub.getPublicExponent(), rsaKey.data.getInteger().toBigInteger());
        // Both fields were consumed and nothing trails them.
        assertEquals(0, spki.data.available());

        DerOutputStream out = new DerOutputStream();
        // Tag 2 is INTEGER; the single content byte 0x80 has its high bit set, so as signed two's
        // complement it reads as -128, while the second value is parsed from a complete encoding
        // and must re-encode to the same bytes.
        out.putSequence(new DerValue[] { new DerValue((byte) 2, new byte[] { (byte) 0x80 }),
            new DerValue(new byte[] { 4, 2, 7, 8 }) });
        DerValue[] seq = new DerInputStream(out.toByteArray()).getSequence(2);
        assertEquals(-128, seq[0].getInteger().toInt());
        assertArrayEquals(new byte[] { 4, 2, 7, 8 }, seq[1].toByteArray());
        // a long value takes a long-form length
        byte[] big = new byte[70000];
        // 70000 is 0x011170, three length bytes, so the length starts with 0x80 | 3 = 0x83 and is
        // followed by 1, 0x11, 0x70.
        out = new DerOutputStream();
        out.putOctetString(big);
        assertArrayEquals(new byte[] { 4, (byte) 0x83, 1, 0x11, 0x70 },
            java.util.Arrays.copyOf(out.toByteArray(), 5));
        assertArrayEquals(big, new DerInputStream(out.toByteArray()).getOctetString());
        try {
            // The length claims 5 content bytes, but only one follows.
            new DerValue(new byte[] { 4, 5, 1 });
            fail("truncated value accepted");
        } catch (IOException expected) {
        }
        // BigInt reads a byte array as unsigned, so 0xff gives 255, not -1.
        assertEquals(new BigInteger("255"), new BigInt(new byte[] { (byte) 0xff }).toBigInteger());
    }

    /**
     * The ten-second limit bounds how long encoding 16 MiB may take.
     */
    @Test(timeout = 10000)
    public void valueOf16MiBTakesAFourByteLength() throws Exception {
        // 1 << 24 is 16777216, which is 0x1000000 and needs four length bytes: 0x84, then 1, 0, 0,
        // 0.
        byte[] encoded = new DerValue((byte) 4, new byte[1 << 24]).toByteArray();
        assertArrayEquals(new byte[] { 4, (byte) 0x84, 1, 0, 0, 0 }, java.util.Arrays.copyOf(encoded, 6));
    }

    @Test
    public void pbeParametersMatchTheJdk() throws Exception {
        PBEParameterSpec spec = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000);
        // Our provider is passed as an instance, so it needs no registration.
        AlgorithmParameters ours = AlgorithmParameters.getInstance("PBE",
            new com.fensalor.security.provider.Provider());
        ours.init(spec);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithMD5AndDES", "SunJCE");
        jdk.init(spec);
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        // A fresh instance from the same provider, initialized from the JDK's encoding, must give
        // back the original salt and count.
        ours = AlgorithmParameters.getInstance("PBE", ours.getProvider());
        ours.init(jdk.getEncoded());
        PBEParameterSpec back = ours.getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(spec.getSalt(), back.getSalt());
        assertEquals(1000, back.getIterationCount());
    }
}

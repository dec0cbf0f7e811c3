/*
 * Checks the project's HMAC-SHA1 and HMAC-MD5 classes against the default JDK Mac on the RFC 2104
 * sample key and message. It then repeats the check with a 100-byte key, longer than the hash
 * block, and checks that doFinal leaves the Mac ready to give the same value again.
 */
package com.fensalor.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HMACTest {

    /**
     * An anonymous java.security.Provider that maps the two Mac names to the classes under test,
     * so Mac.getInstance can reach them.
     */
    private static final Provider PROVIDER = new Provider("HMACTest", "1.0", "project HMAC classes") {
        {
            put("Mac.HmacSHA1", HMAC_SHA1.class.getName());
            put("Mac.HmacMD5", HMAC_MD5.class.getName());
        }
    };

    @Test
    public void macsMatchRfc2104() throws Exception {
        byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
        SecretKeySpec key = new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "RAW");
        for (String alg : new String[] { "HmacSHA1", "HmacMD5" }) {
            Mac ours = Mac.getInstance(alg, PROVIDER);
            Mac jdk = Mac.getInstance(alg);
            ours.init(key);
            jdk.init(key);
            assertArrayEquals(alg, jdk.doFinal(data), ours.doFinal(data));
        }
        // a long key is hashed first; after doFinal the mac is reset and gives the same value again
        byte[] longKey = new byte[100];
        // 100 bytes is more than the 64-byte block of SHA-1.
        Arrays.fill(longKey, (byte) 0xaa);
        Mac ours = Mac.getInstance("HmacSHA1", PROVIDER);
        Mac jdk = Mac.getInstance("HmacSHA1");
        ours.init(new SecretKeySpec(longKey, "RAW"));
        jdk.init(new SecretKeySpec(longKey, "RAW"));
        byte[] first = ours.doFinal(data);
        assertArrayEquals(jdk.doFinal(data), first);
        assertTrue(MessageDigest.isEqual(first, ours.doFinal(data)));
        // A different message must give a different value from the same Mac.
        assertFalse(MessageDigest.isEqual(first, ours.doFinal(new byte[1])));
    }
}

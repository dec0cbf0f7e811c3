/*
 * Checks that CryptUtil turns a string with non-ASCII text into different text and back, that a
 * second instance decrypts what the first wrote, and that altered cipher text is refused with
 * IllegalArgumentException.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CryptUtilTest {

    @Test
    public void encryptedValueDecryptsBack() {
        CryptUtil crypt = new CryptUtil();
        String plain = "jdbc:h2:mem:test;user=sa;password=\u5bc6\u7801";
        String enc = crypt.getEncryptString(plain);
        assertNotEquals(plain, enc);
        assertEquals(plain, crypt.getDecryptString(enc));
        // another instance (as after a restart) reads what the first one wrote
        assertEquals(plain, new CryptUtil().getDecryptString(enc));
    }

    @Test
    public void alteredValueIsRefused() {
        CryptUtil crypt = new CryptUtil();
        char[] enc = crypt.getEncryptString("secret").toCharArray();
        // Setting the middle character to 'A', or to 'B' if it already is 'A', always changes the
        // text.
        enc[enc.length / 2] = enc[enc.length / 2] == 'A' ? 'B' : 'A';
        try {
            crypt.getDecryptString(new String(enc));
            fail("altered cipher text decrypted");
        } catch (IllegalArgumentException expected) {
        }
    }
}

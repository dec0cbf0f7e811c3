/*
 * Checks B2CConverter's byte-to-char decoding and charset lookup, and the hex digit helpers of
 * HexUtils.
 */
package com.fensalor.web.http.util;

import static org.junit.Assert.*;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.junit.Test;

public class B2CConverterTest {

    @Test
    public void convertsBytesToChars() throws Exception {
        byte[] b = "/路径/a".getBytes("UTF-8");
        ByteChunk bc = new ByteChunk();
        bc.setBytes(b, 0, b.length);
        CharChunk cc = new CharChunk();
        // Multibyte UTF-8 characters in a path decode whole, and getCharset accepts the lower-case
        // name.
        B2CConverter.convert(bc, cc, B2CConverter.getCharset("utf-8"));
        assertEquals("/路径/a", cc.toString());

        bc.setBytes(new byte[] {'a', (byte) 0xff, 'b'}, 0, 3);
        // recycle empties cc, so the second result is not appended to the first.
        cc.recycle();
        B2CConverter.convert(bc, cc, Charset.forName("UTF-8"));
        // The invalid byte 0xff becomes one U+FFFD replacement character instead of an error.
        assertEquals("a\uFFFDb", cc.toString());
    }

    @Test(expected = UnsupportedEncodingException.class)
    public void unknownCharsetIsRejected() throws Exception {
        B2CConverter.getCharset("no-such-charset");
    }

    @Test
    public void hexDigits() {
        assertEquals(10, HexUtils.getDec('a'));
        assertEquals(15, HexUtils.getDec('F'));
        // getDec accepts either letter case and returns -1 for a character that is not a hex
        // digit.
        assertEquals(-1, HexUtils.getDec('g'));
        byte[] out = new byte[8];
        // toHex writes lower-case digits into out from the given offset and returns how many it
        // wrote.
        assertEquals(4, HexUtils.toHex(0x1f40, out, 0));
        assertEquals("1f40", new String(out, 0, 4));
    }
}

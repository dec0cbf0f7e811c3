/*
 * These tests check the byte and char buffer types used for HTTP parsing. ByteChunk is shown
 * growing, acting as a map key by its contents, enforcing a size limit, reading a whole stream and
 * decoding with a set charset. CharChunk is shown searching for slashes, being looked up through
 * equaler keys and taking a moved start offset. MessageBytes is shown holding a byte range, a
 * string or chars, converting between them and parsing a long.
 */
package com.fensalor.web.http.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ChunksTest {

    @Test
    public void byteChunkGrowsAndIsAMapKeyByContent() throws IOException {
        // The chunk is built with 2, far less than the 11 bytes appended next, so the content
        // check depends on the chunk growing.
        ByteChunk bc = new ByteChunk(2);
        for (byte b : "/index.html".getBytes("ISO-8859-1")) bc.append(b);
        assertEquals("/index.html", bc.toString());
        byte[] other = "xx/index.htmlyy".getBytes("ISO-8859-1");
        ByteChunk view = new ByteChunk();
        // An offset of 2 and a length of 11 select exactly "/index.html" from "xx/index.htmlyy",
        // so the view shares its backing array with unrelated bytes.
        view.setBytes(other, 2, 11);
        Map<ByteChunk, String> map = new HashMap<ByteChunk, String>();
        map.put(bc, "hit");
        // The lookup finds the entry stored under a different chunk, so equals and hashCode have
        // to compare the bytes in range, not the array or the offset.
        assertEquals("hit", map.get(view));
        // The case-insensitive match starts 7 bytes into "/index.html". In the backing array it
        // would be at 9, so the index is relative to the chunk's start.
        assertEquals(7, view.indexOf("HTML", 0, true));
    }

    @Test(expected = IOException.class)
    public void byteChunkLimitIsEnforced() throws IOException {
        ByteChunk bc = new ByteChunk();
        bc.setLimit(3);
        // Four bytes against a limit of 3 must raise an IOException rather than grow past the
        // limit.
        bc.append("abcd".getBytes(), 0, 4);
    }

    @Test
    public void byteChunkReadsAllAndDecodesWithItsCharset() throws IOException {
        // Each of the four characters takes 3 bytes in UTF-8, so 12 bytes are read into a chunk
        // built with 4.
        byte[] data = "中文参数".getBytes("UTF-8");
        ByteChunk bc = new ByteChunk(4);
        bc.readAll(new ByteArrayInputStream(data));
        assertEquals(data.length, bc.getLength());
        bc.setCharset(Charset.forName("UTF-8"));
        // Decoding uses the UTF-8 charset set just before. The string round-trips only if the
        // bytes are decoded with it.
        assertEquals("中文参数", bc.toStringInternal());
        bc.recycle();
        // After recycle, toString gives null, not an empty string.
        assertNull(bc.toString());
    }

    @Test
    public void charChunkSlashesAndEqualerLookup() {
        CharChunk cc = CharChunk.wrap("/shop/cart/items");
        // In "/shop/cart/items" the slashes are at 0, 5 and 10. The last is at 10 and the second
        // at 5. Asking for the ninth gives the end of the chunk.
        assertEquals(10, cc.lastSlash());
        assertEquals(5, cc.nthSlash(2));
        assertEquals(cc.getEnd(), cc.nthSlash(9));
        // Cutting the end to 5 leaves "/shop", which must match the equaler key wrapped from
        // "/shop".
        cc.setEnd(5);
        Map<CharChunk.CharChunkEqualer, String> contexts = new HashMap<CharChunk.CharChunkEqualer, String>();
        contexts.put(CharChunk.CharChunkEqualer.wrap("/shop", false), "shop");
        assertEquals("shop", contexts.get(cc.getEqualerInstance(false)));
        // With the end moved to the last slash (0), the chunk is empty and no longer matches
        // "/shop".
        cc.setEnd(cc.lastSlash());
        assertEquals(0, cc.getLength());
        assertNull(contexts.get(cc.getEqualerInstance(false)));
        // A chunk with no slash reports 0, the same answer as a slash at the start.
        assertEquals(0, CharChunk.wrap("noslash").lastSlash());
    }

    @Test
    public void charChunkOffsetAndPrefix() {
        CharChunk cc = CharChunk.wrap("/app/WEB-INF/web.xml");
        // Moving the offset 4 chars past the start drops "/app", so the prefix check and toString
        // see only "/WEB-INF/web.xml".
        cc.setOffset(cc.getStart() + 4);
        assertTrue(cc.startsWithIgnoreCase("/web-inf", 0));
        assertEquals("/WEB-INF/web.xml", cc.toString());
        // Comparing against an empty String must be false for a non-empty chunk.
        assertFalse(cc.equals(""));
    }

    @Test
    public void messageBytesConvertsOnDemand() {
        MessageBytes mb = new MessageBytes();
        assertTrue(mb.isNull());
        byte[] b = " Content-Type: application/x-www-form-urlencoded; charset=GBK".getBytes();
        // Skipping 15 bytes drops " Content-Type: ", so the range begins at "application/" and the
        // match is at 0.
        mb.setBytes(b, 15, b.length - 15);
        assertEquals(0, mb.indexOfIgnoreCase("APPLICATION/X-WWW-FORM-URLENCODED"));
        assertTrue(mb.startsWithIgnoreCase("application/", 0));
        mb.setString("1234");
        // After toBytes the type is T_BYTES, and getLong still parses "1234" from the bytes.
        mb.toBytes();
        assertEquals(MessageBytes.T_BYTES, mb.getType());
        assertEquals(1234L, mb.getLong());
        mb.setString("12x");
        try {
            // "12x" has a non-digit, so getLong must throw NumberFormatException.
            mb.getLong();
            fail();
        } catch (NumberFormatException expected) {
        }
        mb.setString("/a/b");
        mb.toChars();
        // Moving the char chunk's offset to 2 drops "/a". toString must follow the char chunk and
        // return "/b".
        mb.getCharChunk().setOffset(2);
        assertEquals("/b", mb.toString());
    }
}

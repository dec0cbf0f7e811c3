/*
 * These tests check CharBuffer's editing and growth, and how Location formats and reads positions.
 * Deletions shift characters within the same array returned by getValue, so a holder of that array
 * sees the edits. Appends grow the buffer past its first array, and charAt fails at the length.
 * Location prints as "file:line" and can be built from a SAX locator.
 */
package com.fensalor.web.jsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.xml.sax.helpers.LocatorImpl;

public class CharBufferTest {

    @Test
    public void deleteShiftsWithinTheArrayReadersHold() {
        CharBuffer buf = new CharBuffer();
        // "a\\${x}" is six chars. Adding 'b' and chars 1 to 2 of {'-','c','d'} gives "a\${x}bcd".
        buf.append("a\\${x}").append('b').append(new char[] {'-', 'c', 'd'}, 1, 2);
        char[] held = buf.getValue();
        buf.deleteCharAt(1);                    // the backslash before '$'
        // The array is the same one as before, so holders of getValue see the shifted text.
        assertSame(held, buf.getValue());
        assertEquals("a${x}bcd", new String(held, 0, buf.length()));
        // Deleting from 1 to 5 removes "${x}" and leaves "abcd".
        buf.delete(1, 5);
        assertEquals("abcd", buf.toString());
        assertEquals("cd", buf.getString(2));
        // getString(2) takes from index 2 to the end. getString(1, 2) takes 2 chars starting at 1.
        assertEquals("bc", buf.getString(1, 2));
        assertEquals('d', buf.charAt(3));
        buf.setLength(2);
        assertEquals("ab", buf.toString());
    }

    @Test
    public void growsPastItsFirstArray() {
        CharBuffer buf = new CharBuffer();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            buf.append("x" + i);
            expected.append("x" + i);
        }
        assertEquals(expected.toString(), buf.getString(0));
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void charAtPastLengthFails() {
        // Index 2 equals the length of "ab", so it is out of range.
        new CharBuffer().append("ab").charAt(2);
    }

    @Test
    public void locationIsFileColonLine() {
        assertEquals("/a/b.jsp:12", new Location("/a/b.jsp", 12).toString());
        LocatorImpl locator = new LocatorImpl();
        locator.setSystemId("file:/WEB-INF/x.tld");
        locator.setLineNumber(7);
        // The file comes from the locator's system id and the line from its line number.
        Location loc = new Location(locator);
        assertEquals("file:/WEB-INF/x.tld", loc.getFile());
        assertEquals(7, loc.getLine());
    }
}

/*
 * Checks FastHttpDateFormat against the three date forms HTTP accepts, and its output in the first
 * of them.
 */
package com.fensalor.web.http;

import static org.junit.Assert.*;

import org.junit.Test;

public class FastHttpDateFormatTest {

    private static final long T = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT

    @Test
    public void parsesTheThreeHttpFormats() {
        // The same instant in RFC 1123 form, in RFC 850 form with a two-digit year, and in asctime
        // form with an unpadded day must each give T; unparseable or null text gives -1.
        assertEquals(T, FastHttpDateFormat.parseDate("Sun, 06 Nov 1994 08:49:37 GMT", null));
        assertEquals(T, FastHttpDateFormat.parseDate("Sunday, 06-Nov-94 08:49:37 GMT", null));
        assertEquals(T, FastHttpDateFormat.parseDate("Sun Nov 6 08:49:37 1994", null));
        assertEquals(-1L, FastHttpDateFormat.parseDate("yesterday", null));
        assertEquals(-1L, FastHttpDateFormat.parseDate(null, null));
    }

    @Test
    public void formatsToWholeSeconds() {
        // The 999 extra milliseconds are dropped, not rounded up.
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", FastHttpDateFormat.formatDate(T + 999, null));
        String now = FastHttpDateFormat.getCurrentDate();
        long parsed = FastHttpDateFormat.parseDate(now, null);
        // Output has whole-second precision, so a round trip can lag the clock by up to about a
        // second; 2000 ms leaves room.
        assertTrue(Math.abs(System.currentTimeMillis() - parsed) < 2000);
    }
}

/*
 * Checks MimeHeaders: names match ignoring case, a name can hold several values, setHeader
 * replaces all of them, and toString writes one name: value line per header, each ending in CRLF.
 */
package com.fensalor.web.http;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class MimeHeadersTest {

    @Test
    public void parsedNamesAreFoundIgnoringCase() {
        MimeHeaders h = new MimeHeaders();
        byte[] line = "host: localhostaccept: */*".getBytes();
        h.addValue(line, 0, 4).setBytes(line, 6, 9);
        h.addValue(line, 15, 6).setBytes(line, 23, 3);
        h.addHeader("Accept", "text/html");
        assertEquals("localhost", h.getHeader("Host"));
        assertEquals("*/*", h.getHeader("ACCEPT"));
        // There are three headers but only two names, so names() lists each name once.
        assertEquals(2, Collections.list(h.values("accept")).size());
        assertEquals(2, Collections.list(h.names()).size());
    }

    @Test
    public void setReplacesAndHeadFormIsLines() {
        MimeHeaders h = new MimeHeaders();
        h.addHeader("Set-Cookie", "a=1");
        h.addHeader("Set-Cookie", "b=2");
        h.addIntHeader("Content-Length", 5);
        h.setHeader("set-cookie", "c=3");
        assertEquals(2, h.size());
        // Both Set-Cookie entries are gone, and the new one comes last under the spelling passed
        // to setHeader.
        assertEquals("Content-Length: 5\r\nset-cookie: c=3\r\n", h.toString());
        h.setDateHeader("Date", 0L);
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", h.getHeader("date"));
        h.removeHeader("DATE");
        assertFalse(h.containsHeader("Date"));
        h.clear();
        assertEquals(0, h.size());
        assertNull(h.getHeader("Content-Length"));
    }
}

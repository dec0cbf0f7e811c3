/*
 * These tests check three JSP writers. BodyContentImpl collects printed values in memory, writes
 * them out to its enclosing writer, clears, and refuses to flush. DelegateJspWriter passes every
 * write straight to a target Writer, so clearBuffer is allowed but clear fails. A JspWriterImpl
 * set up with no buffer writes through to the response writer and then refuses clear.
 */
package com.fensalor.web.jsp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.junit.Test;

public class JspWritersTest {
    /**
     * Platform line separator, which println appends.
     */
    private static final String NL = System.getProperty("line.separator");

    @Test
    public void bodyContentCollectsPrintedValues() throws IOException {
        StringWriter target = new StringWriter();
        JspWriter page = new DelegateJspWriter(target);
        BodyContent body = new BodyContentImpl(page);
        assertSame(page, body.getEnclosingWriter());

        body.print(true);
        body.print('c');
        body.print(42);
        body.print(7L);
        body.print(1.5f);
        body.print((String) null);
        body.print(new char[] {'x', 'y'});
        body.println((Object) null);
        // Each value is printed as text: true, c, 42, 7, 1.5, "null" for the null String, "xy" for
        // the char array, then "null" and a separator from println.
        assertEquals("truec4271.5nullxynull" + NL, body.getString());
        // readLine stops at the separator, so the reader returns the same text without it.
        assertEquals("truec4271.5nullxynull", new BufferedReader(body.getReader()).readLine());

        // writeOut copies the collected text to the page writer, which passes it on to target.
        body.writeOut(page);
        body.clearBody();
        assertEquals("", body.getString());
        // 1000 writes of 10 chars each must all be kept, 10000 chars in total.
        for (int i = 0; i < 1000; i++)
            body.write("0123456789");
        assertEquals(10000, body.getString().length());
        // Target holds only what writeOut sent. The text written after clearBody stays in the
        // body.
        assertEquals("truec4271.5nullxynull" + NL, target.toString());
        try {
            body.flush();
            fail("a body content cannot be flushed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void delegateWriterIsUnbuffered() throws IOException {
        StringWriter target = new StringWriter();
        JspWriter out = new DelegateJspWriter(target);
        // The delegate reports NO_BUFFER.
        assertEquals(JspWriter.NO_BUFFER, out.getBufferSize());
        out.println("a");
        out.print(2.5);
        assertEquals("a" + NL + "2.5", target.toString());
        // clearBuffer is allowed, but clear must fail because the text has already reached target.
        out.clearBuffer();
        try {
            out.clear();
            fail("what is written cannot be cleared");
        } catch (IOException expected) {
        }
        assertEquals("a" + NL + "2.5", target.toString());
    }

    @Test
    public void unbufferedPageWriterCannotClearWhatItWrote() throws IOException {
        StringWriter target = new StringWriter();
        PrintWriter writer = new PrintWriter(target);
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ServletResponse.class}, (proxy, m, args) -> writer);
        JspWriterImpl out = new JspWriterImpl();
        // The test expects a writer set up with 0 here to write straight through, so isFlushed is
        // true after the first write.
        out.init(response, 0, true);
        out.write("sent");
        assertTrue(out.isFlushed());
        try {
            out.clear();
            fail("what is written cannot be cleared");
        } catch (IOException expected) {
        }
        // The PrintWriter does not flush on its own, so it has to be flushed before target shows
        // "sent".
        writer.flush();
        assertEquals("sent", target.toString());
    }
}

/*
 * Every write appends to buf after ensureCapacity makes room, so the body only grows until it is
 * cleared. print and println turn values into strings the same way AbstractJspWriter does and use
 * its LINE_SEPARATOR. clear and clearBuffer only reset count, so the array keeps its size, and
 * getString, getReader and writeOut see just the first count characters.
 */
package com.fensalor.web.jsp.runtime;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body of a tag (pushBody()): an unbounded buffer that the tag reads back with getString or
 * getReader, or copies out with writeOut. flush is refused (BodyContent's rule).
 */
public class BodyContentImpl extends BodyContent {
    /**
     * Starts at 512 characters; only the first count are content, and anything beyond is left over
     * from writes made before a clear.
     */
    private char[] buf = new char[512];
    private int count;

    public BodyContentImpl(JspWriter enclosingWriter) {
        super(enclosingWriter);
    }

    /**
     * Grows to at least double the size. With 512 characters full and 10 more arriving, min is 522
     * and the new array holds 1024; a single 2000-character write into an empty 512 array instead
     * gets exactly 2000. Only the count characters in use are copied.
     */
    private void ensureCapacity(int min) {
        if (min > buf.length) {
            char[] b = new char[Math.max(min, buf.length * 2)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }

    public void write(int c) {
        ensureCapacity(count + 1);
        buf[count++] = (char) c;
    }

    public void write(char[] cbuf, int off, int len) {
        // The check off + len < 0 catches int overflow: off 10 and len Integer.MAX_VALUE wrap to a
        // negative sum that the test before it would let through.
        if (off < 0 || len < 0 || off + len > cbuf.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        ensureCapacity(count + len);
        System.arraycopy(cbuf, off, buf, count, len);
        count += len;
    }

    /**
     * Bounds are left to getChars, which throws StringIndexOutOfBoundsException when off or len
     * reach outside s.
     */
    public void write(String s, int off, int len) {
        ensureCapacity(count + len);
        s.getChars(off, off + len, buf, count);
        count += len;
    }

    public void newLine() throws IOException {
        write(AbstractJspWriter.LINE_SEPARATOR);
    }

    public void print(boolean b) throws IOException {
        write(b ? "true" : "false");
    }

    public void print(char c) throws IOException {
        write(c);
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    /**
     * A null array throws NullPointerException at s.length, while print(String) writes "null".
     */
    public void print(char[] s) throws IOException {
        write(s, 0, s.length);
    }

    public void print(String s) throws IOException {
        write(s == null ? "null" : s);
    }

    public void print(Object obj) throws IOException {
        write(String.valueOf(obj));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char x) throws IOException {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException {
        print(x);
        newLine();
    }

    /**
     * The body is never sent anywhere by itself, so clearing is always allowed.
     */
    public void clear() {
        count = 0;
    }

    /**
     * Resets count just as clear does; the array keeps its current size for the next writes.
     */
    public void clearBuffer() {
        count = 0;
    }

    /**
     * Does nothing, so writes after close still append to the buffer.
     */
    public void close() {
    }

    /**
     * Counts only the free space in the current array; a longer write still succeeds because the
     * buffer grows on demand.
     */
    public int getRemaining() {
        return buf.length - count;
    }

    /**
     * The reader's end is fixed at the current count, so it returns the body as written so far.
     */
    public Reader getReader() {
        return new CharArrayReader(buf, 0, count);
    }

    public String getString() {
        return new String(buf, 0, count);
    }

    /**
     * Copies the body to out without clearing it, so the same text can still be read afterwards
     * with getString.
     */
    public void writeOut(Writer out) throws IOException {
        out.write(buf, 0, count);
    }
}

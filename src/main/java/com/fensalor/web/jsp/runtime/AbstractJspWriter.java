/*
 * Every print and println turns its value into characters and passes them to the write methods,
 * which each subclass supplies. println writes the value through the matching print and then calls
 * newLine, so each line ends with LINE_SEPARATOR rather than anything chosen by the subclass. The
 * separator is shared with BodyContentImpl, so page text and tag body text end their lines the
 * same way.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * The print, println and newLine methods of a JspWriter, written through the write methods of
 * the subclass.
 */
public abstract class AbstractJspWriter extends JspWriter {
    /**
     * Read once when the class loads, e.g. "\n" or "\r\n" depending on the platform. It is
     * package-visible so BodyContentImpl can use the same value.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Both values go unchanged to JspWriter, which reports them through getBufferSize and
     * isAutoFlush; DelegateJspWriter passes NO_BUFFER and true.
     */
    protected AbstractJspWriter(int bufferSize, boolean autoFlush) {
        super(bufferSize, autoFlush);
    }

    public void newLine() throws IOException {
        write(LINE_SEPARATOR);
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

    public void print(char[] s) throws IOException {
        write(s);
    }

    /**
     * A null string is written as the four characters "null", as String.valueOf does in
     * print(Object), so write(String) is never given null.
     */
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
}

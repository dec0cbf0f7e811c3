package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.Writer;

/**
 * Unbuffered JspWriter that writes straight through to a given Writer (pushBody(Writer), used
 * when a fragment or tag body is invoked into a caller's writer).
 */
public class DelegateJspWriter extends AbstractJspWriter {
    private final Writer out;

    public DelegateJspWriter(Writer out) {
        // NO_BUFFER with autoFlush true: every write goes straight to out.
        super(NO_BUFFER, true);
        this.out = out;
    }

    public void write(int c) throws IOException {
        out.write(c);
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    public void write(String s, int off, int len) throws IOException {
        out.write(s, off, len);
    }

    /**
     * Nothing is held back, so there is nothing that could still be cleared.
     */
    public void clear() throws IOException {
        throw new IOException("Unbuffered writer: the output is already written");
    }

    /**
     * Nothing is buffered, so there is nothing to discard.
     */
    public void clearBuffer() {
    }

    public int getRemaining() {
        // With no buffer there is never room left.
        return 0;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // Closes the caller's writer as well.
        out.close();
    }
}

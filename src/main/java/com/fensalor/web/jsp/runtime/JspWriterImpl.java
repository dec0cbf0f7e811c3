/*
 * Buffers JSP output in a char array and passes it to the response's Writer, which is obtained
 * only on the first write that reaches the response. init must run first, because while no
 * response is set every write fails with "Stream closed". release ends the cycle by flushing,
 * optionally closing the writer and dropping the response, after which init can set the writer up
 * again. When the buffer fills, autoFlush decides between flushing and throwing, and a buffer size
 * of zero sends each write straight to the response writer.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.HttpWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.ServletResponse;

public class JspWriterImpl extends AbstractJspWriter {

    // /////////////////////////////////////////////////////////////////////////
    // JspWriter interface implement.

    public void clear() throws IOException {
        // Once output has reached the response it cannot be taken back, so clear refuses;
        // clearBuffer below discards the buffer regardless.
        if (flushed)
            throw new IOException("Buffer already flushed");
        nextChar = 0;
    }

    public void clearBuffer() throws IOException {
        nextChar = 0;
    }

    public int getRemaining() {
        // With a zero-size buffer this is always zero.
        return bufferSize - nextChar;
    }

    public void write(int c) throws IOException {
        ensureOpen();
        if (bufferSize == 0) {
            if (out == null)
                initOut();
            out.write(c);
            flushed = true;
            return;
        }
        // Flushing, or failing, before storing keeps the buffer from ever holding more than
        // bufferSize chars.
        if (nextChar >= bufferSize)
            bufferOverflow();
        cb[nextChar++] = (char)c;
    }

    private int min(int a, int b) {
        if (a < b)
            return a;
        return b;
    }

    public void write(char cbuf[], int off, int len) throws IOException {
        ensureOpen();
        if ((off < 0) || (off > cbuf.length) || (len < 0) ||
            ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0)
            return;

        if (bufferSize == 0) {
            if (out == null)
                initOut();
            out.write(cbuf, off, len);
            flushed = true;
            return;
        }
        // Pending chars are flushed first to keep their order, then the data bypasses the buffer.
        // Without autoFlush this throws even when the buffer is empty.
        if (len >= bufferSize) { // Request larger than buffer
            bufferOverflow();
            if (out == null)
                initOut();
            out.write(cbuf, off, len);
            flushed = true;
            return;
        }

        // Example: with bufferSize 8192 and nextChar 8000, writing 500 chars copies 192 in the
        // first pass and fills the buffer, which is then flushed; the second pass copies the
        // remaining 308.
        int b = off, t = off + len;
        while (b < t) {
            int d = min(bufferSize - nextChar, t - b);
            System.arraycopy(cbuf, b, cb, nextChar, d);
            b += d;
            nextChar += d;
            if (nextChar >= bufferSize)
                bufferOverflow();
        }
    }

    public void write(String s, int off, int len) throws IOException {
        ensureOpen();

        if (bufferSize == 0) {
            if (out == null)
                initOut();
            out.write(s, off, len);
            flushed = true;
            return;
        }

        // Strings of any length are copied through the buffer chunk by chunk, with a flush each
        // time it fills.
        int b = off, t = off + len;
        while (b < t) {
            int d = min(bufferSize - nextChar, t - b);
            s.getChars(b, b + d, cb, nextChar);
            b += d;
            nextChar += d;
            if (nextChar >= bufferSize)
                bufferOverflow();
        }
    }

    public void flush() throws IOException {
        ensureOpen();
        if (response != null) {
            flushBuffer();
            if (out != null)
                out.flush();
        }
    }

    public void close() throws IOException {
        release(true);
    }

    // /////////////////////////////////////////////////////////////////////////
    // JspWriterImpl Control methods.
    // /////////////////////////////////////////////////////////////////////////

    protected JspWriterImpl() {
        super(DEFAULT_BUFFER_SIZE, true);
    }

    void init(ServletResponse response, int bufferSize, boolean autoFlush) {
        // -1 selects the default size, any other negative size is rejected, and zero means
        // unbuffered.
        if (bufferSize == -1)
            bufferSize = DEFAULT_BUFFER_SIZE;
        else if (bufferSize < 0)
            throw new IllegalArgumentException("Buffer size < 0");

        this.response = response;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        this.flushed = false;

        // The existing array is reused when it is big enough, so a smaller requested size keeps
        // the larger array.
        if (bufferSize != 0 && (cb == null || bufferSize > cb.length))
            cb = new char[bufferSize];
        nextChar = 0;
    }

    void initOut() throws IOException {
        if (out == null) {
            try {
                // getWriter throws IllegalStateException once the output stream has been taken. In
                // that case the stream is wrapped with the response encoding if it is an
                // HttpOutputStream; otherwise the exception is rethrown.
                out = response.getWriter();
            } catch (IllegalStateException ex) {
                OutputStream os = response.getOutputStream();
                if (os instanceof HttpOutputStream) {
                    String enc = response.getCharacterEncoding();
                    out = HttpWriter.createWriter((HttpOutputStream)os, enc);
                } else {
                    throw ex;
                }
            }
        }
    }

    protected void flushBuffer() throws IOException {
        if (response == null)
            return;

        // When the writer is unbuffered or the buffer is empty, flushed stays unchanged and no
        // writer is created.
        if (bufferSize == 0 || nextChar == 0)
            return;

        if (out == null)
            initOut();
        out.write(cb, 0, nextChar);
        nextChar = 0;
        flushed = true;
    }

    boolean isFlushed() {
        return flushed;
    }

    private void bufferOverflow() throws IOException {
        if (autoFlush)
            flushBuffer();
        else
            throw new IOException("Buffer overflow");
    }

    public void release(boolean autoClose) throws IOException {
        if (response != null) {
            try {
                flushBuffer();
                if (autoClose && out != null) {
                    out.close();
                }
            } finally {
                // This runs even if flushing or closing throws, so the writer always ends up
                // closed; arrays larger than the default are dropped so they are not kept after
                // release.
                response = null;
                out = null;
                if (cb != null && cb.length > DEFAULT_BUFFER_SIZE)
                    cb = null;
                nextChar = 0;
            }
        }
    }

    private void ensureOpen() throws IOException {
        if (response == null)
            throw new IOException("Stream closed");
    }

    // /////////////////////////////////////////////////////////////////////////
    // Private Data Memeber
    // /////////////////////////////////////////////////////////////////////////

    private ServletResponse response;
    /**
     * Stays null until initOut creates it on the first write that reaches the response.
     */
    private Writer out;
    /**
     * Set once any output has gone to the response writer; clear checks it.
     */
    private boolean flushed = false;
    private char cb[];
    private int nextChar; // Index of next char to write

    public static final int DEFAULT_BUFFER_SIZE = 8192;
}

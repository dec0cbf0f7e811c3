package com.fensalor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes characters as ASCII bytes; any character above 0x7F is written as a Java unicode
 * escape (backslash-u and four hex digits), so the output is valid Java source in any encoding.
 */
public class ASCIIWriter extends Writer {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final OutputStream out;

    public ASCIIWriter(OutputStream out) {
        this.out = out;
    }

    public void write(int c) throws IOException {
        // Only the low 16 bits count. Example: 0xe9 is written as backslash-u 00e9. A surrogate
        // pair becomes two escapes.
        c &= 0xffff;
        if (c < 0x80) {
            out.write(c);
        } else {
            out.write('\\');
            out.write('u');
            out.write(HEX[(c >> 12) & 0xf]);
            out.write(HEX[(c >> 8) & 0xf]);
            out.write(HEX[(c >> 4) & 0xf]);
            out.write(HEX[c & 0xf]);
        }
    }

    public void write(char[] buf, int off, int len) throws IOException {
        // Unbuffered: each char costs one or six single-byte writes on out.
        for (int i = off; i < off + len; i++)
            write(buf[i]);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}

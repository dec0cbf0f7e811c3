package com.fensalor.web.http.ajp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input of the AJP protocols, with their two-byte big-endian integers.
 */
public class AjpInputStream extends BufferedInputStream {

    public AjpInputStream(InputStream in) {
        super(in);
    }

    public AjpInputStream(InputStream in, int bufsize) {
        super(in, bufsize);
    }

    /**
     * Reads an unsigned two-byte big-endian integer.
     *
     * @exception EOFException if the stream ends first
     */
    public int readInt() throws IOException {
        int b1 = read();
        int b2 = read();
        // If either read hits the end it returns -1, which makes the OR negative. Bytes 0x01 0x02
        // give 258.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        return (b1 << 8) | b2;
    }
}

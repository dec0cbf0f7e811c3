/*
 * Buffered output stream that can be pointed at another underlying stream.
 */
package com.fensalor.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class BufferedOutputStream2 extends BufferedOutputStream {
    public BufferedOutputStream2(OutputStream out, int size) {
        super(out, size);
    }

    public BufferedOutputStream2(OutputStream out) {
        super(out);
    }

    /**
     * Drops any still-buffered bytes without writing them, so flush first to keep them.
     */
    public void reset(OutputStream out) {
        this.out = out;
        this.count = 0;
    }

    public OutputStream getOut() {
        return this.out;
    }
}

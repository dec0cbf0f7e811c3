package com.fensalor.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the bytes between the buffer's position and its limit, moving the position. The buffer
 * is not copied, so a later flip or clear by its owner is seen by the next read.
 */
public class ByteBufferInputStream extends InputStream {
    private ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The mask makes bytes 0x80 to 0xFF read as 128 to 255, so they cannot be mistaken for -1.
     */
    public int read() {
        if (!buffer.hasRemaining())
            return -1;
        return buffer.get() & 0xff;
    }

    public int read(byte[] b, int off, int len) {
        // As InputStream requires, a zero-length read returns 0 even at the end. -1 comes only
        // when bytes were asked for.
        if (len == 0)
            return 0;
        int n = Math.min(len, buffer.remaining());
        if (n == 0)
            return -1;
        buffer.get(b, off, n);
        return n;
    }

    public int available() {
        return buffer.remaining();
    }

    public long skip(long n) {
        // A negative n skips nothing. Clamping to remaining also keeps the int cast in range.
        int k = (int) Math.max(0, Math.min(n, buffer.remaining()));
        buffer.position(buffer.position() + k);
        return k;
    }
}

package com.fensalor.net;

import java.io.IOException;

/**
 * A fixed-size buffer of recently read input bytes that supports a small
 * amount of lookahead and rewind.
 *
 * @server.internal
 */
public abstract class InputBuffer {
    // The lookahead limit of this input buffer. The lookahead limit should
    // be larger than the number of prefix/connection string bytes of all
    // Muxer protocol modules to ensure unambiguous protocol determination.
    public static final int LOOKAHEAD_LIMIT = 24;

    /**
     * The lookahead limit must exceed the longest protocol prefix of any Muxer module, or
     * protocols could not be told apart.
     */
    protected InputBuffer() {
    }

    /**
     * Reads and returns the next input byte, or -1 if end of stream.
     *
     * @return The next input byte or -1 on end of stream
     *
     * @throws java.io.IOException If some other I/O error occurs
     */
    public abstract int get() throws IOException;

    /**
     * Rewinds this buffer, causing the next <code>get</code> invocation
     * to start at the beginning.
     *
     * @throws java.io.IOException If seeking to the beginning produces an error
     */
    public abstract void rewind() throws IOException;
}

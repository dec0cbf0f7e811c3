package com.fensalor.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A <code>InputBuffer</code> backed by a <code>ByteBuffer</code>
 * filled by a <code>ReadableByteChannel</code>.
 *
 * @server.internal
 */
public class ChannelInputBuffer extends InputBuffer {
    private ByteBuffer bb;
    private boolean eof;

    public ChannelInputBuffer(ByteBuffer bb) {
	this.bb = bb;
	// The buffer starts empty: position and limit are both 0 until the first fill.
	bb.position(0).limit(0);
    }

    public @Override int get() {
	if (bb.hasRemaining()) {
	    return bb.get() & 0xFF;
	} else if (eof || bb.position() >= bb.capacity()) {
	    return -1;
	} else {
	    // More bytes may still arrive; the caller must fill and retry.
	    throw new BufferUnderflowException();
	}
    }

    public @Override void rewind() {
	bb.position(0);
    }

    /**
     * Fills this buffer by reading from the given channel.
     *
     * @param  channel The channel to read from
     *
     * @return The number of bytes read from the channel or -1 if end of stream
     *
     * @throws java.io.IOException If some other I/O error occurs
     */
    public int fill(ReadableByteChannel channel) throws IOException {
	// New bytes are appended after the existing data, and the flip afterwards makes all bytes from
	// 0 readable again, so rewind works.
	bb.position(bb.limit());
	bb.limit(bb.capacity());
	int n = channel.read(bb);
	if (n == -1) {
	    eof = true;
	}
	bb.flip();
	return n;
    }
}

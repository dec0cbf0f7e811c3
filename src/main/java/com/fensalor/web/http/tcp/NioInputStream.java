/*
 * Adapts a NioConnection to the blocking InputStream API: each read passes a ByteBuffer to
 * readSocket with block set and the socket's SO_TIMEOUT, captured once at construction, so a zero
 * timeout waits without limit.
 */
package com.fensalor.web.http.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@link InputStream} that reads from a {@link NioConnection} using the socket timeout.
 *
 */
public class NioInputStream extends InputStream{

    private long soTimeout;

    private NioConnection nioCon;

    private ByteBuffer oneByteBuffer = null;

    public NioInputStream(NioConnection nioCon) throws IOException{
        this.nioCon = nioCon;
        soTimeout = nioCon.getChannel().socket().getSoTimeout();
    }

    @Override
    public int read() throws IOException {
        if(oneByteBuffer == null){
            oneByteBuffer = ByteBuffer.allocate(1);
        }else{
            oneByteBuffer.clear();
        }
        int c = nioCon.readSocket(oneByteBuffer, soTimeout, true);
        if (c > 0) {
            oneByteBuffer.flip();
            // Masks to 0-255 so a 0xFF byte is not returned as -1, which means end of stream.
            return oneByteBuffer.get() & 0xFF;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
        // Returns readSocket's count, which is -1 only when end of stream arrives before any byte.
        return nioCon.readSocket(buffer, soTimeout, true);
    }
}

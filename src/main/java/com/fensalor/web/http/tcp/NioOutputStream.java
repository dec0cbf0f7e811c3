/*
 * Adapts a NioConnection to OutputStream: every write blocks in writeSocket, using the SO_TIMEOUT
 * captured at construction, until the buffer drains or a timeout is thrown.
 */
package com.fensalor.web.http.tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * {@link OutputStream} that writes to a {@link NioConnection} using the socket timeout.
 *
 */
public class NioOutputStream extends OutputStream {

    private byte[] b1 = null;

    private long soTimeout;

    private NioConnection nioCon;

    public NioOutputStream(NioConnection nioCon) throws IOException{
        this.nioCon = nioCon;
        soTimeout = nioCon.getChannel().socket().getSoTimeout();
    }

    @Override
    public void write(int c) throws IOException {
        if (b1 == null) b1 = new byte[1];
        b1[0] = (byte) c;
        // Reuses one lazily allocated array and routes through the array write.
        write(b1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        nioCon.writeSocket(ByteBuffer.wrap(b, off, len), soTimeout, true);
    }

    public void write(ByteBuffer bb) throws IOException{
        nioCon.writeSocket(bb, soTimeout, true);
    }
}

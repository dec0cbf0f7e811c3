package com.fensalor.web.http.acp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a response body as ACP DATA packets: bytes are gathered and sent as one packet when
 * the buffer fills or on flush, which also flushes the raw stream.
 */
final class ACPOutputStream extends OutputStream {

    private static final int BUFFER_SIZE = 8192;

    private final OutputStream out;
    private final byte[] buf = new byte[BUFFER_SIZE];
    private int count;

    ACPOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Drops bytes not yet sent.
     */
    void resetBuffer() {
        count = 0;
    }

    public void write(int b) throws IOException {
        if (count == buf.length) {
            sendData();
        }
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // If off or len is negative, or off+len overflows or passes b.length, one of the operands
        // is negative and so is their OR.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        // Buffered bytes go first so the order is kept. The large block is then sent directly in
        // pieces of at most ACP.LENGTH_MASK bytes.
        if (len >= buf.length) {
            sendData();
            while (len > 0) {
                int n = Math.min(len, ACP.LENGTH_MASK);
                ACP.sendPacket(out, ACP.MSG_DATA, b, off, n);
                off += n;
                len -= n;
            }
            return;
        }
        // Flushing here leaves room, because len is below buf.length at this point.
        if (len > buf.length - count) {
            sendData();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void flush() throws IOException {
        sendData();
        out.flush();
    }

    private void sendData() throws IOException {
        if (count > 0) {
            ACP.sendPacket(out, ACP.MSG_DATA, buf, 0, count);
            count = 0;
        }
    }
}

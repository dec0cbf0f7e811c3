/*
 * Reads AJP13 packets from a non-blocking connection without stalling on a partial header. read
 * returns false when fewer than the two header bytes have arrived, and the bytes already read stay
 * in checkInByteBuffer so the next call resumes from there. Once both bytes are present, the
 * superclass checkIn parses them and processPacket consumes the rest of the packet from the
 * connection's input stream. recycle clears nioConnInputStream, so the next initStream fetches
 * fresh streams from the connection.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.util.ByteBufferInputStream;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ajp.AJP13NIOConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AJP13NIOProtocol extends AbstractAJP13Protocol {
    private InputStream nioConnInputStream;
    /**
     * Two-byte buffer for the packet header; the input stream declared next reads from this same
     * buffer.
     */
    private ByteBuffer checkInByteBuffer = ByteBuffer.wrap(new byte[2]);
    private ByteBufferInputStream checkInByteBufferInputStream =
        new ByteBufferInputStream(checkInByteBuffer);

    public AJP13NIOProtocol(Connection con) {
        super(con);
    }

    public boolean read() throws IOException {
        initStream();
        do {
            if (!checkIn()) {
                return false;
            }
        } while (!processPacket(nioConnInputStream));
        return true;
    }

    private void initStream() throws IOException {
        if (ajp13InputStream == null) {
            AJP13NIOConnection ajp13nioConnection = (AJP13NIOConnection) connection;
            nioConnInputStream = ajp13nioConnection.getNIOConnInputStream();
            ajp13InputStream = new AJP13InputStream();
            ajp13OutputStream = new AJP13OutputStream();
            ajp13PlainOutputStream =
                    new AJP13PlainOutputStream(ajp13nioConnection.getNIOConnOutputStream());
        }
        if (nioConnInputStream == null) {   // after recycle
            ajp13PlainOutputStream.reset(((AJP13NIOConnection) connection).getNIOConnOutputStream());
            nioConnInputStream = ((AJP13NIOConnection) connection).getNIOConnInputStream();
        }
    }

    private boolean checkIn() throws IOException {
        AJP13NIOConnection nioConnection = (AJP13NIOConnection) connection;
        int cnt = nioConnection.readSocket(checkInByteBuffer, 0L, false);
        if (cnt == -1) {
            throw new EOFException();
        }
        // A missing byte means the header is still incomplete; the position is left as it is so
        // the next readSocket call appends the remaining byte.
        if (checkInByteBuffer.remaining() > 0) {
            return false;
        }
        checkInByteBuffer.flip();
        checkIn(checkInByteBufferInputStream);
        checkInByteBuffer.clear();
        return true;
    }

    @Override
    protected void recycleRequest() {
        super.recycleRequest();
        checkInByteBuffer.clear();
    }

    @Override
    public void recycle() {
        super.recycle();
        nioConnInputStream = null;
    }

    @Override
    protected InputStream getPlainInputStream() throws IOException {
        return nioConnInputStream;
    }

    /**
     * True once at least one header byte has been read; for example, one byte read leaves
     * remaining 1 against capacity 2.
     */
    public boolean isReadSomeForRequest() {
        return checkInByteBuffer.remaining() < checkInByteBuffer.capacity();
    }
}

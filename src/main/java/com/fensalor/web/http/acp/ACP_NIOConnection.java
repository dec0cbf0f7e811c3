/*
 * Non-blocking ACP connection driven by a reader thread. processInput reads into a pooled direct
 * buffer and moves a state machine through IDLE (awaiting a header), READ_REQUEST (collecting a
 * body), READY (request complete), BUSY (being handled) and CLOSED (after abort). When a request
 * is ready, the selection key is cancelled, the socket is switched to blocking mode and the
 * connection is handed to the server. getNextRequest then yields the request, and releaseRequest
 * either resumes parsing or aborts. Stream reads first drain bytes left in the input buffer before
 * reading the socket.
 */
package com.fensalor.web.http.acp;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.DirectBufferPool;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.NIOConnection;
import com.fensalor.web.http.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.logging.Level;

public class ACP_NIOConnection extends ACPConnection implements NIOConnection {

    protected static final Logger log =
        Logger.getLogger("web.ACP_NIOConnection");

    private SocketAdaptor socket;

    private HttpReaderThread reader;

    /**
     * Borrowed from the pool only while it holds unread bytes and released once empty, so a
     * waiting connection need not keep a direct buffer.
     */
    private ByteBuffer inputBuffer;

    /**
     * Header, body and remaining count of a partly received message, carried across processInput
     * calls until the body is complete.
     */
    private int acpHeader;

    private byte[] acpBody;

    private int acpBodyRemaining;

    private ACPProtocol currentRequest;

    private InputStream inStream;

    private OutputStream outStream;

    private int status = 0;

    private boolean eof = false;

    private HttpReaderThread.SubSelector selector;

    private static final int IDLE = 0;

    private static final int READ_REQUEST = 1;

    private static final int READY = 2;

    private static final int BUSY = 3;

    private static final int CLOSED = 4;

    public ACP_NIOConnection(Endpoint endpoint, SocketAdaptor socket,
                             HttpReaderThread reader) {
        super(endpoint);
        this.socket = socket;
        this.reader = reader;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Teardown happens through abort, not here.
     */
    public void close() throws IOException {
    }

    /**
     * If closing the socket throws, the count is not decremented, but cleanup still runs; a repeat
     * call does nothing because cleanup sets socket to null.
     */
    public void abort() {
        if (socket != null) {
            try {
                socket.close();
                manager.decrementConnectionCount();
            } catch (Exception ex) {
            } finally {
                cleanup();
            }
        }
    }

    private void cleanup() {
        status = CLOSED;
        socket = null;
        inStream = null;
        outStream = null;
        currentRequest = null;
        if (inputBuffer != null) {
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    private ByteBuffer getInputBuffer() {
        if (inputBuffer == null) {
            inputBuffer = DirectBufferPool.getDirectBuffer();
            // A fresh buffer starts empty, with position and limit at 0, so processInput's first
            // check triggers a read.
            inputBuffer.position(0).limit(0);
        }
        return inputBuffer;
    }

    private void releaseInputBuffer() {
        if (inputBuffer != null && !inputBuffer.hasRemaining()) {
            DirectBufferPool.releaseDirectBuffer(inputBuffer);
            inputBuffer = null;
        }
    }

    public boolean processInput(SelectionKey key, boolean sched)
        throws IOException {
        // Input is parsed only while no complete request is held.
        assert status != READY && status != BUSY && status != CLOSED;

        int count;
        ByteBuffer buffer = getInputBuffer();
        // read more when the buffer is empty or holds only part of a header
        if (!buffer.hasRemaining() || (status == IDLE && buffer.remaining() < ACP.HEADER_LENGTH)) {
            // compact moves unread bytes to the front, the read appends after them and flip
            // returns to reading, so a partial header left over from the last read is kept ahead
            // of the new data.
            buffer.compact();
            socket.configureBlocking(false);
            count = socket.read(buffer);
            buffer.flip();
            // At end of stream, any bytes already buffered are still processed, and the connection
            // is aborted afterwards.
            if (count == -1) {
                eof = true;
            } else if (count == 0) {
                releaseInputBuffer();
                reader.addConnection(this);
                return false;
            }
        }

        while (buffer.hasRemaining()) {

            if (status == IDLE) {
                if (buffer.remaining() < ACP.HEADER_LENGTH) {
                    break;
                }
                acpHeader = buffer.getInt();
                int len = acpHeader & ACP.LENGTH_MASK;
                // The whole body plus padding is collected before the message is processed.
                int total = len + ACP.padlen(len);
                acpBody = new byte[total];
                acpBodyRemaining = total;
                status = READ_REQUEST;
            }

            if (status == READ_REQUEST) {
                // A body may arrive over several reads; each chunk is copied into the next free
                // slot of acpBody.
                int n = Math.min(acpBodyRemaining, buffer.remaining());
                if (n > 0) {
                    buffer.get(acpBody, acpBody.length - acpBodyRemaining, n);
                    acpBodyRemaining -= n;
                }
                // A zero-length body completes at once, without needing more bytes.
                if (acpBodyRemaining == 0) {
                    processACPMessage(acpHeader, acpBody);
                }
            }

            // Leftover bytes stay in the buffer and are served later to the request body through
            // readChannel.
            if (status == READY) {
                releaseInputBuffer();
                if (key != null) {
                    key.cancel();
                    key = null;
                }
                // The handler thread reads and writes with blocking calls from here on;
                // processInput switches back to non-blocking before its next read.
                socket.configureBlocking(true);
                // When sched is false, as from releaseRequest, the caller is told by the true
                // result and handles the request itself.
                if (sched) {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, "schedule connection: " + this);
                    }
                    Server server = getEndpoint().getServer();
                    if (server != null && server.isStarted()) {
                        server.handleConnection(this);
                    } else {
                        // A stopped or missing server cannot take the request, so the connection
                        // is dropped.
                        abort();
                    }
                }
                return true;
            }
        }

        // The buffer ran out before a request was complete; the connection waits for more data
        // unless the stream has ended.
        if (eof) {
            abort();
        } else {
            releaseInputBuffer();
            reader.addConnection(this);
        }

        return false;
    }

    private void processACPMessage(int acpHeader, byte[] acpBody)
        throws IOException {

        int type = acpHeader & ACP.TYPE_MASK;
        int len = acpHeader & ACP.LENGTH_MASK;

        switch (type) {
            // ping
            case ACP.MSG_PING:
                if (len >= 4) {
                    int version = ((acpBody[0] & 0xff) << 24) +
                        ((acpBody[1] & 0xff) << 16) +
                        ((acpBody[2] & 0xff) << 8) + (acpBody[3] & 0xff);
                    setPeerVersion(version);
                }
                // Replies go straight to the socket, and the machine returns to IDLE for the next
                // message.
                ACP.sendPing(socket);
                status = IDLE;
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "response ping for " + socket);
                }
                break;

            // host id request
            case ACP.MSG_GET_HOSTID:
                ACP.sendHostID(socket);
                status = IDLE;
                break;

            // HTTP request; the high bit means session data follows
            case ACP.MSG_REQUEST:
            case ACP.MSG_REQUEST | ACP.SESSION_MASK:
                if (currentRequest != null) {
                    throw new IOException("ACP protocol problem");
                }
                currentRequest = new ACPProtocol(this);
                currentRequest.parseHeaders(new String(acpBody, 0, 0, len));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "parse acp request " + currentRequest);
                }
                // With the session bit set, the machine waits in IDLE for the session data message
                // that must follow.
                if ((type & ACP.SESSION_MASK) == 0) {
                    status = READY;
                } else {
                    status = IDLE;
                }
                break;

            // session data for the pending request
            case ACP.MSG_SESSION_DATA:

                if (currentRequest == null) {
                    throw new IOException("ACP protocol problem");
                }
                // Same body layout as the blocking connection: a length byte, the id in bytes 1 to
                // idLen-1, then the state.
                int idLen = acpBody[0] & 0xff;
                if (len > idLen) {
                    String id = new String(acpBody, 1, idLen - 1);
                    byte[] data = new byte[len - idLen];
                    System.arraycopy(acpBody, idLen, data, 0, len - idLen);
                    currentRequest.setSessionData(id, data);
                }
                // The request becomes READY even when the body held no session data.
                status = READY;
                break;

            default:
                throw new IOException("Unexpected message type: " +
                                      Integer.toHexString(type));
        }
    }

    public HttpProtocol getNextRequest(int timeout) throws IOException {
        assert status == READY;
        HttpProtocol request = currentRequest;
        currentRequest = null;
        status = BUSY;
        return request;
    }

    public boolean releaseRequest(boolean keepAlive) throws IOException {
        assert status == BUSY;
        // Reusing the connection parses any bytes already buffered; the result is true if another
        // request is immediately ready, otherwise the connection is handed back to the reader.
        if (keepAlive) {
            status = IDLE;
            try {
                return processInput(null, false);
            } catch (IOException ex) {
                // Any parse or read failure tears the connection down before the exception
                // propagates.
                abort();
                throw ex;
            }
        } else {
            abort();
        }
        return false;
    }

    public boolean isIdle() {
        return status == IDLE;
    }

    protected InputStream getRawInputStream() {
        if (inStream == null) {
            inStream = new NIOInputStream();
        }
        return inStream;
    }

    protected OutputStream getRawOutputStream() {
        if (outStream == null) {
            outStream = new NIOOutputStream();
        }
        return outStream;
    }

    /**
     * Buffered leftovers are served first, without touching the socket, so one call may return
     * fewer than len bytes; only an empty buffer leads to a direct socket read.
     */
    int readChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;
        if (inputBuffer != null && inputBuffer.hasRemaining()) {
            int n = Math.min(inputBuffer.remaining(), len);
            inputBuffer.get(b, off, n);
            if (!inputBuffer.hasRemaining()) {
                releaseInputBuffer();
            }
            return n;
        } else {
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            return socket.read(bb);
        }
    }

    void writeChannel(byte[] b, int off, int len) throws IOException {
        assert status != CLOSED;
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        socket.write(bb);
    }


    private class NIOInputStream extends InputStream {

        private byte[] b1 = null;

        public int read() throws IOException {
            if(b1 == null) {
                b1 = new byte[1];
            }
            // Reaches readChannel through read(b, 0, 1); both 0 and -1 are reported as -1.
            int n = read(b1);
            if (n == 1) {
                return b1[0] & 0xff;
            }
            return -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return readChannel(b, off, len);
        }
    }

    /**
     * Volatile so that a time written by access on one thread is seen by other threads calling
     * getLastAccess.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    public long getLastAccess() {
        return lastAccess;
    }

    public void access() {
        lastAccess = System.currentTimeMillis();
    }

    public HttpReaderThread.SubSelector getSelector() {
        return selector;
    }

    public void setSelector(HttpReaderThread.SubSelector selector) {
        this.selector = selector;
    }

    public long getTimeout() {
        return 0L;
    }

    public void setTimeout(long timeout) {
    }

    private class NIOOutputStream extends OutputStream {

        private byte[] b1 = null;

        public void write(int c) throws IOException {
            if (b1 == null) {
                b1 = new byte[1];
            }
            b1[0] = (byte) c;
            // Goes through write(b, 0, 1) to writeChannel, writing one byte straight to the
            // socket.
            write(b1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            writeChannel(b, off, len);
        }
    }

    @Override
    public String toString() {
        return "ACP_NIOConnection [socket=" + socket + "]";
    }
}

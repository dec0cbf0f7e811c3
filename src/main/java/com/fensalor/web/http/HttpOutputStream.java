package com.fensalor.web.http;

import com.fensalor.server.VMOptions;
import com.fensalor.web.http.util.Constants;
import com.fensalor.web.http.util.HexUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * The response body stream. Bytes collect in byteBuf; the first flush commits the response: the
 * protocol makes the head (fillHeadBytes), and the head goes out with the first body bytes. Body
 * bytes pass through gzip when the protocol asks for it, and are framed as chunks when the
 * length is unknown and the protocol allows chunking. When the whole body is still buffered at
 * finish, its length is sent as Content-Length.
 *
 * The buffer keeps room before start for the head (before commit) or a chunk header (after), and
 * TAIL_RESERVE bytes after end for the chunk trailer, so most writes are a single one.
 */
public class HttpOutputStream extends ServletOutputStream {

    /** Size of the buffer array, including the reserves. */
    public static final int DEFAULT_BUFFER_SIZE = VMOptions.getHttpOutBufferSize();

    /** Room after end: the CRLF after a chunk and the last chunk "0\r\n\r\n". */
    public static final int TAIL_RESERVE = 7;

    /**
     * Room kept before start. When the head, or the head plus a chunk header, does not fit here,
     * it is sent with a separate write.
     */
    private static final int HEAD_RESERVE = 1024;

    private static final byte[] LAST_CHUNK = {'0', '\r', '\n', '\r', '\n'};

    HttpProtocol http;
    OutByteBuf byteBuf;

    private final SocketBuffer socketBuffer = new SocketBuffer();
    private OutputBuffer next = socketBuffer;
    private GZipOutputFilter gzipFilter;
    private boolean committed;
    private boolean finished;
    private boolean error;
    private boolean discardBody;
    private long bytesWritten;
    private long bytesSent;
    private long bodyBytesSent;

    public HttpOutputStream(HttpProtocol http) {
        this.http = http;
        byteBuf = new OutByteBuf(this);
        byteBuf.buf = new byte[DEFAULT_BUFFER_SIZE];
        byteBuf.reset(false);
    }

    void recycle() {
        committed = false;
        finished = false;
        error = false;
        discardBody = false;
        bytesWritten = 0;
        bytesSent = 0;
        bodyBytesSent = 0;
        next = socketBuffer;
        socketBuffer.headPending = false;
        if (gzipFilter != null) {
            gzipFilter.recycle();
            gzipFilter.init();
        }
        byteBuf.reset(false);
    }

    public boolean isCommitted() {
        return committed;
    }

    public boolean hasError() {
        return error;
    }

    long getBodyBytesSent() {
        return bodyBytesSent;
    }

    long getBytesSent() {
        return bytesSent;
    }

    public int getBufferSize() {
        // Counts only the usable room between the reserves.
        return byteBuf.end - byteBuf.start;
    }

    /**
     * Enlarges the buffer; allowed only while nothing has been written.
     */
    public void setBufferSize(int size) {
        // Shrinking is ignored; the buffer only grows.
        if (size <= getBufferSize()) {
            return;
        }
        if (committed || byteBuf.pos > byteBuf.start) {
            throw new IllegalStateException("Response content already written");
        }
        // The reserves come on top of the requested size, so a size of 8192 gives an array of 8192
        // + 1024 + 7 = 9223 bytes.
        byteBuf.buf = new byte[size + HEAD_RESERVE + TAIL_RESERVE];
        byteBuf.reset(false);
    }

    /** Counts bytes a writer put straight into byteBuf. */
    public void incBytesWritten(int n) {
        bytesWritten += n;
    }

    // --------------------------------------------------------------------- writing

    public void write(int b) throws IOException {
        if (finished) {
            return;
        }
        if (byteBuf.pos >= byteBuf.end) {
            // An overflow commits the response before the whole body is known, so no
            // Content-Length is derived from the buffer. The socket itself is not flushed here.
            flushBuffer(false);
        }
        byteBuf.buf[byteBuf.pos++] = (byte) b;
        bytesWritten++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            return;
        }
        bytesWritten += len;
        while (len > 0) {
            int room = byteBuf.end - byteBuf.pos;
            if (room <= 0) {
                flushBuffer(false);
                continue;
            }
            int n = room < len ? room : len;
            System.arraycopy(b, off, byteBuf.buf, byteBuf.pos, n);
            byteBuf.pos += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Discards the buffered bytes not yet sent.
     */
    public void reset() {
        byteBuf.reset();
        if (!committed) {
            // After commit some bytes may already be on the wire, so the count is kept.
            bytesWritten = 0;
        }
    }

    public void flush() throws IOException {
        flushBuffer(true);
    }

    public void flushBuffer() throws IOException {
        flushBuffer(true);
    }

    /**
     * Commits the response and sends the buffered bytes; with flushSocket the connection stream
     * is flushed as well.
     */
    public void flushBuffer(boolean flushSocket) throws IOException {
        if (finished) {
            return;
        }
        if (!committed) {
            commit(false, true);
        }
        if (byteBuf.pos > byteBuf.start) {
            next.doWrite(byteBuf, false);
            byteBuf.reset();
        }
        if (flushSocket) {
            // Sends a pending head even when no body byte is buffered, so flushing an empty
            // response still reaches the client.
            socketBuffer.writePendingHead();
            out().flush();
        }
    }

    /**
     * Completes the response: sends what is buffered (with its length when nothing was sent
     * yet), ends compression and chunking, and flushes. Later writes are ignored.
     */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        // Set first, so a second call (close after finish) and any later write return at once,
        // even when this call fails.
        finished = true;
        try {
            if (!committed) {
                commit(true, true);
            }
            // The gzip filter is called even with an empty buffer, so it can end the compressed
            // stream.
            if (next == gzipFilter) {
                gzipFilter.doWrite(byteBuf, true);
            } else if (byteBuf.pos > byteBuf.start) {
                socketBuffer.doWrite(byteBuf, true);
            }
            socketBuffer.writePendingHead();
            // The terminating "0\r\n\r\n". It is never sent for a discarded body, where no chunk
            // was framed.
            if (http.chunked && !discardBody) {
                send(LAST_CHUNK, 0, LAST_CHUNK.length);
            }
            out().flush();
        } finally {
            byteBuf.reset();
        }
    }

    public void close() throws IOException {
        finish();
    }

    /**
     * Sends an already gzip-compressed body as is, when the response would be compressed anyway.
     * Returns false (and does nothing) otherwise.
     */
    public boolean writePreCompressionContent(byte[] compressed) throws IOException {
        if (committed || finished || byteBuf.pos > byteBuf.start || !http.useGzip()) {
            return false;
        }
        http.responseHeaders.setHeader("Content-Encoding", "gzip");
        http.responseHeaders.addHeader("Vary", "Accept-Encoding");
        http.setResponseLength(compressed.length);
        // mayCompress is false, so the already compressed bytes are not compressed again. Setting
        // the length keeps them unchunked.
        commit(true, false);
        socketBuffer.writePendingHead();
        if (!discardBody) {
            send(compressed, 0, compressed.length);
            bodyBytesSent += compressed.length;
        }
        // Counted as written even when a HEAD or other no-body response discards them.
        bytesWritten += compressed.length;
        return true;
    }

    /**
     * Makes the response head. With finishing, the buffered bytes are the whole body, so their
     * count is the length when none was set.
     */
    private void commit(boolean finishing, boolean mayCompress) throws IOException {
        committed = true;
        HttpProtocol h = http;
        // Decided here from the final status and method; a status set after commit does not change
        // it.
        discardBody = h.isNoBody();
        if (mayCompress && h.useGzip()) {
            h.responseHeaders.setHeader("Content-Encoding", "gzip");
            h.responseHeaders.addHeader("Vary", "Accept-Encoding");
            // The compressed size is not known in advance, so any length set by the application is
            // dropped. The body is then chunked where the protocol allows.
            h.setResponseLength(-1);
            if (gzipFilter == null) {
                gzipFilter = new GZipOutputFilter(this);
            }
            gzipFilter.setBuffer(socketBuffer);
            next = gzipFilter;
        } else if (finishing && h.getResponseLength() < 0 && (!discardBody || h.isHeadRequest())) {
            h.setResponseLength(byteBuf.pos - byteBuf.start);
        }
        h.chunked = !discardBody && h.getResponseLength() < 0 && h.canChunkTransfer();
        h.responseHeaderBytes.reset();
        h.fillHeadBytes();
        // An empty head leaves nothing pending.
        socketBuffer.headPending = h.responseHeaderBytes.getLength() > 0;
    }

    private OutputStream out() throws IOException {
        return http.connection.getOutputStream();
    }

    private void send(byte[] b, int off, int len) throws IOException {
        try {
            out().write(b, off, len);
            bytesSent += len;
        } catch (IOException ex) {
            error = true;
            throw ex;
        }
    }

    // --------------------------------------------------------------------- async

    public boolean isReady() {
        return http.getConnection().isWriteReady();
    }

    public void setWriteListener(WriteListener listener) {
        http.getConnection().setWriteListener(listener);
    }

    /**
     * The last stage before the connection: puts the pending head and the chunk framing around
     * the bytes of a buffer, in its reserved room when there is enough.
     */
    private final class SocketBuffer implements OutputBuffer {
        boolean headPending;
        /**
         * Room for up to 8 hex digits of an int length plus CRLF.
         */
        private final byte[] chunkHead = new byte[10];

        void writePendingHead() throws IOException {
            if (headPending) {
                headPending = false;
                send(http.responseHeaderBytes.getBuffer(), 0, http.responseHeaderBytes.getLength());
            }
        }

        public void doWrite(OutByteBuf ob, boolean finish) throws IOException {
            byte[] b = ob.buf;
            int from = ob.start;
            // A discarded body is treated as empty: nothing is framed, and only a pending head is
            // sent.
            int to = discardBody ? from : ob.pos;
            int len = to - from;
            int chunkLen = 0;
            boolean tail = false;
            if (len > 0 && http.chunked) {
                chunkLen = HexUtils.toHex(len, chunkHead, 0);
                chunkHead[chunkLen++] = '\r';
                chunkHead[chunkLen++] = '\n';
                // The CRLF that ends the chunk goes into the tail reserve when it fits. Otherwise
                // it is sent on its own afterwards.
                if (to + 2 <= b.length) {
                    b[to++] = '\r';
                    b[to++] = '\n';
                } else {
                    tail = true;
                }
            }
            int headLen = headPending ? http.responseHeaderBytes.getLength() : 0;
            // When the room before start holds both the head and the chunk header, they are copied
            // in front of the data, so one send covers everything. For example, 300 body bytes
            // give the 5-byte chunk header "12c\r\n".
            if (from >= headLen + chunkLen) {
                from -= chunkLen;
                System.arraycopy(chunkHead, 0, b, from, chunkLen);
                if (headLen > 0) {
                    from -= headLen;
                    System.arraycopy(http.responseHeaderBytes.getBuffer(), 0, b, from, headLen);
                    headPending = false;
                }
            } else {
                writePendingHead();
                if (chunkLen > 0) {
                    send(chunkHead, 0, chunkLen);
                }
            }
            // With a discarded body, to equals the original start, yet a head copied in front of
            // it still goes out here.
            if (to > from) {
                send(b, from, to - from);
            }
            if (tail) {
                send(Constants.CRLF_BYTES, 0, 2);
            }
            // Counts body bytes only, without the head or the chunk framing.
            bodyBytesSent += len;
        }
    }
}

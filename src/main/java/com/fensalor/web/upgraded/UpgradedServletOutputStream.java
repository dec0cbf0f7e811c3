package com.fensalor.web.upgraded;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Buffers output for an upgraded connection and writes it straight to the socket channel when full
 * or flushed; the buffer comes from a shared pool and goes back to it on close.
 */
public class UpgradedServletOutputStream extends ServletOutputStream {
    private final UpgradedConnection conn;
    private volatile ByteBuffer buffer;
    private volatile SocketChannel channel;
    private volatile UpgradedConnectionsPoller poller;

    UpgradedServletOutputStream(UpgradedConnection conn) {
        this.conn = conn;
        this.buffer = ByteBufferPool.getBuffer();
    }

    /**
     * Must be called before flush, which does nothing while the channel is null.
     */
    void setContext(SocketChannel channel, UpgradedConnectionsPoller poller) {
        this.channel = channel;
        this.poller = poller;
    }

    public void write(int b) throws IOException {
        conn.updateLastAccess();

        // A full buffer is drained first so the byte always has room after a successful flush.
        if (!buffer.hasRemaining())
            flush();

        // If the flush returned early because the connection or channel is closed, the buffer
        // stays full and the byte is dropped instead of overflowing.
        if (buffer.hasRemaining())
            buffer.put((byte)b);
    }

    public boolean isReady() {
        return conn.isWriteReady();
    }

    public void setWriteListener(WriteListener listener) {
        conn.setWriteListener(listener);
    }

    public void flush() throws IOException {
        if (!conn.isClosed())
            send();
    }

    /**
     * Writes the buffer out. Unlike flush it also runs once the connection is marked closed, since
     * UpgradedConnection.close marks it before closing this stream.
     */
    private void send() throws IOException {
        if (channel == null || !channel.isOpen())
            return;

        conn.updateLastAccess();

        // Register write interest while the buffer is being drained.
        SelectionKey key = channel.keyFor(poller.selector);
        // Write interest is added only while the buffer drains, and wakeup makes the selector see
        // the changed interest set.
        if (key != null && key.isValid()) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            poller.selector.wakeup();
        }

        try {
            // Switches the buffer from filling to draining; the loop repeats because one channel
            // write may send only part of it.
            buffer.flip();
            while (buffer.hasRemaining())
                channel.write(buffer);
        } catch (ClosedChannelException cce) {
            // A closed channel marks the stream not ready and hands teardown to the pool thread
            // instead of throwing to the caller.
            conn.setWriteReady(false);
            poller.threadPool.execute(new ConnectionDestroyProcessor(poller, conn, conn.getHttpUpgradeHandler()));
        } finally {
            // Clearing runs even on failure, so pending bytes are discarded and the buffer is
            // ready for filling again.
            buffer.clear();
            if (key != null && key.isValid())
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }

    /**
     * Only the first call returns the buffer to the pool; later calls see a null buffer and do
     * nothing.
     */
    public void close() throws IOException {
        if (buffer != null) {
            try {
                send();
            } catch (IOException ex) {
                // The peer is gone; the buffer and the connection are still released below.
            } finally {
                conn.setWriteReady(false);
                ByteBuffer buff = buffer;
                buffer = null;
                ByteBufferPool.putBuffer(buff);
                setContext(null, null);
            }
        }
    }
}

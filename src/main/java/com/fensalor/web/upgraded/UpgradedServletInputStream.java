/*
 * Servlet input stream over a non-blocking socket channel for an upgraded connection. It holds one
 * pooled buffer kept in read mode. Reads drain that buffer and refill it straight from the
 * channel, but only while a DataAvailableProcessor has bound the channel and poller through
 * setContext. End of stream schedules an AllDataReadProcessor, and a read error injects
 * close-padding bytes and schedules a ConnectionDestroyProcessor. close returns the buffer to the
 * pool and leaves the field null.
 */
package com.fensalor.web.upgraded;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

class UpgradedServletInputStream extends ServletInputStream {

    private final UpgradedConnection conn;
    private volatile ByteBuffer buffer;
    private volatile SocketChannel channel;
    private volatile UpgradedConnectionsPoller poller;

    UpgradedServletInputStream(UpgradedConnection conn) {
        this.conn = conn;
        buffer = ByteBufferPool.getBuffer();
        // Flipping a fresh buffer sets its limit to 0, so the stream starts with nothing remaining
        // and the first read goes to the channel.
        buffer.flip();
    }

    void setContext(SocketChannel channel, UpgradedConnectionsPoller poller) {
        this.channel = channel;
        this.poller = poller;
        if (channel != null && poller != null) {
            return;
        }
    }

    boolean populateBuffer() {
        // Reading is only possible while a processor has bound the context; otherwise this throws.
        if (channel == null || poller == null) {
            throw new NullPointerException();
        }
        if (!channel.isOpen()) {
            return false;
        }
        ByteBuffer buff = buffer;
        if (buff == null) {
            return false;// buffer为空，表示最近调用了close方法
        }
        try {
            // Refilling reuses the whole buffer. The shown callers only get here once the buffer
            // has no bytes remaining, so no unread data is overwritten.
            buff.clear();
            int cap = buff.capacity();
            // A read shorter than the capacity counts as draining the socket. For example, 300
            // bytes into a 1024-byte buffer sets isReady to false, while a full 1024 leaves it
            // true so the listener reads again.
            int r = channel.read(buff);
            if (r < 0) {
                // If r == -1 , which indicates that we've reached the end of a channel.
                conn.setReadReady(false);
                // Readiness is set to false before the finish task is queued, so the listener sees
                // isReady false while onAllDataRead is pending.
                poller.threadPool.execute(new AllDataReadProcessor(poller, conn, conn.getReadListener()));
            } else if (r < cap) {
                // All data has been read already.
                conn.setReadReady(false);
            }
        } catch (IOException e) {
            // 添加pedding给  servlet 释放资源
       
            conn.setReadReady(false);
            // 添加读取结束标志
            buff.put(UpgradedConnectionClosedDataPedding.getClosePeddingData(conn.getHttpUpgradeHandler()));
            // After clear, the padding lands at the start of the buffer and the flip below makes
            // it readable; returning true lets the reader pass those bytes to the upgrade handler.
            // For a non-Tyrus handler the padding is empty, so nothing remains to read.
            poller.threadPool.execute(new ConnectionDestroyProcessor(poller, conn, conn.getHttpUpgradeHandler()));
            
            // 返回true ，将数据返回给 upgrade 来处理
            return true;
        } 
        finally {
            // Every outcome ends in read mode. For example, 300 bytes read give position 0 and
            // limit 300, and a read count of zero or less gives limit 0.
            buff.flip();
        }
        return true;
    }

    @Override
    public int available() throws IOException {
        // Each call counts as activity for the idle timeout.
        conn.updateLastAccess();
        ByteBuffer buff = buffer;
        if (buff == null) {
            return 0;
        }
        // This can read from the socket when the buffer is empty, so it throws if no context is
        // bound.
        ensurePopulated();
        return buff.remaining();
    }

    boolean ensurePopulated() {
        if (!buffer.hasRemaining()) {
            return populateBuffer();
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        conn.updateLastAccess();
        // false means the channel or this stream is closed, so -1 reports end of stream.
        if (!ensurePopulated()) {
            return -1;
        }
        ByteBuffer buff = buffer;
        if (buff == null) {
            return -1;
        }
        if (buff.hasRemaining()) {
            // Masking keeps the result in 0 to 255, so the byte 0xFF returns 255 rather than -1.
            return buff.get() & 0xFF;
        }
        conn.setReadReady(false);
        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        conn.updateLastAccess();
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        // Unlike read(), a closed channel gives 0 here, not -1.
        if (!ensurePopulated()) {
            return 0;
        }
        ByteBuffer buff = buffer;
        if (buff == null) {
            conn.setReadReady(false);
            return -1;
        }
        if (buff.hasRemaining()) {
            int r = buff.remaining();
            // Copies at most what is buffered. For example, len 500 with 120 bytes remaining
            // returns 120 and leaves the rest of the caller's array untouched.
            if (r < len) {
                len = r;
            }
            buff.get(b, off, len);
            return len;
        } else {
            // if buff is not empty , and channel has not been closed,
            // return -1 will result in the problem of miss data .
            conn.setReadReady(false);
            return 0;
        }
    }

    @Override
    public boolean isFinished() {
        return conn.isReadFinished();
    }

    @Override
    public boolean isReady() {
        return conn.isReadReady();
    }

    @Override
    public void setReadListener(ReadListener listener) {
        conn.setReadListener(listener);
    }

    @Override
    public void close() throws IOException {
        // Only the first close returns the buffer to the pool. The field is nulled before
        // putBuffer, so later reads see null and stop.
        if (buffer != null) {
            conn.setReadReady(false);
            ByteBuffer buff = buffer;
            buffer = null;
            ByteBufferPool.putBuffer(buff);
            setContext(null, null);
        }
    }
}

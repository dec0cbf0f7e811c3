/*
 * Presents a SocketChannel as a java.net.Socket whose reads first drain a lookahead ByteBuffer and
 * then fall through to the channel. getInputBuffer lazily creates that buffer and a
 * ChannelInputBuffer around it. Both read(ByteBuffer) and the stream from getInputStream take
 * bytes from the buffer's current position until none remain, and only then read the channel or
 * its socket. Writes, selector registration, blocking mode and socket options go straight to the
 * channel or its socket. lastWaitIO is a timestamp that other code sets and reads.
 */
package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A socket over a <code>SocketChannel</code> that first hands out the bytes
 * the Muxer looked ahead at (from the current position of its input buffer),
 * then reads from the channel.
 *
 * @server.internal
 */
public class SocketAdaptor extends Socket {
    /**
     * Carries the connection; close, isClosed, isConnected, shutdown and the ByteBuffer read and
     * write all route through it.
     */
    private SocketChannel channel;
    /**
     * The channel's socket, captured once in the constructor and used for the plain stream,
     * addresses and options.
     */
    private Socket socket;
    /**
     * Null until getInputBuffer runs; afterwards its position marks the next lookahead byte to
     * hand out, and reads from it stop at its limit.
     */
    private ByteBuffer lookahead;
    private ChannelInputBuffer inbuf;
    private InputStream in;
    /**
     * Volatile so a value set by one thread is seen by another thread calling getLastWaitIO
     * without locking.
     */
    private volatile long lastWaitIO;

    public SocketAdaptor(SocketChannel channel) {
	this.channel = channel;
	this.socket = channel.socket();
    }

    public @Override SocketChannel getChannel() {
	return channel;
    }

    /**
     * Returns the lookahead buffer filled by the Muxer's reader.
     */
    public synchronized InputBuffer getInputBuffer() {
	// Lazy creation runs under the lock. The first caller allocates a buffer of
	// InputBuffer.LOOKAHEAD_LIMIT bytes, and every later call returns the same ChannelInputBuffer,
	// so two threads cannot create two buffers.
	if (inbuf == null) {
	    lookahead = ByteBuffer.allocate(InputBuffer.LOOKAHEAD_LIMIT);
	    inbuf = new ChannelInputBuffer(lookahead);
	}
	return inbuf;
    }

    public int read(ByteBuffer dst) throws IOException {
	// Reads the field once so the check and the copy use the same buffer.
	ByteBuffer bb = lookahead;
	if (bb != null && bb.hasRemaining()) {
	    // Copies at most what both sides hold. With 5 lookahead bytes and room for 3 in dst, 3
	    // bytes are moved and 3 is returned, and the next call moves the other 2. The channel is
	    // read only once the lookahead is empty, so one call never mixes both sources.
	    int n = Math.min(bb.remaining(), dst.remaining());
	    for (int i = 0; i < n; i++) {
		dst.put(bb.get());
	    }
	    return n;
	}
	// With no lookahead allocated or none remaining, the result is the channel's own, including -1
	// at end of stream.
	return channel.read(dst);
    }

    public int write(ByteBuffer src) throws IOException {
	return channel.write(src);
    }

    public void configureBlocking(boolean block) throws IOException {
	channel.configureBlocking(block);
    }

    public SelectionKey keyFor(Selector sel) {
	return channel.keyFor(sel);
    }

    public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
	return channel.register(sel, ops, att);
    }

    /**
     * Time at which this socket started waiting for I/O, 0 while I/O is in progress.
     */
    public long getLastWaitIO() {
	return lastWaitIO;
    }

    public void setLastWaitIO(long time) {
	lastWaitIO = time;
    }

    // ---- Socket methods, delegated to the channel's socket ----

    public @Override synchronized InputStream getInputStream() throws IOException {
	if (in == null) {
	    // The wrapping stream is built once under the lock and reused, so all callers share one
	    // lookahead position.
	    final InputStream sin = socket.getInputStream();
	    in = new InputStream() {
		public int read() throws IOException {
		    ByteBuffer bb = lookahead;
		    if (bb != null && bb.hasRemaining()) {
			// Masks the byte to 0..255 so a byte such as 0xFF is not returned as -1, which would
			// signal end of stream.
			return bb.get() & 0xff;
		    }
		    return sin.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
		    ByteBuffer bb = lookahead;
		    // A zero len skips the lookahead and is passed to the socket stream unchanged.
		    if (bb != null && bb.hasRemaining() && len > 0) {
			int n = Math.min(bb.remaining(), len);
			bb.get(b, off, n);
			return n;
		    }
		    return sin.read(b, off, len);
		}

		public int available() throws IOException {
		    ByteBuffer bb = lookahead;
		    // Adds the lookahead bytes to the socket stream's estimate; for example, 4 left in the
		    // buffer plus 10 reported gives 14.
		    return (bb != null ? bb.remaining() : 0) + sin.available();
		}

		public void close() throws IOException {
		    // Closing the stream closes the whole channel, as closing a socket's stream does.
		    SocketAdaptor.this.close();
		}
	    };
	}
	return in;
    }

    public @Override OutputStream getOutputStream() throws IOException {
	return socket.getOutputStream();
    }

    public @Override void close() throws IOException {
	// After this, isClosed reports true, because it checks channel.isOpen.
	channel.close();
    }

    public @Override boolean isClosed() {
	return !channel.isOpen();
    }

    public @Override boolean isConnected() {
	return channel.isConnected();
    }

    public @Override boolean isBound() {
	return socket.isBound();
    }

    public @Override void shutdownInput() throws IOException {
	channel.shutdownInput();
    }

    public @Override void shutdownOutput() throws IOException {
	channel.shutdownOutput();
    }

    public @Override boolean isInputShutdown() {
	return socket.isInputShutdown();
    }

    public @Override boolean isOutputShutdown() {
	return socket.isOutputShutdown();
    }

    public @Override InetAddress getInetAddress() {
	return socket.getInetAddress();
    }

    public @Override InetAddress getLocalAddress() {
	return socket.getLocalAddress();
    }

    public @Override int getPort() {
	return socket.getPort();
    }

    public @Override int getLocalPort() {
	return socket.getLocalPort();
    }

    public @Override SocketAddress getRemoteSocketAddress() {
	return socket.getRemoteSocketAddress();
    }

    public @Override SocketAddress getLocalSocketAddress() {
	return socket.getLocalSocketAddress();
    }

    public @Override void setSoTimeout(int timeout) throws SocketException {
	socket.setSoTimeout(timeout);
    }

    public @Override int getSoTimeout() throws SocketException {
	return socket.getSoTimeout();
    }

    public @Override void setTcpNoDelay(boolean on) throws SocketException {
	socket.setTcpNoDelay(on);
    }

    public @Override boolean getTcpNoDelay() throws SocketException {
	return socket.getTcpNoDelay();
    }

    public @Override void setSoLinger(boolean on, int linger) throws SocketException {
	socket.setSoLinger(on, linger);
    }

    public @Override int getSoLinger() throws SocketException {
	return socket.getSoLinger();
    }

    public @Override void setKeepAlive(boolean on) throws SocketException {
	socket.setKeepAlive(on);
    }

    public @Override boolean getKeepAlive() throws SocketException {
	return socket.getKeepAlive();
    }

    public @Override void setSendBufferSize(int size) throws SocketException {
	socket.setSendBufferSize(size);
    }

    public @Override int getSendBufferSize() throws SocketException {
	return socket.getSendBufferSize();
    }

    public @Override void setReceiveBufferSize(int size) throws SocketException {
	socket.setReceiveBufferSize(size);
    }

    public @Override int getReceiveBufferSize() throws SocketException {
	return socket.getReceiveBufferSize();
    }

    public @Override String toString() {
	// Prefixes the wrapped socket's text so log output shows that the adaptor is in use.
	return "SocketAdaptor[" + socket + "]";
    }
}

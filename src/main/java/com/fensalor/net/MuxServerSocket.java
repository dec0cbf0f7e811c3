/*
 * Presents the connections that a Muxer routes to one protocol as an ordinary ServerSocket.
 * acceptConnection delegates the protocol test on the first input bytes to the wrapped acceptor.
 * handleConnection queues each matching socket, and accept takes it from the queue. No port is
 * bound here, so address and port come from the muxer. close unregisters from the muxer, closes
 * queued sockets and wakes a waiting accept with a marker socket.
 */
package com.fensalor.net;

import com.fensalor.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MuxServerSocket implements the same API as a ServerSocket
 * and adds the implementation of the MuxAcceptor interface.
 *
 * @server.internal
 */
final class MuxServerSocket extends ServerSocket implements MuxAcceptor {
    private Muxer muxer;
    private MuxAcceptor acceptor;
    private BlockingQueue<Socket> queue;
    private int timeout = 0;
    private boolean closed = false;
    /**
     * Marker that close puts on the queue so a thread blocked in accept wakes and reports closure;
     * it is compared by identity and never returned.
     */
    private static final Socket CLOSED = new Socket();

    public MuxServerSocket(Muxer muxer, MuxAcceptor acceptor,
			   int backlog) throws IOException {
	// A backlog of zero or less becomes 50; the backlog bounds the queue of sockets waiting for
	// accept.
	if (backlog <= 0) {
	    // Use default server socket backlog.
	    backlog = 50;
	}
	this.muxer = muxer;
	this.acceptor = acceptor;
	queue = Utils.newBlockingQueue(backlog);
    }

    public @Override InetAddress getInetAddress() {
	return muxer.getBindAddress();
    }

    public @Override int getLocalPort() {
	return muxer.getPort();
    }

    public @Override Socket accept() throws IOException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	}

	Socket sock;
	try {
	    // A timeout of 0 waits indefinitely, as with ServerSocket; otherwise poll returns null
	    // when the wait expires, which becomes a SocketTimeoutException.
	    if (timeout == 0) {
		sock = queue.take();
	    } else {
		sock = queue.poll((long) timeout, TimeUnit.MILLISECONDS);
	    }
	} catch (InterruptedException ex) {
	    throw new InterruptedIOException();
	}

	if (sock == null) {
	    throw new SocketTimeoutException("Accept timed out");
	} else if (sock == CLOSED) {
	    throw new SocketException("Socket is closed");
	}

	return sock;
    }

    public boolean acceptConnection(InputBuffer inbuf) throws IOException {
	return acceptor.acceptConnection(inbuf);
    }

    public void handleConnection(Socket socket) {
	// When the queue is full the connection is dropped by closing its socket.
	if (!isClosed() && !queue.offer(socket)) {
	    try {
		socket.close();
	    } catch (Exception ex) {
	    }
	}
    }

    public @Override void close() throws IOException {
	if (isClosed()) {
	    return;
	}

	muxer.unregisterMuxAcceptor(this);
	closed = true;

	Socket s;
	// Sockets queued but never accepted are closed so they do not stay open after this socket is
	// closed.
	while ((s = queue.poll()) != null) {
	    try {
		s.close();
	    } catch (Exception ex) {
	    }
	}

	// Wake up a thread blocked in accept().
	queue.offer(CLOSED);
    }

    /**
     * Always reports bound because the muxer owns the real listening socket.
     */
    public @Override boolean isBound() {
	return true;
    }

    public @Override boolean isClosed() {
	return closed;
    }

    /**
     * The value is only stored here; accept applies it to its queue wait.
     */
    public @Override void setSoTimeout(int timeout) throws SocketException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	} else if (timeout < 0) {
	    throw new IllegalArgumentException("timeout < 0");
	}
	this.timeout = timeout;
    }

    public @Override int getSoTimeout() throws IOException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	}
	return timeout;
    }
}

/*
 * Holds at most one pending outgoing buffer for a client socket and writes it through
 * SocketAdaptor, possibly over several sendData calls. handle then shuts down output and closes
 * the socket.
 */
package com.fensalor.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class handles outgoing data for a client connection.
 *
 * @server.internal
 */
class ConnectionHandler {
    protected SocketAdaptor sock;
    private ByteBuffer sendBuf;

    public ConnectionHandler(SocketAdaptor sock) {
	this.sock = sock;
    }

    public ConnectionHandler(SocketAdaptor sock, ByteBuffer buf) {
	this.sock = sock;
	this.sendBuf = buf;
    }

    public ConnectionHandler(SocketAdaptor sock, String reply) {
	this.sock = sock;
	// getBytes encodes the reply with the platform default charset.
	this.sendBuf = ByteBuffer.wrap(reply.getBytes());
    }

    /**
     * Replaces any buffer still pending instead of appending to it.
     */
    void addData(ByteBuffer buf) {
	assert buf != null && buf.hasRemaining();
	sendBuf = buf;
    }

    /**
     * Send data and return false if anything to continue.
     */
    boolean sendData() throws IOException {
	// True means nothing is left to send; false means the write was partial and sendData must be
	// called again with the same buffer.
	if (sendBuf == null) {
	    return true;
	} else {
	    sock.write(sendBuf);
	    if (!sendBuf.hasRemaining()) {
		sendBuf = null;
		return true;
	    }
	    return false;
	}
    }

    public SocketAdaptor getSocket() {
	return sock;
    }

    public void handle() throws IOException {
	sock.shutdownOutput();
	sock.close();
    }
}

/*
 * Wraps an accepted SSLSocket so that reads come from a separately supplied InputStream, while the
 * overridden socket, option and SSL calls go straight to the wrapped socket. The constructor
 * stores both objects. getInputStream returns the supplied stream. Output, closing, addresses,
 * timeouts, cipher and protocol settings, handshake listeners and the session all come from the
 * wrapped socket, so the TLS state lives only there.
 */
package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An accepted SSL socket whose input stream is the buffered stream the Muxer
 * looked ahead on, so the target reads the bytes from where the Muxer left off.
 *
 * @server.internal
 */
final class SSLLookAheadSocket extends SSLSocket {
    /**
     * Wrapped socket that owns the connection and all TLS state; every overridden method except
     * getInputStream forwards to it.
     */
    private SSLSocket sock;
    /**
     * Stream handed out for reads; it is stored as given and never wrapped or checked here, so a
     * null argument yields a null stream.
     */
    private InputStream in;

    SSLLookAheadSocket(SSLSocket sock, InputStream in) {
	this.sock = sock;
	this.in = in;
    }

    /**
     * Returns the same stored stream on each call, so several callers share one read position.
     */
    public @Override InputStream getInputStream() {
	return in;
    }

    /**
     * Writes bypass the stored input stream and go to the wrapped socket's own output stream, so
     * reads and writes use different stream objects.
     */
    public @Override OutputStream getOutputStream() throws IOException {
	return sock.getOutputStream();
    }

    /**
     * Closes the wrapped socket only; the stored input stream is not closed by this method.
     */
    public @Override void close() throws IOException {
	sock.close();
    }

    public @Override boolean isClosed() {
	return sock.isClosed();
    }

    public @Override boolean isConnected() {
	return sock.isConnected();
    }

    public @Override boolean isBound() {
	return sock.isBound();
    }

    public @Override void shutdownOutput() throws IOException {
	sock.shutdownOutput();
    }

    public @Override InetAddress getInetAddress() {
	return sock.getInetAddress();
    }

    public @Override InetAddress getLocalAddress() {
	return sock.getLocalAddress();
    }

    public @Override int getPort() {
	return sock.getPort();
    }

    public @Override int getLocalPort() {
	return sock.getLocalPort();
    }

    public @Override SocketAddress getRemoteSocketAddress() {
	return sock.getRemoteSocketAddress();
    }

    public @Override SocketAddress getLocalSocketAddress() {
	return sock.getLocalSocketAddress();
    }

    public @Override void setSoTimeout(int timeout) throws SocketException {
	sock.setSoTimeout(timeout);
    }

    public @Override int getSoTimeout() throws SocketException {
	return sock.getSoTimeout();
    }

    public @Override void setTcpNoDelay(boolean on) throws SocketException {
	sock.setTcpNoDelay(on);
    }

    public @Override boolean getTcpNoDelay() throws SocketException {
	return sock.getTcpNoDelay();
    }

    public @Override void setKeepAlive(boolean on) throws SocketException {
	sock.setKeepAlive(on);
    }

    public @Override void setSoLinger(boolean on, int linger) throws SocketException {
	sock.setSoLinger(on, linger);
    }

    // ---- SSLSocket ----

    public String[] getSupportedCipherSuites() {
	return sock.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
	return sock.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
	sock.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
	return sock.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
	return sock.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
	sock.setEnabledProtocols(protocols);
    }

    /**
     * The session comes from the wrapped socket, so it reflects whatever handshake that socket has
     * completed.
     */
    public SSLSession getSession() {
	return sock.getSession();
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	sock.addHandshakeCompletedListener(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
	sock.removeHandshakeCompletedListener(listener);
    }

    /**
     * The handshake runs on the wrapped socket, so listeners added through this wrapper see that
     * same handshake.
     */
    public void startHandshake() throws IOException {
	sock.startHandshake();
    }

    public void setUseClientMode(boolean mode) {
	sock.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
	return sock.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
	sock.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
	return sock.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
	sock.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
	return sock.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
	sock.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
	return sock.getEnableSessionCreation();
    }

    /**
     * Log output shows the wrapped socket's text, so this wrapper does not appear in it.
     */
    public @Override String toString() {
	return sock.toString();
    }
}

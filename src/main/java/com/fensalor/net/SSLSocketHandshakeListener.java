package com.fensalor.net;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

/**
 * Default SSLSocket handshake listener singleton object.
 * Disables all cipher suites after the first handshake unless unsafe
 * renegotiation is allowed, so the connection cannot be renegotiated.
 */
public class SSLSocketHandshakeListener implements HandshakeCompletedListener {
	/**
	 * Read once at class load, so later changes to the system property have no effect.
	 */
	private static final boolean allowUnsafeRenegotiation = 
	        Boolean.getBoolean("sun.security.ssl.allowUnsafeRenegotiation");
	
	private static final HandshakeCompletedListener instance = new SSLSocketHandshakeListener();
	
	private SSLSocketHandshakeListener() {}
	
	public static HandshakeCompletedListener getInstance(){
		return instance;
	}
	
	/**
     * Invoked on completion of an SSL connection.
     * 
     */
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		if (!allowUnsafeRenegotiation) {
			SSLSocket socket = event.getSocket(); 
			// With no cipher suites enabled, any further handshake on this socket fails, which
			// blocks renegotiation while the current session keeps working.
			socket.setEnabledCipherSuites(new String[0]);
		}
	}
}

/*
 * Server-side entry point for ACP. While started, it registers itself with the Muxer under the
 * protocol name "acp", and each socket handed to it becomes an ACP connection. SocketAdaptor
 * sockets are driven by the server's HTTP reader thread; other sockets are wrapped as blocking
 * connections and given to the Server. Sockets that arrive while no started server exists are
 * closed. The class also holds the timeout attribute, announced through attribute change
 * notifications, and delegates per-attribute changed flags to an AttributeChangeAwareImpl.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.service.AttributeChangeAware;
import com.fensalor.service.AttributeChangeAwareImpl;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.Server;

import java.net.Socket;

/**
 * Implementation of Endpoint for the ACP protocol.
 */
public class ACPEndpoint extends Endpoint implements ACPEndpointMBean, MuxProtocolHandler, AttributeChangeAware {

    /**
     * The name of this ACPEndpoint service.
     */
    public static final String SERVICE_NAME = "ACPEndpoint";

    /**
     * Holds the changed flags behind the three AttributeChangeAware methods at the end of the
     * class.
     */
    private AttributeChangeAware attrCA = new AttributeChangeAwareImpl();

    /**
     * Exposed through ACPEndpointMBean; setTimeout announces each change.
     */
    private int timeout = 300;

    /**
     * Constructs an ACPEndpoint instance.
     */
    public ACPEndpoint() {
        super(SERVICE_NAME);
        initAttributeChangeAware();
    }
    
    /**
     * Starts every listed SSL-related attribute as unchanged.
     */
    private void initAttributeChangeAware() {
        attrCA.setAttributeChanged("SSLProtocol", false);
        attrCA.setAttributeChanged("KeyStore", false);
        attrCA.setAttributeChanged("KeyStoreType", false);
        attrCA.setAttributeChanged("KeyPassword", false);
        attrCA.setAttributeChanged("TrustStore", false);
        attrCA.setAttributeChanged("TrustStoreType", false);
        attrCA.setAttributeChanged("TrustStorePassword", false);
        attrCA.setAttributeChanged("ServerCertificateKey", false);
        attrCA.setAttributeChanged("ServerCertificateChain", false);
        attrCA.setAttributeChanged("TrustCertificates", false);
        attrCA.setAttributeChanged("CertRevocationList", false);
        attrCA.setAttributeChanged("CRLReloadCheckInterval", false);
        attrCA.setAttributeChanged("KeyManagerFactoryAlgorithm", false);
        attrCA.setAttributeChanged("TrustManagerFactoryAlgorithm", false);
    }

    public int getTimeout() {
	return timeout;
    }

    /**
     * Sets the timeout value.
     */
    public void setTimeout(int newValue) {
        int oldValue = timeout;
	timeout = newValue;
        // Listeners receive both the old and new values, boxed as Integer to match the declared
        // type name.
        sendAttributeChangeNotification(
            "Timeout", "java.lang.Integer",
            new Integer(oldValue), new Integer(newValue));
    }

    /**
     * Starts this service object.
     */
    protected void startService() throws Exception {
        Muxer.getMuxer().registerProtocolHandler("acp", this);
    }

    /**
     * Stops this service object.
     */
    protected void stopService() throws Exception {
        Muxer.getMuxer().unregisterProtocolHandler("acp");
    }

    //--------------------- (begin) MuxProtocolHandler impl -------------------//

    /**
     * Invoked when a new socket connection has been established on
     * this endpoint.
     * @param protocol the name of this protocol
     * @param socket the socket being accepted
     */
    public void handleConnection(String protocol, Socket socket) {
        Server server = getServer();
        // A connection that arrives before the server starts, or after it is gone, is closed at
        // once; close errors are ignored.
        if (server == null || !server.isStarted()) {
            try { socket.close(); } catch (Exception ex) {}
            return;
        }
        if (socket instanceof SocketAdaptor) {
            handleNIOConnection(server, (SocketAdaptor) socket);
        } else {
            handleBIOConnection(server, socket);
        }
    }

    private void handleNIOConnection(Server server, SocketAdaptor socket) {
        HttpReaderThread reader = server.getHttpReaderThread();
        if (reader != null) {
            ACP_NIOConnection con = new ACP_NIOConnection(this, socket, reader);
            try {
                // Input processing starts right away on this thread. An exception aborts the
                // connection and is logged only when debug logging is on.
                con.processInput(null, true);
            } catch (Exception ex) {
                if(log.isDebugable()){
                    log.debug("happen exception",ex);
                }
                con.abort();
            }
        } else {
            // Without a reader thread, the adaptor socket falls back to the blocking path.
            handleBIOConnection(server, socket);
        }
    }

    private void handleBIOConnection(Server server, Socket socket) {
        Connection con = new ACP_BIOConnection(this, socket);
        server.handleConnection(con);
    }

    /**
     * Returns the port used by this endpoint.
     */
    public int getPort() {
        Muxer muxer = Muxer.getMuxer();
        // Reports the Muxer's secure port when SSL is on and its plain port otherwise, since ACP
        // connections arrive through the Muxer.
        return muxer.isSSLEnabled() ? muxer.getSecurePort() : muxer.getPort();
    }

    //---------------------- (end) MuxProtocolHandler impl --------------------//

    public Boolean isAttributeChanged(String name) {
        return attrCA.isAttributeChanged(name);
    }

    public void setAttributeChanged(String name, Boolean change) {
        attrCA.setAttributeChanged(name, change);
    }

    public Boolean compareAndSetAttributeChanged(String name, Boolean expect, Boolean change) {
        return attrCA.compareAndSetAttributeChanged(name, expect, change);
    }
}

/*
 * Serves HTTP on connections that the shared Muxer accepts and hands over, instead of on a
 * listening port of its own. startService registers this object with the Muxer as the default
 * acceptor and as the "http" protocol handler, and it reads the web I/O type; stopService removes
 * both registrations. Each handed-over socket gets the Muxer's socket options and is then wrapped
 * as a blocking, NIO or NB connection according to that I/O type. The SSL and port attributes only
 * reflect Muxer settings: their getters return null or values derived from the Muxer, and their
 * setters throw. ioType is assigned only in startService, so handleConnection depends on
 * startService having run first.
 */
package com.fensalor.web.http.mux;

import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReactorManager;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.tcp.TCP_BIOConnection;
import com.fensalor.web.http.tcp.TCP_NBConnection;
import com.fensalor.web.http.tcp.TCP_NIOConnection;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * MUX Endpoint of the server.
 *
 */
public class MUXEndpoint extends Endpoint
    implements MUXEndpointMBean, MuxAcceptor, MuxProtocolHandler
{
    /**
     * Name handed to the Endpoint constructor by the no-argument constructor.
     */
    public static final String SERVICE_NAME = "MUXEndpoint"; 
    
    /**
     * Web I/O type read from VMOptions in startService and compared with the BIO, NIO and NB
     * constants for each incoming socket.
     */
    private String ioType;
    
    /**
     * Fetched only when ioType is not BIO and stays null otherwise; only the NIO and NB paths use
     * it, and those are never taken in BIO mode.
     */
    private HttpReactorManager reactorManager;

    public MUXEndpoint() {
        super(SERVICE_NAME);
    }
    
    /**
     * SSL settings are not held by this endpoint, so this getter and most of the SSL getters below
     * return null.
     */
    public Boolean isSSLEnabled() {
        return null;
    }
    
    /**
     * Every SSL setter throws the same error, so these attributes cannot be changed through this
     * MBean.
     */
    public void setSSLEnabled(Boolean enabled) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getSSLProtocol() {
        return null;
    }
    
    public void setSSLProtocol(String protocol) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    /**
     * Reports the Muxer's secure port only while the Muxer has SSL enabled; otherwise it returns
     * -1.
     */
    public Integer getSecurePort() {
        Muxer muxer = Muxer.getMuxer();
        if (muxer.isSSLEnabled())
            return muxer.getSecurePort();
        return -1;
    }
    
    public void setSecurePort(Integer port) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getNeedClientAuth() {
        return null;
    }
    
    public void setNeedClientAuth(String auth) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
        
    /**
     * Same rule as getSecurePort: -1 unless the Muxer has SSL enabled.
     */
    public Integer getMutualAuthPort() {
        Muxer muxer = Muxer.getMuxer();
        if (muxer.isSSLEnabled())
            return muxer.getMutualAuthPort();
        return -1;
    }
    
    public void setMutualAuthPort(Integer port) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getKeyStore() {
        return null;
    }
    
    public void setKeyStore(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getKeyStoreType() {
        return null;
    }
    
    public void setKeyStoreType(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getKeyPassword() {
        return null;
    }
    
    public void setKeyPassword(String password) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public void setKeyStorePassword(String password) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getKeyStorePassword() {
        return null;
    }
    
    public String getTrustStore() {
        return null;
    }
    
    public void setTrustStore(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getTrustStoreType() {
        return null;
    }
    
    public void setTrustStoreType(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }

    public String getTrustStorePassword() {
        return null;
    }
    
    public void setTrustStorePassword(String password) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }

    public String getServerCertificateKey() {
        return null;
    }
    
    public void setServerCertificateKey(String key) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getServerCertificateChain() {
        return null;
    }
    
    public void setServerCertificateChain(String chain) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getTrustCertificates() {
        return null;
    }
    
    public void setTrustCertificates(String certs) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getCertRevocationList() {
        return null;
    }
    
    public void setCertRevocationList(String crlFiles) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public Integer getCRLReloadCheckInterval() {
        return null;
    }
    
    public void setCRLReloadCheckInterval(Integer interval) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getKeyManagerFactoryAlgorithm() {
        return null;
    }
    
    public void setKeyManagerFactoryAlgorithm(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }
    
    public String getTrustManagerFactoryAlgorithm() {
        return null;
    }
    
    public void setTrustManagerFactoryAlgorithm(String newValue) {
        throw new IllegalAccessError("Please set the attribute in Muxer !");
    }

    /**
     * Registering under "http" lets the Muxer pass sockets for that protocol to
     * handleConnection(String, Socket).
     */
    protected void startService() throws Exception {
        Muxer muxer = Muxer.getMuxer();
        muxer.registerDefaultMuxAcceptor(this);
        muxer.registerProtocolHandler("http", this);
        
        // Any type other than BIO needs the server's reactor manager, so it is looked up once here
        // and not for each connection.
        ioType = VMOptions.getWebIoType();
        if (!ioType.equals(VMOptions.WEB_IO_TYPE_BIO))
            reactorManager = getServer().getHttpReactorManager();
    }

    /**
     * Undoes both registrations from startService; ioType and reactorManager keep their values.
     */
    protected void stopService() {
        Muxer muxer = Muxer.getMuxer();
        muxer.unregisterDefaultMuxAcceptor(this);
        muxer.unregisterProtocolHandler("http");
    }
    
    /**
     * Accepts every connection without reading any of the buffered input.
     */
    public boolean acceptConnection(InputBuffer in) throws IOException {
        return true;
    }

    /**
     * The protocol name is ignored, and every handed-over socket takes the same path.
     */
    public void handleConnection(String protocol, Socket socket) {
        handleConnection(socket);
    }
    
    public void handleConnection(Socket socket) {
        Server server = getServer();
        // A socket that arrives while there is no server, or while the server is not started, is
        // closed and dropped; errors from close are swallowed.
        if (server == null || !server.isStarted()) {
            try {
                socket.close();
            } catch (Exception e) {}
            return;
        }
        
        Muxer muxer = Muxer.getMuxer();
        try {
            // setSoTimeout takes milliseconds, so the Muxer value is multiplied by 1000; for
            // example, 30 becomes 30000 ms. If setting either option fails, the socket keeps its
            // current settings and handling goes on.
            socket.setTcpNoDelay(muxer.getTCPNoDelay());
            socket.setSoTimeout(muxer.getTimeout() * 1000);
        } catch (SocketException e) {
            // Ignore.
        }

        // SSL sockets always take the blocking path whatever the I/O type. In NIO or NB mode a
        // plain socket is cast to SocketAdaptor, so the Muxer must supply that type there. An
        // unrecognised I/O type also falls back to blocking.
        if (!ioType.equals(VMOptions.WEB_IO_TYPE_BIO) && !(socket instanceof SSLSocket)) {
            if (ioType.equals(VMOptions.WEB_IO_TYPE_NIO))
                handleNIOConnection(server, (SocketAdaptor)socket);
            else if (ioType.equals(VMOptions.WEB_IO_TYPE_NB))
                handleNBConnection(server, (SocketAdaptor)socket);
            else
                handleBIOConnection(server, socket);
        } else {
            handleBIOConnection(server, socket);
        }
    }
    
    /**
     * The NB connection's handler is given to a reactor, and no input is read here.
     */
    private void handleNBConnection(Server server, SocketAdaptor socket) {
        TCP_NBConnection con = TCP_NBConnection.getInstance(this, socket);
        reactorManager.assignReactorFor(con.getReactorHandler());
    }
    
    /**
     * The reactor is assigned before the first read so that the connection has a handler when
     * processInput runs.
     */
    private void handleNIOConnection(Server server, SocketAdaptor socket) {
        TCP_NIOConnection con = TCP_NIOConnection.getInstance(this, socket);
        reactorManager.assignReactorFor(con.getReactorHandler(), false);
        try {
            // Any Throwable from the first read is logged only at debug level, and the connection
            // is aborted rather than left registered.
            con.processInput(true);
        } catch (Throwable t) {
            if (log.isDebugable())
                log.debug("Error occurred while process input for socket " + socket, t);
            con.abort();
        }
    }
    
    /**
     * Blocking mode wraps the socket and leaves the rest of the processing to the server.
     */
    private void handleBIOConnection(Server server, Socket socket) {
        Connection con = TCP_BIOConnection.getInstance(this, socket);
        server.handleConnection(con);
    }
    
    /**
     * Reports the Muxer's secure port while SSL is enabled there, and its plain port otherwise.
     */
    public int getPort() {
        Muxer muxer = Muxer.getMuxer();
        if (muxer.isSSLEnabled())
            return muxer.getSecurePort();
        return muxer.getPort();
    }
}

/*
 * Accepts TCP connections for the web server and hands each one to a connection handler chosen by
 * the configured I/O type. startService reads that type and opens a plain listener on the
 * configured port. When SSL is enabled, it also opens blocking listeners on the secure and
 * mutual-auth ports. The listener threads call back acceptSocket or acceptSocketChannel. Each
 * accepted socket passes a connection-limit check, which may defer it on the shared timer;
 * handleConnection then applies socket options and routes it to a blocking, NIO or NB connection.
 * initSSL builds the SSL factories once, lazily, and they are kept across stop and start.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.net.BlockingListenerThread;
import com.fensalor.net.ListenerThread;
import com.fensalor.net.Muxer;
import com.fensalor.net.NonBlockingListenerThread;
import com.fensalor.net.SSLCertificateSupporter;
import com.fensalor.net.SocketAcceptor;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.net.SocketChannelAcceptor;
import com.fensalor.security.provider.Provider;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.service.AttributeChangeAware;
import com.fensalor.service.AttributeChangeAwareImpl;
import com.fensalor.util.StringManager;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReactorManager;
import com.fensalor.web.http.Server;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.CertPathParameters;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This represents an TCP connection MUX endpoint.
 */
public class TCPEndpoint extends Endpoint
    implements TCPEndpointMBean, SocketAcceptor, SocketChannelAcceptor, AttributeChangeAware {

    public static final String SERVICE_NAME = "TCPEndpoint";

    public static final int DEFAULT_PORT = 8080;
    public static final int DEFAULT_SECURE_PORT = 8081;
    public static final int DEFAULT_MUTUALAUTH_PORT = 8082;

    /**
     * Holds per-attribute changed flags for the SSL settings. The three attribute-change methods
     * at the end of the class delegate to it.
     */
    private AttributeChangeAware attrCA = new AttributeChangeAwareImpl();

    // -----------------------------------------------------------------------

    private String address = null;
    /**
     * Defaults for constructors that take no address or port: port 80, an accept queue of 1024, a
     * socket read timeout of 300 seconds and Nagle's algorithm turned off.
     */
    private int port = 80;
    private int backlog = 1024;
    protected int timeout = 300;
    protected boolean tcpNoDelay = true;

    /**
     * Created in startService and shut down and cleared in stopService. Each stays null while its
     * port is not in use.
     */
    private ListenerThread clearListener;
    private ListenerThread secureListener;
    private ListenerThread mutualAuthListener;
    /**
     * Shared by all instances and incremented for each listener created through the three-argument
     * createListener. The first such listener under the "bio" type is named TCPListener-bio-1.
     */
    private static int threadId = 0;

    /**
     * Set from VMOptions at the start of startService. Every connection-handling path reads it, so
     * it is null until the service has started.
     */
    private String ioType;
    /**
     * Fetched in startService only when the I/O type is not blocking. handleNBConnection and
     * handleNIOConnection rely on it being set.
     */
    protected HttpReactorManager reactorManager;

    // ssl support
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;
    /**
     * A non-null ssf marks SSL setup as done. A failed setup leaves it null, so the next secure
     * socket retries.
     */
    private SSLServerSocketFactory ssf;
    private SSLSocketFactory csf;
    private static StringManager muxerSm = StringManager.getManager(Muxer.class);


    /**
     * Constructor.
     */
    protected TCPEndpoint(String serviceName) {
        super(serviceName);
        initAttributeChangeAware();
    }

    public TCPEndpoint() {
        super(SERVICE_NAME);
        initAttributeChangeAware();
    }

    /**
     * Constructor.
     */
    protected TCPEndpoint(String serviceName, String address, int port, int backlog) {
        super(serviceName);
        this.address = address;
        this.port = port;
        this.backlog = backlog;
        initAttributeChangeAware();
    }

    public TCPEndpoint(String address, int port, int backlog) {
        this(SERVICE_NAME, address, port, backlog);
    }

    /**
     * Marks each SSL-related attribute as unchanged. Every constructor calls this, so the flags
     * exist before any change is recorded.
     */
    private void initAttributeChangeAware() {
        attrCA.setAttributeChanged("SSLProtocol", false);
        attrCA.setAttributeChanged("KeyStore", false);
        attrCA.setAttributeChanged("KeyStoreType", false);
        attrCA.setAttributeChanged("KeyPassword", false);
        attrCA.setAttributeChanged("KeyStorePassword", false);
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

    // ----------------------------------------------------------------------

    public String getAddress() {
        return address;
    }

    /**
     * Each setter records the new value, then sends a change notification carrying the old and new
     * values. The address is not validated.
     */
    public void setAddress(String newValue) {
        String oldValue = address;
        this.address = newValue;
        sendAttributeChangeNotification("Address", "java.lang.String", oldValue, newValue);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int newValue) {
        int oldValue = this.port;
        this.port = newValue;
        sendAttributeChangeNotification("Port", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getBacklog() {
        return backlog;
    }

    /**
     * A negative value throws IllegalArgumentException before the field changes, so no
     * notification is sent. Zero is accepted.
     */
    public void setBacklog(int newValue) {
        if (newValue < 0) {
            throw new IllegalArgumentException();
        }

        int oldValue = this.backlog;
        this.backlog = newValue;
        sendAttributeChangeNotification("Backlog", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The timeout is in seconds. handleConnection multiplies it by 1000 for the socket, so 300
     * becomes a 300000 ms read timeout.
     */
    public void setTimeout(int newValue) {
        if (newValue < 0) {
            throw new IllegalArgumentException();
        }

        int oldValue = this.timeout;
        this.timeout = newValue;
        sendAttributeChangeNotification("Timeout", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public boolean getTCPNoDelay() {
        return tcpNoDelay;
    }

    public void setTCPNoDelay(boolean newValue) {
        boolean oldValue = this.tcpNoDelay;
        this.tcpNoDelay = newValue;
        sendAttributeChangeNotification("TCPNoDelay", "java.lang.Boolean",
                                        new Boolean(oldValue), new Boolean(newValue));
    }

    // --------------------------------------------------------------------------

    protected ListenerThread createListener(int port, int backlog, InetAddress address)
        throws IOException {
        String name = "TCPListener-" + ioType + "-" + (++threadId);
        return createListener(port, backlog, address, name);
    }

    protected ListenerThread createListener(int port, int backlog, InetAddress address, String name)
        throws IOException {
        // "bio" uses a blocking ServerSocket. Any other I/O type binds a ServerSocketChannel and
        // uses a non-blocking listener. A null address binds to all local addresses in both cases.
        if (ioType.equals("bio")) {
            ServerSocket server = new ServerSocket(port, backlog, address);
            return new BlockingListenerThread(this, name, server);
        } else {
            ServerSocketChannel ss = ServerSocketChannel.open();
            SocketAddress sa = new InetSocketAddress(address, port);
            ss.socket().bind(sa, backlog);
            return new NonBlockingListenerThread(this, name, ss);
        }
    }

    // --------------------------------------------------------------------------

    /**
     * Starts this endpoint service. Starts all listening threads
     * waiting for connection in the endpoint.
     */
    protected void startService() throws Exception {
        // The I/O type is read on every start, so a changed VM option takes effect after a
        // restart.
        ioType = VMOptions.getWebIoType();
        InetAddress bindAddress = null;

        // A port of zero or less skips the plain listener entirely; the SSL listeners below are
        // still considered.
        if (port > 0) {
            // A null, empty or "*" address means listen on all interfaces. Otherwise the name is
            // resolved, and a name that cannot be resolved throws and aborts the start.
            if (address == null || address.length() == 0 || address.equals("*")) {
                log.info(Resources._T("MSG_TCP_LISTEN_PORT", String.valueOf(port)));
                bindAddress = null;
            } else {
                log.info(Resources._T("MSG_TCP_LISTEN_ADDRESS", address, String.valueOf(port)));
                bindAddress = InetAddress.getByName(address);
            }

            // The reactor manager is fetched before the listener starts, because accepted
            // non-blocking connections are registered with it.
            if (!ioType.equals(VMOptions.WEB_IO_TYPE_BIO)) {
                reactorManager = getServer().getHttpReactorManager();
            }
            clearListener = createListener(port, backlog, bindAddress);
            clearListener.start();
        }

        if (enableSSL != null && enableSSL) {
            // When a positive mutual-auth port differs from the secure port, the secure port asks
            // for no client certificate and the listener below takes the configured setting.
            // Otherwise the secure port itself takes it. For example, secure 8081 with mutual 8082
            // gives 8081 "false" and 8082 the configured value. A mutual port of 8081, or none,
            // leaves only 8081 with the configured value.
            if (securePort != null && securePort.intValue() > 0) {
                //如果mutualPort 使用的端口不是默认端口,并且端口和securePort一样
                //则只需要根据当时的mutual认证的设置false,"want","true"进行设置，不用单独的开启.
                String clientAuthRequired = "false";
                if (mutualAuthPort != null
                        && mutualAuthPort.intValue() > 0
                        && !mutualAuthPort.equals(securePort))
                    clientAuthRequired = "false";
                else
                    clientAuthRequired = getNeedClientAuth();

                ServerSocket server = createSecureServerSocket(securePort, clientAuthRequired);
                // Secure listeners are always blocking, whatever the I/O type.
                secureListener = new BlockingListenerThread(this, "TcpSecureListener", server);
                secureListener.start();
            }

            // Opened only when client auth is needed and the mutual-auth port is positive and
            // differs from the secure port, mirroring the test above.
            if (isNeedClientAuth()
                    && mutualAuthPort != null
                    && mutualAuthPort.intValue() > 0
                    && !mutualAuthPort.equals(securePort)) {
                ServerSocket server = createSecureServerSocket(mutualAuthPort, getNeedClientAuth());
                mutualAuthListener = new BlockingListenerThread(this, "TcpMutualAuthListener", server);
                mutualAuthListener.start();

            }
        }
    }

    /**
     * Stops this endpoint service. Shutdown all listening threads
     * waiting for connections.
     */
    protected void stopService() {
        // Each listener is shut down and cleared so a later start creates new ones. The SSL
        // factories are kept, so initSSL reuses them on the next start.
        if (clearListener != null) {
            clearListener.shutdown();
            clearListener = null;
        }
        if (secureListener != null) {
            secureListener.shutdown();
            secureListener = null;
        }
        if (mutualAuthListener != null) {
            mutualAuthListener.shutdown();
            mutualAuthListener = null;
        }
    }

    /**
     * Builds the SSL factories on first use, then binds to the configured address the same way the
     * plain listener does.
     */
    protected ServerSocket createSecureServerSocket(int port, String clientAuthRequired) throws IOException {
        initSSL();
        ServerSocket server;
        if (address == null || address.length() == 0 || address.equals("*")) {
            log.info(Resources._T("MSG_TCP_LISTEN_PORT", String.valueOf(port)));
            server = ssf.createServerSocket(port, backlog);
        } else {
            log.info(Resources._T("MSG_TCP_LISTEN_ADDRESS", address, String.valueOf(port)));
            server = ssf.createServerSocket(port, backlog, InetAddress.getByName(address));
        }

        // Both comparisons are case-insensitive: "true" requires a client certificate, "want"
        // requests one, and any other value leaves client auth off.
        if (clientAuthRequired.equalsIgnoreCase("true")) {
            ((SSLServerSocket)server).setNeedClientAuth(true);
        }

        if (clientAuthRequired.equalsIgnoreCase("want")) {
            ((SSLServerSocket)server).setWantClientAuth(true);
        }

        return server;
    }

    /**
     * Synchronized, with an early return, so concurrent callers build the SSL context only once.
     */
    private synchronized void initSSL() {
        if (ssf != null) {
            return;
        }

        // Reads every SSL setting through its getter into a field, so the later steps all work
        // from one snapshot.
        serverCertificateKey    = getServerCertificateKey();
        serverCertificateChain  = getServerCertificateChain();
        keyStoreName            = getKeyStore();
        keyPassword             = getKeyPassword();
        trustStoreName          = getTrustStore();
        trustStorePassword      = getTrustStorePassword();
        trustCertificates       = getTrustCertificates();
        certRevocationList      = getCertRevocationList();

        // Without both an in-line server key and chain, a key store name and a key password are
        // required. A missing one fails with a RuntimeException before anything is loaded.
        if (serverCertificateKey == null
                || serverCertificateChain == null) {
            if (keyStoreName == null || keyStoreName.length() == 0) {
                throw new RuntimeException(muxerSm.get("muxer.ssl.no.key.store"));
            }

            if (keyPassword == null) {
                throw new RuntimeException(muxerSm.get("muxer.ssl.no.key.pass"));
            }
        }

        // The security provider is installed before any key store or factory lookup.
        Provider.install();
        FileInputStream stream = null;
        try {
            // init keystore type and mgr alg:

            String keyStoreType = getKeyStoreType();
            // A missing or empty store type or factory algorithm falls back to the platform
            // default from KeyStore, KeyManagerFactory or TrustManagerFactory.
            if (keyStoreType == null || keyStoreType.length() == 0)
                keyStoreType = KeyStore.getDefaultType();

            String trustStoreType = getTrustStoreType();
            if (trustStoreType == null || trustStoreType.length() == 0)
                trustStoreType = KeyStore.getDefaultType();

            String keyMgrFacAlg = getKeyManagerFactoryAlgorithm();
            if (keyMgrFacAlg == null || keyMgrFacAlg.length() == 0)
                keyMgrFacAlg = KeyManagerFactory.getDefaultAlgorithm();

            String trustMgrFacAlg = getTrustManagerFactoryAlgorithm();
            if (trustMgrFacAlg == null || trustMgrFacAlg.length() == 0)
                trustMgrFacAlg = TrustManagerFactory.getDefaultAlgorithm();

            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            char[] passwd = null;
            // A key store file takes precedence over in-line certificates; its path is resolved
            // through Config.getFile.
            if (keyStoreName != null && keyStoreName.length() != 0 && keyPassword != null) {
                passwd = keyStorePassword.toCharArray();
                stream = new FileInputStream(Config.getFile(keyStoreName));
                keyStore.load(stream, passwd);
                stream.close();
            }
            else if (serverCertificateChain != null && serverCertificateKey != null) {
                // For in-line certificates, an empty in-memory key store is created under a fixed
                // passphrase and filled with the key and chain. That passphrase also unlocks the
                // key unless a key password is set.
                passwd = "temppass".toCharArray();
                keyStore.load(null, passwd);
                SSLCertificateSupporter.initKeystore(keyStore, passwd, serverCertificateKey, serverCertificateChain);
            }

            // When a key password is present, it replaces the store passphrase for unlocking
            // private keys in the key manager factory.
            if (keyPassword != null)
                passwd = keyPassword.toCharArray();

            kmf = KeyManagerFactory.getInstance(keyMgrFacAlg);
            kmf.init(keyStore, passwd);
            log.debug("key manager factory algorithm is: " + kmf.getAlgorithm());

            KeyStore trustStore = null;
            // Trust comes from a trust store file, or else from in-line trust certificates placed
            // in an empty in-memory store. With neither, the trust store stays null, and JSSE then
            // falls back to its default trust source.
            if (trustStoreName != null && trustStoreName.length() != 0) {
                trustStore = KeyStore.getInstance(trustStoreType);
                passwd = trustStorePassword == null ? null : trustStorePassword.toCharArray();
                File tf = Config.getFile(trustStoreName);
                // Sets the JVM-wide trust store system properties as a side effect, which other
                // SSL users in the process also see.
                System.setProperty("javax.net.ssl.trustStore", tf.getAbsolutePath());
                if (trustStorePassword != null)
                    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
                stream = new FileInputStream(tf);
                trustStore.load(stream, passwd);
                stream.close();
            }
            else if (trustCertificates != null){
                trustStore = KeyStore.getInstance(trustStoreType);
                trustStore.load(null, null);
                SSLCertificateSupporter.initTruststore(trustStore, trustCertificates);
            }

            tmf = TrustManagerFactory.getInstance(trustMgrFacAlg);
            // With a revocation list, trust managers are built from certificate path parameters
            // that carry the list and its reload check interval.
            if (certRevocationList == null)
                tmf.init(trustStore);
            else {
                CertPathParameters params = SSLCertificateSupporter.getParameters(trustMgrFacAlg,
                        certRevocationList, trustStore, getCRLReloadCheckInterval());
                ManagerFactoryParameters mfp = new CertPathTrustManagerParameters(params);
                tmf.init(mfp);
            }
            log.debug("trust manager factory algorithm is: " + tmf.getAlgorithm());

            // The context uses the protocol from getSSLProtocol and the default random source,
            // since null is passed.
            SSLContext context = SSLContext.getInstance(getSSLProtocol());
            KeyManager[] km = kmf.getKeyManagers();
            TrustManager[] tm = tmf.getTrustManagers();
            context.init(km, tm, null);

            // The server and client socket factories come from the same context, so both share its
            // keys and trust.
            ssf = context.getServerSocketFactory();
            csf = context.getSocketFactory();

        } catch(Exception ex) {
            // Any failure is logged at debug level with its stack trace, then rethrown as a
            // RuntimeException carrying the cause's text.
            log.debug(muxerSm.get("muxer.ssl.init.failed"), ex);
            throw new RuntimeException(muxerSm.get("muxer.ssl.init.failed", ex.toString()));
        } finally {
            // Closes a stream that was left open when loading failed partway through.
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    // close this stream silently.
                }
            }
        }
    }

    // --------------------------------------------------------------------------

    public void acceptSocket(final Socket socket) {
        // The limit check returns a delay in milliseconds. A positive value reschedules this same
        // call on the shared timer, which checks the limit again, so a socket can be deferred
        // repeatedly. A returned 200, for example, retries after 200 ms.
        long delay = checkConnectionLimit(socket);
        if (delay > 0) { // exceed limit
            Runnable later = new Runnable() {
                public void run() {
                    acceptSocket(socket);
                }
            };
            Config.getTimer().schedule(later, delay, TimeUnit.MILLISECONDS);
        } else {
            handleConnection(socket);
        }
    }

    public void acceptSocketChannel(final SocketChannel channel) {
        // Works like acceptSocket, except that the channel is wrapped in a SocketAdaptor only once
        // it is admitted.
        long delay = checkConnectionLimit(channel.socket());
        if (delay > 0) { // exceed limit
            Runnable later = new Runnable() {
                public void run() {
                    acceptSocketChannel(channel);
                }
            };
            Config.getTimer().schedule(later, delay, TimeUnit.MILLISECONDS);
        } else {
            SocketAdaptor socket = new SocketAdaptor(channel);
            handleConnection(socket);
        }
    }

    protected void handleConnection(Socket socket) {
        Server server = getServer();
        // A socket that arrives while no server is present, or before it has started, is closed
        // and dropped; close errors are ignored.
        if (server == null || !server.isStarted()) {
            try {
                socket.close();
            } catch(Exception ex) {
                // who cares.
            }
            return;
        }

        // A failure to set an option is printed, and the connection still proceeds.
        try {
            socket.setTcpNoDelay(tcpNoDelay);
            socket.setSoTimeout(timeout * 1000);
        } catch(SocketException e) {
            e.printStackTrace();
        }

        // SSL sockets always take the blocking path. The NIO and NB branches cast to
        // SocketAdaptor, which holds for sockets that came through acceptSocketChannel. Unknown
        // I/O types fall back to blocking.
        if (ioType.equals(VMOptions.WEB_IO_TYPE_BIO)
                || socket instanceof SSLSocket) { // we want use BIO when socket is SSLSocket
            handleBIOConnection(server, socket);
        } else if (ioType.equals(VMOptions.WEB_IO_TYPE_NIO)) {
            handleNIOConnection(server, (SocketAdaptor)socket);
        } else if (ioType.equals(VMOptions.WEB_IO_TYPE_NB)) {
            handleNBConnection(server, (SocketAdaptor)socket);
        } else {
            handleBIOConnection(server, socket);
        }
    }

    protected void handleNBConnection(Server server, SocketAdaptor socket) {
        TCP_NBConnection con = TCP_NBConnection.getInstance(this, socket);

        // Hands the connection's handler to the reactor manager, which drives all further I/O on
        // it.
        reactorManager.assignReactorFor(con.getReactorHandler());
    }

    protected void handleNIOConnection(Server server, SocketAdaptor socket) {
        final TCP_NIOConnection con = TCP_NIOConnection.getInstance(this, socket);

        //we do not register read op in first time, becouse we do it directly..
        reactorManager.assignReactorFor(con.getReactorHandler(), false);

        try {
            // The handler was registered without read interest, and the first input is processed
            // right away on the calling thread. Any Throwable here aborts the connection and is
            // logged only when debug logging is on.
            con.processInput(true);
        } catch (Throwable e){
            if (log.isDebugable()) {
                log.debug("Error occurred while process input for socket " + socket, e);
            }
            con.abort();
        }
    }

    protected void handleBIOConnection(Server server, Socket socket) {
        Connection con = TCP_BIOConnection.getInstance(this, socket);
        // The server takes over processing of the blocking connection.
        server.handleConnection(con);
    }

    private long checkConnectionLimit(Socket socket) {
        // Delegates to the J2EE server's connection limit. A result of zero or less means accept
        // now, and a positive result is a wait in milliseconds.
        return Config.getJ2EEServer().checkConnectionLimit(socket);
    }

    /**
     * These three methods delegate to attrCA, which holds the SSL flags preset in
     * initAttributeChangeAware.
     */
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

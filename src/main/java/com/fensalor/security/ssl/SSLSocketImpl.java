package com.fensalor.security.ssl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL socket implementation of the SSLv3 and TLSv1 secure socket
 * layer protocols. The SSLSocketImpl class controls the state machine
 * and synchronizes the handshake and communication actions between
 * the peers.
 */
final class SSLSocketImpl extends SSLSocket {
    // package private for convenience
    final static int HANDSHAKE_PENDING      = 0;
    final static int HANDSHAKE_IN_PROGRESS  = 1;
    final static int HANDSHAKE_COMPLETED    = 2;
    final static int CLOSED                 = 3;

    /** The most preferable SSL protocol version number. */
    final static short SSL_VERSION = 0x0300;

    /** The SSL3 protocol version. */
    final static short SSL3_VERSION = 0x0300;

    /** The TLS 1.0 protocol version. */
    final static short TLS1_VERSION = 0x0301;

    // Client authentication levels.
    final static int NO_CLIENT_AUTH     = 0;
    final static int NEED_CLIENT_AUTH   = 1;
    final static int WANT_CLIENT_AUTH   = 2;

    // The SSL context associated with this socket.
    private SSLContextImpl context;

    // The session cache associated with this socket.
    private SSLSessionContextImpl sessionCache;

    // The secure random number generator.
    private SecureRandom prng;

    // If this is a socket wrapping other, let's keep track
    // of it and close else when we close.
    private Socket sock;
    private boolean autoClose;

    // The socket mode is either client or server mode.
    private boolean clientMode;

    // The client authentication level (as defined above)
    private int clientAuth = NO_CLIENT_AUTH;

    // Is it acceptable to create new session?
    private boolean createNewSession = true;

    // The enabled protocol versions.
    private String[] enabledProtocols;

    // The enabled cipher suites.
    private short[] enabledCipherSuites;

    // The handshake completed listeners.
    private Vector listeners = new Vector();

    // The state of the handshake protocol.
    int state = HANDSHAKE_PENDING;

    // Used to determine whether it is necessary to send close alert.
    private boolean closeSent = false;

    // The negotiated protocol version.
    private short protocolVersion = TLS1_VERSION;

    // The current cipher algorthms.
    private CipherSpec currentCS;

    // The current session to resume.
    private SSLSessionImpl session;

    // The handshake messages digests, MD5 and SHA computed in parallel.
    private MessageDigest md5Handshake;
    private MessageDigest shaHandshake;

    // The randoms.
    private byte[] clientRandom = new byte[0];
    private byte[] serverRandom = new byte[0];

    // The secrets.
    private byte[] masterSecret = new byte[0];
    private byte[] clientMacSecret = new byte[0];
    private byte[] serverMacSecret = new byte[0];
    private byte[] clientKey = new byte[0];
    private byte[] serverKey = new byte[0];
    private byte[] clientIV = new byte[0];
    private byte[] serverIV = new byte[0];

    // The reader and writer algorithm objects.
    private Cipher readCipher;
    private Cipher writeCipher;
    private int readMacAlg;
    private int writeMacAlg;
    private byte[] readMacSecret;
    private byte[] writeMacSecret;
    private long readSeqNum = 0;
    private long writeSeqNum = 0;

    // The certificates and keys.
    private X509Certificate[] serverCertChain;
    private X509Certificate[] clientCertChain;
    private Key serverSignKey;
    private Key serverKeyXKey;
    private Key clientSignKey;
    private Key clientKeyXKey;

    // The actual input stream and output stream.
    private InputStream in;
    private OutputStream out;

    // The SSL input/output streams.
    SSLInputStream ccsStream;
    SSLInputStream alertStream;
    SSLInputStream handshakeStream;
    SSLInputStream appStream;
    private SSLOutputStream outStream;

    /**
     * Constructor, to be extended by public socket classes
     */
    SSLSocketImpl() {
    }

    /**
     * Creates an SSL socket connected to the given host and port.
     *
     * @param context the SSL context.
     */
    public SSLSocketImpl(SSLContextImpl context, String host, int port)
            throws UnknownHostException, IOException {
        super(host, port);
        initialize(context, this, true);
    }

    /**
     * Creates an SSL socket connected to the given host and port,
     * bound to the given local address and port.
     *
     * @param context the SSL context.
     */
    public SSLSocketImpl(SSLContextImpl context, String host, int port,
            InetAddress clientHost, int clientPort)
            throws UnknownHostException, IOException {
        super(host, port, clientHost, clientPort);
        initialize(context, this, true);
    }

    /**
     * Creates an SSL socket connected to the given address and port.
     *
     * @param context the SSL context.
     */
    public SSLSocketImpl(SSLContextImpl context, InetAddress address, int port)
            throws UnknownHostException, IOException {
        super(address, port);
        initialize(context, this, true);
    }

    /**
     * Creates an SSL socket connected to the given address and port,
     * bound to the given local address and port.
     *
     * @param context the SSL context.
     */
    public SSLSocketImpl(SSLContextImpl context, InetAddress address, int port,
            InetAddress clientAddress, int clientPort)
            throws UnknownHostException, IOException {
        super(address, port, clientAddress, clientPort);
        initialize(context, this, true);
    }

    /**
     * Creates an SSL socket wrapping an existing connected socket.
     *
     * @param context the SSL context.
     */
    public SSLSocketImpl(SSLContextImpl context, Socket s, String host,
            int port, boolean autoClose) throws IOException {
        // Only an already connected socket can be wrapped. autoClose decides whether closing this
        // socket also closes the wrapped one.
        if (!s.isConnected())
            throw new SocketException("Underlying socket is not connected");
        initialize(context, s, true);
        this.autoClose = autoClose;
    }

    /**
     * This method should be called before use the socket. It initializes
     * the internal data of the socket.
     */
    void initialize(SSLContextImpl context, Socket sock, boolean clientMode)
            throws IOException
    {
        // context must be assigned before setUseClientMode, which reads the session caches from
        // it.
        this.clientMode = clientMode;
        this.context = context;
        this.prng = context.getRandom();
        this.sock = sock;

        enabledProtocols = CipherSpec.getEnabledProtocols();
        enabledCipherSuites = CipherSpec.getEnabledCipherSuites();

        // Called while the state is still HANDSHAKE_PENDING, so the mode check in setUseClientMode
        // passes.
        setUseClientMode(clientMode);

        // Create the handshake hashes.
        try {
            md5Handshake = MessageDigest.getInstance("MD5");
            shaHandshake = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }

        // Initialize the I/O streams.
        if (sock == this) {
            in = super.getInputStream();
            // Output is buffered, so each record's header and body leave in one flush.
            out = new BufferedOutputStream(super.getOutputStream());
        } else {
            in = sock.getInputStream();
            out = new BufferedOutputStream(sock.getOutputStream());
        }
        ccsStream = new SSLInputStream(this);
        alertStream = new SSLInputStream(this);
        handshakeStream = new SSLInputStream(this);
        appStream = new SSLInputStream(this);
    }

    /**
     * Reset the algorithms and keys among sessions.
     */
    void reset() {
        // Reset all the algorithm objects.
        currentCS = null;
        writeCipher = null;
        readCipher = null;
        writeMacAlg = 0;
        readMacAlg = 0;

        // Reset the certificates and keys.
        clientCertChain = null;
        serverCertChain = null;
        serverSignKey = null;
        serverKeyXKey = null;
        clientSignKey = null;
        clientKeyXKey = null;

        // Clear the secrets.
        Arrays.fill(masterSecret, (byte)0x00);
        Arrays.fill(clientMacSecret, (byte)0x00);
        Arrays.fill(serverMacSecret, (byte)0x00);
        Arrays.fill(clientKey, (byte)0x00);
        Arrays.fill(serverKey, (byte)0x00);
        Arrays.fill(clientIV, (byte)0x00);
        Arrays.fill(serverIV, (byte)0x00);
    }

    /**
     * Returns the input stream to read data from the SSL peer.
     */
    public InputStream getInputStream() {
        return appStream;
    }

    /**
     * Returns the output stream to send data to the SSL peer.
     */
    public OutputStream getOutputStream() {
        if (outStream == null)
            outStream = new SSLOutputStream(this);
        return outStream;
    }

    /**
     * Return the names of supported cipher suites.
     */
    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }

    /**
     * Returns the names of enabled cipher suites.
     *
     * @return an array of cipher suite names.
     */
    public String[] getEnabledCipherSuites() {
        // Maps the stored suite codes back to names in enabled order.
        String[] suites = new String[enabledCipherSuites.length];
        for (int i = 0; i < enabledCipherSuites.length; i++) {
            CipherSpec spec = CipherSpec.getInstance(enabledCipherSuites[i]);
            suites[i] = spec.suiteName;
        }
        return suites;
    }

    /**
     * Sets the given cipher suites to be enabled. Unsupported cipher
     * suite names are ignored.
     *
     * @param suites an array of cipher suite names.
     */
    public void setEnabledCipherSuites(String suites[]) {
        // Unknown names are dropped without error, and the given order is kept. If no name is
        // known, the enabled list becomes empty.
        Vector tmp = new Vector();
        for (int i = 0; i < suites.length; i++) {
            CipherSpec spec = CipherSpec.getInstance(suites[i]);
            if (spec != null)
                tmp.add(spec);
        }
        enabledCipherSuites = new short[tmp.size()];
        for (int i = 0; i < enabledCipherSuites.length; i++) {
            CipherSpec spec = (CipherSpec)tmp.elementAt(i);
            enabledCipherSuites[i] = (short)spec.cipherSuite;
        }
    }

    /**
     * Returns the names of those protocol versions which are currently
     * available.
     *
     * @return an array of protocol names.
     */
    public String[] getSupportedProtocols() {
        String[] protocols = CipherSpec.getSupportedProtocols();
        return (String[])protocols.clone();
    }

    /**
     * Returns the names of the enabled protocol versions.
     *
     * @return an array of protocol names.
     */
    public String[] getEnabledProtocols() {
        // Returns a copy, so callers cannot change the enabled list through the result.
        if (enabledProtocols == null)
            enabledProtocols = CipherSpec.getEnabledProtocols();
        return (String[])enabledProtocols.clone();
    }

    /**
     * Sets the given protocol versions to be enabled.
     *
     * @param protocols an array of protocol names.
     */
    public void setEnabledProtocols(String protocols[]) {
        if (protocols == null)
            throw new IllegalArgumentException("protocols to enable cannot be null");

        // A copy is stored, so later changes to the caller's array have no effect.
        enabledProtocols = (String[])protocols.clone();
    }

    /**
     * Choose the most preferable SSL version according to the given
     * protocol names.
     *
     * @param protocols an array of protocol names.
     * @return the most preferable SSL version number.
     */
    private short chooseProtocolVersion(String[] protocols) {
        // The first recognised name in array order decides the version. For {"SSLv3", "TLSv1"}
        // that is 0x0300. A null array, or one with no recognised name, gives TLS 1.0.
        if (protocols != null) {
            for (int i = 0; i < protocols.length; i++) {
                if ("SSLv3".equals(protocols[i]))
                    return SSL3_VERSION;
                else if ("TLSv1".equals(protocols[i]))
                    return TLS1_VERSION;
            }
        }

        return TLS1_VERSION;
    }

    /**
     * Gets the current SSL session. If no one has been established, this
     * method may or may not return a session.
     *
     * @return the current SSL session or <code>null</code> if not exist.
     */
    public SSLSession getSession() {
        return session;
    }

    /**
     * Returns the session cache related to this socket.
     */
    SSLSessionContextImpl getSessionContext() {
        return sessionCache;
    }

    /**
     * Registers a <code>HandshakeCompletedListener</code> to this socket.
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) {
        listeners.addElement(l);
    }

    /**
     * Removes a <code>HandshakeCompletedListener</code> from this socket.
     */
    public void removeHandshakeCompletedListener(HandshakeCompletedListener l) {
        listeners.removeElement(l);
    }

    /**
     * Signals an handshake completed event.
     */
    private void signalHandshakeCompletedEvent() {
        // Listeners are called on the handshaking thread, in registration order, before the state
        // becomes HANDSHAKE_COMPLETED.
        HandshakeCompletedEvent ev = new HandshakeCompletedEvent(this, session);
        for (int i = 0; i < listeners.size(); i++) {
            HandshakeCompletedListener l = (HandshakeCompletedListener)
                    listeners.elementAt(i);
            l.handshakeCompleted(ev);
        }

        // The handshake digests restart after listeners are notified, so a later renegotiation
        // hashes only its own messages.
        md5Handshake.reset();
        shaHandshake.reset();
    }

    /**
     * Performs an SSL handshake synchronously.
     *
     * @throws IOException if some I/O errors occur.
     */
    public void startHandshake() throws IOException {
        if (clientMode)
            clientHandshake();
        else
            serverHandshake();
    }

    /**
     * Configures the socket to use client (or server) mode in its first
     * handshake.
     *
     * @param mode if true, the socket will start its first handshake in
     * client mode, else it will be in server mode.
     * @exception IllegalArgumentException if the handshake has already begun.
     */
    public void setUseClientMode(boolean mode) {
        // The mode can only change before the first handshake starts. It also selects which
        // session cache later lookups use.
        if (state != HANDSHAKE_PENDING)
            throw new IllegalArgumentException("socket mode has been set");
        clientMode = mode;
        if (clientMode)
            sessionCache = context.getClientSessionCache();
        else
            sessionCache = context.getServerSessionCache();
    }

    /**
     * Returns true if the socket is set to use client mode in its first
     * handshake.
     */
    public boolean getUseClientMode() {
        return clientMode;
    }

    /**
     * Configures the socket to <b>require</b> client authentication.
     *
     * @param need if true, <b>require</b> client authentication.
     */
    public void setNeedClientAuth(boolean need) {
        // Has effect only in server mode. Passing false clears the level only if it was NEED, so a
        // WANT setting survives.
        if (!clientMode) {
            if (need)
                clientAuth = NEED_CLIENT_AUTH;
            else if (clientAuth == NEED_CLIENT_AUTH)
                clientAuth = NO_CLIENT_AUTH;
        }
    }

    /**
     * Returns true if the socket will <b>require</b> client authentication.
     */
    public boolean getNeedClientAuth() {
        return clientAuth == NEED_CLIENT_AUTH;
    }

    /**
     * Configures the socket to <b>request</b> client authentication.
     *
     * @param want if true, <b>request</b> client authentication.
     */
    public void setWantClientAuth(boolean want) {
        // Has effect only in server mode. Passing false clears the level only if it was WANT. Need
        // and want share one field, so setting one replaces the other.
        if (!clientMode) {
            if (want)
                clientAuth = WANT_CLIENT_AUTH;
            else if (clientAuth == WANT_CLIENT_AUTH)
                clientAuth = NO_CLIENT_AUTH;
        }
    }

    /**
     * Returns true if the socket will <b>request</b> client authentication.
     */
    public boolean getWantClientAuth() {
        return clientAuth == WANT_CLIENT_AUTH;
    }

    /**
     * Controls whether new SSL sessions may be established by this socket.
     *
     * @param flag if true, new sessions may be established.
     */
    public void setEnableSessionCreation(boolean flag) {
        createNewSession = flag;
    }

    /**
     * Returns true if new SSL session may be established by this socket.
     */
    public boolean getEnableSessionCreation() {
        return createNewSession;
    }

    /**
     * Performs the client side of the handshake synchronously.
     *
     * @throws IOException if some I/O errors occur.
     */
    private void clientHandshake() throws IOException {
        if (state == CLOSED)
            throw new IOException("Socket closed");

        // A handshake already in progress is not restarted. The call returns at once without
        // waiting for it to finish.
        if (state == HANDSHAKE_IN_PROGRESS)
            return;

        try {
            // Reset the protocol handlers.
            reset();

            // Set the handshake state.
            state = HANDSHAKE_IN_PROGRESS;

            // Choose the most preferable protocol version.
            protocolVersion = chooseProtocolVersion(enabledProtocols);

            // Find a session to resume, if appropriate.
            if (session == null) {
                // A resumable session is looked up by peer address only when the socket has none
                // yet.
                session = sessionCache.getResumableSession(getInetAddress());
            }
            // With session creation disabled, a client can only resume, so a missing cached
            // session fails before any message is sent.
            if (session == null && !createNewSession) {
                throw new SSLHandshakeException("Session creation is disabled");
            }

            SessionId sessionId = null;
            if (session != null) {
                sessionId = session.getSessionId();
            }

            // Client hello message.
            V2ClientHello clientHello = new V2ClientHello(
                    protocolVersion, enabledCipherSuites, sessionId, prng);
            // The client random must be captured before sending, because the master secret and key
            // block derivations read it.
            clientRandom = clientHello.getRandom();

            // Send the client hello message.
            sendMessage(clientHello);

            // Receive the first server-to-client handshake (hello).
            Handshake handshake = receiveHandshake();
            if (!(handshake instanceof ServerHello)) {
                sendAlert(2, 10);
                throw new SSLHandshakeException("Unexpected message");
            }
            ServerHello serverHello = (ServerHello)handshake;

            // Check the select protocol version and the cipher suite.
            protocolVersion = serverHello.version;
            serverRandom = serverHello.random;
            currentCS = CipherSpec.getInstance(serverHello.cipherSuite);
            boolean suiteEnabled = false;
            for (int i = 0; currentCS != null && i < enabledCipherSuites.length; i++) {
                if (enabledCipherSuites[i] == (short)currentCS.cipherSuite)
                    suiteEnabled = true;
            }
            // The server's chosen version is accepted if it is SSL 3.0 or later. It replaces the
            // version this side offered.
            if (protocolVersion < SSL3_VERSION) {
                sendAlert(2, 40);
                throw new SSLHandshakeException(
                        "Unsupported server protocol version");
            }
            // The suite picked by the server must be known and also in this socket's enabled list.
            if (currentCS == null || !suiteEnabled) {
                sendAlert(2, 40);
                throw new SSLHandshakeException("Unsupported cipher suite: "
                        + serverHello.cipherSuite);
            }

            // Check whether we can resume the session.
            if (sessionId != null && sessionId.equals(serverHello.sessionId)) {
                // Resume the previous session.
                session.touch();

                // Compute the resumable secrets.
                masterSecret = session.getMasterSecret();
                // The session counts as resumed only when the server echoes the offered session
                // ID. The secrets are then rebuilt from the cached master secret and the new
                // randoms.
                computeSecrets();

                // When resuming, the server's ChangeCipherSpec and Finished come before the
                // client's.
                receiveChangeCipherSpec();
                receiveFinished();

                sendChangeCipherSpec();
                sendFinished();
            } else {
                // Start the new session.
                if (!createNewSession) {
                    // The server started a new session, which a socket that may not create
                    // sessions must refuse.
                    sendAlert(2, 40);
                    throw new SSLHandshakeException("Session creation is disabled");
                }
                sessionId = serverHello.sessionId;
                session = new SSLSessionImpl(this, sessionId, protocolVersion,
                        currentCS);

                // Clients might not receive the server Certificate message
                // if anonymous cipher suites are being used.
                Certificate serverCert = null;
                ServerKeyExchange skx = null;
                CertificateRequest certReq = null;

                // Get the remaining server handshakes, including the
                // optional Certificate, ServerKeyExchange, and/or the
                // CertificateRequest.
                while(true) {
                    // Certificate, ServerKeyExchange and CertificateRequest may arrive in any
                    // order or not at all. Type 14 ends the loop. A repeated type keeps only the
                    // last message.
                    handshake = receiveHandshake();
                    switch (handshake.getMessageType()) {
                        case 11: // certificate
                            serverCert = (Certificate)handshake;
                            break;
                        case 12: // server key exchange
                            skx = (ServerKeyExchange)handshake;
                            break;
                        case 13: // certificate request
                            certReq = (CertificateRequest)handshake;
                            break;
                        case 14:
                            // The end of the server initial flight.
                            break;
                        default:
                            sendAlert(2, 10);
                            throw new SSLHandshakeException("Unexpected message");
                    }

                    if (handshake instanceof ServerHelloDone)
                        break;
                }

                // Verify and set the public server key.
                if (serverCert == null) {
                    // Only key exchange 5 may go without a server certificate.
                    if (currentCS.keyExchangeAlg != 5) {
                        sendAlert(2, 40);
                        throw new SSLHandshakeException(
                                "No server certificate was received");
                    }
                } else {
                    verifyAndSetServerCert(serverCert.certChain);
                    session.setPeerCertificates(serverCertChain);
                }

                // Client authentication as requested by the server.
                if (certReq != null) {
                    // A certificate request from a server that sent no certificate is refused.
                    if (serverCert == null) {
                        sendAlert(2, 40);
                        throw new SSLHandshakeException(
                                "Anonymous server request client authentication");
                    }

                    // Choose a certificate.
                    chooseClientCert(certReq.certTypes, certReq.issuers);

                    // Send the client certificate.
                    if (clientCertChain == null) {
                        // Without a suitable client certificate only a level-1 alert is sent. The
                        // connection stays open and the server decides whether to continue.
                        sendAlert(1, 41);
                    } else {
                        sendMessage(new Certificate(clientCertChain));
                        session.setLocalCertificates(clientCertChain);
                    }
                }

                // Verify and set the server key exchange paramaters.
                if (skx != null) {
                    // Must follow verifyAndSetServerCert, because the signature check uses the
                    // signing key taken from the certificate. It may also replace the certificate
                    // key with the server's temporary exchange key.
                    verifyAndSetServerExchangeKeys(skx.paramsAndSig);
                }

                // Generate client key exchange parameters.
                ClientKeyExchange ckx = new ClientKeyExchange(
                        generateClientExchangeKeys());

                // Send the client key exchange parameters.
                sendMessage(ckx);

                // Send the client certificate verify message when needed.
                if (clientSignKey != null) {
                    // A CertificateVerify is sent only for a signing key. A Diffie-Hellman client
                    // key leaves clientSignKey null.
                    sendCertificateVerify();
                }

                // Send the change cipher spec message.
                sendChangeCipherSpec();

                // Send the finished message.
                sendFinished();

                // Receive the change cipher spec message.
                receiveChangeCipherSpec();

                // Receive the server finished message.
                receiveFinished();

                // Update the session cache.
                session.setMasterSecret(masterSecret);
                // The session is cached only after the server's Finished has been checked.
                sessionCache.addSession(session);
            }

            // Signal an handshake completed event.
            signalHandshakeCompletedEvent();

            // Set the handshake state.
            state = HANDSHAKE_COMPLETED;
        } catch (IOException e) {
            // IOExceptions, including SSLExceptions, pass through unchanged. Other failures are
            // wrapped in an SSLException.
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Performs the server side of the handshake, requesting a new
     * handshake first if one has already completed, and waiting for
     * the client hello.
     *
     * @throws IOException if some I/O errors occur.
     */
    private void serverHandshake() throws IOException {
        if (state == CLOSED)
            throw new IOException("Socket closed");

        if (state == HANDSHAKE_IN_PROGRESS)
            return;

        // A renegotiation on an established connection starts by asking the client for a new
        // hello.
        if (state == HANDSHAKE_COMPLETED)
            sendMessage(new HelloRequest());

        // Setting the state before reading lets receiveHandshake return hello requests instead of
        // skipping them.
        state = HANDSHAKE_IN_PROGRESS;

        // Start the new handshake protocol.
        Handshake handshake = receiveHandshake();
        if (!(handshake instanceof ClientHello)) {
            sendAlert(2, 10);
            throw new SSLProtocolException("Unexpected message");
        }

        serverHandshake((ClientHello)handshake);
    }

    /**
     * Performs the server side of a handshake started by the given
     * client hello.
     *
     * @param clientHello client hello message.
     * @throws IOException if some I/O errors occur.
     */
    private void serverHandshake(ClientHello clientHello) throws IOException {
        try {
            // Reset the protocol handlers.
            reset();

            protocolVersion = clientHello.version;
            clientRandom = clientHello.random;

            // Check the select protocol version and the cipher suite.
            if (protocolVersion < SSL3_VERSION) {
                sendAlert(2, 40);
                throw new SSLHandshakeException(
                        "Unsupported client protocol version");
            }

            // Check the request session and choose a cipher suite and
            // a certificate.
            boolean reuseSession = false;
            // Resumption needs the cached session's cipher suite to appear in the client's offer.
            // Otherwise a full handshake runs and a new session ID is created.
            session = sessionCache.getSession(clientHello.sessionId);
            if (session != null) {
                // Try to reuse the session.
                short suite = (short)session.getCipherSpec().cipherSuite;
                for (int i = 0; i < clientHello.cipherSuites.length; i++) {
                    if (clientHello.cipherSuites[i] == suite) {
                        reuseSession = true;
                        break;
                    }
                }
            }

            if (!reuseSession) {
                // Choose a cipher suite supported by both the local server
                // and the remote client.
                currentCS = chooseServerCert(clientHello.cipherSuites);
                if (currentCS == null) {
                    sendAlert(2, 40);
                    throw new SSLHandshakeException("Unsupported ciphersuites");
                }

                // Create a new session.
                SessionId sessionId = new SessionId(prng);
                session = new SSLSessionImpl(this, sessionId, protocolVersion,
                        currentCS);

                // Server hello message.
                ServerHello serverHello = new ServerHello(protocolVersion,
                        (short)currentCS.cipherSuite, sessionId, prng);
                serverRandom = serverHello.random;

                // Send the server hello message.
                sendMessage(serverHello);

                // Send the server certificate message.
                if (serverCertChain != null) {
                    sendMessage(new Certificate(serverCertChain));
                    session.setLocalCertificates(serverCertChain);
                }

                // Send the server key exchange message if the key
                // exchange algorithm should use keying information
                // beyond a certificate.
                if (serverKeyXKey == null ) {
                    // serverKeyXKey is still null when acceptCipherSpec found no key usable for
                    // key exchange, as with the Diffie-Hellman ephemeral suites or an oversized
                    // export RSA key. The exchange keys must then be sent in this message.
                    ServerKeyExchange skx = new ServerKeyExchange(
                            generateServerExchangeKeys());
                    sendMessage(skx);
                }

                // Request client authentication when needed.
                if (clientAuth != NO_CLIENT_AUTH && serverCertChain != null) {
                    CertificateRequest certReq = new CertificateRequest(
                            currentCS.keyExchangeAlg, getAcceptedClientRootCAs());
                    sendMessage(certReq);
                }

                // Send the server hello done message.
                sendMessage(new ServerHelloDone());

                out.flush();

                // Client authentication as requested by the server.
                Handshake handshake = receiveHandshake();
                // A Certificate is only taken as the client's when authentication was requested.
                // In that case the next message is read to reach the key exchange.
                if (clientAuth != NO_CLIENT_AUTH && handshake instanceof Certificate) {
                    // Set the client certificate.
                    Certificate clientCert = (Certificate)handshake;
                    verifyAndSetClientCert(clientCert.certChain);
                    session.setPeerCertificates(clientCertChain);

                    handshake = receiveHandshake();
                }

                // Is client authentication required?
                if (clientAuth == NEED_CLIENT_AUTH && clientCertChain == null) {
                    // A required client certificate is enforced only after the optional
                    // Certificate message has been consumed.
                    sendAlert(2, 40);
                    throw new SSLHandshakeException(
                            "No client certificate was received");
                }

                // Verify and set the client key exchange parameters.
                if (!(handshake instanceof ClientKeyExchange)) {
                    sendAlert(2, 10);
                    throw new SSLHandshakeException("Unexpected message");
                }
                ClientKeyExchange ckx = (ClientKeyExchange)handshake;
                setClientExchangeKeys(ckx.exchangeKeys);

                // Verify the client certificate verify message when needed.
                if (clientSignKey != null) {
                    // A CertificateVerify is expected only for a signing client key. A fixed
                    // Diffie-Hellman certificate proves possession through the key agreement
                    // instead.
                    receiveCertificateVerify();
                }

                // In a full handshake the client sends ChangeCipherSpec and Finished first. In a
                // resumed one, below, the server sends first.
                receiveChangeCipherSpec();
                receiveFinished();

                // Send the change cipher spec message.
                sendChangeCipherSpec();

                // Send the finished message.
                sendFinished();

                // Update the session cache.
                session.setMasterSecret(masterSecret);
                sessionCache.addSession(session);
            } else {
                // Resume the session.
                SessionId sessionId = session.getSessionId();
                currentCS = session.getCipherSpec();
                masterSecret = session.getMasterSecret();
                session.touch();

                // Send the server hello message.
                ServerHello serverHello = new ServerHello(
                        protocolVersion, (short)currentCS.cipherSuite,
                        sessionId, prng);
                serverRandom = serverHello.random;

                // Compute the resumable secrets.
                computeSecrets();

                // Send the server hello and finished messages.
                sendMessage(serverHello);
                // On resumption the keys come from the cached master secret and the new randoms,
                // so computeSecrets must run after serverRandom is set.
                sendChangeCipherSpec();
                sendFinished();

                // Receive the change cipher spec and finished message.
                receiveChangeCipherSpec();
                receiveFinished();
            }

            // Signal an handshake completed event.
            signalHandshakeCompletedEvent();

            // Set the handshake state.
            state = HANDSHAKE_COMPLETED;
        } catch (SSLException e) {
            // SSLExceptions pass through unchanged. Any other exception, including plain
            // IOExceptions, is wrapped in an SSLException.
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Choose a cipher suite supported by both the local server and the
     * remote client using the given cipher suites.
     */
    private CipherSpec chooseServerCert(short[] suites) {
        for (int i = 0; i < suites.length; i++) {
            CipherSpec spec = CipherSpec.getInstance(suites[i]);
            if (spec == null)
                continue;

            // Is this cipher suite enabled?
            int j;
            for (j = 0; j < enabledCipherSuites.length; j++) {
                if (suites[i] == enabledCipherSuites[j])
                    break;
            }
            // The client's list is walked in its own order, so the first mutually enabled suite
            // with a usable certificate wins.
            if (j < enabledCipherSuites.length && acceptCipherSpec(spec)) {
                Debug.println("Accepted Cipher Suite: " + spec.suiteName);
                return spec;
            }
        }

        return null;
    }

    /**
     * Choose the appropriate X.509 certificate and assign the key
     * fields.
     */
    private boolean acceptCipherSpec(CipherSpec spec) {
        // Is the key exchange algorithm supported by any certificate?
        String keyType;
        // Key exchange 5 accepts without any certificate. serverCertChain and the keys then stay
        // as reset() left them, so no Certificate is sent and client authentication is not
        // requested.
        switch (spec.keyExchangeAlg) {
            case 1: // RSA
                keyType = "RSA";
                break;
            case 2: // DH
                keyType = "DH";
                break;
            case 3: // DHE_RSA
                keyType = "RSA";
                break;
            case 4: // DHE_DSS
                keyType = "DSA";
                break;
            case 5: // DH_anon
                return true;
            default:
                return false;
        }

        X509KeyManager km = context.getKeyManager();
        // Rejected suites return before any field is assigned. Only the suite that is accepted
        // leaves its certificate chain and keys set.
        String alias = km.chooseServerAlias(keyType, null, sock);
        if (alias == null)
            return false;

        // Get the certificate chain and the private key.
        serverCertChain = km.getCertificateChain(alias);
        PrivateKey key = km.getPrivateKey(alias);
        if (key instanceof RSAPrivateKey) {
            serverSignKey = key;
            // An exportable RSA suite uses the certificate key for key exchange only when its
            // modulus is 512 bits or less. A larger key leaves serverKeyXKey null, and
            // serverHandshake then sends a temporary key in a ServerKeyExchange.
            if (spec.keyExchangeAlg == 1) {
                if (spec.isExportable) {
                    RSAPrivateKey priv = (RSAPrivateKey)key;
                    if (priv.getModulus().bitLength() <= 512)
                        serverKeyXKey = key;
                } else {
                    serverKeyXKey = key;
                }
            }
        } else if (key instanceof DSAPrivateKey) {
            serverSignKey = key;
        } else if (key instanceof DHPrivateKey) {
            serverKeyXKey = key;
        }

        return true;
    }

    /**
     * Verifies and sets the given certificate to be appropriate for the
     * current cipher suite.
     */
    private void verifyAndSetServerCert(X509Certificate[] certChain)
            throws IOException {
        // Find out the authentication type.
        String authType;
        switch (currentCS.keyExchangeAlg) {
            case 1:
                authType = "RSA";
                break;
            case 2:
                authType = "DH";
                break;
            case 3:
                authType = "DHE_RSA";
                break;
            case 4:
                authType = "DHE_DSS";
                break;
            case 5:
                authType = "DH_anon";
                break;
            default:
                authType = "UNKNOWN";
                break;
        }
        // Exportable suites pass the authentication type to the trust manager with an "_EXPORT"
        // suffix.
        if (currentCS.isExportable)
            authType += "_EXPORT";

        // Check that the server certificate chain is trusted.
        X509TrustManager tm = context.getTrustManager();
        try {
            tm.checkServerTrusted(certChain, authType);
        } catch (CertificateException ex) {
            sendAlert(2, 42);
            throw new SSLHandshakeException("Untrusted server certificate");
        }

        // Set the server sign and key exchange key.
        PublicKey key = certChain[0].getPublicKey();
        // Which key fields a certificate fills depends on both its key type and the suite's
        // exchange. If it fills neither, the handshake is aborted.
        if (key instanceof RSAPublicKey) {
            if (currentCS.keyExchangeAlg == 1) {
                serverSignKey = key;
                serverKeyXKey = key;
            } else if (currentCS.keyExchangeAlg == 3) {
                serverSignKey = key;
            }
        } else if (key instanceof DSAPublicKey) {
            if (currentCS.keyExchangeAlg == 4)
                serverSignKey = key;
        } else if (key instanceof DHPublicKey) {
            if (currentCS.keyExchangeAlg == 2)
                serverKeyXKey = key;
        }
        if (serverKeyXKey == null && serverSignKey == null) {
            sendAlert(2, 42);
            throw new SSLHandshakeException("Inapporpriate server certificate");
        }
        // The chain is stored only after trust and key checks pass.
        serverCertChain = certChain;
    }

    /**
     * Return the subjects of the certificate authorities accepted by the
     * server trust manager.
     */
    private Principal[] getAcceptedClientRootCAs() throws IOException {
        // Get all the CA certificates from the server trust manager.
        X509TrustManager tm = context.getTrustManager();
        // The CertificateRequest names the subjects of every issuer the trust manager accepts. The
        // list may be empty.
        X509Certificate[] rootCAs = tm.getAcceptedIssuers();

        // Collect the subject names of the CA certificates.
        Principal[] issuers = new Principal[rootCAs.length];
        for (int i = 0; i < rootCAs.length; i++) {
            issuers[i] = rootCAs[i].getSubjectDN();
        }
        return issuers;
    }

    /**
     * Choose client certificate.
     */
    private void chooseClientCert(byte[] certTypes, Principal[] issuers) {
        // Certificate type codes map to key type names, and unknown codes map to "NULL". Duplicate
        // entries are passed on unchanged.
        String[] keyTypes = new String[certTypes.length];
        for (int i = 0; i < certTypes.length; i++) {
            switch (certTypes[i]) {
                case 1:
                case 5:
                    keyTypes[i] = "RSA";
                    break;
                case 2:
                case 6:
                    keyTypes[i] = "DSA";
                    break;
                case 3:
                case 4:
                    keyTypes[i] = "DH";
                    break;
                default:
                    keyTypes[i] = "NULL";
                    break;
            }
        }

        X509KeyManager km = context.getKeyManager();
        String alias = km.chooseClientAlias(keyTypes, issuers, sock);
        if (alias != null) {
            clientCertChain = km.getCertificateChain(alias);
            PrivateKey key = km.getPrivateKey(alias);
            // A Diffie-Hellman key serves as the fixed exchange key and sends no
            // CertificateVerify. Any other key becomes the signing key.
            if (key instanceof DHPrivateKey) {
                clientKeyXKey = key;
            } else {
                clientSignKey = key;
            }
        }
    }

    /**
     * Verifies and sets the given certificate to be appropriate for the
     * current cipher suite.
     */
    private void verifyAndSetClientCert(X509Certificate[] certChain)
            throws IOException {
        // Check that the client certificate chain is trusted.
        PublicKey key = certChain[0].getPublicKey();
        // The client chain is checked with its leaf key's algorithm name as the authentication
        // type.
        String authType = key.getAlgorithm();
        X509TrustManager tm = context.getTrustManager();
        try {
            tm.checkClientTrusted(certChain, authType);
        } catch (CertificateException ex) {
            sendAlert(2, 42);
            throw new SSLHandshakeException("Untrusted client certificate");
        }

        // Set the client sign and key exchange key.
        if (key instanceof RSAPublicKey) {
            clientSignKey = key;
        } else if (key instanceof DSAPublicKey) {
            clientSignKey = key;
        } else if (key instanceof DHPublicKey) {
            // A Diffie-Hellman client key is accepted only for key exchange 2, and only when its p
            // and g equal those of the server's exchange key.
            if (currentCS.keyExchangeAlg == 2) {
                // Certificates involved in fixed Diffie-Hellman exchange
                // must have identical parameters.
                DHParameterSpec serverDHParams =
                        ((DHPrivateKey)serverKeyXKey).getParams();
                DHParameterSpec clientDHParams =
                        ((DHPublicKey)key).getParams();
                if (serverDHParams.getP().equals(clientDHParams.getP()) &&
                        serverDHParams.getG().equals(clientDHParams.getG()))
                    clientKeyXKey = key;
            }
        }
        if (clientSignKey == null && clientKeyXKey == null) {
            sendAlert(2, 42);
            throw new SSLHandshakeException("Inapporpriate client certificate");
        }
        clientCertChain = certChain;
    }

    /**
     * Send the certificate verify message.
     */
    private void sendCertificateVerify() throws IOException {
        try {
            // The signer receives the already combined hash bytes from computeCVHashes. The
            // algorithm name is the key's algorithm with a "Raw" prefix.
            String sigAlg = "Raw" + clientSignKey.getAlgorithm();
            Signature sig = Signature.getInstance(sigAlg);
            sig.initSign((PrivateKey)clientSignKey, prng);
            sig.update(computeCVHashes(currentCS.keyExchangeAlg));
            byte[] signature = sig.sign();

            sendMessage(new CertificateVerify(signature));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Read and verify the certificate verify message.
     */
    private void receiveCertificateVerify() throws IOException {
        // The expected hashes must be taken before the CertificateVerify is read, because reading
        // it extends the handshake digests.
        try {
            // Compute the must verified hashes.
            byte[] computed = computeCVHashes(currentCS.keyExchangeAlg);

            // Read the certificate verify message.
            Handshake handshake = receiveHandshake();
            if (!(handshake instanceof CertificateVerify)) {
                sendAlert(2, 10);
                throw new SSLHandshakeException("Unexpected message");
            }
            byte[] signature = ((CertificateVerify)handshake).signature;

            // Initialize the signature.
            String sigAlg = "Raw" + clientSignKey.getAlgorithm();
            Signature sig = Signature.getInstance(sigAlg);
            sig.initVerify((PublicKey)clientSignKey);
            sig.update(computed);
            if (!sig.verify(signature)) {
                sendAlert(2, 40);
                throw new SSLHandshakeException(
                        "Bad client certificate signature");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Compute the must verified hashes for certificate verify message.
     */
    private byte[] computeCVHashes(int keyXAlg) throws Exception {
        // Compute the SHA hash for DSS, SHA and MD5 hashes otherwise.
        if (protocolVersion >= TLS1_VERSION) {
            // The handshake digests are cloned so the running hashes continue unchanged. Key
            // exchange 4 gets SHA alone (20 bytes). Every other exchange gets MD5 followed by SHA
            // (36 bytes).
            MessageDigest sha = (MessageDigest)shaHandshake.clone();
            if (keyXAlg == 4)
                return sha.digest();

            MessageDigest md5 = (MessageDigest)md5Handshake.clone();
            return concat(md5.digest(), sha.digest());
        }

        // Compute the SHA hash.
        MessageDigest sha = (MessageDigest)shaHandshake.clone();
        // The SSL 3.0 variant mixes the master secret into both hashes. The master secret must
        // therefore already be computed before a CertificateVerify is built or checked.
        sha.update(masterSecret);
        sha.update(PAD1, 0, 40);
        byte[] temp = sha.digest();
        sha.update(masterSecret);
        sha.update(PAD2, 0, 40);
        sha.update(temp);
        if (keyXAlg == 4)
            return sha.digest();

        // Compute the MD5 hash.
        MessageDigest md5 = (MessageDigest)md5Handshake.clone();
        md5.update(masterSecret);
        md5.update(PAD1, 0, 48);
        temp = md5.digest();
        md5.update(masterSecret);
        md5.update(PAD2, 0, 48);
        md5.update(temp);

        return concat(md5.digest(), sha.digest());
    }

    /**
     * Generate the public and/or private keys for the server key
     * exchange message.
     */
    private byte[] generateServerExchangeKeys() throws IOException {
        long startTime = System.currentTimeMillis();
        Debug.println("Generating server exchange keys ...");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (currentCS.keyExchangeAlg == 1) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                // A fresh 512-bit RSA key pair is generated when the certificate key cannot be
                // used for key exchange. Its private half becomes serverKeyXKey for decrypting the
                // client's pre-master secret.
                kpg.initialize(512, prng);
                KeyPair kp = kpg.generateKeyPair();
                serverKeyXKey = kp.getPrivate();

                // <SERVER_RSA_PARAMS> = modulus | exponent
                RSAPublicKey pub = (RSAPublicKey)kp.getPublic();
                // Every value is written with a 16-bit length prefix. toByteArray may add a
                // leading zero byte, which the reading side accepts.
                byte[] modulus = pub.getModulus().toByteArray();
                byte[] exponent = pub.getPublicExponent().toByteArray();
                SSLMessage.writeByteArray16(bos, modulus);
                SSLMessage.writeByteArray16(bos, exponent);
            } else if (currentCS.keyExchangeAlg == 3 ||
                    currentCS.keyExchangeAlg == 4 ||
                    currentCS.keyExchangeAlg == 5) {
                // Ephemeral Diffie-Hellman groups are 512 bits for exportable suites and 1024 bits
                // otherwise.
                int keySize = currentCS.isExportable ? 512 : 1024;
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
                kpg.initialize(keySize, prng);
                KeyPair kp = kpg.generateKeyPair();
                serverKeyXKey = kp.getPrivate();

                // <SERVER_DH_PARAMS> = p | g | Ys
                DHPublicKey pub = (DHPublicKey)kp.getPublic();
                byte[] p = pub.getParams().getP().toByteArray();
                byte[] g = pub.getParams().getG().toByteArray();
                byte[] y = pub.getY().toByteArray();
                SSLMessage.writeByteArray16(bos, p);
                SSLMessage.writeByteArray16(bos, g);
                SSLMessage.writeByteArray16(bos, y);
            } else {
                throw new SSLException("Unsupported key exchange algorithm");
            }

            // Sign the parameters when the sign key is available.
            if (serverSignKey != null) {
                // The signature covers only the parameter bytes written so far. It is then
                // appended with its own length prefix, the layout that
                // verifyAndSetServerExchangeKeys expects.
                byte[] params = bos.toByteArray();
                String sigAlg = "Raw" + serverSignKey.getAlgorithm();
                Signature sig = Signature.getInstance(sigAlg);
                sig.initSign((PrivateKey)serverSignKey, prng);
                sig.update(computeSKXHashes(
                        currentCS.keyExchangeAlg, params));
                byte[] signature = sig.sign();
                SSLMessage.writeByteArray16(bos, signature);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }

        long duration = System.currentTimeMillis() - startTime;
        Debug.println("Taken " + duration + " ms to generate server exchange keys.");

        return bos.toByteArray();
    }

    /**
     * Verify the signature of the exchange paramaters, and use it to
     * assign the appropriate server private/public keys.
     */
    private void verifyAndSetServerExchangeKeys(byte[] paramsAndSig)
            throws IOException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(paramsAndSig);
            if (currentCS.keyExchangeAlg == 1) {
                // <SERVER_RSA_PARAMS> = modulus | exponent
                byte[] modulus = SSLMessage.readByteArray16(in);
                byte[] exponent = SSLMessage.readByteArray16(in);
                // Values are read as unsigned magnitudes, so a leading zero sign byte written by
                // BigInteger.toByteArray on the other side does no harm.
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                        new BigInteger(1, modulus), new BigInteger(1, exponent));
                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                serverKeyXKey = keyFact.generatePublic(keySpec);
            } else if (currentCS.keyExchangeAlg == 3 ||
                    currentCS.keyExchangeAlg == 4 ||
                    currentCS.keyExchangeAlg == 5) {
                byte[] p = SSLMessage.readByteArray16(in);
                byte[] g = SSLMessage.readByteArray16(in);
                byte[] y = SSLMessage.readByteArray16(in);
                DHPublicKeySpec keySpec = new DHPublicKeySpec(
                        new BigInteger(1, y), new BigInteger(1, p),
                        new BigInteger(1, g));
                KeyFactory keyFact = KeyFactory.getInstance("DH");
                serverKeyXKey = keyFact.generatePublic(keySpec);
            } else {
                throw new SSLException("Unsupported key exchange algorithm");
            }

            // Verify the server exchange parameters
            // when the sign key is available.
            if (serverSignKey != null) {
                // A signature is only read when a signing key came from the server certificate.
                // verifyAndSetServerCert must therefore run before this method.
                byte[] signature = SSLMessage.readByteArray16(in);
                // The signature is the last field, so the signed parameters are everything before
                // it and its 2-byte length prefix. Example: a 300-byte message with a 128-byte
                // signature leaves 300 - 128 - 2 = 170 parameter bytes.
                byte[] params = new byte[paramsAndSig.length - signature.length - 2];
                System.arraycopy(paramsAndSig, 0, params, 0, params.length);

                String sigAlg = "Raw" + serverSignKey.getAlgorithm();
                Signature sig = Signature.getInstance(sigAlg);
                sig.initVerify((PublicKey)serverSignKey);
                sig.update(computeSKXHashes(
                        currentCS.keyExchangeAlg, params));

                if (!sig.verify(signature)) {
                    sendAlert(2, 40);
                    throw new SSLHandshakeException(
                            "Bad server exchange keys signature");
                }
            }
        } catch (SSLException e) {
            throw e;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Compute the must verified hashes for exchange paramaters.
     */
    private byte[] computeSKXHashes(int keyXAlg, byte[] params)
            throws Exception {
        // Compute the SHA hash for DSS, SHA and MD5 hashes otherwise.
        MessageDigest sha = MessageDigest.getInstance("SHA");
        // Signed exchange parameters are hashed together with both randoms, client random first.
        // Key exchange 4 signs only the 20-byte SHA value. Others sign MD5 followed by SHA.
        sha.update(clientRandom);
        sha.update(serverRandom);
        sha.update(params);
        if (keyXAlg == 4)
            return sha.digest();

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(clientRandom);
        md5.update(serverRandom);
        md5.update(params);

        return concat(md5.digest(), sha.digest());
    }

    /**
     * Generate exchange keys and compute the pre-master-secret and master
     * secret and all secrets for the SSL read/write process.
     *
     * @return the encrypted pre-master-secret or client public key
     */
    private byte[] generateClientExchangeKeys() throws IOException
    {
        long startTime = System.currentTimeMillis();
        Debug.println("Generating client exchange keys ...");

        byte[] exchangeKeys = null;
        try {
            if (serverKeyXKey instanceof RSAPublicKey) {
                // Generate the pre master secret.
                byte[] preMasterSecret = new byte[48];
                // The 48-byte pre-master secret is random except for its first two bytes, which
                // carry the offered version big-endian. For 0x0301 they are 0x03 and 0x01.
                prng.nextBytes(preMasterSecret);
                preMasterSecret[0] = (byte)(protocolVersion >> 8);
                preMasterSecret[1] = (byte)protocolVersion;
                // Compute the master secret.
                computeMasterSecret(preMasterSecret);
                // Compute the read/write secrets.
                computeSecrets();

                // Encrypt the pre master secret using the
                // server's public RSA key.
                Cipher rsa = Cipher.getInstance("RSA");
                // The master secret and the read and write secrets are derived before encryption.
                // The pre-master secret bytes are zeroed once encrypted.
                rsa.init(Cipher.ENCRYPT_MODE, serverKeyXKey);
                byte[] encrypted = rsa.doFinal(preMasterSecret);

                Arrays.fill(preMasterSecret, (byte)0x00);

                // Construct the client key exchange message.
                if (protocolVersion >= TLS1_VERSION) {
                    // TLS puts a 2-byte length in front of the RSA ciphertext, for example 0x00
                    // 0x80 for 128 bytes. SSL 3.0 sends the ciphertext bare, and
                    // setClientExchangeKeys mirrors both forms.
                    exchangeKeys = new byte[encrypted.length + 2];
                    exchangeKeys[0] = (byte)(encrypted.length >> 8);
                    exchangeKeys[1] = (byte)(encrypted.length);
                    System.arraycopy(encrypted, 0,
                            exchangeKeys, 2, encrypted.length);
                } else {
                    exchangeKeys = encrypted;
                }
            } else if (serverKeyXKey instanceof DHPublicKey) {
                // Generate the client's Diffie-Hellman public key.
                DHPublicKey serverDHPub = (DHPublicKey)serverKeyXKey;
                // When a fixed Diffie-Hellman key came from the client certificate, the message
                // carries no public value and the agreement uses that key directly.
                if (clientKeyXKey != null) {
                    exchangeKeys = new byte[0];
                } else {
                    KeyPairGenerator kpg =
                            KeyPairGenerator.getInstance("DH");
                    kpg.initialize(serverDHPub.getParams(), prng);
                    KeyPair kp = kpg.generateKeyPair();
                    clientKeyXKey = kp.getPrivate();

                    DHPublicKey clientDHPub = (DHPublicKey)kp.getPublic();
                    byte[] y = clientDHPub.getY().toByteArray();
                    exchangeKeys = new byte[y.length + 2];
                    exchangeKeys[0] = (byte)(y.length >> 8);
                    exchangeKeys[1] = (byte)(y.length);
                    System.arraycopy(y, 0, exchangeKeys, 2, y.length);
                }

                // Generate the pre master secret.
                KeyAgreement dh = KeyAgreement.getInstance("DH");
                dh.init(clientKeyXKey, prng);
                dh.doPhase(serverDHPub, true);
                byte[] preMasterSecret = dh.generateSecret();

                // Compute the master secret.
                computeMasterSecret(preMasterSecret);
                // Compute the read/write secrets.
                computeSecrets();

                Arrays.fill(preMasterSecret, (byte)0x00);
            } else {
                assert(false);
            }
        } catch (Exception e) {
            Debug.dumpException(e);
            sendAlert(2, 40);
            throw new SSLException(e.toString());
        }

        long duration = System.currentTimeMillis() - startTime;
        Debug.println("Taken " + duration + " ms to generate client exchange keys.");

        return exchangeKeys;
    }

    /**
     * Recover the pre-master-secret or the client public key from the
     * client key exchange message, and compute the master secret and
     * all secrets for the SSL read/write process.
     *
     * @param exchangeKeys the encrypted pre-master-secret or client
     * public key
     */
    private void setClientExchangeKeys(byte[] exchangeKeys)
            throws IOException {
        try {
            byte[] preMasterSecret = null;
            if (serverKeyXKey instanceof RSAPrivateKey) {
                // Decrypt the pre master secret using our private RSA key.
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, serverKeyXKey);
                if (protocolVersion >= TLS1_VERSION) {
                    // In TLS the 2-byte prefix must equal the rest of the message exactly.
                    // Otherwise the handshake fails before any decryption.
                    int len = ((exchangeKeys[0] & 0xff) << 8) |
                            (exchangeKeys[1] & 0xff);
                    if (len != exchangeKeys.length - 2) {
                        sendAlert(2, 40);
                        throw new SSLHandshakeException(
                                "Bad RSA encrypted pre-master-secrect length");
                    }
                    preMasterSecret = rsa.doFinal(exchangeKeys, 2, len);
                } else {
                    preMasterSecret = rsa.doFinal(exchangeKeys);
                }
            } else if (serverKeyXKey instanceof DHPrivateKey) {
                DHPrivateKey dhPriv = (DHPrivateKey)serverKeyXKey;
                DHPublicKey dhPub = null;
                if (clientKeyXKey != null) {
                    dhPub = (DHPublicKey)clientKeyXKey;
                } else {
                    // The client's Diffie-Hellman public value is read from its 2-byte length
                    // prefix. It is rebuilt with the server key's own p and g.
                    int len = ((exchangeKeys[0] & 0xff) << 8) |
                            (exchangeKeys[1] & 0xff);
                    byte[] y = new byte[len];
                    System.arraycopy(exchangeKeys, 2, y, 0, len);
                    KeyFactory keyFact = KeyFactory.getInstance("DH");
                    dhPub = (DHPublicKey)keyFact.generatePublic(
                            new DHPublicKeySpec(new BigInteger(1, y),
                                    dhPriv.getParams().getP(),
                                    dhPriv.getParams().getG()));
                }

                KeyAgreement dh = KeyAgreement.getInstance("DH");
                dh.init(dhPriv, prng);
                dh.doPhase(dhPub, true);
                preMasterSecret = dh.generateSecret();
            } else {
                assert(false);
            }

            // Compute the master secret and secrets for decryption.
            computeMasterSecret(preMasterSecret);
            // The secrets are derived only after the pre-master secret is known. The pre-master
            // secret is zeroed once the master secret exists.
            computeSecrets();
            Arrays.fill(preMasterSecret, (byte)0x00);
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
    }

    /**
     * Compute the master secret.
     */
    private void computeMasterSecret(byte[] preMasterSecret) {
        if (protocolVersion >= TLS1_VERSION) {
            // master_secret = PRF(pre_master_secret, "master secret",
            // ClientHello.random + ServerHello.random)
            // [0..47];
            byte[] seed = concat(clientRandom, serverRandom);
            // The seed is client random followed by server random. The result is always 48 bytes,
            // whatever the length of the pre-master secret.
            masterSecret = PRF(preMasterSecret, "master secret", seed, 48);
        } else {
            masterSecret = new byte[48];

            MessageDigest md5;
            MessageDigest sha;
            try {
                md5 = MessageDigest.getInstance("MD5");
                sha = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e) {
                Debug.dumpException(e);
                throw new RuntimeException(e.getMessage());
            }
            // Three rounds with the 'A', 'BB' and 'CCC' prefixes each give a 16-byte MD5 output,
            // written at offsets 0, 16 and 32 to fill the 48-byte master secret.
            for (int i = 0; i < 3; i++) {
                sha.reset();
                for (int j = 0; j < (i + 1); j++) {
                    sha.update((byte)(65 + (i)));
                }
                sha.update(preMasterSecret);
                sha.update(clientRandom);
                sha.update(serverRandom);

                md5.reset();
                md5.update(preMasterSecret);
                md5.update(sha.digest());
                System.arraycopy(md5.digest(), 0, masterSecret, (i * 16), 16);
            }
        }
    }

    /**
     * Compute the secrets for cipher read/write.
     */
    private void computeSecrets() {
        if (protocolVersion >= TLS1_VERSION) {
            computeTLSSecrets();
        } else {
            computeSSLSecrets();
        }
    }

    /**
     * Compute the TLS secrets.
     * <pre>
     * key_block = PRF(master_secret, "key expansion",
     *      ServerHello.random + ClientHello.random);
     * </pre>
     * The key block is split into the client and server MAC secrets,
     * write keys and IVs. For exportable cipher suites the final keys
     * and IVs are derived again with the PRF.
     */
    private void computeTLSSecrets() {
    int hashSize = currentCS.hashSize;
    int keySize = currentCS.keySize;
    int expKeySize = currentCS.expKeySize;
    int ivSize = currentCS.ivSize;

    // Create all the secrets.
    clientMacSecret = new byte[hashSize];
    serverMacSecret = new byte[hashSize];
    clientKey = new byte[keySize];
    serverKey = new byte[keySize];
    clientIV = new byte[ivSize];
    serverIV = new byte[ivSize];

    // Get the the key block.
    int keyBlockSize = (hashSize + keySize + ivSize) * 2;
    byte[] seed = concat(serverRandom, clientRandom);
    // The key block seed is server random followed by client random, the reverse of the master
    // secret seed. With hashSize 20, keySize 16 and ivSize 16 the block is (20 + 16 + 16) * 2 =
    // 104 bytes. It is laid out as client MAC 0..19, server MAC 20..39, client key 40..55, server
    // key 56..71, client IV 72..87 and server IV 88..103.
    byte[] keyBlock = PRF(masterSecret, "key expansion", seed, keyBlockSize);

    // Assign the secrets from the key block.
    System.arraycopy(keyBlock, 0, clientMacSecret, 0, hashSize);
    System.arraycopy(keyBlock, hashSize, serverMacSecret, 0, hashSize);
    System.arraycopy(keyBlock, 2 * hashSize, clientKey, 0, keySize);
    System.arraycopy(keyBlock, 2 * hashSize + keySize, serverKey, 0, keySize);
    if (!currentCS.isExportable) {
        System.arraycopy(keyBlock, 2 * (hashSize + keySize), clientIV, 0, ivSize);
        System.arraycopy(keyBlock, 2 * (hashSize + keySize) + ivSize, serverIV, 0, ivSize);
    } else {
        // Generate the final keys and ivs.
        seed = concat(clientRandom, serverRandom);
        clientKey = PRF(clientKey, "client write key", seed, expKeySize);
        serverKey = PRF(serverKey, "server write key", seed, expKeySize);
        byte[] ivBlock = PRF(new byte[0], "IV block", seed, ivSize * 2);
        System.arraycopy(ivBlock, 0, clientIV, 0, ivSize);
        System.arraycopy(ivBlock, ivSize, serverIV, 0, ivSize);
    }
    Arrays.fill(keyBlock, (byte)0x00);
    }

    /**
     * Compute the SSL 3.0 secrets.
     * <pre>
     * key_block =
     *      MD5(master_secret + SHA('A' + master_secret +
     *      ServerHello.random + ClientHello.random)) +
     *      MD5(master_secret + SHA('BB' + master_secret +
     *      ServerHello.random + ClientHello.random)) +
     *      MD5(master_secret + SHA('CCC' + master_secret +
     *      ServerHello.random + ClientHello.random)) + [...];
     * </pre>
     */
    private void computeSSLSecrets() {
    int hashSize = currentCS.hashSize;
    int keySize = currentCS.keySize;
    int expKeySize = currentCS.expKeySize;
    int ivSize = currentCS.ivSize;

    // Create all the secrets.
    clientMacSecret = new byte[hashSize];
    serverMacSecret = new byte[hashSize];
    clientKey = new byte[keySize];
    serverKey = new byte[keySize];
    clientIV = new byte[ivSize];
    serverIV = new byte[ivSize];

    // Get the the key block.
    int keyBlockSize = (((hashSize + keySize + ivSize) * 2) + 15) / 16;
    // The key block is built from whole 16-byte MD5 outputs, so the byte count is rounded up.
    // Example: 104 bytes need (104 + 15) / 16 = 7 rounds, which is 112 bytes. The extra 8 bytes
    // are ignored.
    byte[] keyBlock = new byte[keyBlockSize * 16];
    MessageDigest md5;
    MessageDigest sha;
    try {
        md5 = MessageDigest.getInstance("MD5");
        sha = MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException e) {
        Debug.dumpException(e);
        throw new InternalError(e.getMessage());
    }
    for (int i = 0; i < keyBlockSize; i++) {
        // Round i hashes i + 1 copies of the byte 65 + i ahead of the master secret and the
        // randoms, the same prefix scheme as the master secret derivation.
        sha.reset();
        for (int j = 0; j < (i + 1); j++) {
            sha.update((byte)(65 + (i)));
        }
        sha.update(masterSecret);
        sha.update(serverRandom);
        sha.update(clientRandom);

        md5.reset();
        md5.update(masterSecret);
        md5.update(sha.digest());
        System.arraycopy(md5.digest(), 0, keyBlock, (i * 16), 16);
    }

    // Assign the secrets from the key block.
    System.arraycopy(keyBlock, 0, clientMacSecret, 0, hashSize);
    System.arraycopy(keyBlock, hashSize, serverMacSecret, 0, hashSize);
    System.arraycopy(keyBlock, 2 * hashSize, clientKey, 0, keySize);
    System.arraycopy(keyBlock, 2 * hashSize + keySize, serverKey, 0, keySize);
    if (!currentCS.isExportable) {
        System.arraycopy(keyBlock, 2 * (hashSize + keySize), clientIV, 0, ivSize);
        System.arraycopy(keyBlock, 2 * (hashSize + keySize) + ivSize, serverIV, 0, ivSize);
    } else {
        // Generate the final keys and ivs.
        md5.reset();
        md5.update(clientKey);
        md5.update(clientRandom);
        md5.update(serverRandom);
        clientKey = new byte[expKeySize];
        System.arraycopy(md5.digest(), 0, clientKey, 0, expKeySize);

        md5.reset();
        md5.update(serverKey);
        md5.update(serverRandom);
        md5.update(clientRandom);
        serverKey = new byte[expKeySize];
        System.arraycopy(md5.digest(), 0, serverKey, 0, expKeySize);

        md5.reset();
        md5.update(clientRandom);
        md5.update(serverRandom);
        System.arraycopy(md5.digest(), 0, clientIV, 0, ivSize);

        md5.reset();
        md5.update(serverRandom);
        md5.update(clientRandom);
        System.arraycopy(md5.digest(), 0, serverIV, 0, ivSize);
    }
    Arrays.fill(keyBlock, (byte)0x00);
    }

    /**
     * Sends the change cipher spec message to the SSL peer.
     *
     * @exception IOException if some I/O error occurs.
     */
    private void sendChangeCipherSpec() throws IOException {
        // The write side switches only after ChangeCipherSpec has been sent in the old state.
        // Everything sent afterwards uses the new keys.
        sendMessage(new ChangeCipherSpec());
        changeWriteCipher();
    }

    /**
     * Receives and validates a change cipher spec message from the SSL
     * peer.
     *
     * @exception IOException if some I/O error occurs.
     */
    private void receiveChangeCipherSpec() throws IOException {
        // The read side switches only after the peer's ChangeCipherSpec arrives. Records before it
        // were read with the old keys.
        new ChangeCipherSpec(ccsStream);
        changeReadCipher();
    }

    /**
     * Initialize the reader algorithm objects.
     */
    private void changeReadCipher() throws SSLException {
        try {
            // Initialize the reader cipher.
            if (currentCS.cipherAlg.equals("NULL")) {
                // A NULL cipher still sets the MAC fields below, so records keep their MAC even
                // without encryption.
                readCipher = null;
            } else {
                // The client reads with the server write key and IV, and the server reads with the
                // client's. changeWriteCipher uses the mirror choice, so the two must stay paired.
                SecretKeySpec keySpec = new SecretKeySpec(
                        clientMode ? serverKey : clientKey, currentCS.cipherAlg);
                SecretKeyFactory keyFact =
                        SecretKeyFactory.getInstance(currentCS.cipherAlg);
                SecretKey key = keyFact.generateSecret(keySpec);
                IvParameterSpec ivSpec = new IvParameterSpec(
                        clientMode ? serverIV : clientIV);

                String cipherAlgName = currentCS.cipherAlg;
                // Block ciphers run as CBC with NoPadding because encrypt and decrypt add and
                // strip the record padding themselves.
                if (currentCS.isBlockCipher) {
                    cipherAlgName += "/CBC/NoPadding";
                }

                readCipher = Cipher.getInstance(cipherAlgName);
                readCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            }

            // Assign the reader MAC algorithm variables.
            readMacAlg = currentCS.macAlg;
            // Each direction restarts its sequence number at 0 whenever a new cipher spec takes
            // effect.
            readMacSecret = clientMode ? serverMacSecret : clientMacSecret;
            readSeqNum = 0;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.getMessage());
        }
    }

    /**
     * Initialize the writer algorithm objects.
     */
    private void changeWriteCipher() throws SSLException {
        try {
            // Initialize the writer cipher.
            if (currentCS.cipherAlg.equals("NULL")) {
                writeCipher = null;
            } else {
                SecretKeySpec keySpec = new SecretKeySpec(
                        clientMode ? clientKey : serverKey, currentCS.cipherAlg);
                SecretKeyFactory keyFact =
                        SecretKeyFactory.getInstance(currentCS.cipherAlg);
                SecretKey key = keyFact.generateSecret(keySpec);
                IvParameterSpec ivSpec = new IvParameterSpec(
                        clientMode ? clientIV : serverIV);

                String cipherAlgName = currentCS.cipherAlg;
                if (currentCS.isBlockCipher) {
                    cipherAlgName += "/CBC/NoPadding";
                }

                writeCipher = Cipher.getInstance(cipherAlgName);
                writeCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            }

            // Assign the writer MAC algorithm variables.
            writeMacAlg = currentCS.macAlg;
            writeMacSecret = clientMode ? clientMacSecret : serverMacSecret;
            writeSeqNum = 0;
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.getMessage());
        }
    }

    /**
     * Sends the finished message to the SSL peer.
     */
    void sendFinished() throws IOException {
        // The digest is read before this Finished is sent, so the value does not cover the message
        // itself.
        byte[] computed = computeFinishedHashes(clientMode);
        sendMessage(new Finished(computed));
    }

    /**
     * Receives the peer's finished message and checks its hashes.
     */
    void receiveFinished() throws IOException {
        // The expected value is taken before the peer's Finished is requested, because receiving
        // handshake records feeds more bytes into the running digests.
        byte[] computed = computeFinishedHashes(!clientMode);

        Handshake handshake = receiveHandshake();
        if (!(handshake instanceof Finished)) {
            sendAlert(2, 10);
            throw new SSLHandshakeException("Unexpected message");
        }
        byte[] hashes = ((Finished)handshake).hashes;
        // Uses MessageDigest.isEqual for the comparison. A length mismatch also counts as a
        // failure.
        if (!MessageDigest.isEqual(hashes, computed)) {
            sendAlert(2, 40);
            throw new SSLHandshakeException("Bad handshake hashes");
        }
    }

    /**
     * Computes the finished hashes.
     */
    private byte[] computeFinishedHashes(boolean clientMode)
            throws IOException {
        if (protocolVersion >= TLS1_VERSION) {
            try {
                // The running digests are cloned so that later handshake messages keep extending
                // the originals. The TLS verify data is 12 bytes, taken from the PRF over the
                // 36-byte MD5 and SHA concatenation.
                MessageDigest md5 = (MessageDigest)md5Handshake.clone();
                MessageDigest sha = (MessageDigest)shaHandshake.clone();
                // Compute the PRF.
                byte[] seed = concat(md5.digest(), sha.digest());
                return PRF(masterSecret, clientMode ? "client finished"
                        : "server finished", seed, 12);
            } catch (CloneNotSupportedException e) {
                Debug.dumpException(e);
                throw new SSLException(e.toString());
            }
        }

        // The clientMode parameter says whose Finished is computed. It hides the field of the same
        // name: sendFinished passes this side's role and receiveFinished passes the opposite.
        byte[] sender = clientMode ? CLIENT_SENDER : SERVER_SENDER;
        MessageDigest md5;
        MessageDigest sha;
        try {
            md5 = (MessageDigest)md5Handshake.clone();
            sha = (MessageDigest)shaHandshake.clone();
        } catch (CloneNotSupportedException e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }

        // Update the handshake hash with the sender and master secret.
        md5.update(sender);
        // The SSL 3.0 Finished value is 16 MD5 bytes followed by 20 SHA bytes. It uses 48 pad
        // bytes for MD5 and 40 for SHA.
        md5.update(masterSecret);
        md5.update(PAD1, 0, 48);
        byte[] temp = md5.digest();
        md5.update(masterSecret);
        md5.update(PAD2, 0, 48);
        md5.update(temp);
        sha.update(sender);
        sha.update(masterSecret);
        sha.update(PAD1, 0, 40);
        temp = sha.digest();
        sha.update(masterSecret);
        sha.update(PAD2, 0, 40);
        sha.update(temp);

        return concat(md5.digest(), sha.digest());
    }

    /**
     * Sends the alert to the SSL peer. A fatal alert aborts the socket.
     */
    void sendAlert(int level, int description) throws IOException {
        // The alert is written before abort, because abort sets the state to CLOSED and
        // sendMessage refuses to write once closed.
        sendMessage(new Alert(level, description));
        if (level == 2) {
            abort();
        }
    }

    /**
     * Processes the given alert messages.
     */
    void processAlerts() throws IOException {
        // More data is pulled from the connection only when the connection reports bytes waiting.
        if (alertStream.available() == 0 && (inputAvailable() > 0)) {
            alertStream.getData();
        }
        while (alertStream.available() > 0) {
            Alert alert = new Alert(alertStream);
            Debug.println("R: " + alert.toString());
            processAlert(alert);
        }
    }

    /**
     * Aborts on a fatal alert and closes on a close notify alert.
     */
    void processAlert(Alert alert) throws IOException {
        // A fatal alert from the peer aborts the socket, which invalidates the session, and is
        // reported as an IOException.
        if (alert.level == 2) {
            abort();
            throw new IOException("Alert: " + alert.toString());
        }

        // Description 0 at warning level is the same alert that close() sends, and is answered by
        // closing this side too.
        if (alert.description == 0) {
            close();
        }
    }

    /**
     * Sends the application data to the SSL peer.
     */
    void sendAppData(byte[] data) throws IOException {
        sendAppData(data, 0, data.length);
    }

    void sendAppData(byte[] data, int off, int len) throws IOException {
        // A zero-length write sends no record.
        if (len > 0)
            sendMessage(new ApplicationData(data, off, len));
    }

    /**
     * Sends the given message to the SSL peer.
     */
    void sendMessage(SSLMessage msg) throws IOException {
        if (state == CLOSED)
            throw new IOException("Socket closed");

        Debug.println("S: " + msg.toString());
        int type = msg.getContentType();
        byte[] data = msg.getContent();
        if (msg instanceof V2ClientHello) {
            md5Handshake.update(data);
            shaHandshake.update(data);
            synchronized (out) {
                // SSL 2.0 style hello framing is a 2-byte header with the top bit set, holding the
                // body length. Example: a 46-byte body gets the header bytes 0x80 0x2E. The body
                // is still added to the handshake digests.
                SSLMessage.write16bit(out, 0x8000 | data.length);
                out.write(data);
                out.flush();
            }
        } else {
            // Content type 22 is a handshake record.
            if (type == 22) {
                // Handshake bytes enter the running digests as plaintext, before encryption. The
                // receive side also hashes after decryption, so both peers hash the same bytes.
                md5Handshake.update(data);
                shaHandshake.update(data);
            }
            synchronized (out) {
                // The header, version and length-prefixed body are written under the lock on out
                // and flushed together. Records from different threads therefore do not
                // interleave, and the write sequence numbers stay in send order.
                data = encrypt(type, data);
                SSLMessage.write8bit(out, type);
                SSLMessage.write16bit(out, protocolVersion);
                SSLMessage.writeByteArray16(out, data);
                out.flush();
            }
        }
        // Every sent record, and every received one, refreshes the session's use time.
        if (session != null)
            session.touch();
    }

    /**
     * Receives an SSL message from the peer.
     */
    SSLMessage receiveMessage() throws IOException {
        int type;
        int version;
        byte[] data;
        synchronized (in) {
            type = in.read();
            if (type == -1)
                return null;
            if ((type & 0x80) == 0x80) {
                // Client version 2 format hello message.
                int contentLength = ((type & 0x7F) << 8) + in.read();
                byte[] contents = new byte[contentLength];
                SSLMessage.readFully(in, contents);
                md5Handshake.update(contents);
                shaHandshake.update(contents);

                if (session != null)
                    session.touch();

                return new V2ClientHello(contents);
            }
            // Any other record is the type byte, a 16-bit version and a 16-bit length-prefixed
            // body. Only the raw read is locked. Decryption runs afterwards, outside the lock.
            version = SSLMessage.read16bit(in);
            data = SSLMessage.readByteArray16(in);
        }
        // The version taken from the record header, not protocolVersion, is used for the MAC
        // check.
        data = decrypt(type, version, data);
        // Content type 22 is a handshake record.
        if (type == 22) {
            md5Handshake.update(data);
            shaHandshake.update(data);
        }

        if (session != null) {
            session.touch();
        }

        return new GenericSSLMessage(type, data);
    }

    /**
     * Returns the actual number of bytes available from the input stream.
     */
    int inputAvailable() {
        // A closed socket or a failing available() both report 0 bytes.
        if (state == CLOSED)
            return 0;
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Receive a handshake message synchronously. Hello requests are
     * skipped unless a handshake is in progress.
     *
     * @return the next available handshake message.
     */
    Handshake receiveHandshake() throws IOException {
        while (true) {
            Handshake handshake = Handshake.read(handshakeStream);
            // Hello requests are dropped unless a handshake is in progress. Every other message is
            // returned.
            if (state == HANDSHAKE_IN_PROGRESS || !(handshake instanceof HelloRequest)) {
                return handshake;
            }
        }
    }

    /**
     * Processes the given handshake messages.
     */
    void processHandshakes() throws IOException {
        while (handshakeStream.available() > 0) {
            Handshake msg = Handshake.read(handshakeStream);
            processHandshake(msg);
        }
    }

    void processHandshake(Handshake msg) throws IOException {
        // A client answers a hello request with a new handshake. A server answers a client hello.
        // Anything else ends the connection.
        if (clientMode && msg instanceof HelloRequest) {
            clientHandshake();
        } else if (!clientMode && msg instanceof ClientHello) {
            // serverHandshake(ClientHello) does not set the state itself, so it is set here before
            // the handshake runs.
            state = HANDSHAKE_IN_PROGRESS;
            serverHandshake((ClientHello)msg);
        } else {
            sendAlert(2, 10);
            throw new SSLProtocolException("Unexpected handshake message");
        }
    }

    /**
     * Encrypt the given data bytes for sending out.
     */
    private byte[] encrypt(int contentType, byte[] content)
            throws IOException {
        // Return the give content if no cipher / mac algorithm was set.
        if (writeCipher == null && writeMacAlg == 0)
            return content;

        // Each encrypted record consumes one write sequence number in its MAC. Records must reach
        // the peer in the order they are MACed, or its read sequence will not match. The rate
        // printed below divides in floating point, so a zero duration gives infinity rather than
        // an exception.
        long startTime = System.currentTimeMillis();

        // Generate the mac.
        byte[] mac = generateMac(writeMacAlg, writeSeqNum++,
                writeMacSecret, contentType, protocolVersion, content);

        // Encrypt the content and the mac.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(content);
        bos.write(mac);
        if (writeCipher == null)
            return bos.toByteArray();

        // Do the padding if required.
        int blockSize = writeCipher.getBlockSize();
        if (blockSize != 0) {
            // The pad always includes the trailing length byte, so padSize is between 1 and
            // blockSize. Example: 8-byte blocks, 10 content bytes and a 20-byte MAC give 30 % 8 =
            // 6 and padSize 2. Data that already fills whole blocks gets a full extra block of
            // padding.
            int padSize = blockSize - (content.length + mac.length) % blockSize;
            // In TLS every pad byte, including the last, holds padSize - 1. The decrypt side
            // checks exactly that.
            if (protocolVersion >= TLS1_VERSION) {
                for (int i = 0; i < padSize; i++) {
                    bos.write(padSize - 1);
                }
            } else {
                // In SSL 3.0 only the last byte carries the length. The bytes before it are not
                // checked on receipt.
                for (int i = 0; i < padSize - 1; i++) {
                    bos.write(0x00);  // padding any number
                }
                bos.write(padSize - 1); // last byte is padding length.
            }

        }
        byte[] output = bos.toByteArray();
        try {
            // Encrypts in place with update, not doFinal. The CBC state of each record continues
            // from the previous one, matching the peer's read cipher.
            writeCipher.update(output, 0, output.length, output);
        } catch (Exception e) {
            Debug.dumpException(e);
            throw new SSLException(e.toString());
        }
        // Returns the encrypted content and the mac.
        long duration = System.currentTimeMillis() - startTime;
        Debug.println("Encrypt and generate MAC for " + content.length +
                " bytes data in " + duration + " ms. " +
                "(" + (int)(content.length * 1000.0 / duration) + " bytes/sec)");
        return output;
    }

    /**
     * Decrypt the given data bytes and verify their mac.
     */
    private byte[] decrypt(int type, int version, byte[] input)
            throws IOException {
        // Return the given content if no cipher / mac algorithm was set.
        if (readCipher == null && readMacAlg == 0)
            return input;

        long startTime = System.currentTimeMillis();

        // Check the record length before decryption.
        int hashSize = currentCS.hashSize;
        // The record must hold at least a whole MAC. Block ciphers also need one more byte for the
        // pad length and a length that is a multiple of the block size. These checks run before
        // decryption, so later index arithmetic cannot go negative.
        int minLength = hashSize;
        int cipherBlockSize = (readCipher != null) ? readCipher.getBlockSize() : 0;
        if (cipherBlockSize != 0) {
            minLength = hashSize + 1;
        }
        if (input.length < minLength ||
                (cipherBlockSize != 0 && input.length % cipherBlockSize != 0)) {
            sendAlert(2, 20);
            throw new SSLProtocolException("Bad record length");
        }

        // Decrypt the input.
        if (readCipher != null) {
            try {
                // Decrypts in place with update rather than doFinal. The CBC chaining state
                // therefore carries over from one record to the next, and the reader and the
                // peer's writer must process records in the same order.
                readCipher.update(input, 0, input.length, input);
            } catch (Exception e) {
                Debug.dumpException(e);
                sendAlert(2, 20);
                throw new SSLProtocolException(e.toString());
            }
        }
        // Remove the pad data.
        int padSize = 0;
        boolean badPadding = false;
        if (readCipher != null) {
            int blockSize = readCipher.getBlockSize();
            if (blockSize != 0) {
                padSize = (input[input.length - 1] & 0xFF) + 1;
                // The pad length comes from the last decrypted byte plus one, so a final byte of 3
                // means 4 pad bytes. A pad longer than one block, or one that would eat into the
                // MAC, is marked bad. Processing then continues with no padding removed.
                if (padSize > blockSize || padSize > input.length - hashSize) {
                    badPadding = true;
                    padSize = 0;
                } else if (protocolVersion >= TLS1_VERSION) {
                    // Check padding bytes if TLS is being used.
                    int diff = 0;
                    // Every pad byte must equal padSize - 1. The differences are OR-ed together
                    // over all pad bytes instead of stopping at the first mismatch, so the loop
                    // always runs padSize times.
                    for (int i = padSize; i > 0; i--) {
                        diff |= (input[input.length - i] ^ (padSize - 1)) & 0xFF;
                    }
                    if (diff != 0) {
                        badPadding = true;
                    }
                }
            }
        }
        // Example: a 48-byte record with a 20-byte MAC and a final byte of 3 gives padSize 4 and
        // 48 - 20 - 4 = 24 content bytes. The MAC is taken from the 20 bytes right after the
        // content.
        byte[] content = new byte[input.length - hashSize - padSize];
        byte[] mac = new byte[hashSize];
        System.arraycopy(input, 0, content, 0, content.length);
        System.arraycopy(input, content.length, mac, 0, mac.length);

        // Verify the mac.
        boolean macMatches = MessageDigest.isEqual(mac, generateMac(readMacAlg,
                readSeqNum++, readMacSecret, type, version, content));
        // Bad padding and a bad MAC raise the same alert and the same exception. The MAC is still
        // computed when the padding was rejected, so both failures follow the same path.
        if (badPadding || !macMatches) {
            sendAlert(2, 20);
            throw new SSLProtocolException("Bad mac received");
        }

        // Returns the decrypted content.
        long duration = System.currentTimeMillis() - startTime;
        Debug.println("Decrypt and verify MAC for " + input.length +
                " bytes data in " + duration + " ms. " +
                "(" + (int)(input.length * 1000.0 / duration) + " bytes/sec)");

        return content;
    }

    /**
     * Generates a mac code.
     *
     * @param macAlg the mac algorithm (0: none, 1: MD5, otherwise SHA).
     * @param seqNum the sequence number of the message.
     * @param macSecret the mac secret to be used.
     * @param type the record content type.
     * @param version the protocol version.
     * @param content the content to authenticate.
     * @return the generated MAC code.
     */
    private byte[] generateMac(int macAlg, long seqNum, byte[] macSecret,
            int type, int version, byte[] content) throws IOException {
        // A MAC algorithm of 0 yields an empty MAC. Records are then sent and accepted without any
        // authentication bytes.
        if (macAlg == 0) {
            return new byte[0];
        }

        // Use the hmac if the protocol version is TLS 1.0.
        if (version >= TLS1_VERSION) {
            Mac mac;
            try {
                if (macAlg == 1) {
                    mac = Mac.getInstance("HMAC-MD5");
                } else {
                    mac = Mac.getInstance("HMAC-SHA");
                }
                mac.init(new SecretKeySpec(macSecret, "HMAC"));
            } catch (NoSuchAlgorithmException e) {
                Debug.dumpException(e);
                throw new SSLException(e.getMessage());
            } catch (InvalidKeyException e) {
                Debug.dumpException(e);
                throw new SSLException(e.getMessage());
            }

            for (int i = 0; i < 8; i++) {
                mac.update((byte)(seqNum >> (8 * (7 - i))));
            }
            // The TLS MAC input is the 8-byte big-endian sequence number, the content type, the
            // two version bytes, the 2-byte content length and then the content.
            mac.update((byte)type);
            mac.update((byte)((version >> 8) & 0xFF));
            mac.update((byte)(version & 0xFF));
            mac.update((byte)((content.length >> 8) & 0xFF));
            mac.update((byte)(content.length & 0xFF));

            mac.update(content);

            return mac.doFinal();
        }

        // The following is the SSL 3.0 method.
        MessageDigest md;
        int padSize;
        try {
            if (macAlg == 1) {
                md = MessageDigest.getInstance("MD5");
                padSize = 48;
            } else {
                md = MessageDigest.getInstance("SHA");
                padSize = 40;
            }
        } catch (NoSuchAlgorithmException e) {
            Debug.dumpException(e);
            throw new SSLException(e.getMessage());
        }

        md.update(macSecret);
        md.update(PAD1, 0, padSize);

        // The SSL 3.0 MAC leaves out the version bytes. The inner and outer hashes use PAD1 and
        // PAD2 cut to 48 bytes for MD5 and 40 for SHA.
        for (int i = 0; i < 8; i++) {
            md.update((byte)(seqNum >> (8 * (7 - i))));
        }
        md.update((byte)type);
        md.update((byte)((content.length >> 8) & 0xFF));
        md.update((byte)(content.length & 0xFF));
        md.update(content);

        byte[] temp = md.digest();

        md.update(macSecret);
        md.update(PAD2, 0, padSize);
        md.update(temp);

        return md.digest();
    }

    /**
     * Computes the PRF function for TLS 1.0. The secret is split into two
     * halves; the first half keys HMAC-MD5, the second half keys HMAC-SHA,
     * and the two outputs are combined by XOR.
     *
     * @param secret the secret
     * @param label  the label
     * @param seed   the seed
     * @param length the result size
     * @return the generated data
     */
    private byte[] PRF(byte[] secret, String label, byte[] seed, int length) {
        byte[] labelBytes = label.getBytes();
        byte[] result = new byte[length];

        try {
            Mac md5;
            Mac sha;
            // The secret is split into halves of length L = (n + 1) / 2. For a 48-byte master
            // secret, bytes 0..23 key HMAC-MD5 and bytes 24..47 key HMAC-SHA. With an odd length
            // such as 5, L is 3 and both halves share the middle byte.
            int L = (secret.length + 1) / 2;
            md5 = Mac.getInstance("HMAC-MD5");
            md5.init(new SecretKeySpec(secret, 0, L, "HMAC"));
            sha = Mac.getInstance("HMAC-SHA");
            sha.init(new SecretKeySpec(secret, secret.length - L, L, "HMAC"));

            md5.update(labelBytes);
            md5.update(seed);
            byte[] Ai = md5.doFinal();
            // HMAC-MD5 yields 16 bytes per round and HMAC-SHA yields 20. For a 104-byte request
            // the MD5 loop runs 7 times and the SHA loop 6 times, and each truncates its last
            // round to the requested length.
            for (int offset = 0; offset < length; offset += 16) {
                md5.update(Ai);
                md5.update(labelBytes);
                md5.update(seed);
                byte[] temp = md5.doFinal();
                for (int i = 0; i < temp.length && (offset + i) < length; i++) {
                    result[offset + i] = temp[i];
                }
                // The next A(i) is the HMAC of the previous A(i) alone, without label or seed.
                Ai = md5.doFinal(Ai);
            }

            sha.update(labelBytes);
            sha.update(seed);
            Ai = sha.doFinal();
            for (int offset = 0; offset < length; offset += 20) {
                sha.update(Ai);
                sha.update(labelBytes);
                sha.update(seed);
                byte[] temp = sha.doFinal();
                for (int i = 0; i < temp.length && (offset + i) < length; i++) {
                    // The SHA stream is XOR-ed over the MD5 stream already in result, so the MD5
                    // loop must run first.
                    result[offset + i] ^= temp[i];
                }
                Ai = sha.doFinal(Ai);
            }
        } catch (NoSuchAlgorithmException e) {
            Debug.dumpException(e);
            throw new InternalError(e.getMessage());
        } catch (InvalidKeyException e) {
            Debug.dumpException(e);
            throw new InternalError(e.getMessage());
        }

        return result;
    }

    /**
     * Utility routine to concatenate two byte arrays.
     */
    private static byte[] concat(byte[] left, byte[] right) {
        // Returns left followed by right in a new array. Empty inputs are allowed.
        byte[] retval = new byte[left.length + right.length];
        System.arraycopy(left, 0, retval, 0, left.length);
        System.arraycopy(right, 0, retval, left.length, right.length);
        return retval;
    }

    /**
     * Closes the socket, generating the required alert messages.
     */
    public void close() throws IOException {
        // Pending application data is flushed before the close alert so it goes out under the
        // current keys.
        if (outStream != null)
            outStream.flush();
        // The close alert is sent at most once. A failure to send it does not stop the socket from
        // closing.
        if (!closeSent) {
            closeSent = true;
            try {
                sendAlert(1, 0);
            } catch (IOException e) {
                /* ignore */}
        }
        // Keys and secrets are wiped before the state changes. An unwrapped socket is always
        // closed, while a wrapped one is closed only when autoClose was set.
        reset();
        state = CLOSED;
        if (sock == this)
            super.close();
        else if (autoClose)
            sock.close();
    }

    /**
     * Closes the socket immediately.
     */
    void abort() throws IOException {
        // Unlike close, an abort sends no alert and invalidates the session so it cannot be
        // resumed.
        if (session != null)
            session.invalidate();
        reset();
        state = CLOSED;
        if (sock == this)
            super.close();
        else if (autoClose)
            sock.close();
    }

    // The padding bytes.
    private final static byte[] PAD1 = {
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
            0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36};
    /**
     * PAD1 and PAD2 are 48 bytes long. MD5 uses all 48 of them and SHA only the first 40.
     */
    private final static byte[] PAD2 = {
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
            0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c};

    /**
     * These fixed 4-byte values distinguish the client and server Finished computations in SSL
     * 3.0.
     */
    private final static byte[] CLIENT_SENDER = {0x43, 0x4c, 0x4e, 0x54};
    private final static byte[] SERVER_SENDER = {0x53, 0x52, 0x56, 0x52};

    public InetAddress getInetAddress() {
        // sock is null until initialize runs, so calls made before then, like those for an
        // unwrapped socket, use this socket's own state.
        return (this == sock || sock == null)? super.getInetAddress() : sock.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return (this == sock || sock == null)? super.getLocalAddress() : sock.getLocalAddress();
    }

    public int getPort() {
        return (this == sock || sock == null)? super.getPort() : sock.getPort();
    }

    public int getLocalPort() {
        return (this == sock || sock == null)? super.getLocalPort() : sock.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return (this == sock || sock == null)? super.getRemoteSocketAddress() : sock.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return (this == sock || sock == null)? super.getLocalSocketAddress() : sock.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
        return (this == sock || sock == null)? super.getChannel() : sock.getChannel();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        if (this == sock || sock == null)
            super.setTcpNoDelay(on);
        else
            sock.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return (this == sock || sock == null)? super.getTcpNoDelay() : sock.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (this == sock || sock == null)
            super.setSoLinger(on, linger);
        else
            sock.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return (this == sock || sock == null)? super.getSoLinger() : sock.getSoLinger();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        if (this == sock || sock == null)
            super.setSoTimeout(timeout);
        else
            sock.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return (this == sock || sock == null)? super.getSoTimeout() : sock.getSoTimeout();
    }

    public void setSendBufferSize(int size) throws SocketException {
        if (this == sock || sock == null)
            super.setSendBufferSize(size);
        else
            sock.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return (this == sock || sock == null)? super.getSendBufferSize() : sock.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        if (this == sock || sock == null)
            super.setReceiveBufferSize(size);
        else
            sock.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return (this == sock || sock == null)? super.getReceiveBufferSize() : sock.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        if (this == sock || sock == null)
            super.setKeepAlive(on);
        else
            sock.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return (this == sock || sock == null)? super.getKeepAlive() : sock.getKeepAlive();
    }

    public void sendUrgentData(int data) throws IOException {
        // Urgent data, inline out-of-band data and half-close are not supported and throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("sendUrgentData() is not supported by SSLSocket");
    }

    public void setOOBInline(boolean on) throws SocketException {
        throw new UnsupportedOperationException("setOOBInline() is not supported by SSLSocket");
    }

    public boolean getOOBInline() throws SocketException {
        throw new UnsupportedOperationException("getOOBInline() is not supported by SSLSocket");
    }

    public void setTrafficClass(int tc) throws SocketException {
        if (this == sock || sock == null)
            super.setTrafficClass(tc);
        else
            sock.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
        return (this == sock || sock == null)? super.getTrafficClass() : sock.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        if (this == sock || sock == null)
            super.setReuseAddress(on);
        else
            sock.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return (this == sock || sock == null)? super.getReuseAddress() : sock.getReuseAddress();
    }

    public boolean isConnected() {
        return (this == sock || sock == null)? super.isConnected() : sock.isConnected();
    }

    public boolean isBound() {
        return (this == sock || sock == null)? super.isBound() : sock.isBound();
    }

    public boolean isClosed() {
        return (this == sock || sock == null)? super.isClosed() : sock.isClosed();
    }

    public boolean isInputShutdown() {
        return (this == sock || sock == null)? super.isInputShutdown() : sock.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return (this == sock || sock == null)? super.isOutputShutdown() : sock.isOutputShutdown();
    }

    public void shutdownInput() {
        throw new UnsupportedOperationException("shutdownInput() is not supported by SSLSocket");
    }

    public void shutdownOutput() {
        throw new UnsupportedOperationException("shutdownOutput() is not supported by SSLSocket");
    }
}

/*
 * Runs one server service that takes connections on a clear port and, when SSL is on, on a secure
 * port and an optional separate mutual-auth port. It reads the first bytes of each connection and
 * passes the socket to its target. Accepted sockets come in through acceptSocket or
 * acceptSocketChannel. These may defer the socket by the server's connection-limit delay, set
 * socket options, and then hand it to the dispatcher or the reader thread. handleConnection, for
 * blocking SSL sockets, and handleNIOConnection, for channels, both call route. route uses the
 * shared handler map, acceptor list and default acceptor, which other parts fill through the
 * register methods, and counts refusals in refuseCount. startService must create the pool,
 * dispatcher and reader thread before opening listeners. SSL factories are built lazily, once,
 * under the object lock.
 */
package com.fensalor.net;

import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.service.Service;
import com.fensalor.util.StringManager;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The multiplexor: one port shared by all protocols of the server. The first
 * bytes of a connection pick its target: "MUX &lt;protocol&gt;\r\n" selects a
 * registered MuxProtocolHandler (reply line "+..." or "-message"; "ping" is
 * answered here), otherwise the first registered MuxAcceptor that accepts the
 * bytes, otherwise the default acceptor.
 */
public class Muxer extends Service
    implements MuxerMBean, SocketAcceptor, SocketChannelAcceptor {

    public static final String SERVICE_NAME = "Muxer";

    /**
     * Compared byte by byte at the start of each connection; only when all four match is the rest
     * of the line read as a protocol name.
     */
    private static final byte[] MUX_PREFIX = { 'M', 'U', 'X', ' ' };
    /**
     * Indexed by J2EEServer.getState(), so state 4 maps to "running". Any state outside 1 to 4
     * reports index 0.
     */
    private static final String[] SERVER_STATES = {
	"unknown", "stopped", "starting", "stopping", "running" };

    private static StringManager sm = StringManager.getManager(Muxer.class);
    /**
     * Set by every constructor and cleared in destroyService only while it still refers to that
     * instance, so a later Muxer is not unset by an older one.
     */
    private static volatile Muxer muxer;

    private String address;
    private int port = 6888;
    private int backlog = 1024;
    private int maxWaitingClients = 1000;
    /**
     * In seconds; multiplied by 1000 when a protocol task is offered to the handler pool.
     */
    private int waitingClientTimeout = 30;
    private int numberSelectors = 1;
    /**
     * In seconds; used as the read timeout while the first bytes of a blocking SSL connection are
     * read.
     */
    private int lookAheadTimeout = 30;
    private int timeout = 300;
    private boolean tcpNoDelay = true;
    private String muxAllowIPs;
    private boolean enableMuxAllow;
    private boolean disableHttp;
    private int sendBufferSize;
    private int receiveBufferSize;

    /**
     * A null value is treated the same as false everywhere it is read.
     */
    private Boolean sslEnabled = Boolean.FALSE;
    private String sslProtocol;
    private Integer securePort = 6889;
    private Integer mutualAuthPort = 6890;
    /**
     * Compared without regard to case: "true" requires a client certificate, "want" requests one,
     * and any other value asks for none.
     */
    private String needClientAuth = "false";
    private String keyStore;
    private String keyStoreType;
    private String keyStorePassword;
    private String keyPassword;
    private String trustStore;
    private String trustStoreType;
    private String trustStorePassword;
    private String serverCertificateKey;
    private String serverCertificateChain;
    private String trustCertificates;
    private String certRevocationList;
    private Integer crlReloadCheckInterval = 60;
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;

    /**
     * Held in concurrent collections because registration and routing can run on different
     * threads. Acceptors are tried in the order they were registered, and the first to accept
     * wins.
     */
    private Map<String, MuxProtocolHandler> handlers =
	new ConcurrentHashMap<String, MuxProtocolHandler>();
    private List<MuxAcceptor> acceptors = new CopyOnWriteArrayList<MuxAcceptor>();
    private volatile MuxAcceptor defaultAcceptor;

    private InetAddress bindAddress;
    private ListenerThread clearListener;
    private ListenerThread secureListener;
    private ListenerThread mutualAuthListener;
    private ReaderThread readerThread;
    private ConnectionDispatcher dispatcher;
    private ThreadPool handlerPool;
    /**
     * Incremented for a malformed MUX line, a denied or unknown protocol, a connection no acceptor
     * takes, and a protocol task the pool cannot run.
     */
    private AtomicLong refuseCount = new AtomicLong();

    private SSLServerSocketFactory ssf;
    private SSLSocketFactory csf;
    private TrustManagerFactory tmf;

    /**
     * Wakes listener threads waiting in allowConnect() when the server state changes.
     */
    private NotificationListener stateListener = new NotificationListener() {
	// Notifies on the Muxer's own monitor, so code waiting for a state change must wait on this
	// Muxer object.
	public void handleNotification(Notification n, Object handback) {
	    synchronized (Muxer.this) {
		Muxer.this.notifyAll();
	    }
	}
    };

    public Muxer() {
	super(SERVICE_NAME);
	muxer = this;
	// Publishes the default ports at construction, so the system properties exist before the
	// service starts.
	publishPorts();
    }

    /**
     * Returns the Muxer of this server, or null if none is configured.
     */
    public static Muxer getMuxer() {
	return muxer;
    }

    public static void closeSocket(Socket socket) {
	try {
	    socket.close();
	} catch (Exception ex) {
	    // ignore
	}
    }

    public static void closeSocketChannel(SocketChannel channel) {
	try {
	    channel.close();
	} catch (Exception ex) {
	    // ignore
	}
    }

    // ------------------------------------------------------------------------
    // Service

    protected void initService() throws Exception {
	if (servicePriority == null) {
	    servicePriority = "A";
	}
    }

    protected void startService() throws Exception {
	// Publishes again so that the properties reflect the attribute values in effect when listening
	// begins.
	publishPorts();
	// A null result means binding to all local addresses. A host name that cannot be resolved
	// throws here, before any listener is opened.
	bindAddress = resolveBindAddress();
	log.info(sm.get("muxer.listen", bindAddress == null ? "*" : address, String.valueOf(port)));

	// The pool, dispatcher and reader thread exist before any listener starts. Otherwise
	// acceptSocket and acceptSocketChannel would find them null and close every connection.
	handlerPool = ThreadPoolService.getThreadPool("MuxHandler");
	dispatcher = new ConnectionDispatcher(this);
	readerThread = new ReaderThread(this);
	readerThread.start();

	J2EEServer server = Config.getJ2EEServer();
	if (server instanceof NotificationBroadcaster) {
	    ((NotificationBroadcaster)server).addNotificationListener(stateListener, null, null);
	}

	ServerSocketChannel ssc = ServerSocketChannel.open();
	try {
	    ssc.socket().bind(new InetSocketAddress(bindAddress, port), backlog);
	} catch (IOException ex) {
	    // The channel is closed when the bind fails, so a failed start does not leave it open.
	    ssc.close();
	    throw ex;
	}
	clearListener = new NonBlockingListenerThread(this, "MuxListener", ssc);
	clearListener.start();

	// createSecureServerSocket builds the SSL factories on first use, so a bad key or trust setup
	// throws a RuntimeException here. At that point the clear listener is already running.
	if (sslEnabled != null && sslEnabled.booleanValue()) {
	    if (securePort != null && securePort.intValue() > 0) {
		// A separate mutual-auth port takes the client-auth requests, so the secure port
		// then asks for none.
		String clientAuth = separateMutualAuthPort() ? "false" : needClientAuth;
		log.info(sm.get("muxer.listen.secure", String.valueOf(securePort)));
		secureListener = new BlockingListenerThread(this, "MuxSecureListener",
		    createSecureServerSocket(securePort.intValue(), clientAuth));
		secureListener.start();
	    }
	    if (isNeedClientAuth() && separateMutualAuthPort()) {
		log.info(sm.get("muxer.listen.secure", String.valueOf(mutualAuthPort)));
		mutualAuthListener = new BlockingListenerThread(this, "MuxMutualAuthListener",
		    createSecureServerSocket(mutualAuthPort.intValue(), needClientAuth));
		mutualAuthListener.start();
	    }
	}
    }

    protected void stopService() throws Exception {
	// Listeners are shut down first so no new connections arrive, then the reader thread and
	// dispatcher that would take them.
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
	if (readerThread != null) {
	    readerThread.shutdown();
	    readerThread = null;
	}
	if (dispatcher != null) {
	    dispatcher.shutdown();
	    dispatcher = null;
	}
	J2EEServer server = Config.getJ2EEServer();
	if (server instanceof NotificationBroadcaster) {
	    // Removal fails if the listener was never added, for example when start failed earlier;
	    // that failure is ignored.
	    try {
		((NotificationBroadcaster)server).removeNotificationListener(stateListener);
	    } catch (Exception ex) {
		// not registered
	    }
	}
    }

    protected void destroyService() throws Exception {
	if (muxer == this) {
	    muxer = null;
	}
    }

    private boolean separateMutualAuthPort() {
	// Example: securePort 6889 with mutualAuthPort 6889, 0 or null gives false, while
	// mutualAuthPort 6890 gives true.
	return mutualAuthPort != null && mutualAuthPort.intValue() > 0
	    && !mutualAuthPort.equals(securePort);
    }

    private InetAddress resolveBindAddress() throws IOException {
	// Null, an empty string or "*" all mean the wildcard address. getByName throws an IOException
	// subtype for an unknown host.
	if (address == null || address.length() == 0 || address.equals("*")) {
	    return null;
	}
	return InetAddress.getByName(address);
    }

    /**
     * Sets the system properties muxer.port and muxer.securePort read by other parts.
     */
    private void publishPorts() {
	System.setProperty("muxer.port", String.valueOf(port));
	if (sslEnabled != null && sslEnabled.booleanValue() && securePort != null) {
	    System.setProperty("muxer.securePort", String.valueOf(securePort));
	} else {
	    // Cleared when SSL is off, so a value from an earlier setting does not linger.
	    System.clearProperty("muxer.securePort");
	}
    }

    // ------------------------------------------------------------------------
    // Accepting connections

    /**
     * Tells listener threads whether connections may be accepted: once the
     * server is running (always when there is no server, e.g. embedded tests).
     * Waiters on this object are notified when the server state changes.
     */
    public boolean allowConnect() {
	J2EEServer server = Config.getJ2EEServer();
	// 4 is the index of "running" in SERVER_STATES.
	return server == null || server.getState() == 4;
    }

    public void acceptSocket(final Socket socket) {
	// A positive delay from the server's connection limit reschedules the whole call, which checks
	// the limit again. A socket can therefore be deferred more than once. Example: a delay of 500
	// retries the call 500 ms later.
	long delay = checkConnectionLimit(socket);
	if (delay > 0) {
	    Config.getTimer().schedule(new Runnable() {
		public void run() {
		    acceptSocket(socket);
		}
	    }, delay, TimeUnit.MILLISECONDS);
	    return;
	}
	setSocketOptions(socket);
	// Read once into a local because stopService can null the field at any time. If the service
	// has stopped, the socket is closed instead.
	ConnectionDispatcher d = dispatcher;
	if (d != null) {
	    d.dispatch(socket);
	} else {
	    closeSocket(socket);
	}
    }

    public void acceptSocketChannel(final SocketChannel channel) {
	long delay = checkConnectionLimit(channel.socket());
	if (delay > 0) {
	    Config.getTimer().schedule(new Runnable() {
		public void run() {
		    acceptSocketChannel(channel);
		}
	    }, delay, TimeUnit.MILLISECONDS);
	    return;
	}
	setSocketOptions(channel.socket());
	// Same single read as with the dispatcher, for the same reason: a stopped service closes the
	// channel.
	ReaderThread r = readerThread;
	if (r != null) {
	    r.addChannel(channel);
	} else {
	    closeSocketChannel(channel);
	}
    }

    private long checkConnectionLimit(Socket socket) {
	J2EEServer server = Config.getJ2EEServer();
	// With no server there is no limit, so the delay is always 0.
	return server == null ? 0 : server.checkConnectionLimit(socket);
    }

    /**
     * A failure while setting options is only logged; the connection goes on with whatever options
     * took effect.
     */
    private void setSocketOptions(Socket socket) {
	try {
	    socket.setTcpNoDelay(tcpNoDelay);
	    if (sendBufferSize > 0) {
		socket.setSendBufferSize(sendBufferSize);
	    }
	    if (receiveBufferSize > 0) {
		socket.setReceiveBufferSize(receiveBufferSize);
	    }
	} catch (IOException ex) {
	    log.debug("Error occurred while setting socket options", ex);
	}
    }

    /**
     * Handles a connection accepted on a secure port (blocking I/O): reads the
     * first bytes, answers a MUX request and hands the socket to its target.
     */
    public void handleConnection(Socket socket) {
	try {
	    // The old timeout is saved and restored after routing, so lookAheadTimeout bounds only the
	    // look-ahead read. If routing throws, the catch below closes the socket instead.
	    int soTimeout = socket.getSoTimeout();
	    socket.setSoTimeout(lookAheadTimeout * 1000);
	    InputStream in = new BufferedInputStream(socket.getInputStream());
	    Route route = route(new StreamInputBuffer(in), socket);
	    socket.setSoTimeout(soTimeout);

	    if (route.reply != null) {
		OutputStream out = socket.getOutputStream();
		// The reply, such as "+OK" or an error line, is sent before the target gets the socket, so
		// the client reads it ahead of any target traffic.
		out.write(route.reply.getBytes("ISO-8859-1"));
		out.flush();
	    }
	    // The target must read the bytes after those the Muxer consumed.
	    Socket target = socket instanceof SSLSocket
		? new SSLLookAheadSocket((SSLSocket)socket, in) : socket;
	    if (route.acceptor != null) {
		route.acceptor.handleConnection(target);
	    } else if (route.handler != null) {
		route.handler.handleConnection(route.protocol, target);
	    } else {
		closeSocket(socket);
	    }
	} catch (Exception ex) {
	    // Any failure, including a look-ahead timeout, ends with the socket closed.
	    log.debug("Error occurred while handling connection", ex);
	    closeSocket(socket);
	}
    }

    /**
     * Picks the target of a connection accepted on the clear port (non-blocking
     * I/O). Returns null while more bytes are needed.
     */
    ConnectionHandler handleNIOConnection(final SocketAdaptor sock) {
	final Route route;
	try {
	    // route rewinds the buffer at its start, so each retry after an underflow parses again
	    // from byte zero with whatever has arrived so far.
	    route = route(sock.getInputBuffer(), sock);
	} catch (BufferUnderflowException ex) {
	    return null;
	} catch (IOException ex) {
	    log.debug("Error occurred while reading connection", ex);
	    closeSocket(sock);
	    return null;
	}

	// Stays null when route set no reply line, and is otherwise wrapped for the channel write.
	ByteBuffer reply = null;
	if (route.reply != null) {
	    try {
		reply = ByteBuffer.wrap(route.reply.getBytes("ISO-8859-1"));
	    } catch (IOException ex) {
		// ISO-8859-1 is always supported
	    }
	}
	// handle() runs once the reply is sent, with the channel back in blocking mode.
	return new ConnectionHandler(sock, reply) {
	    public void handle() throws IOException {
		// An acceptor runs on the calling thread, while a protocol handler is moved to the handler
		// pool, since it may block.
		if (route.acceptor != null) {
		    route.acceptor.handleConnection(sock);
		} else if (route.handler != null) {
		    dispatchProtocol(route.handler, route.protocol, sock);
		} else {
		    super.handle();
		}
	    }
	};
    }

    /**
     * Protocol handlers may block on the socket, so they run in the "MuxHandler" pool.
     */
    private void dispatchProtocol(final MuxProtocolHandler handler, final String protocol,
				  final Socket sock) {
	// Errors inside the handler are logged, and the socket is closed so it is not left open.
	Runnable task = new Runnable() {
	    public void run() {
		try {
		    handler.handleConnection(protocol, sock);
		} catch (Exception ex) {
		    log.debug("Error occurred while handling " + protocol + " connection", ex);
		    closeSocket(sock);
		}
	    }
	};
	ThreadPool pool = handlerPool;
	// run gets the wait in milliseconds; for example, a waitingClientTimeout of 30 allows 30000
	// ms. No pool, or a refusal within that time, counts the connection as refused and closes it.
	if (pool == null || !pool.run(task, waitingClientTimeout * 1000L)) {
	    refuseCount.incrementAndGet();
	    log.warning("connection dropped");
	    closeSocket(sock);
	}
    }

    /**
     * The target of a connection: a reply line to send first (may be null) and
     * the acceptor or protocol handler that takes the socket (both null: close).
     */
    private static class Route {
	/**
	 * A reply starting with "+" accepts the request and one starting with "-" refuses it; route
	 * fills the other fields only on success.
	 */
	String reply;
	MuxAcceptor acceptor;
	MuxProtocolHandler handler;
	String protocol;
    }

    /**
     * Reads the first bytes of a connection and picks its target. Throws
     * BufferUnderflowException when more bytes are needed.
     */
    private Route route(InputBuffer in, Socket socket) throws IOException {
	Route route = new Route();
	in.rewind();
	int i = 0;
	// Stops at the first mismatch. Example: "GET /" fails at i = 0, while "MUX ping" reaches i =
	// 4. On a channel, get() can throw BufferUnderflowException here when too few bytes have
	// arrived.
	while (i < MUX_PREFIX.length && in.get() == MUX_PREFIX[i]) {
	    i++;
	}
	if (i == MUX_PREFIX.length) {
	    // "MUX <protocol>\r\n"; the input then stays after the line end.
	    StringBuilder buf = new StringBuilder();
	    int c;
	    // Reads up to '\n' and drops every '\r'. Example: "MUX ping\r\n" yields "ping". End of
	    // stream, or a line longer than LOOKAHEAD_LIMIT, gives a bad-request reply with no target.
	    while ((c = in.get()) != '\n') {
		if (c == -1 || buf.length() > InputBuffer.LOOKAHEAD_LIMIT) {
		    route.reply = "-" + sm.get("muxer.bad.request") + "\r\n";
		    refuseCount.incrementAndGet();
		    return route;
		}
		if (c != '\r') {
		    buf.append((char)c);
		}
	    }
	    // The input is left just past '\n', so the protocol handler reads from the first byte
	    // after the MUX line.
	    routeProtocol(route, buf.toString().trim(), socket);
	    return route;
	}

	for (MuxAcceptor acceptor : acceptors) {
	    // Each acceptor sees the bytes from the start. The buffer is rewound again after a match,
	    // so the chosen acceptor's connection also begins at byte zero.
	    in.rewind();
	    if (acceptor.acceptConnection(in)) {
		in.rewind();
		route.acceptor = acceptor;
		return route;
	    }
	}
	in.rewind();
	MuxAcceptor def = defaultAcceptor;
	// disableHttp also turns off the default acceptor. With no default, the route has no target
	// and the connection is closed.
	if (def != null && !disableHttp) {
	    route.acceptor = def;
	} else {
	    refuseCount.incrementAndGet();
	}
	return route;
    }

    private void routeProtocol(Route route, String protocol, Socket socket) {
	MuxProtocolHandler handler = handlers.get(protocol);
	// The allow-list check comes before every other case, so a client that is not allowed cannot
	// even ping.
	if (enableMuxAllow && !isAllowed(socket.getInetAddress())) {
	    route.reply = "-" + sm.get("muxer.access.denied") + "\r\n";
	} else if (protocol.equals("ping")) {
	    // A ping gets this reply but no target, and it is answered whether or not a "ping" handler
	    // is registered.
	    route.reply = "+OK\r\nAddress: " + getHost() + "\r\nState: " + getServerState() + "\r\n";
	    return;
	} else if (handler == null || (disableHttp && protocol.equals("http"))) {
	    route.reply = "-" + sm.get("muxer.unknown.protocol", protocol) + "\r\n";
	} else {
	    route.reply = "+OK\r\n";
	    route.handler = handler;
	    route.protocol = protocol;
	    return;
	}
	// Reached only by the denied and unknown-protocol branches; the other two return first.
	refuseCount.incrementAndGet();
    }

    private boolean isAllowed(InetAddress addr) {
	if (muxAllowIPs == null || addr == null) {
	    // With the allow check on and no list configured, every client is refused.
	    return false;
	}
	String ip = addr.getHostAddress();
	// The list is split on commas and each trimmed entry must equal the client's textual address
	// exactly, so there is no range or pattern matching.
	for (String s : muxAllowIPs.split(",")) {
	    if (s.trim().equals(ip)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * The server state word of the ping reply: stopped, starting, stopping or running.
     */
    private String getServerState() {
	J2EEServer server = Config.getJ2EEServer();
	if (server == null) {
	    // Without a server, this service's own state string is used in lower case.
	    return getStateString().toLowerCase();
	}
	int s = server.getState();
	// Example: state 4 gives "running", while 0 or 7 gives "unknown".
	return s > 0 && s < SERVER_STATES.length ? SERVER_STATES[s] : SERVER_STATES[0];
    }

    // ------------------------------------------------------------------------
    // Registration of targets

    public void registerProtocolHandler(String protocol, MuxProtocolHandler handler) {
	// Registering a protocol again replaces the earlier handler for it.
	handlers.put(protocol, handler);
    }

    public void unregisterProtocolHandler(String protocol) {
	handlers.remove(protocol);
    }

    public void registerMuxAcceptor(MuxAcceptor acceptor) {
	acceptors.add(acceptor);
    }

    public void unregisterMuxAcceptor(MuxAcceptor acceptor) {
	acceptors.remove(acceptor);
    }

    public void registerDefaultMuxAcceptor(MuxAcceptor acceptor) {
	defaultAcceptor = acceptor;
    }

    public void unregisterDefaultMuxAcceptor(MuxAcceptor acceptor) {
	// The default is cleared only if the caller's acceptor is still the current one, so an old
	// unregister cannot remove a newer default.
	if (defaultAcceptor == acceptor) {
	    defaultAcceptor = null;
	}
    }

    // ------------------------------------------------------------------------
    // Addresses and statistics

    /**
     * The address listened on, or null for all local addresses.
     */
    public InetAddress getBindAddress() {
	// In state 1 the address resolved at start is returned; in any other state the configured
	// address is resolved now, and a failure yields null.
	if (getState() == 1) {
	    return bindAddress;
	}
	try {
	    return resolveBindAddress();
	} catch (IOException ex) {
	    return null;
	}
    }

    /**
     * The host clients use to reach this server: the configured address, or
     * the local host address when listening on all addresses.
     */
    public String getHost() {
	InetAddress addr = getBindAddress();
	if (addr != null) {
	    return addr.getHostAddress();
	}
	try {
	    return InetAddress.getLocalHost().getHostAddress();
	} catch (IOException ex) {
	    // Falls back to the loopback address when the local host name cannot be resolved.
	    return InetAddress.getLoopbackAddress().getHostAddress();
	}
    }

    public Endpoint getEndpoint() {
	return new Endpoint(getHost(), port);
    }

    /**
     * Number of connections closed without reaching a target.
     */
    public long getRefuseCount() {
	return refuseCount.get();
    }

    // ------------------------------------------------------------------------
    // SSL

    public boolean isNeedClientAuth() {
	// "want" counts here too, so a mutual-auth listener is opened for both "true" and "want".
	return "want".equalsIgnoreCase(needClientAuth) || "true".equalsIgnoreCase(needClientAuth);
    }

    public SSLServerSocketFactory getSSLServerSocketFactory() {
	initSSL();
	return ssf;
    }

    public SSLSocketFactory getSSLSocketFactory() {
	initSSL();
	return csf;
    }

    public synchronized TrustManagerFactory getTrustManagerFactory() {
	// Built once and cached, and synchronized so that concurrent callers share one factory. Trust
	// comes from the trustStore file, otherwise from trustCertificates loaded into an empty
	// in-memory store, otherwise from a null store, which gives the factory's default trust.
	if (tmf == null) {
	    try {
		String alg = isEmpty(trustManagerFactoryAlgorithm)
		    ? TrustManagerFactory.getDefaultAlgorithm() : trustManagerFactoryAlgorithm;
		KeyStore ts = null;
		if (!isEmpty(trustStore)) {
		    ts = KeyStore.getInstance(isEmpty(trustStoreType) ? KeyStore.getDefaultType() : trustStoreType);
		    InputStream in = new FileInputStream(Config.getFile(trustStore));
		    try {
			ts.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
		    } finally {
			in.close();
		    }
		} else if (trustCertificates != null) {
		    ts = KeyStore.getInstance(isEmpty(trustStoreType) ? KeyStore.getDefaultType() : trustStoreType);
		    ts.load(null, null);
		    SSLCertificateSupporter.initTruststore(ts, trustCertificates);
		}
		TrustManagerFactory f = TrustManagerFactory.getInstance(alg);
		if (certRevocationList == null) {
		    f.init(ts);
		} else {
		    // With a revocation list configured, that list, the store and the reload interval are
		    // handed to SSLCertificateSupporter to build the parameters.
		    f.init(new CertPathTrustManagerParameters(SSLCertificateSupporter.getParameters(
			alg, certRevocationList, ts, crlReloadCheckInterval.intValue())));
		}
		tmf = f;
	    } catch (Exception ex) {
		// tmf stays null after a failure, so the next call tries again from scratch.
		log.debug(sm.get("muxer.ssl.init.failed", ex.toString()), ex);
		throw new RuntimeException(sm.get("muxer.ssl.init.failed", ex.toString()));
	    }
	}
	return tmf;
    }

    private synchronized void initSSL() {
	// ssf is assigned only after everything below succeeds, so a failed attempt leaves it null and
	// a later call retries.
	if (ssf != null) {
	    return;
	}
	// PEM mode needs both the key and the chain. Without PEM, a key store path and a key password
	// are both required.
	boolean pem = serverCertificateKey != null && serverCertificateChain != null;
	if (!pem) {
	    if (isEmpty(keyStore)) {
		throw new RuntimeException(sm.get("muxer.ssl.no.key.store"));
	    }
	    if (keyPassword == null) {
		throw new RuntimeException(sm.get("muxer.ssl.no.key.pass"));
	    }
	}
	try {
	    KeyStore ks = KeyStore.getInstance(isEmpty(keyStoreType) ? KeyStore.getDefaultType() : keyStoreType);
	    char[] passwd;
	    // The key store file is used whenever a path and key password are set, even if PEM values
	    // are also configured.
	    if (!isEmpty(keyStore) && keyPassword != null) {
		// The store password defaults to the key password.
		String storePass = keyStorePassword != null ? keyStorePassword : keyPassword;
		InputStream in = new FileInputStream(Config.getFile(keyStore));
		try {
		    ks.load(in, storePass.toCharArray());
		} finally {
		    in.close();
		}
		passwd = keyPassword.toCharArray();
	    } else {
		// PEM key and certificate chain go into an in-memory store.
		passwd = (keyPassword != null ? keyPassword : "changeit").toCharArray();
		ks.load(null, passwd);
		SSLCertificateSupporter.initKeystore(ks, passwd, serverCertificateKey, serverCertificateChain);
	    }
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(isEmpty(keyManagerFactoryAlgorithm)
		? KeyManagerFactory.getDefaultAlgorithm() : keyManagerFactoryAlgorithm);
	    kmf.init(ks, passwd);

	    SSLContext context = SSLContext.getInstance(getSSLProtocol());
	    // Trust managers come from the shared getTrustManagerFactory. The null SecureRandom makes
	    // JSSE use its default source.
	    context.init(kmf.getKeyManagers(), getTrustManagerFactory().getTrustManagers(), null);
	    csf = context.getSocketFactory();
	    ssf = context.getServerSocketFactory();
	} catch (RuntimeException ex) {
	    // RuntimeExceptions, including those thrown by getTrustManagerFactory, are rethrown
	    // unchanged rather than wrapped again.
	    throw ex;
	} catch (Exception ex) {
	    log.debug(sm.get("muxer.ssl.init.failed", ex.toString()), ex);
	    throw new RuntimeException(sm.get("muxer.ssl.init.failed", ex.toString()));
	}
    }

    private ServerSocket createSecureServerSocket(int port, String clientAuth) throws IOException {
	// Bound to bindAddress, where null means all addresses. A clientAuth value other than "true"
	// or "want" leaves the socket's default.
	SSLServerSocket server = (SSLServerSocket)getSSLServerSocketFactory()
	    .createServerSocket(port, backlog, bindAddress);
	if ("true".equalsIgnoreCase(clientAuth)) {
	    server.setNeedClientAuth(true);
	} else if ("want".equalsIgnoreCase(clientAuth)) {
	    server.setWantClientAuth(true);
	}
	return server;
    }

    private static boolean isEmpty(String s) {
	return s == null || s.length() == 0;
    }

    // ------------------------------------------------------------------------
    // Attributes

    public String getAddress() {
	return address;
    }

    public void setAddress(String newValue) {
	String oldValue = address;
	address = newValue;
	// Every setter here sends an attribute-change notification carrying the old and new values.
	// Listeners are opened only in startService, so a changed address or port takes effect on the
	// next start.
	sendAttributeChangeNotification("Address", "java.lang.String", oldValue, newValue);
    }

    public int getPort() {
	return port;
    }

    public void setPort(int newValue) {
	int oldValue = port;
	port = newValue;
	// Republishes the muxer.port property at once, even though a running listener stays on the old
	// port.
	publishPorts();
	sendAttributeChangeNotification("Port", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getBacklog() {
	return backlog;
    }

    public void setBacklog(int newValue) {
	int oldValue = backlog;
	backlog = newValue;
	sendAttributeChangeNotification("Backlog", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxWaitingClients() {
	return maxWaitingClients;
    }

    public void setMaxWaitingClients(int newValue) {
	int oldValue = maxWaitingClients;
	maxWaitingClients = newValue;
	sendAttributeChangeNotification("MaxWaitingClients", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getWaitingClientTimeout() {
	return waitingClientTimeout;
    }

    public void setWaitingClientTimeout(int newValue) {
	int oldValue = waitingClientTimeout;
	waitingClientTimeout = newValue;
	sendAttributeChangeNotification("WaitingClientTimeout", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getNumberSelectors() {
	return numberSelectors;
    }

    public void setNumberSelectors(int newValue) {
	int oldValue = numberSelectors;
	numberSelectors = newValue;
	sendAttributeChangeNotification("NumberSelectors", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getLookAheadTimeout() {
	return lookAheadTimeout;
    }

    public void setLookAheadTimeout(int newValue) {
	int oldValue = lookAheadTimeout;
	lookAheadTimeout = newValue;
	sendAttributeChangeNotification("LookAheadTimeout", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getTimeout() {
	return timeout;
    }

    public void setTimeout(int newValue) {
	int oldValue = timeout;
	timeout = newValue;
	sendAttributeChangeNotification("Timeout", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public boolean getTCPNoDelay() {
	return tcpNoDelay;
    }

    public void setTCPNoDelay(boolean newValue) {
	boolean oldValue = tcpNoDelay;
	tcpNoDelay = newValue;
	sendAttributeChangeNotification("TCPNoDelay", "java.lang.Boolean",
	    Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    public String getMuxAllowIPs() {
	return muxAllowIPs;
    }

    public void setMuxAllowIPs(String newValue) {
	String oldValue = muxAllowIPs;
	muxAllowIPs = newValue;
	sendAttributeChangeNotification("MuxAllowIPs", "java.lang.String", oldValue, newValue);
    }

    public boolean isEnableMuxAllow() {
	return enableMuxAllow;
    }

    public void setEnableMuxAllow(boolean newValue) {
	boolean oldValue = enableMuxAllow;
	enableMuxAllow = newValue;
	sendAttributeChangeNotification("EnableMuxAllow", "java.lang.Boolean",
	    Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    public boolean isDisableHttp() {
	return disableHttp;
    }

    public void setDisableHttp(boolean newValue) {
	boolean oldValue = disableHttp;
	disableHttp = newValue;
	sendAttributeChangeNotification("DisableHttp", "java.lang.Boolean",
	    Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    public int getSendBufferSize() {
	return sendBufferSize;
    }

    public void setSendBufferSize(int newValue) {
	int oldValue = sendBufferSize;
	sendBufferSize = newValue;
	sendAttributeChangeNotification("SendBufferSize", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    public int getReceiveBufferSize() {
	return receiveBufferSize;
    }

    public void setReceiveBufferSize(int newValue) {
	int oldValue = receiveBufferSize;
	receiveBufferSize = newValue;
	sendAttributeChangeNotification("ReceiveBufferSize", "java.lang.Integer",
	    new Integer(oldValue), new Integer(newValue));
    }

    // SSLEnable

    public Boolean isSSLEnabled() {
	return sslEnabled;
    }

    public void setSSLEnabled(Boolean newValue) {
	Boolean oldValue = sslEnabled;
	sslEnabled = newValue;
	// publishPorts adds or removes muxer.securePort to match the new SSL flag.
	publishPorts();
	sendAttributeChangeNotification("SSLEnabled", "java.lang.Boolean", oldValue, newValue);
    }

    public String getSSLProtocol() {
	// A null protocol falls back to the DEFAULT_SSL_PROTOCOL constant when the factories are
	// built.
	return sslProtocol == null ? DEFAULT_SSL_PROTOCOL : sslProtocol;
    }

    public void setSSLProtocol(String newValue) {
	String oldValue = sslProtocol;
	sslProtocol = newValue;
	sendAttributeChangeNotification("SSLProtocol", "java.lang.String", oldValue, newValue);
    }

    public Integer getSecurePort() {
	return securePort;
    }

    public void setSecurePort(Integer newValue) {
	Integer oldValue = securePort;
	securePort = newValue;
	publishPorts();
	sendAttributeChangeNotification("SecurePort", "java.lang.Integer", oldValue, newValue);
    }

    public String getNeedClientAuth() {
	return needClientAuth;
    }

    public void setNeedClientAuth(String newValue) {
	String oldValue = needClientAuth;
	needClientAuth = newValue;
	sendAttributeChangeNotification("NeedClientAuth", "java.lang.String", oldValue, newValue);
    }

    public Integer getMutualAuthPort() {
	return mutualAuthPort;
    }

    public void setMutualAuthPort(Integer newValue) {
	Integer oldValue = mutualAuthPort;
	mutualAuthPort = newValue;
	sendAttributeChangeNotification("MutualAuthPort", "java.lang.Integer", oldValue, newValue);
    }

    public String getKeyStore() {
	return keyStore;
    }

    public void setKeyStore(String newValue) {
	String oldValue = keyStore;
	keyStore = newValue;
	// Once initSSL has built the factories it returns early, so key store changes made after that
	// are not used.
	sendAttributeChangeNotification("KeyStore", "java.lang.String", oldValue, newValue);
    }

    public String getKeyStoreType() {
	return keyStoreType;
    }

    public void setKeyStoreType(String newValue) {
	String oldValue = keyStoreType;
	keyStoreType = newValue;
	sendAttributeChangeNotification("KeyStoreType", "java.lang.String", oldValue, newValue);
    }

    public String getKeyStorePassword() {
	return keyStorePassword;
    }

    public void setKeyStorePassword(String newValue) {
	String oldValue = keyStorePassword;
	keyStorePassword = newValue;
	sendAttributeChangeNotification("KeyStorePassword", "java.lang.String", oldValue, newValue);
    }

    public String getKeyPassword() {
	return keyPassword;
    }

    public void setKeyPassword(String newValue) {
	String oldValue = keyPassword;
	keyPassword = newValue;
	sendAttributeChangeNotification("KeyPassword", "java.lang.String", oldValue, newValue);
    }

    public String getTrustStore() {
	return trustStore;
    }

    public void setTrustStore(String newValue) {
	String oldValue = trustStore;
	trustStore = newValue;
	sendAttributeChangeNotification("TrustStore", "java.lang.String", oldValue, newValue);
    }

    public String getTrustStoreType() {
	return trustStoreType;
    }

    public void setTrustStoreType(String newValue) {
	String oldValue = trustStoreType;
	trustStoreType = newValue;
	sendAttributeChangeNotification("TrustStoreType", "java.lang.String", oldValue, newValue);
    }

    public String getTrustStorePassword() {
	return trustStorePassword;
    }

    public void setTrustStorePassword(String newValue) {
	String oldValue = trustStorePassword;
	trustStorePassword = newValue;
	sendAttributeChangeNotification("TrustStorePassword", "java.lang.String", oldValue, newValue);
    }

    public String getServerCertificateKey() {
	return serverCertificateKey;
    }

    public void setServerCertificateKey(String newValue) {
	String oldValue = serverCertificateKey;
	serverCertificateKey = newValue;
	sendAttributeChangeNotification("ServerCertificateKey", "java.lang.String", oldValue, newValue);
    }

    public String getServerCertificateChain() {
	return serverCertificateChain;
    }

    public void setServerCertificateChain(String newValue) {
	String oldValue = serverCertificateChain;
	serverCertificateChain = newValue;
	sendAttributeChangeNotification("ServerCertificateChain", "java.lang.String", oldValue, newValue);
    }

    public String getTrustCertificates() {
	return trustCertificates;
    }

    public void setTrustCertificates(String newValue) {
	String oldValue = trustCertificates;
	trustCertificates = newValue;
	sendAttributeChangeNotification("TrustCertificates", "java.lang.String", oldValue, newValue);
    }

    public String getCertRevocationList() {
	return certRevocationList;
    }

    public void setCertRevocationList(String newValue) {
	String oldValue = certRevocationList;
	// The trust manager factory is cached in tmf, so revocation settings changed after it is built
	// are not applied.
	certRevocationList = newValue;
	sendAttributeChangeNotification("CertRevocationList", "java.lang.String", oldValue, newValue);
    }

    public Integer getCRLReloadCheckInterval() {
	return crlReloadCheckInterval;
    }

    public void setCRLReloadCheckInterval(Integer newValue) {
	Integer oldValue = crlReloadCheckInterval;
	crlReloadCheckInterval = newValue;
	sendAttributeChangeNotification("CRLReloadCheckInterval", "java.lang.Integer", oldValue, newValue);
    }

    public String getKeyManagerFactoryAlgorithm() {
	return keyManagerFactoryAlgorithm;
    }

    public void setKeyManagerFactoryAlgorithm(String newValue) {
	String oldValue = keyManagerFactoryAlgorithm;
	keyManagerFactoryAlgorithm = newValue;
	sendAttributeChangeNotification("KeyManagerFactoryAlgorithm", "java.lang.String", oldValue, newValue);
    }

    public String getTrustManagerFactoryAlgorithm() {
	return trustManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String newValue) {
	String oldValue = trustManagerFactoryAlgorithm;
	trustManagerFactoryAlgorithm = newValue;
	sendAttributeChangeNotification("TrustManagerFactoryAlgorithm", "java.lang.String", oldValue, newValue);
    }
}

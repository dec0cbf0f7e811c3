package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.web.container.AsyncContextImpl;
import com.fensalor.web.container.AsyncResponseCompletionCallback;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.http.tcp.NioConnection;
import com.fensalor.web.http.tcp.TCPConnection;
import com.fensalor.web.upgraded.UpgradedConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;

/**
 * Serves the requests of one connection on a pool thread: takes each request, decodes its URI,
 * lets service() answer it, completes the response and hands the connection back (keep-alive)
 * or closes it. A request turned asynchronous is completed later through the response's
 * completion callback.
 */
public abstract class ConnectionHandler implements Runnable {

    private static final Logger log = Logger.getLogger("web.ConnectionHandler");

    protected ConnectionManager manager;
    protected Connection con;

    /** The charset request URIs are decoded with; null means UTF-8. */
    protected String encoding;

    public ConnectionHandler(ConnectionManager manager, Connection con) {
        this.manager = manager;
        this.con = con;
        // Without a server config, encoding stays null and URIs decode as UTF-8.
        ServerConfig conf = manager.getServerConfig();
        if (conf != null) {
            encoding = conf.getURIEncoding();
        }
    }

    /**
     * Answers one request.
     */
    protected abstract void service(HttpProtocol http) throws IOException;

    public void run() {
        try {
            boolean keepAlive;
            do {
                // The keep-alive timeout is multiplied by 1000 to give milliseconds, e.g. 15
                // becomes 15000.
                HttpProtocol http = con.getNextRequest(manager.getKeepAliveTimeout() * 1000);
                // Null means no further request came, so the connection is closed.
                if (http == null) {
                    closeConnection();
                    return;
                }
                if (!process(http)) {
                    return; // asynchronous or upgraded: the connection is no longer ours
                }
                keepAlive = endRequest(http);
            } while (con.releaseRequest(keepAlive));
            // When releaseRequest returns false with keepAlive true, the connection waits for
            // input and stays open. The handler check keeps this thread from closing a connection
            // another handler now owns.
            if (!keepAlive && con.getConnectionHandler() == this) {
                closeConnection();
            }
        } catch (HttpParserException ex) {
            // A request that fails to parse while being read gets its error response, and then the
            // connection is always closed.
            processHttpParserException(ex, con);
            closeConnection();
        } catch (IOException ex) {
            if (log.isDebugable()) {
                log.debug("Connection closed: " + con, ex);
            }
            closeConnection();
        } catch (Throwable t) {
            log.error("Error while serving " + con, t);
            closeConnection();
        }
    }

    /**
     * Runs service() for a request. Returns false when the request went asynchronous or the
     * connection was upgraded.
     */
    private boolean process(HttpProtocol http) throws IOException {
        Request request = http.request;
        Response response = http.response;
        // Cleared in the finally block, so the pool thread carries no request into its next task.
        AbstractConnection.setCurrentRequest(request);
        try {
            try {
                // A URI that cannot be decoded is answered at once. Returning true still lets
                // endRequest book it and decide on keep-alive.
                http.decodeURI(encoding);
            } catch (HttpParserException ex) {
                http.sendParserError(ex.status);
                return true;
            }
            response.setStartTimeMillis(System.currentTimeMillis());
            try {
                service(http);
            } catch (RuntimeException ex) {
                log.error("Error while serving " + http.requestURI(), ex);
                // A committed response cannot take a new status, so only the log records the
                // failure. IOExceptions are not caught here and end the connection in run().
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
            // Upgrade is checked before async, and only TCP connections can be upgraded.
            if (con.getHttpUpgradeHandler() != null && con instanceof TCPConnection) {
                upgrade(http);
                return false;
            }
            if (con.isAsync()) {
                startAsync(http);
                return false;
            }
            // The result is ignored: when no file can be sent, the response closes as usual.
            con.prepareSendFile();
            response.close();
            return true;
        } finally {
            AbstractConnection.setCurrentRequest(null);
        }
    }

    /**
     * Books the finished request and tells whether the connection may serve another one.
     */
    private boolean endRequest(HttpProtocol http) {
        // The time is set only if none was recorded (negative). E.g. startTime 1000 and now 1250
        // give 250 ms.
        if (http.startTime > 0 && http.getResponseTime() < 0) {
            http.setResponseTime(System.currentTimeMillis() - http.startTime);
        }
        manager.logRequest(http);
        HttpOutputStream out = http.getHttpOutputStream();
        manager.updateRequestStatistics((int) out.getBytesSent());
        con.incrementProcessedCount();
        // finishRequest() runs only when keep-alive is wanted and output had no error.
        return http.keepAlive && !out.hasError() && http.finishRequest();
    }

    /**
     * Leaves an asynchronous request to its AsyncContext; the response callback finishes the
     * request when the context completes.
     */
    private void startAsync(final HttpProtocol http) {
        final Request request = http.request;
        AsyncContextImpl ac = (AsyncContextImpl) request.getAsyncContextAnyway();
        // The callback is installed even when there is no async context, so closing the response
        // still finishes the request.
        http.response.setAsyncResponseCompletionCallback(new AsyncResponseCompletionCallback() {
            public void closeResponse() throws IOException {
                http.response.close();
                boolean keepAlive = endRequest(http);
                // Cleared before releaseRequest so the next request on this connection is served
                // synchronously.
                con.setAsync(false);
                if (!keepAlive) {
                    throw new AsyncNonKeepaliveException();
                }
                // Requeued only when the next request can be served at once; otherwise the
                // connection waits for input.
                if (con.releaseRequest(true)) {
                    manager.handleConnection(con);
                }
            }
        });
        if (ac == null) {
            return;
        }
        ac.setConnectionHandler(this);
        ac.setReturnedToContainer(true);
        if (!ac.isCompleted()) {
            // Completes when completion was requested, or when async mode ended with no dispatch
            // pending.
            if (ac.hasRequestedForComplete() || (!request.isAsyncStarted() && !ac.hasRequestedForDispatch())) {
                ac.complete();
            } else {
                // The timer starts only for requests that are still asynchronous.
                ac.initAsyncTimer();
                if (ac.hasRequestedForDispatch()) {
                    ac.doDispatch();
                }
            }
        }
    }

    /**
     * Sends the (101) response head and gives the connection to the upgrade handler.
     */
    private void upgrade(HttpProtocol http) throws IOException {
        // Flushed so the 101 head reaches the client before the handler takes over the streams.
        http.response.flushBuffer();
        HttpUpgradeHandler handler = con.getHttpUpgradeHandler();
        UpgradedConnection uc = new UpgradedConnection((TCPConnection) con, http);
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        ClassLoader app = con.getApplicationClassLoader();
        try {
            // The application loader lets init see application classes. The finally block restores
            // the pool thread's own loader.
            if (app != null) t.setContextClassLoader(app);
            handler.init(uc);
        } finally {
            t.setContextClassLoader(old);
        }
    }

    public void closeConnection() {
        ConnectionManager.closeConnection(con);
    }

    /**
     * Answers a request that could not be parsed (400, 414, ...) when the protocol object is
     * known; the caller closes the connection.
     */
    public static void processHttpParserException(HttpParserException ex, Connection con) {
        if (log.isDebugable()) {
            log.debug("Bad request on " + con + ": " + ex.getMessage());
        }
        HttpProtocol http = ex.request;
        if (http == null) {
            // Without a protocol object there is nothing to answer with; the caller just closes.
            return;
        }
        try {
            http.sendParserError(ex.status);
            drain(con);
        } catch (Throwable t) {
            if (log.isDebugable()) {
                log.debug("Unable to send the error response", t);
            }
        }
    }

    /**
     * Ends the output side and reads away (briefly) what the client still sends, so closing
     * does not reset the connection before the client has read the error response.
     */
    private static void drain(Connection con) throws IOException {
        if (con instanceof NioConnection) {
            NioConnection nc = (NioConnection) con;
            nc.getChannel().socket().shutdownOutput();
            ByteBuffer bb = ByteBuffer.allocate(8192);
            // Bounded: at most 16 reads of 8192 bytes with 200 ms waits, so about 128 KiB and 3.2
            // s at worst.
            for (int i = 0; i < 16; i++) {
                bb.clear();
                // Stops when readSocket returns zero or less.
                if (nc.readSocket(bb, 200, true) <= 0) break;
            }
        } else if (con instanceof TCPConnection) {
            Socket s = ((TCPConnection) con).getSocket();
            s.shutdownOutput();
            s.setSoTimeout(200);
            InputStream in = s.getInputStream();
            byte[] b = new byte[8192];
            for (int i = 0; i < 16; i++) {
                // Ends at end of stream. A read timeout throws SocketTimeoutException, which the
                // caller catches and logs.
                if (in.read(b) < 0) break;
            }
        }
    }
}

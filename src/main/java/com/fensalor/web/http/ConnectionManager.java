/*
 * Tracks HTTP connection state and dispatches each connection to a shared "HTTPHandler" thread
 * pool. start() applies the settings from the overridable getServerConfig hook, which returns null
 * by default and so keeps the field defaults; it may also create an HttpLogger, and then it starts
 * the pool. handleConnection reuses or creates a handler through the subclass factory
 * newConnectionHandler and submits it to the pool. The connection is refused and closed if the
 * manager is stopped or the pool does not accept the handler in time. Handler threads share
 * counters for connections, peak connections, hits, bytes and refusals through atomic fields, and
 * stop() flushes and shuts down the logger before stopping the pool.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;
import com.fensalor.web.http.tcp.NioConnection;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ConnectionManager {
    private boolean keepAlive = true;
    private int keepAliveTimeout = 15;
    private int maxKeepAliveRequests = 100;
    private int maxWaitingClients = 500;
    /**
     * Seconds a connection may wait for a free pool thread; handleConnection multiplies it by 1000
     * for the pool, so 5 becomes 5000.
     */
    private long waitingClientTimeout = 5;
    /**
     * A negative value removes the limit in canKeepAlive.
     */
    private int maxKeepAliveConnections = 300;

    private volatile AtomicInteger connectionCount =
        new AtomicInteger(0);

    /**
     * Highest connectionCount seen since the last resetStatistics, raised by
     * incrementConnectionCount.
     */
    private volatile int maxConnectionCount = 0;

    private volatile AtomicInteger hitCount =
        new AtomicInteger(0);
    
    private volatile AtomicInteger bytesTransfered = 
        new AtomicInteger(0);
    
    private volatile int keepAliveConnections;

    private final AtomicLong refuseCount = new AtomicLong();

    private ThreadPool threadPool;
    private HttpLogger httpLogger;
    private boolean stopped;

    private Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    protected ServerConfig getServerConfig() {
        return null;
    }

    public void start() {
        ServerConfig conf = getServerConfig();
        if (conf != null) configure(conf);
        stopped = false;
        // The pool is looked up by name on each start rather than kept from construction.
        threadPool = ThreadPoolService.getThreadPool("HTTPHandler");
        threadPool.start();
    }

    public void stop() {
        if (httpLogger != null) {
            httpLogger.flush();
            httpLogger.shutdown();
            httpLogger = null;
        }

        stopped = true;
        threadPool.stop();
    }

    private void configure(ServerConfig conf) {
        keepAlive = conf.getKeepAlive();
        keepAliveTimeout = conf.getKeepAliveTimeout();
        maxKeepAliveRequests = conf.getMaxKeepAliveRequests();
        maxKeepAliveConnections = conf.getMaxKeepAliveConnections();
        maxWaitingClients = conf.getMaxWaitingClients();
        waitingClientTimeout = conf.getWaitingClientTimeout();

        if (conf.getEnableLog()) {
            String fname = conf.getLogFileName();
            int limit = conf.getLogFileLimit();
            int count = conf.getLogFileCount();
            String handler = conf.getLogHandler();
            String format = conf.getLogFormat();
            try {
                httpLogger = new HttpLogger(handler, format, fname, limit, count);
                httpLogger.startup();
            } catch (Exception e) {
                System.err.println("Unable to initialize http logger");
                e.printStackTrace();
                httpLogger = null;
            }
        }
    }

    /**
     * Records the access log entry of a request.
     */
    void logRequest(HttpProtocol request) {
        if (this.httpLogger != null) {
            this.httpLogger.log(request.getLogRecord());
        }
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public int getMaxKeepAliveRequests() {
        return maxKeepAliveRequests;
    }

    public int getConnectionCount() {
        return connectionCount.get();
    }

    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public long getRefuseCount() {
        return refuseCount.get();
    }

    public long getBytesTransfered() {
        return bytesTransfered.get();
    }

    public void resetStatistics() {
        maxConnectionCount = 0;
        hitCount.set(0);
        bytesTransfered.set(0);
    }

    public void incrementConnectionCount() {
        // Example: if the count goes from 4 to 5 while the peak is 4, the peak becomes 5.
        int n = connectionCount.incrementAndGet();
        if (n > maxConnectionCount)
            maxConnectionCount = n;
    }

    public void decrementConnectionCount() {
        int n = connectionCount.decrementAndGet();
        // Clamps the count to zero when decrements outnumber increments, so later reads never see
        // a negative count.
        if (n < 0) {
            connectionCount.set(0);
        }
    }

    boolean canKeepAlive() {
        // With the default of 300, keep-alive stays allowed while 300 or fewer connections are
        // open.
        if (maxKeepAliveConnections < 0) return true;
        return getConnectionCount() <= maxKeepAliveConnections;
    }

    void updateRequestStatistics(int bytesSent) {
        hitCount.incrementAndGet();
        bytesTransfered.addAndGet(bytesSent);
    }

    public void handleConnection(Connection con) {
        if (stopped) {
            refuseCount.incrementAndGet();
            closeConnection(con);
            return;
        }

        ConnectionHandler handler =
            con.getConnectionHandler();
        // A handler is created once per connection and stored on it, so later calls for the same
        // connection reuse it.
        if (handler == null) {
            handler = newConnectionHandler(con);
            con.setConnectionHandler(handler);
        }

        // run returns false when the handler cannot be queued within the timeout; the connection
        // is then counted as refused and closed.
        if (!threadPool.run(handler, waitingClientTimeout*1000)){
            logger.warning("HTTP connection dropped");
            refuseCount.incrementAndGet();
            closeConnection(con);
        }
    }

    protected abstract ConnectionHandler newConnectionHandler(Connection con);

    static void closeConnection(Connection con) {
        try {
            // NIO connections are aborted instead of closed, and any exception is swallowed so the
            // refusal paths never throw.
            if (con instanceof NioConnection) {
                ((NioConnection)con).abort();
            } else if (con instanceof NIOConnection) {
                ((NIOConnection)con).abort();
            } else {
                con.close();
            }
        } catch (Exception e) {}
    }
}

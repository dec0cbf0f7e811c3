/*
 * Holds the state that connection classes share: the endpoint and its server's connection manager,
 * the number of requests served, the handler, the async flag, the servlet non-blocking I/O
 * listeners and readiness flags, the upgrade handler and the application class loader. init binds
 * the connection and adds one to the manager's connection count, and recycle takes that one away
 * and resets the per-connection state. The endpoint is the one field recycle leaves in place.
 * Pooled connections go through init again before reuse.
 */
package com.fensalor.web.http;

import com.fensalor.web.container.Request;

import javax.servlet.ReadListener;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpUpgradeHandler;

/**
 * Common state of connections. A connection counts as open in the server's connection manager
 * from init until recycle. The request being served on a thread is kept in a thread local.
 */
public abstract class AbstractConnection implements Connection {

    /**
     * Static, so every connection shares one ThreadLocal, but each pool thread sees only its own
     * request; ConnectionHandler.process sets it before service and clears it in a finally block.
     */
    private static final ThreadLocal<Request> currentRequest = new ThreadLocal<Request>();

    protected Endpoint endpoint;
    protected ConnectionManager manager;

    private int processedCount;
    /**
     * The volatile fields are written and read from different threads, for example when an async
     * request completes on another thread.
     */
    private volatile ConnectionHandler connectionHandler;
    private volatile boolean async;
    private ReadListener readListener;
    private WriteListener writeListener;
    private volatile boolean readReady;
    private volatile boolean readFinished;
    /**
     * Writing counts as possible until told otherwise; recycle restores this same starting value.
     */
    private volatile boolean writeReady = true;
    private HttpUpgradeHandler upgradeHandler;
    private ClassLoader applicationClassLoader;

    protected AbstractConnection(Endpoint endpoint) {
        // The constructor and reuse take the same path, so the count in the manager grows once per
        // bind.
        init(endpoint);
    }

    /**
     * (Re)binds the connection to an endpoint; pooled connections call this instead of the
     * constructor.
     */
    protected void init(Endpoint endpoint) {
        this.endpoint = endpoint;
        Server server = endpoint == null ? null : endpoint.getServer();
        // With no endpoint or no server the manager stays null, the connection is not counted, and
        // recycle then has nothing to decrement.
        manager = server == null ? null : server.getConnectionManager();
        if (manager != null) {
            manager.incrementConnectionCount();
        }
        processedCount = 0;
    }

    public static void setCurrentRequest(Request request) {
        // A null request removes the thread's entry instead of storing null, so an idle pool
        // thread holds no reference.
        if (request == null) {
            currentRequest.remove();
        } else {
            currentRequest.set(request);
        }
    }

    public static Request getCurrentRequest() {
        return currentRequest.get();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    /**
     * Returns the new count, so the first served request gives 1.
     */
    public int incrementProcessedCount() {
        return ++processedCount;
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * Clears the per-connection state and counts the connection as closed.
     */
    public void recycle() {
        if (manager != null) {
            // The manager is set to null right after the decrement, so a second recycle without a
            // new init cannot lower the count twice.
            manager.decrementConnectionCount();
            manager = null;
        }
        connectionHandler = null;
        async = false;
        processedCount = 0;
        readListener = null;
        writeListener = null;
        readReady = false;
        readFinished = false;
        writeReady = true;
        upgradeHandler = null;
        applicationClassLoader = null;
    }

    public ReadListener getReadListener() {
        return readListener;
    }

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    public WriteListener getWriteListener() {
        return writeListener;
    }

    public void setWriteListener(WriteListener writeListener) {
        this.writeListener = writeListener;
    }

    public boolean isReadReady() {
        return readReady;
    }

    public void setReadReady(boolean b) {
        readReady = b;
    }

    public boolean isReadFinished() {
        return readFinished;
    }

    public void setReadFinished(boolean b) {
        readFinished = b;
    }

    public boolean isWriteReady() {
        return writeReady;
    }

    public void setWriteReady(boolean b) {
        writeReady = b;
    }

    public HttpUpgradeHandler getHttpUpgradeHandler() {
        return upgradeHandler;
    }

    public void setHttpUpgradeHandler(HttpUpgradeHandler httpUpgradeHandler) {
        this.upgradeHandler = httpUpgradeHandler;
    }

    public ClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }

    public void setApplicationClassLoader(ClassLoader loader) {
        this.applicationClassLoader = loader;
    }

    /**
     * By default no send-file is arranged and false is returned.
     */
    public boolean prepareSendFile() {
        return false;
    }
}

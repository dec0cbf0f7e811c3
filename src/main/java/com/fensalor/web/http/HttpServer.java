/*
 * Runs one default virtual host and one connection manager, and forwards each connection an
 * endpoint hands over to that manager. start() starts the manager before the host and stops the
 * manager again if the host fails, so a failed start leaves no manager threads running. stop()
 * shuts the host, then the manager, then the NIO reader and reactors; those two are made only on
 * first request through their getters. start, stop and both lazy getters synchronize on the
 * server, so they never interleave.
 */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.server.Version;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web server behind the HTTP endpoints: one default virtual host holding the web
 * applications, and the connection manager whose threads serve the connections the endpoints
 * hand over.
 */
public class HttpServer implements Server {

    public static final String SERVER_NAME = "Fensalor/" + Version.VERSION;

    private static final Logger log = Logger.getLogger("web.HttpServer");

    private final HttpServerConfig config;
    private final HttpConnectionManager connectionManager;
    private final VirtualHost defaultHost;
    /**
     * A copy-on-write list lets intercepters be added or removed while code in this package
     * iterates getConnectionIntercepters() without a lock; each add or remove copies the backing
     * array.
     */
    private final List<IHttpConnectionIntercepter> intercepters =
        new CopyOnWriteArrayList<IHttpConnectionIntercepter>();
    /**
     * Volatile so that isStarted(), which takes no lock, sees the value last written under the
     * lock in start() or stop().
     */
    private volatile boolean started;
    /**
     * Stays null until getHttpReaderThread() is first called; stop() resets it to null, so the
     * next call after a stop makes a new reader.
     */
    private HttpReaderThread reader;
    private HttpReactorManager reactorManager;
    /**
     * -1 marks a port that was never set; the same holds for mutualAuthPort.
     */
    private int securePort = -1;
    private int mutualAuthPort = -1;
    private WebModule defaultDescriptor;

    public HttpServer(HttpServerConfig config) {
        this.config = config;
        this.connectionManager = new HttpConnectionManager(this);
        this.defaultHost = new VirtualHost(this, config.getServerName(), config.getServerPort());
    }

    /**
     * Starts the connection threads and the deployed applications; from then on endpoints may
     * hand over connections.
     */
    public synchronized void start() throws Exception {
        // A second start() while already started does nothing.
        if (started) {
            return;
        }
        connectionManager.start();
        try {
            defaultHost.start();
        } catch (Exception ex) {
            // started is still false at this point, so a later start() call tries the whole
            // sequence again.
            connectionManager.stop();
            throw ex;
        }
        started = true;
    }

    public synchronized void stop() throws Exception {
        if (!started) {
            return;
        }
        // Cleared first, so isStarted() already reports false while the host and threads are
        // shutting down.
        started = false;
        defaultHost.stop();
        connectionManager.stop();
        // The reader and reactors exist only if their getters were called since the last stop, so
        // each is null-checked.
        if (reader != null) {
            reader.shutdown();
            reader = null;
        }
        if (reactorManager != null) {
            reactorManager.shutdown();
            reactorManager = null;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void handleConnection(Connection connection) {
        connectionManager.handleConnection(connection);
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public HttpServerConfig getServerConfig() {
        return config;
    }

    /**
     * The selector ring of the older NIO connections, made on first use; null if it cannot be
     * opened.
     */
    public synchronized HttpReaderThread getHttpReaderThread() {
        if (reader == null) {
            try {
                reader = new HttpReaderThread(config);
                reader.start();
            } catch (IOException ex) {
                log.error("Unable to start the HTTP reader", ex);
                // The failure is logged and null is returned, so callers must handle a missing
                // reader.
                return null;
            }
        }
        return reader;
    }

    /**
     * The reactors of the NIO connections, made on first use; null if they cannot be opened.
     */
    public synchronized HttpReactorManager getHttpReactorManager() {
        if (reactorManager == null) {
            try {
                // The manager goes into the field only after start() succeeds; if it throws, the
                // field stays null and the next call tries again.
                HttpReactorManager m = new HttpReactorManager(this);
                m.start();
                reactorManager = m;
            } catch (IOException ex) {
                log.error("Unable to start the HTTP reactors", ex);
                return null;
            }
        }
        return reactorManager;
    }

    public VirtualHost getDefaultVirtualHost() {
        return defaultHost;
    }

    public String getServerName() {
        // The name comes from the host, which took it from the config in the constructor;
        // setServerPort likewise changes only the host, never the config.
        return defaultHost.getServerName();
    }

    public void setServerPort(int port) {
        defaultHost.setServerPort(port);
    }

    public int getSecurePort() {
        return securePort;
    }

    public void setSecurePort(int port) {
        securePort = port;
    }

    public int getMutualAuthPort() {
        return mutualAuthPort;
    }

    public void setMutualAuthPort(int port) {
        mutualAuthPort = port;
    }

    public WebModule getDefaultDescriptor() {
        return defaultDescriptor;
    }

    public void setDefaultDescriptor(WebModule descriptor) {
        defaultDescriptor = descriptor;
    }

    public void loadWebModule(WebModule module) throws Exception {
        defaultHost.addContext(module);
    }

    public void unloadWebModule(WebModule module) {
        String version = module.getApplication().getObjectVersion();
        // The context is found by its server context root and the application's object version; a
        // null version is replaced by "1.0".
        defaultHost.removeContext(module.getServerContextRoot(), version == null ? "1.0" : version);
    }

    public void registeConnectionIntercepter(IHttpConnectionIntercepter intercepter) {
        intercepters.add(intercepter);
    }

    public void removeConnectionIntercepter(IHttpConnectionIntercepter intercepter) {
        intercepters.remove(intercepter);
    }

    /**
     * Package-private, and it returns the live list itself rather than a copy.
     */
    List<IHttpConnectionIntercepter> getConnectionIntercepters() {
        return intercepters;
    }
}

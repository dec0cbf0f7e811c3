/*
 * Base class for the tasks the poller hands to its thread pool. run switches the thread's context
 * class loader to the application's and calls begin and then callback. Any throwable goes to
 * onError. end is called afterwards even when a step fails, and then the original loader is
 * restored.
 */
package com.fensalor.web.upgraded;

import java.nio.channels.SocketChannel;

abstract class Processor<T> implements Runnable {
    private ClassLoader classLoader;
    final UpgradedConnectionsPoller poller;
    final UpgradedConnection connection;
    final SocketChannel channel;
    final T listener;

    Processor(UpgradedConnectionsPoller poller, UpgradedConnection conn, SocketChannel channel, T listener) {
        // Prefers the connection's application class loader. When that is null it uses the loader
        // that defined the listener's class, so listener code resolves classes from its own
        // application.
        classLoader = conn.getApplicationClassLoader();
        if (classLoader == null) {
            classLoader = listener.getClass().getClassLoader();
        }
        this.poller = poller;
        this.connection = conn;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        ClassLoader originClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            begin();
            callback();
        } catch (Throwable t) {
            onError(t);
        } finally {
            try {
                // end sits in finally so that subclasses can restore interest ops or queue a close
                // even when callback throws; an error thrown by end also goes to onError.
                end();
            } catch (Throwable t) {
                onError(t);
            }
            thread.setContextClassLoader(originClassLoader);
        }
    }

    abstract void begin() throws Throwable;

    abstract void callback() throws Throwable;

    abstract void onError(Throwable t);

    abstract void end() throws Throwable;
}

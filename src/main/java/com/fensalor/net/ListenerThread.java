package com.fensalor.net;

/**
 * A thread listening for incoming Muxer connections.
 *
 * @server.internal
 */
public abstract class ListenerThread extends Thread {
    protected ListenerThread(String name) {
	super(name);
    }

    /**
     * Must loop until shutdown is called.
     */
    public abstract void run();
    public abstract void shutdown();
}

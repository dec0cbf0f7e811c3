/*
 * Waits until the muxer allows connections, then accepts channels from the server channel in a
 * loop on its own thread and passes each one to the acceptor. shutdown clears the running flag and
 * closes the server channel, so a pending accept fails and the loop ends.
 */
package com.fensalor.net;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Non-blocking version of listener thread implementation.
 */
public class NonBlockingListenerThread extends ListenerThread {

    private SocketChannelAcceptor acceptor;
    private ServerSocketChannel serverChannel;
    private Logger log;
    private boolean keepRunning;


    /**
     * Initializes this listener thread.
     */
    public NonBlockingListenerThread(SocketChannelAcceptor acceptor,
        String name, ServerSocketChannel serverChannel)
    {
	super(name);
	this.acceptor = acceptor;
	this.serverChannel = serverChannel;
	log = Logger.getLogger("Muxer");
	this.keepRunning = true;
    }

    public void run() {
	// If the server has not started yet, we need to wait for the startup
	Muxer muxer = Muxer.getMuxer();
	// Rechecks allowConnect after every wake-up; an interrupt is swallowed and the wait simply
	// repeats.
	synchronized (muxer) {
	    while (!muxer.allowConnect()) {
		try {
		    muxer.wait();
		} catch(InterruptedException e) { }
	    }
	}

	while (keepRunning) {
	    try {
		SocketChannel channel = serverChannel.accept();
		// A channel accepted after shutdown began is closed rather than handed on.
		if (keepRunning) {
		    acceptor.acceptSocketChannel(channel);
		} else {
		    channel.close();
		}
	    } catch (Throwable ex) {
		// Once shutdown has closed the server channel, accept fails as expected, so only failures
		// while running are logged.
		if (keepRunning) {
		    log.debug("Error occurred while accepting "
			+ "incoming connection", ex);
		}
	    }
	}
    }

    public void shutdown() {
	keepRunning = false;
	try {
	    serverChannel.close();
	} catch (IOException ex) { }
    }
}

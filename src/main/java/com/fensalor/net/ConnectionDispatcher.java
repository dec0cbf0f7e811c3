package com.fensalor.net;

import com.fensalor.logging.Logger;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.net.Socket;

/**
 * Dispatches incoming muxer connections to a thread pool for handling.
 *
 * @server.internal
 */
final class ConnectionDispatcher {
    private Muxer muxer;
    private ThreadPool threadPool;
    private long timeout;
    private Logger log;
    private boolean stopped;

    public ConnectionDispatcher(Muxer muxer) {
	this.muxer = muxer;
	this.log = Logger.getLogger("Muxer");
	stopped = false;

	int maxQueueSize = muxer.getMaxWaitingClients();
	// The waiting-client timeout is in seconds; e.g. 30 becomes 30000 ms.
	timeout = muxer.getWaitingClientTimeout() * 1000L;

	threadPool = ThreadPoolService.getThreadPool("MuxHandler");
	threadPool.setMaxQueueSize(maxQueueSize);
	threadPool.start();
    }

    /**
     * Dispatches the incoming connection on the specified socket.
     */
    public void dispatch(final Socket socket) {
	if (stopped) {
	    Muxer.closeSocket(socket);
	    return;
	}

	final Muxer muxer = this.muxer;
	// Any failure while handling closes the socket so it never leaks.
	Runnable task = new Runnable() {
	    public void run() {
		try {
		    muxer.handleConnection(socket);
		} catch (Exception ex) {
		    Muxer.closeSocket(socket);
		}
	    }
	};

	// Despatch the given socket to the thread pool for processing. If
	// the thread pool does not take the task within the timeout, we'll
	// drop the connection.
	if (!threadPool.run(task, timeout)) {
	    log.warning("connection dropped");
	    Muxer.closeSocket(socket);
	}
    }

    public void shutdown() {
	// The flag is set first so dispatch calls during pool shutdown close their sockets instead of
	// queuing them.
	stopped = true;
	threadPool.stop();
    }
}

/*
 * Accepts connections on a ServerSocket in a loop and hands each socket to a SocketAcceptor until
 * shutdown clears the run flag and closes the server socket.
 */
package com.fensalor.net;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * @server.internal
 */
public class BlockingListenerThread extends ListenerThread {
    private SocketAcceptor acceptor;
    private ServerSocket server;
    private Logger log;
    private boolean keepRunning;

    public BlockingListenerThread(SocketAcceptor acceptor,
				  String name, ServerSocket server) {
	super(name);
	this.acceptor = acceptor;
	this.server = server;
	this.log = Logger.getLogger("Muxer");
	this.keepRunning = true;
    }

    public void run() {
	while (keepRunning) {
	    try {
		Socket socket = server.accept();
		// Checked again after accept returns because shutdown may run while the thread is blocked;
		// a socket accepted that late is closed, not handed on.
		if (keepRunning) {
		    acceptor.acceptSocket(socket);
		} else {
		    socket.close();
		}
	    } catch (IOException ex) {
		// Closing the server socket in shutdown makes the blocked accept throw; the flag keeps
		// that expected failure out of the log.
		if (keepRunning) {
		    log.debug("Error occurred while accepting incoming connection", ex);
		}
	    }
	}
    }

    public void shutdown() {
	keepRunning = false;
	try {
	    server.close();
	} catch (IOException ex) {
	}
    }
}

/*
 * Opens a TCP connection and then performs the MUX handshake on it. Every constructor connects
 * through the Socket superclass and then calls connect, which sends "MUX <protocol>" followed by
 * CR LF and reads one reply line. A reply starting with "+" leaves the stream ready for the chosen
 * protocol. A reply starting with "-" raises an IOException carrying the rest of the line, and
 * anything else is reported as a bad reply.
 */
package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * An MUX unencrypted client socket.
 */
public class MuxSocket extends Socket {
    public MuxSocket(String host, int port, String protocol)
	throws UnknownHostException, IOException {
	super(host, port);
	connect(this, protocol);
    }

    public MuxSocket(InetAddress address, int port, String protocol)
	throws IOException {
	super(address, port);
	connect(this, protocol);
    }

    public MuxSocket(String host, int port, InetAddress localAddr,
		     int localPort, String protocol)
	throws IOException {
	super(host, port, localAddr, localPort);
	connect(this, protocol);
    }

    public MuxSocket(InetAddress address, int port, InetAddress localAddr,
		     int localPort, String protocol)
	throws IOException {
	super(address, port, localAddr, localPort);
	connect(this, protocol);
    }

    public MuxSocket(String host, int port, boolean stream, String protocol)
	throws IOException {
	super(host, port, stream);
	connect(this, protocol);
    }

    public MuxSocket(InetAddress host, int port, boolean stream, String protocol)
	throws IOException {
	super(host, port, stream);
	connect(this, protocol);
    }

    /**
     * Static and taking any Socket, so an already connected socket can be switched to a MUX
     * protocol the same way.
     */
    public static void connect(Socket socket, String protocol)
	throws IOException {
	OutputStream out = socket.getOutputStream();
	InputStream in = socket.getInputStream();
	byte[] bytes = ("MUX " + protocol + "\r\n").getBytes();
	out.write(bytes);
	out.flush();

	StringBuffer replyBuf = new StringBuffer(32);
	int c;
	while ((c = in.read()) != -1) {
	    // A CR followed by LF, or a bare LF, ends the reply line; a CR followed by anything else
	    // is kept as data along with the next character.
	    if (c == '\r' && (c = in.read()) != '\n') {
		replyBuf.append('\r');
	    }
	    if (c == '\n') {
		break;
	    }
	    replyBuf.append((char) c);
	}

	String reply = replyBuf.toString();
	if (reply.startsWith("+")) {
	    // Successful connection
	} else if (reply.startsWith("-")) {
	    throw new IOException(reply.substring(1));
	} else {
	    // Unrecognised replies longer than 40 characters are cut to 40 plus "..." in the exception
	    // message.
	    if (reply.length() > 40) {
		reply = reply.substring(0, 40) + "...";
	    }
	    throw new IOException("Bad MUX reply: " + reply);
	}
    }
}

/*
 * Tests the Muxer, which takes every connection on one port and hands it to a target chosen either
 * by a protocol the client names or by the connection's first bytes. Setup loads a thread pool and
 * the Muxer through a ServiceManager from a temporary config file, as the server does. It then
 * registers three targets: the named protocol "echo", an acceptor for connections starting with
 * "GIOP", and a default acceptor. Each target calls answer, which records "target:line" in the
 * shared queue and echoes the line back. The tests check both the echo and the queue entry, and
 * each poll consumes the entry its own request produced.
 */
package com.fensalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MuxerTest {
    /**
     * Set once the services have started; stopMuxer stops it.
     */
    private static Muxer muxer;
    private static int port;

    /** Receives sockets handed to the test acceptors; each sends back what it reads first. */
    private static BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);

    @BeforeClass
    public static void startMuxer() throws Exception {
	// Port 0 lets the system pick a free port; the socket is closed so the Muxer can bind that
	// port.
	ServerSocket ss = new ServerSocket(0);
	port = ss.getLocalPort();
	ss.close();

	// Loaded and started as the server does: a ServiceManager reading fensalor.conf.
	MBeanServer mbs = MBeanServerFactory.newMBeanServer();
	ServiceManager sm = new ServiceManager();
	// The ServiceManager is registered as an MBean before it loads services.
	mbs.registerMBean(sm, null);
	Config.setServiceManager(sm);
	File conf = File.createTempFile("fensalor", ".conf");
	conf.deleteOnExit();
	FileWriter w = new FileWriter(conf);
	w.write("<CONFIG>\n"
		+ "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
		+ "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
		+ "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
		+ "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
		+ "</SERVICE>\n</CONFIG>\n");
	w.close();
	// A service that failed to load appears in the list as a Throwable and stops the setup.
	List<Object> services = sm.loadServicesFromURL(conf.toURI().toURL());
	for (Object o : services) {
	    if (o instanceof Throwable) {
		throw new Exception((Throwable)o);
	    }
	    ((Service)((ServiceInstance)o).getInstance()).start();
	}
	muxer = Muxer.getMuxer();
	// The Muxer publishes its port in the "muxer.port" system property.
	assertEquals(String.valueOf(port), System.getProperty("muxer.port"));

	muxer.registerProtocolHandler("echo", new MuxProtocolHandler() {
	    public void handleConnection(String protocol, Socket socket) throws IOException {
		answer(protocol, socket);
	    }
	});
	muxer.registerMuxAcceptor(new MuxAcceptor() {
	    public boolean acceptConnection(InputBuffer in) throws IOException {
		// && stops at the first byte that differs: for "GET ..." the 'G' matches but 'E' is not
		// 'I', so the default acceptor gets the connection.
		return in.get() == 'G' && in.get() == 'I' && in.get() == 'O' && in.get() == 'P';
	    }
	    public void handleConnection(Socket socket) {
		answer("giop", socket);
	    }
	});
	muxer.registerDefaultMuxAcceptor(new MuxAcceptor() {
	    public boolean acceptConnection(InputBuffer in) {
		// Claims every connection that no other acceptor took.
		return true;
	    }
	    public void handleConnection(Socket socket) {
		answer("default", socket);
	    }
	});
    }

    @AfterClass
    public static void stopMuxer() {
	// Null when setup failed before the Muxer was obtained.
	if (muxer != null) {
	    muxer.stop();
	}
    }

    /** Reads the first line the client sent after the part the Muxer consumed, and echoes it. */
    static void answer(String target, Socket socket) {
	try {
	    // Reads up to the newline the client sent.
	    String line = readLine(socket.getInputStream());
	    // The queue holds 10 entries; add throws if it is full.
	    received.add(target + ":" + line);
	    OutputStream out = socket.getOutputStream();
	    out.write((line + "\n").getBytes());
	    out.flush();
	    socket.close();
	} catch (IOException ex) {
	    // The exception goes into the queue as text, so the waiting test fails on a wrong value
	    // instead of timing out.
	    received.add(target + ":" + ex);
	}
    }

    static String readLine(InputStream in) throws IOException {
	StringBuilder sb = new StringBuilder();
	int c;
	// Ends at a newline, which is not kept, or at end of stream; each byte becomes one char, which
	// is enough for ASCII.
	while ((c = in.read()) != -1 && c != '\n') {
	    sb.append((char)c);
	}
	return sb.toString();
    }

    private static String send(String data) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	try {
	    // A hung server makes the read fail after 10 seconds instead of blocking the test.
	    s.setSoTimeout(10000);
	    s.getOutputStream().write(data.getBytes());
	    return readLine(s.getInputStream());
	} finally {
	    s.close();
	}
    }

    @Test
    public void unknownProtocolGetsMinusReply() throws Exception {
	try {
	    // For a protocol with no registered handler the Muxer replies '-', and MuxSocket throws an
	    // IOException whose message names the protocol.
	    new MuxSocket("127.0.0.1", port, "nosuch").close();
	    fail("connected to an unknown protocol");
	} catch (IOException ex) {
	    assertTrue(ex.getMessage(), ex.getMessage().contains("nosuch"));
	}
    }

    @Test
    public void registeredProtocolGetsPlusReplyAndSocket() throws Exception {
	// After a '+' reply, the Muxer hands the socket to the "echo" handler, so whatever is written
	// next reaches answer.
	Socket s = new MuxSocket("127.0.0.1", port, "echo");
	try {
	    s.setSoTimeout(10000);
	    s.getOutputStream().write("hello\n".getBytes());
	    assertEquals("hello", readLine(s.getInputStream()));
	    assertEquals("echo:hello", received.poll(10, TimeUnit.SECONDS));
	} finally {
	    s.close();
	}
    }

    @Test
    public void firstBytesPickAcceptorElseDefault() throws Exception {
	// The target reads the connection from its first byte.
	assertEquals("GIOP 1.2", send("GIOP 1.2\n"));
	// The GIOP acceptor read "GIOP" only to test it, yet answer still reads the whole line, as the
	// comment above says.
	assertEquals("giop:GIOP 1.2", received.poll(10, TimeUnit.SECONDS));
	assertEquals("GET / HTTP/1.0", send("GET / HTTP/1.0\n"));
	assertEquals("default:GET / HTTP/1.0", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void pingReportsAddressAndState() throws Exception {
	// The Endpoint reports the address and port that were queried.
	Endpoint ep = PING.query("127.0.0.1", port);
	assertEquals("http://127.0.0.1:" + port, ep.toURLString("http"));
	assertEquals(1, PING.query2("127.0.0.1", port, 10000));

	// The reply as tools.monitor.ShutdownMonitor reads it.
	Socket s = new Socket("127.0.0.1", port);
	try {
	    s.setSoTimeout(10000);
	    // The ping request line.
	    s.getOutputStream().write("MUX ping\r\n".getBytes());
	    StringBuilder reply = new StringBuilder();
	    int c;
	    // Reads until the server closes the connection.
	    while ((c = s.getInputStream().read()) != -1) {
		reply.append((char)c);
	    }
	    // A successful reply starts with '+' and includes the state "running".
	    assertTrue(reply.toString(), reply.toString().startsWith("+"));
	    assertTrue(reply.toString(), reply.indexOf("running") != -1);
	} finally {
	    s.close();
	}
    }
}

package com.fensalor.net;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class handles reading new MUX connection attempts.  The class
 * is implemented as a collection of threads each reading a subset
 * of incoming connection attempts.
 */
final class ReaderThread {

    /**
     * selectors heads a circular ring of count SubSelectors; current is the next one to receive a
     * channel.
     */
    private SubSelector selectors;
    private SubSelector current;
    private int count;

    /**
     * Creates the ring of sub-selector threads used to handle MUX
     * connection attempts.
     *
     * @param   muxer  the muxer instance
     */
    ReaderThread(Muxer muxer) throws IOException {
	count = muxer.getNumberSelectors();
	// A non-positive configured count falls back to a single selector.
	if (count <= 0) {
	    count = 1;
	}

	// Each new node is prepended, then last is linked to the final head to close the ring. For
	// count 3: s3 -> s2 -> s1 -> s3.
	SubSelector last = new SubSelector(muxer);
	selectors = last;
	for (int i = 1; i < count; i++) {
	    SubSelector s = new SubSelector(muxer);
	    s.next = selectors;
	    selectors = s;
	}
	last.next = selectors;
	current = selectors;
    }

    public void start() {
	SubSelector s = selectors;
	// The ring has no end, so walks are bounded by count.
	for (int i = 0; i < count; i++) {
	    s.start();
	    s = s.next;
	}
    }

    public void shutdown() {
	SubSelector s = selectors;
	for (int i = 0; i < count; i++) {
	    s.shutdown();
	    s = s.next;
	}
    }

    public void addChannel(SocketChannel channel) {
	SubSelector s;
	// With one selector there is nothing to rotate, so the lock is skipped. Otherwise channels go
	// round robin, e.g. s3, s2, s1, s3 for count 3.
	if (count == 1) {
	    s = selectors;
	} else {
	    synchronized (this) {
		s = current;
		current = s.next;
	    }
	}
	s.addChannel(channel);
    }

    //**************************************************************************
    // SubSelector - implementation
    //**************************************************************************

    private static class SubSelector extends Thread {

	private Muxer muxer;
	private Selector selector;
	private List<Object> deferredRegistrations;
	private Logger log;
	private boolean keepRunning;
	SubSelector next;
	private long waitTimeout;
	/**
	 * Time of the last stale-socket sweep.
	 */
	private long handleTimeoutTime = System.currentTimeMillis();

	// The look ahead timeout is configured in seconds.
	SubSelector(Muxer muxer) throws IOException {
	    super("MuxReader");
	    this.muxer = muxer;
	    this.selector = Selector.open();
	    this.deferredRegistrations = Utils.newList();
	    this.log = Logger.getLogger("MuxReader");
	    this.keepRunning = true;
	    // The look ahead timeout is converted from seconds to milliseconds, e.g. 30 gives 30000.
	    // This is the idle limit, not the select interval.
	    this.waitTimeout = muxer.getLookAheadTimeout() * 1000L;
	}

	public void addChannel(SocketChannel channel) {
	    // selector becomes null once run has closed it; late channels are closed.
	    if (selector == null) {	// Shutting down
		Muxer.closeSocketChannel(channel);
		return;
	    }
	    try {
		// The first read happens on the caller's thread with no key. Any registration it needs is
		// queued for the selector thread, since register can block while that thread is inside
		// select.
		SocketAdaptor sock = new SocketAdaptor(channel);
		channel.configureBlocking(false);
		readSocket(sock, null);
	    } catch (IOException ex) {
		log.debug("Error occurred while reading socket channel", ex);
		Muxer.closeSocketChannel(channel);
	    }
	}

	public void run() {
	    Selector selector = this.selector;
	    // Each select waits at most 1000 ms, so sweeps and queued registrations run about once a
	    // second even without I/O.
	    long waitTimeout = 1000L;
	    for (;;) {
		try {
		    int n = selector.select(waitTimeout);
		    // shutdown wakes the select; the flag is checked before any further work.
		    if (!keepRunning)
			break;
		    if (n > 0)
			processSelectedKeys();
		    cleanupStaledSockets();
		    if (deferredRegistrations.size() > 0)
			processDeferredRegistrations();
		} catch (Throwable ex) {
		    // Errors are logged and the loop continues, so one failing key does not stop the
		    // thread.
		    log.debug("Error occurred while reading socket channels", ex);
		}
	    }
	    try {
		selector.close();
		// null tells addChannel and shutdown that this selector is gone.
		this.selector = null;
	    } catch (Exception ex) {
		log.error("Error occurred while closing selector");
	    }
	}

	private void cleanupStaledSockets() {
	    long current = System.currentTimeMillis();

	    // Cleaning up staled sockets involves walking the socket list,
	    // so it is only done once a second.
	    if (current - handleTimeoutTime < 1000) { 
		return;
	    }
	    handleTimeoutTime = current;

	    // Iterate selector keys and close all sockets that haven't had
	    // any I/O within "waitTimeout" milliseconds.
		
	    Set<SelectionKey> keys = selector.keys();

	    int closedSockets = 0;
	    for (Iterator<SelectionKey> itt = keys.iterator(); itt.hasNext();) {
		SelectionKey key = itt.next();
		if (!key.isValid()) {
		    continue;
		}
		Object attach = key.attachment();
		SocketAdaptor socketAdaptor = null;
		if (attach instanceof SocketAdaptor) {
		    socketAdaptor = (SocketAdaptor)attach;
		} else {
		    // A key's attachment is a SocketAdaptor while waiting to read, or a ConnectionHandler
		    // while waiting to write.
		    socketAdaptor = ((ConnectionHandler)attach).getSocket();
		}
		// lastWaitIO 0 means I/O is in progress. A positive value is when waiting began, and the
		// socket is closed once it has waited longer than waitTimeout ms.
		if (socketAdaptor != null 
		    && socketAdaptor.getLastWaitIO() > 0L
		    && socketAdaptor.getLastWaitIO() + waitTimeout < current) {
		    Muxer.closeSocket(socketAdaptor);
		    closedSockets++;
		}
	    }

	    if (closedSockets > 0 && log.isDebugable()) {
		log.debug("active sockets = " + keys.size() + ", "
			  + "closed sockets = " + closedSockets);
	    }
	}

	private void processDeferredRegistrations() {
	    // addChannel callers on other threads append to this list concurrently.
	    synchronized (deferredRegistrations) {
		int deferredListSize = deferredRegistrations.size();
		if (deferredListSize == 0) {
		    return;
		}

		Object obj;
		for (int i = 0; i < deferredListSize; i++) {
		    obj = deferredRegistrations.get(i);
		    if (obj instanceof SocketAdaptor) {
			registerRead((SocketAdaptor) obj);
		    } else {
			registerWrite((ConnectionHandler) obj);
		    }
		}
		deferredRegistrations.clear();
	    }
	}

	private void processSelectedKeys() {
	    // A woken up select may report no selected keys, in which case
	    // nothing is processed.
	    if (!selector.selectedKeys().isEmpty()) {
		for (Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		     it.hasNext();) {
		    SelectionKey key = it.next();
		    // The key is removed from the selected set, or the next select would report it again.
		    it.remove();
		    if (!key.isValid()) {
			continue;
		    }
		    if (key.isReadable()) {
			SocketAdaptor sock = (SocketAdaptor)key.attachment();
			readSocket(sock, key);
		    } else if (key.isWritable()) {
			writeSocket(key);
		    }
		}
	    }
	}

	private void registerRead(SocketAdaptor sock) {
	    sock.setLastWaitIO(System.currentTimeMillis());
	    SocketChannel channel = sock.getChannel();
	    try {
		assert !channel.isBlocking();
		channel.register(selector, SelectionKey.OP_READ, sock);
	    } catch (Exception ex) {
		log.debug("Error occurred while registring socket channel", ex);
		Muxer.closeSocketChannel(channel);
	    }
	}

	private void registerWrite(ConnectionHandler handler) {
	    handler.getSocket().setLastWaitIO(System.currentTimeMillis());
	    SocketChannel channel = handler.getSocket().getChannel();
	    try {
		assert !channel.isBlocking();
		channel.register(selector, SelectionKey.OP_WRITE, handler);
	    } catch (Exception ex) {
		log.debug("Error occurred while registering socket "
		    + "channel", ex);
		Muxer.closeSocketChannel(channel);
	    }
	}

	private void readSocket(SocketAdaptor sock, SelectionKey key) {
	    // 0 keeps the stale sweep from closing the socket while it is being read.
	    sock.setLastWaitIO(0L);
	    SocketChannel channel = sock.getChannel();
	    try {
		ChannelInputBuffer inbuf = (ChannelInputBuffer)sock.getInputBuffer();
		int n = inbuf.fill(channel);
		if (n == 0) {	// Keep waiting for more data
		    // A null key means the first attempt from addChannel. The channel is not yet
		    // registered, so it is queued. Otherwise it stays registered and only the idle clock
		    // restarts.
		    if (key == null)
			deferredRegister(sock);
		    else
			sock.setLastWaitIO(System.currentTimeMillis());
		} else if (n == -1) {	// Client has sent EOF
		    if (!sock.isClosed()) {
			try {
			    channel.close();
			} catch (Exception ex) {
			    // Ignore
			}
		    }
		} else {
		    // Call the muxer to determine the protocol and handle
		    // the connection.
		    ConnectionHandler handler = muxer.handleNIOConnection(sock);
		    if (handler == null) {
			// The protocol handler has backed out.
			if (!sock.isClosed()) {
			    if (n == -1) {
				// Client has sent EOF
				try {
				    channel.close();
				} catch (Exception ex) {
				    // Ignore
				}
			    } else if (key == null) {
				deferredRegister(sock);
			    } else {
				sock.setLastWaitIO(System.currentTimeMillis());
			    }
			}
		    } else {
			// The protocol handler wants this connection
			// sendData true means the handler is done with pending output. The channel is then
			// handled here in blocking mode. Otherwise it waits for OP_WRITE.
			if (handler.sendData()) {
			    if (key != null) {
				// Read interest is dropped; the handler takes over this channel.
				key.cancel();
			    }
			    channel.configureBlocking(true);
			    handler.handle();
			} else {
			    // Wait until the channel is writable
			    if (key == null) {
				deferredRegister(handler);
			    } else {
				handler.getSocket().setLastWaitIO(System.currentTimeMillis());
				// Already on the selector thread; the existing key switches from read to write interest.
				key.interestOps(SelectionKey.OP_WRITE);
				key.attach(handler);
			    }
			}
		    }
		}
	    } catch (Exception ex) {
		log.debug("Error occurred while reading socket channel", ex);
		Muxer.closeSocketChannel(channel);
	    }
	}

	private void writeSocket(SelectionKey key) {
	    SocketChannel channel = (SocketChannel)key.channel();
	    ConnectionHandler handler = (ConnectionHandler)key.attachment();
	    // 0 keeps the stale sweep from closing the socket while it is being written.
	    handler.getSocket().setLastWaitIO(0L);
	    try {
		// While sendData returns false the write key stays registered, and the next writable event
		// retries.
		if (handler.sendData()) {
		    key.cancel();
		    channel.configureBlocking(true);
		    handler.handle();
		}
	    } catch (Exception ex) {
		log.debug("Error occurred while writing socket channel", ex);
		Muxer.closeSocketChannel(channel);
	    }
	}

	private void deferredRegister(Object obj) {
	    synchronized (deferredRegistrations) {
		deferredRegistrations.add(obj);
	    }
	    // Wakes the select so the queue is handled promptly instead of after up to a second.
	    this.selector.wakeup();
	}

	public void shutdown() {
	    // Does nothing once run has closed the selector.
	    if (this.selector != null) {
		this.keepRunning = false;
		this.selector.wakeup();
	    }
	}
    }
}

/*
 * Each SubSelector thread registers queued connections for reads, passes ready keys to
 * NIOConnection.processInput and, about once a second, aborts idle connections past their
 * keep-alive time. addConnection queues a connection on one SubSelector, and a per-thread counter
 * decides whether that thread selects without blocking or must be woken.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.ThreadPool;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads data from TCP connections using a ring of selector threads;
 * new connections are handed to the selectors in turn.
 */
@Deprecated
public class HttpReaderThread {
	private static final long CLEANUP_INTERVAL = 1000L;
	private static final long SELECT_TIMEOUT = 1000L;

	private SubSelector current;

	private int count;
    ThreadPool threadPool;
	public HttpReaderThread(ServerConfig config) throws IOException {
		count = config.getNumberSelectors();
		if (count <= 0)
			count = 1;
		// Builds the ring backwards: each new node points at the previous one and the first node
		// finally points at the newest, so with nodes A, B, C the order is C, B, A, C.
		SubSelector last = new SubSelector(config,this), c;
		current = last;

		for (int i = 1; i < count; i++) {
			c = new SubSelector(config,this);
			c.next = current;
			current = c;
		}

		last.next = current;
	}

	public void start() {
		SubSelector s = current;
		for (int i = 0; i < count; i++) {
			s.start();
			s = s.next;
		}
	}

	public void shutdown() {
		SubSelector s = current;
		for (int i = 0; i < count; i++) {
			s.shutdown();
			s = s.next;
		}
	}

	public void addConnection(NIOConnection con) {
		SubSelector s;

		// Round robin: the connection goes to current, and current moves on to the next node.
		if (count == 1)
			s = current;
		else {
			s = current;
			current = s.next;
		}

		s.addConnection(con);
	}

	public static class SubSelector extends Thread {
		private ServerConfig config;

		private Selector selector;
		ConcurrentLinkedQueue<NIOConnection> deferredRegistrations;

		private boolean keepRunning;

		private Logger log;

		private long expiration = 0L;

		SubSelector next;

		/**
		 * -1 while the thread is in or entering a blocking select, a positive count of additions
		 * made while it was not, and 0 otherwise.
		 */
		protected AtomicLong wakeupCounter = new AtomicLong(0L);
        HttpReaderThread owner;
        private long waitingClientTimeout = 5;

		public SubSelector(ServerConfig config,HttpReaderThread owner) throws IOException {
			super("HttpReader");

			this.config = config;
            this.waitingClientTimeout = config.getWaitingClientTimeout();
			selector = Selector.open();
			deferredRegistrations = new ConcurrentLinkedQueue<NIOConnection>();
			keepRunning = true;
			log = Logger.getLogger("HttpReader");

			this.owner = owner;
		}

		public void run() {
			Selector selector = this.selector;
			// The setting is in seconds; 15 gives 15000 ms.
			long keepAliveTimeout = config.getKeepAliveTimeout() * 1000L;
            long selectTimeout = SELECT_TIMEOUT;

			for (;;) {
                if (!keepRunning) {
					try {
						selector.close();
						this.selector = null;
					} catch (Throwable e) {
						log.error("Error occurred while closing selector", e);
					}
					break;
				}
				try {
					int n;
					// Connections added since the last pass make the select non-blocking, so they
					// are registered at once.
					if (wakeupCounter.getAndSet(-1) > 0) {
						wakeupCounter.set(0);
						n = selector.selectNow();
					} else {
						n = selector.select(selectTimeout);
					}

					if(wakeupCounter.get()!=0){
						wakeupCounter.set(0);
					}

					// A shutdown during select goes straight back to the check at the top of the
					// loop, which closes the selector.
					if (!keepRunning) {
						continue;
					}

					long currentTime = System.currentTimeMillis();

					// first register accepted connections
					processDeferredRegistrations();

					// expiration starts at zero, so the first pass cleans up at once; after that
					// cleanup runs at most every CLEANUP_INTERVAL ms.
					if (currentTime >= expiration) {
						// then cleanup staled connections
						cleanupStaledConnections(currentTime, keepAliveTimeout);
						expiration = currentTime + CLEANUP_INTERVAL;
					}

					if (n > 0)
						processSelectedKeys();
				} catch (Throwable e) {
					log.error("Error occurred while reading socket channel", e);
				}
			}
		}
		
        void shutdown() {
			this.keepRunning = false;
			this.selector.wakeup();
		}

		/**
		 * Add connection and ensure it will be added to poller
		 */
		public void addConnection(final NIOConnection con) {
			con.setSelector(this);
			deferredRegistrations.add(con);
			// The count reaches zero only from -1, when the thread is blocked or about to block in
			// select, so only then is a wakeup needed.
			if (wakeupCounter.incrementAndGet() == 0) {
				selector.wakeup();
			}
		}

		/** 
		 * add tcp connection,and begin to read data 
		 * @return true if any connection was taken from the queue
		 */
		private boolean processDeferredRegistrations() {
			boolean result = false;
			NIOConnection con = null;
			while ((con = deferredRegistrations.poll()) != null) {
				result = true;
				try {
					SocketAdaptor socket = (SocketAdaptor) con.getSocket();
					socket.configureBlocking(false);
					// An already registered connection keeps its key and has reading switched back
					// on; a new one is registered with itself as attachment. Any failure aborts
					// the connection.
					SelectionKey key = socket.keyFor(selector);
					if (key == null) {
						socket.register(selector, SelectionKey.OP_READ, con);
					} else {
						key.interestOps(SelectionKey.OP_READ);
					}
                } catch (Throwable e) {
					log.debug("Error occurred while registering TCP connection", e);
					con.abort();
				}
			}
			return result;
		}
		
		/**
		 * Begin to read data from processed tcp connection
		 *
		 */
		private void processSelectedKeys() {

			if(!selector.selectedKeys().isEmpty()) {

				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while(it.hasNext()) {
					SelectionKey sk = it.next();
					it.remove();
				
					if (!sk.isValid()) {
						continue;
					}
					
					if (sk.isReadable()) { // Read from socket
						// Reading is switched off before processing so the selector stops
						// reporting this channel while its input is handled;
						// processDeferredRegistrations switches it on again when the connection is
						// queued again.
						sk.interestOps(sk.interestOps() & ~SelectionKey.OP_READ);		
						readDataFromChannel(sk);
					}
				}
			}
		}

		/**
		 * 从通道读取客户端请求数据并处理
		 * @param sk 当前SelectionKey
		 */
		private void readDataFromChannel(SelectionKey sk) {
			NIOConnection con = (NIOConnection) sk.attachment();
			con.access(); //Update the last access time
			try {  				
				con.processInput(sk, true);// process input
			} catch (Throwable e) {
				log.debug("Error occurred while processing input", e);
				con.abort();
			}
		}

		/**
		 * cleanup the staled connection
		 * @param currentTime 当前时间（毫秒）
		 * @param keepAliveTimeout 长连接超时时间（毫秒）
		 */
		private void cleanupStaledConnections(long currentTime,
											  long keepAliveTimeout) {
			Set<SelectionKey> keys = selector.keys();	
			Set<SelectionKey> selectedKeys = selector.selectedKeys();
			NIOConnection con = null;	
			int closedConnections = 0;
			SelectionKey key;			
			for (Iterator<SelectionKey> itt = keys.iterator(); itt.hasNext(); ) {
				key = itt.next();	
				con = (NIOConnection) key.attachment();	
				long lastAccess = con.getLastAccess();
				// Aborted only when quiet for at least the keep-alive time, with a valid key,
				// idle, and no pending ready event; e.g. keep-alive 15000 ms and last access
				// 100000 abort it at 115000.
				if ((currentTime - lastAccess >= keepAliveTimeout) && key.isValid()) {
					if(con.isIdle() && !selectedKeys.contains(key)){					
						con.abort();
						closedConnections ++;						
					}
				}
			}
            
			if (closedConnections > 0) {
				log.debug(new StringBuilder().append("active connections = ")
						.append(keys.size()).append(", ").append("closed connections = ")
						.append(closedConnections).toString());
			}		
		}
	}
}

/*
 * Spreads non-blocking connection handlers over a fixed set of reactor threads, each owning one
 * Selector. start creates and starts the reactors and must run before assignReactorFor or
 * shutdown; assignReactorFor hands each handler the next reactor in turn. Each reactor alternates
 * between running queued handler events, selecting with a one-second timeout, dispatching ready
 * keys to their handlers and, at most once a second, aborting connections whose timeout has
 * passed.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.web.http.tcp.KeyAttachment;
import com.fensalor.web.http.tcp.NioConnection;
import com.fensalor.web.http.tcp.NioSelectorPool;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpReactorManager {
	private static final long SELECT_TIMEOUT = 1000L;
	private static Logger log = Logger.getLogger("web.HttpReactorManager");

	private NioSelectorPool selectorPool;

	private int count;

	private volatile boolean running = false;

	private Reactor[] reactors;

	private Server server;

	private ServerConfig config;

	private int next = 0;

	public HttpReactorManager(Server server) {
		this.server = server;
		this.config = server.getServerConfig();

		// A non-positive setting falls back to at most two reactors: one CPU gives 1, eight CPUs
		// give 2.
		count = config.getNumberSelectors();
		if (count <= 0){
			count = Math.min(2, Runtime.getRuntime().availableProcessors());
		}
		
		reactors = new Reactor[count];
	}

	public void start() throws IOException {
		running = true;

		for (int i = 0; i < reactors.length; i++) {
			reactors[i] = new Reactor();
			reactors[i].setName("IOReactor-" + (i + 1));
			reactors[i].start();
		}

		selectorPool = NioSelectorPool.getInstance();
	}

	public void shutdown() {
		running = false;
		try {
			for (Reactor r : reactors) {
				r.shutdown();
			}
		} catch (IOException ioe) {
		}
		selectorPool.stop();
	}

	public void assignReactorFor(ReactorHandler handler) {
		assignReactorFor(handler, true);
	}

	public void assignReactorFor(ReactorHandler handler, boolean register) {
		// The index advances before choosing, so with three reactors successive calls pick 1, 2,
		// 0, 1 and so on.
		int index = next;
		if (++index >= reactors.length)
			index = 0;
		handler.setReactor(reactors[index], register);
		next = index;
	}

	public NioSelectorPool getSelectorPool() {
		return selectorPool;
	}

	class Reactor extends Thread {
		private Selector selector;

		private Queue<ReactorHandler> handlerQueue = new ConcurrentLinkedQueue<ReactorHandler>();

		private AtomicBoolean wakenup = new AtomicBoolean(false);

		private int keyCount;

		public Reactor() throws IOException {
			selector = Selector.open();
		}

		/**
		 * 注册一个ReactorHandler事件到所属的Reactor线程
		 * 
		 * @param handler
		 *            需要注册到Selector的事件句柄
		 */
		boolean registerHandler(ReactorHandler handler) {

			// Both branches return true; the queued branch runs the event after the reactor's
			// current select returns.
			if (Thread.currentThread() == this) {
				handler.processEvent();

				// 如果是当前线程,直接处理事件
				return true;
			} else {
				//  不是Reactor线程, 则只是添加到队列
				handlerQueue.offer(handler);
				wakeup();
				return true;
			}
		}

		private void handleEvent() throws IOException {
			ReactorHandler handler = null;
			while ((handler = handlerQueue.poll()) != null) {
				handler.processEvent();
			}
		}

		public Selector getSelector() {
			return selector;
		}

		public void shutdown() throws IOException {
			// Aborts the connection of every attached key before closing the selector; a failure
			// on one key is swallowed so the others are still aborted.
			Iterator<SelectionKey> it = selector.keys().iterator();
			while (it.hasNext()) {
				try {
					SelectionKey sk = it.next();
					Object o = sk.attachment();
					if (o != null) {
						KeyAttachment ka = (KeyAttachment) o;
						ReactorHandler rh = ka.getReactorHandler();
						NioConnection con = rh.getNioConnection();
						// 这里调用abort来关闭连接
						con.abort();
					}
				} catch (Exception e) {
				}
			}
			selector.close();
		}

		public void run() {
			try {
				while (running) {
					// Queued handlers run before blocking, so registrations made while the reactor
					// was busy do not wait out a full select timeout.
					handleEvent();

					keyCount = selector.select(SELECT_TIMEOUT);

					// Clearing the flag after select lets the next wakeup call reach the selector
					// again.
					wakenup.set(false);
					
					if (keyCount == 0) {
						// Zero keys follow a timeout or a wakeup, so the queue is drained again
						// straight away.
						handleEvent();
					} else {
						Set<SelectionKey> selectedKeys = selector
								.selectedKeys();
						Iterator<SelectionKey> it = selectedKeys.iterator();

						while (it.hasNext()) {
							SelectionKey key = it.next();
							// Removing the key from the selected set keeps it from being
							// dispatched again on the next pass.
							it.remove();

							processKey(key);
						}
					}
					// 处理超时
					if (running) {
						handleTimeout();
					}
				}
			} catch (Throwable e) {
				System.err.print("NIO Reactor " + getName() + " was exited for error " + e.getMessage() +",more detail see log file!");
				log.error("NIO Reactor " + getName() + " was exited for error ", e);
			}

		}

		private void processKey(SelectionKey key) {
            try {
				// 从兴趣集中去掉已就绪的事件
				int ops = key.interestOps();
				// Clears the ready operations from the interest set so the selector stops
				// reporting them until they are set again; e.g. interest READ|WRITE (5) with READ
				// ready (1) leaves WRITE (4).
				ops = ops & ~key.readyOps();
				key.interestOps(ops);

				KeyAttachment ka = (KeyAttachment) key.attachment();
                // 获取handler, 调用handler.handle();
				ReactorHandler h = ka.getReactorHandler();
				
				if (h != null) {
					h.handle();
				}
			} catch (Throwable e) {
				if(log.isDebugable()){
					log.debug("happen exception when process key "+key,e);
				}
			}
		}

		public void wakeup() {
			// Only the first caller between two selects reaches selector.wakeup; later callers
			// find the flag already set.
			if (wakenup.compareAndSet(false, true))
				this.selector.wakeup();
		}

		private long handleTimeoutTime = System.currentTimeMillis();

		private static final long HANDLE_TIMEOUT2 = 1000L;

		private void handleTimeout() {
			long current = System.currentTimeMillis();
			// Throttles the scan to once per second however often the loop turns.
			if (current - handleTimeoutTime < HANDLE_TIMEOUT2) {
				return;
			} else {
				handleTimeoutTime = current;
			}

			Iterator<SelectionKey> it = selector.keys().iterator();
			while (it.hasNext()) {
				SelectionKey sk = it.next();
				Object o = sk.attachment();
				if (o != null) {
					KeyAttachment ka = (KeyAttachment) o;
					ReactorHandler rh = ka.getReactorHandler();
					if (rh.isMindTimeoutForMe()) {
						NioConnection con = rh.getNioConnection();
						long timeout = con.getTimeout(); // in millis
						// Aborted once last access plus timeout lies before now; e.g. timeout
						// 30000 and last access 1000 abort it from 31001 on. A timeout of zero or
						// less never expires.
						if (timeout > 0
								&& (con.getLastAccess() + timeout < current)) {
							if (log.isLoggable(Level2.FINE)) {
								log
										.log(
												Level2.FINE,
												"connection {0} timeout after {1} millis",
												new Object[] {
														con.getChannel()
																.socket(),
														timeout });
							}
							con.abort();
						}
					}
				}
			}
		}

		public void removeAllOpsImmediately(SelectionKey sk) {
			int interestOps;
			// Does nothing when called off the reactor thread.
			if (Thread.currentThread() != this) {
				return;
			}
			interestOps = sk.interestOps();
			if (interestOps > 0) {
				// ~x & x is zero for every x, so all interest operations are cleared.
				interestOps = ~interestOps & interestOps;
				sk.interestOps(interestOps);
			}
		}

		public boolean inLoop() {
			return Thread.currentThread() == this;
		}
	}
}

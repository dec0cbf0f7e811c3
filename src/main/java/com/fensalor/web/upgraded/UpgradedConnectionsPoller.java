/*
 * Runs a single daemon thread that multiplexes all upgraded connections on one NIO selector and
 * dispatches their read and write events to a cached pool of daemon worker threads. Other threads
 * only enqueue work: new connections go to deferredRegistrations and finished ones go to
 * connectionsToClose. On each pass the loop drains these queues, expires idle connections, selects
 * with a one-second timeout and turns ready keys into processor tasks. When no connection stays
 * registered for longer than the idle limit, the poller stops itself and clears the singleton, so
 * the next getInstance starts a fresh poller.
 */
package com.fensalor.web.upgraded;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ReadListener;
import javax.servlet.WriteListener;

class UpgradedConnectionsPoller implements Runnable, ThreadFactory {
    /**
     * Lazily created singleton. stop sets it back to null, so a later getInstance builds a new
     * poller with a new selector and a new pool.
     */
    private static UpgradedConnectionsPoller INSTANCE;

    final Selector selector;
    final Logger logger;
    /**
     * Filled by addConnection from any thread and drained only inside the loop, so register runs
     * on the selecting thread and never waits on a select that is in progress.
     */
    private final ConcurrentLinkedQueue<UpgradedConnection> deferredRegistrations;
    private final HashSet<UpgradedConnection> connectedConnections;
    private volatile boolean running;
    final ExecutorService threadPool;
    final AtomicInteger processorCount = new AtomicInteger(0);
    /**
     * Filled by processors, by timeouts and by failed registrations; it is closed and emptied on
     * the next loop pass.
     */
    final ConcurrentLinkedQueue<UpgradedConnection> connectionsToClose;

    private UpgradedConnectionsPoller() {
        synchronized (Selector.class) {
            // Selector creation is serialized
            try {
                selector = Selector.open();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            ;
        }
        logger = Logger.getLogger(UpgradedConnectionsPoller.class.getName());
        deferredRegistrations = new ConcurrentLinkedQueue<>();
        connectedConnections = new HashSet<>();
        running = true;
        connectionsToClose = new ConcurrentLinkedQueue<>();
        // Pre-fills the shared buffer pool; stop empties it again.
        ByteBufferPool.init();
        threadPool = Executors.newCachedThreadPool(this);
        // Started as a daemon thread, so the poller never keeps the JVM alive.
        newThread(this, "Upgraded-Connection-Poller").start();
    }

    @Override
    public Thread newThread(Runnable r) {
        // Worker names carry a running counter, so the first two workers end in -0 and -1.
        return newThread(r, "Upgraded-Connection-Processor-" + processorCount.getAndIncrement());
    }

    Thread newThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    void addConnection(UpgradedConnection conn) {
        // Only queued here. The wakeup makes a blocked select return, so the next pass registers
        // the channel without waiting up to a second.
        deferredRegistrations.add(conn);
        selector.wakeup();
    }

    @Override
    public void run() {
        // Milliseconds accumulated over consecutive passes that found no registered connection;
        // any busy pass resets it to 0.
        long idleTime = 0;
        while (true) {
            // After stop, the next pass closes the selector and ends the thread. The re-check
            // after select sends a woken loop straight here.
            if (!running) {
                try {
                    selector.close();
                } catch (IOException ignored) {
                }
                return;
            }

            boolean idle = true;
            long startTime = System.currentTimeMillis();

            // Expiry runs before the busy check, so a pass that expires the last connection
            // already counts as idle.
            if (!connectedConnections.isEmpty()) {
                checkTimeout();
            }
            if (!connectedConnections.isEmpty()) {
                idle = false;
            }
            // Order matters here. Connections that are closing leave the registered set, and then
            // anything already registered or already queued to close leaves the pending queue. A
            // connection is therefore neither registered twice nor registered after it was queued
            // for closing.
            connectedConnections.removeAll(connectionsToClose);
            deferredRegistrations.removeAll(connectedConnections);
            deferredRegistrations.removeAll(connectionsToClose);
            if (!connectionsToClose.isEmpty()) {
                // closeConnections removes each entry as it goes, which leaves the queue empty.
                closeConnections(connectionsToClose);
            }
            if (!deferredRegistrations.isEmpty()) {
                processDeferredRegistrations();
            }

            try {
                // Waits at most 1000 ms, so timeouts and queued work are handled roughly once a
                // second even when there is no I/O.
                int n = selector.select(1000);
                if (!running) {
                    continue;
                }
                if (n > 0) {
                    processSelectedKeys();
                }
            } catch (IOException ex) {
                logger.error("Error occurred while writing socket channel", ex);
            } finally {
                if (idle) {
                    // Adds the whole pass duration, which is mostly the select wait. With the
                    // 1,200,000 ms default, about 1200 idle one-second passes in a row stop the
                    // poller.
                    idleTime += (System.currentTimeMillis() - startTime);
                    if (idleTime > Options.getMaxIdleTimeInMillis()) {
                        // 空闲时间已经超过了限制，释放服务
                        stop();
                    }
                } else {
                    idleTime = 0;
                }
            }
        }
    }

    void checkTimeout() {
        // A connection expires when its last access is older than now minus the limit. For
        // example, at now = 5,000,000 ms with the default limit the deadline is 3,800,000, so a
        // connection last touched at 3,799,999 is queued for closing.
        long deadline = System.currentTimeMillis() - Options.getMaxIdleTimeInMillis();
        for (Iterator<UpgradedConnection> itr = connectedConnections.iterator(); itr.hasNext();) {
            UpgradedConnection conn = itr.next();
            if (deadline > conn.getLastAccess()) {
                // Removed through the iterator, because removing from the HashSet directly during
                // iteration would throw ConcurrentModificationException.
                itr.remove();
                connectionsToClose.add(conn);
            }
        }
    }

    void processDeferredRegistrations() {
        for (UpgradedConnection conn = deferredRegistrations.poll(); conn != null; conn = deferredRegistrations
                .poll()) {
            SocketChannel channel = conn.getSocketChannel();
            // Connections without a socket channel are dropped from the queue and never
            // registered; connections that are already registered are skipped.
            if (channel != null && !connectedConnections.contains(conn)) {
                try {
                    // Non-blocking mode must be set before register, otherwise register throws
                    // IllegalBlockingModeException.
                    channel.configureBlocking(false);
                    conn.getOutputStream().setContext(channel, this);
                    connectedConnections.add(conn);
                    // Only read interest is set at first. The connection is attached so that
                    // processSelectedKeys can get from the key back to it.
                    channel.register(selector, SelectionKey.OP_READ, conn);
                } catch (IOException ex) {
                    logger.error("Error occurred while registering upgraded connection", ex);
                    // A failed registration is queued so the connection is closed on the next
                    // pass.
                    connectionsToClose.add(conn);
                }
            }
        }
    }

    void processSelectedKeys() {
        Set<SelectionKey> keys = selector.selectedKeys();
        if (keys.isEmpty()) {
            return;
        }
        for (Iterator<SelectionKey> itr = keys.iterator(); itr.hasNext();) {
            SelectionKey key = itr.next();
            SelectableChannel ch = key.channel();
            Object attch = key.attachment();
            if (ch instanceof SocketChannel && attch instanceof UpgradedConnection) {
                SocketChannel channel = (SocketChannel) ch;
                UpgradedConnection conn = (UpgradedConnection) attch;
                try {
                    if (conn.isClosed()) {
                        // 当UpgradedConnection.close()被调用后，Key（原状态为可写）还是有效的，继续调用state方法报错。
                        key.cancel();
                    }
                    // A cancelled key fails isValid, so a closed connection gets no further
                    // events, and the selector drops its key on the next select.
                    if (key.isValid()) {
                        if (key.isWritable()) {
                            // 当前数据块被写入完成，但Listener还没来得及刷新写状态到false，
                            // 继续进入OP_WRITE的监听，Listener response并没有数据可写，会一直触发写可用事件，所以不再进行监听。
                            WriteListener listener = conn.getWriteListener();
                            if (listener == null) {

                                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                            } else {
                                threadPool.execute(new WritePossibleProcessor(this, conn, channel, listener));
                            }
                        }
                        if (key.isReadable()) {
                            // Stop read interest until the processor re-enables it.
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
                            ReadListener listener = conn.getReadListener();
                            // With no read listener, read interest stays cleared and incoming data
                            // waits in the socket until something re-enables OP_READ.
                            if (listener != null) {
                                threadPool.execute(new DataAvailableProcessor(this, conn, channel, listener));
                            }
                        }
                    }
                } catch (CancelledKeyException ignored) {
                    // The key can be cancelled between the checks above; it is cancelled again and
                    // the event is dropped.
                    key.cancel();
                }
            }
            // Selected keys have to be removed by hand; otherwise they stay in the set and are
            // handled again after the next select.
            itr.remove();
        }
    }

    void stop() {
        // Runs under the same class lock that getInstance uses to create the singleton.
        synchronized (UpgradedConnectionsPoller.class) {
            INSTANCE = null;
            running = false;
            // Pending, closing and registered connections all get their handlers destroyed and are
            // then closed. Closing ones leave the registered set first, so none of them is handled
            // twice.
            closeConnections(deferredRegistrations);
            connectedConnections.removeAll(connectionsToClose);
            closeConnections(connectionsToClose);
            // Lets a blocked select return, so the loop sees that running is false and closes the
            // selector.
            selector.wakeup();
            closeConnections(connectedConnections);
            threadPool.shutdown();
            ByteBufferPool.destroy();
        }
    }

    /**
     * Calls the upgrade handler's destroy before closing each connection. Exceptions are swallowed
     * so that one failure does not stop the rest, and each entry is removed through the iterator,
     * which leaves the collection empty.
     */
    static void closeConnections(Collection<UpgradedConnection> connections) {
        for (Iterator<UpgradedConnection> itr = connections.iterator(); itr.hasNext();) {
            UpgradedConnection conn = itr.next();
            try {
                if (conn.getHttpUpgradeHandler() != null) {
                    conn.getHttpUpgradeHandler().destroy();
                }
                conn.close();
            } catch (Exception ignored) {
            }
            itr.remove();
        }
    }

    /**
     * Creates the poller on the first call and again after each stop.
     */
    static UpgradedConnectionsPoller getInstance() {
        if (INSTANCE == null) {
            synchronized (UpgradedConnectionsPoller.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpgradedConnectionsPoller();
                }
            }
        }
        return INSTANCE;
    }

}

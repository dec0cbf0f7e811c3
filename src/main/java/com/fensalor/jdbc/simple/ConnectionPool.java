/*
 * Manages the connections of one datasource in two bounded queues, one idle and one busy; their
 * combined size is what getConnection compares with the configured maximum. startService opens the
 * initial connections and starts a Reaper thread that closes idle connections above the minimum
 * spare count. getConnection takes an idle connection, opens a new one below the maximum, or else
 * waits for a release. releaseConnection returns a connection to the idle queue. Most management
 * accessors read and write the shared CPConfig directly, so a change there reaches the next
 * getConnection call.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.logging.Logger;
import com.fensalor.server.J2EEServer;
import com.fensalor.service.Service;

import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

public class ConnectionPool extends Service implements ConnectionPoolMBean {

    // logger used to log all messages
    private static Logger log = Logger.getLogger("jdbc.JDBCService");

    private CPConfig config;
    private Thread reaper;

    private Driver driver;

    private int getConnectionTimeout;
    private int reaperInterval;
    private int reaperSize;
    private boolean testWhileIdle = false;
    /**
     * Written by stopService and read by the Reaper thread; volatile makes the change visible to
     * the Reaper thread.
     */
    private volatile boolean started = false;

    private JDBCService service;

    /**
     * Connections currently handed out; this queue and idleQueue together make up getTotalSize.
     */
    private BlockingQueue<PooledConnection> busyQueue;
    private BlockingQueue<PooledConnection> idleQueue;
    /**
     * Number of callers currently blocked in getConnection waiting for a release.
     */
    private AtomicInteger waitSize;

    public ConnectionPool(CPConfig config, JDBCService service) {
        super(config.getName());
        this.service = service;
        this.config = config;
        int maxSize = config.getMaxSize();
        // Capacity is fixed here at twice the max size at construction. Raising the max later
        // through setMaxPoolSize does not grow the queues, and releaseConnection closes any
        // connection the idle queue cannot take.
        busyQueue = new ArrayBlockingQueue<PooledConnection>(maxSize * 2);
        idleQueue = new ArrayBlockingQueue<PooledConnection>(maxSize * 2);
        waitSize = new AtomicInteger(0);
    }

    @Override
    public void startService() throws Exception {
        // If createConnection throws, startService throws too; the connections opened before it
        // stay in the idle queue, and the Reaper is not started.
        int initialize = getInitialPoolSize();
        for (int i = 0; i < initialize; i++) {
            PooledConnection conn = createConnection();
            try {
                idleQueue.put(conn);
            } catch (InterruptedException e) {
                log.error("init put connection interrupted");
            }
        }

        // 开启连接清理线程
        reaper = new Reaper();
        reaper.setDaemon(true);
        // Set before the thread starts so the Reaper's while loop sees true on its first check.
        started = true;
        reaper.start();
        service.saveConfig();
    }

    @Override
    public void stopService() {
        // The Reaper is not interrupted; it leaves its loop after its current sleep, at most one
        // reaper interval later.
        started = false;

        // Busy connections are closed too, although callers may still hold them.
        PooledConnection pc = busyQueue.poll();

        // 只有断开时候才关闭活动连接,否则应该等待连接完成任务.
        while (pc != null) {
            try {
                pc.realClose();
            } catch (SQLException e) {
            }
            pc = busyQueue.poll();
        }

        pc = idleQueue.poll();
        while (pc != null) {
            try {
                pc.realClose();
            } catch (SQLException e) {
            }
            pc = idleQueue.poll();
        }
    }

    public PooledConnection getConnection() throws SQLException {
        return getConnection(null, null);
    }

    /**
     * Without credentials, the result comes from the idle queue, from a new connection, or from
     * waiting. Every connection returned is recorded in the busy queue until releaseConnection.
     */
    public PooledConnection getConnection(String username, String password)
            throws SQLException {

        // A caller's own user and password go into a copy of the driver properties for one new
        // connection of its own, which is closed rather than pooled on release.
        if (username != null || password != null) {
            Properties info = (Properties) config.getDriverProperties().clone();
            if (username != null)
                info.setProperty("user", username);
            if (password != null)
                info.setProperty("password", password);
            PooledConnection own = new PooledConnection(this);
            own.info = info;
            own.connect();
            busyQueue.offer(own);
            return own;
        }

        PooledConnection conn = null;
        int maxSize = getMaxPoolSize();
        int getConnectionTimeout = getWaitTime();
        // Idle connections are tested one at a time. Each one that fails the test command is
        // closed and dropped, and the next one is tried. If the queue runs out, conn is null and
        // the code below opens or waits.
        if (config.isTestBeforeReUsed() && config.getTestCommand() != null) {
            while ((conn = idleQueue.poll()) != null) {
                try {
                    checkConnection(conn);
                    break;
                } catch (SQLException ex) {
                    // 丢弃不可用连接
                    try {
                        conn.realClose();
                    } catch (SQLException sqlex) {
                    }
                }
            }
        } else {
            conn = idleQueue.poll();
        }

        // 如果确实没有获取到空闲的连接就创建一个
        if (conn == null) {
            // For example, with max 10, 4 busy and 0 idle, the total is 4, so a new connection is
            // opened; with 10 busy, the caller waits instead.
            if (getTotalSize() < maxSize)
                conn = createConnection();
            else {
                // 等待连接,直到有连接归还
                waitSize.incrementAndGet();
                // A connection put back into the idle queue by releaseConnection wakes this wait.
                // If none arrives within the wait time (default 300 seconds), the result is null.
                try {
                    conn = idleQueue.poll(getConnectionTimeout,
                            TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new SQLException(
                            "Interrupted while trying to get connection");
                }
                waitSize.decrementAndGet();

                if (conn == null) {
                    log.warning("wait contention, could not got any connection");
                    throw new SQLException("all connection are busy, "
                            + "cannot get connection in timeout");
                }
            }
        }
        // Recorded as busy so the active and total counts include it.
        busyQueue.offer(conn);
        return conn;
    }

    /**
     * Any SQLException from creating the statement or running the command counts as a failed check
     * in getConnection.
     */
    private void checkConnection(PooledConnection conn) throws SQLException {
        String testCommand = config.getTestCommand();
        Statement sm = conn.createStatement();
        sm.execute(testCommand);
        sm.close();
    }

    public void releaseConnection(PooledConnection conn) {

        // A connection not in the busy queue is still put into the idle queue, unless it was
        // opened with a caller's own credentials.
        busyQueue.remove(conn);

        // A connection opened with the caller's own credentials is always closed. A pooled one is
        // closed only when the idle queue is full.
        if (conn.info != null || !idleQueue.offer(conn)) {
            try {
                conn.realClose();
            } catch (SQLException e) {
            }
            conn = null;
        }
    }

    private PooledConnection createConnection() throws SQLException {
        PooledConnection pc = new PooledConnection(this);
        pc.connect();
        return pc;
    }

    public CPConfig getConfig() {
        return config;
    }

    public int getActiveSize() {
        return busyQueue.size();
    }

    public int getIdleSize() {
        return idleQueue.size();
    }

    public int getTotalSize() {
        return busyQueue.size() + idleQueue.size();
    }

    public int getWaitSize() {
        return waitSize.get();
    }

    public String getName() {
        return config.getName();
    }

    public String getJ2eeType() {
        return "JDBCResource";
    }

    public ObjectName getParent() {
        return J2EEServer.OBJECT_NAME;
    }

    public String getJndiName() {
        return config.getJndiName();
    }

    public void setJndiName(String jndiName) {
        config.setJndiName(jndiName);
    }

    public String getDriverClassName() {
        return config.getDriverClassName();
    }

    public String getConnectionURL() {
        return config.getConnectionUrl();
    }

    public Properties getConnectionProperties() {
        return config.getDriverProperties();
    }

    public String getConnectionProperty(String name) {
        Properties props = config.getDriverProperties();
        return props.getProperty(name);
    }

    public void setConnectionProperty(String name, String value) {
        Properties props = config.getDriverProperties();
        props.setProperty(name, value);
    }

    public void removeConnectionProperty(String name) {
        Properties props = config.getDriverProperties();
        props.remove(name);
    }

    public String getDriverClassPath() {
        return config.getDriverClassPath();
    }

    public int getMaxPoolSize() {
        return config.getMaxSize();
    }

    public void setMaxPoolSize(int size) {
        config.setMaxSize(size);
    }

    public int getInitialPoolSize() {
        return config.getInitialize();
    }

    public int getReaperSize() {
        return config.getReapSize();
    }

    public int getReaperInterval() {
        return config.getReaperInterval();
    }

    Driver getDriver() {
        return this.driver;
    }

    void setDriver(Driver driver) {
        this.driver = driver;
    }

    public String getDescription() {
        return config.getDescription();
    }

    public void setDescription(String description) {
        config.setDescription(description);
    }

    public void setDriverClassName(String driverClassName) {
        config.setDriverClassName(driverClassName);
    }

    public void setDriverClassPath(String driverClassPath) {
        config.setDriverClassPath(driverClassPath);

    }

    public void setConnectionURL(String url) {
        config.setConnectionUrl(url);
    }

    public void setInitialPoolSize(int size) {
        config.setInitialize(size);
    }

    public void setMinSpareSize(int minSpareSize) {
        config.setMinSpareSize(minSpareSize);

    }

    public int getMinSpareSize() {
        return config.getMinSpareSize();
    }

    public int getWaitTime() {
        return config.getWaitTime();
    }

    public void setWaitTime(int seconds) {
        config.setWaitTime(seconds);
    }

    /**
     * All three values are computed once, when startService creates the Reaper, so later
     * configuration changes do not reach a running Reaper. The batch size is a tenth of the max
     * size, truncated. For example, max 10 gives 1, and max 5 gives 0, so with max 5 no connection
     * is ever closed.
     */
    private class Reaper extends Thread {
        int idle = getMinSpareSize();// 最小空闲
        int reaperInterval = getReaperInterval() * 1000;// 间隔
        int reaperSize = (int) (getMaxPoolSize() * 0.1); // 每次释放

        @Override
        public void run() {
            while (started) {
                // Closes up to reaperSize idle connections per pass and stops early once only the
                // minimum spare count is left. For example, with 5 idle, a minimum of 1 and a
                // batch of 1, one connection closes per pass, and reaching 1 takes four passes.
                if (idleQueue.size() > idle) {
                    for (int i = 0; i < reaperSize; i++) {
                        if (idleQueue.size() > idle)
                            dischargeConnection();
                        else
                            break;
                    }
                }

                // An interrupt only cuts the sleep short; the loop then checks started again.
                try {
                    Thread.sleep(reaperInterval);
                } catch (InterruptedException e) {
                }
            }
        }

        private void dischargeConnection() {
            // poll can return null if a getConnection caller took the connection after the size
            // check.
            PooledConnection conn = idleQueue.poll();
            if (conn != null) {
                try {
                    conn.realClose();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }
}

/*
 * Manages one configured JDBC data source as a server service and exposes it for management.
 * Attribute setters only edit the shared DataSourceConfig and raise change notifications;
 * startService later reads that config to load the driver class, build the matching managed
 * connection factory, configure and start the connection pool, and bind the resulting data source
 * in JNDI. It can also export a CORBA remote data source, register a JDBCDataSource MBean and
 * create the statistics view. stopService undoes the binding, export and MBean registration but
 * keeps the pool and connection manager, so a later start reuses them. Statistics getters depend
 * on objects created during startService.
 */
package com.fensalor.jdbc;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.connector.cxmgr.ConnectionPoolFactory;
import com.fensalor.corba.ORBManager;
import com.fensalor.jdbc.adapter.CPDSManagedConnectionFactory;
import com.fensalor.jdbc.adapter.DSManagedConnectionFactory;
import com.fensalor.jdbc.adapter.DriverManagedConnectionFactory;
import com.fensalor.jdbc.adapter.JdbcDataSource;
import com.fensalor.jdbc.adapter.JdbcManagedConnectionFactory;
import com.fensalor.jdbc.adapter.XADSManagedConnectionFactory;
import com.fensalor.jdbc.rmi.DataSourceProxy;
import com.fensalor.jdbc.rmi.RemoteDataSource;
import com.fensalor.jdbc.rmi.RemoteDataSourceImpl;
import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.service.Service;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Principal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.ORB;

public class JDBCResource extends Service implements JDBCResourceMBean {

    /**
     * Owning service; it supplies the cache thread pool and trace settings, and it is told when
     * this resource starts, stops or is removed.
     */
    private JDBCService service;

    /**
     * Holds every setting; startService reads it on each start, so edits made through the setters
     * reach the running pool only at the next start.
     */
    private DataSourceConfig config;

    /**
     * Set by every setter and cleared at the end of startService and stopService, so it means the
     * config has changed since the last start or stop.
     */
    private boolean isModified;

    /**
     * The JNDI name used at the last start, kept so stopService unbinds that name even if JndiName
     * has been changed since.
     */
    private String boundName;

    /**
     * Rebuilt on every start by createManagedConnectionFactory.
     */
    private ManagedConnectionFactory mcf;

    /**
     * Created once, on the first start, together with cxManager, and reused on every restart.
     */
    private ConnectionPool cxPool;

    private ConnectionManagerImpl cxManager;

    /**
     * Created once on the first start; it is the object bound in JNDI and the source of the
     * connections taken in initializeConnectionPool.
     */
    private JdbcDataSource dataSourceObj;

    private RemoteDataSource remoteDataSource;

    /**
     * Stringified CORBA reference to remoteDataSource; getDataSourceProxy turns it back into a
     * stub, and it is cleared whenever the export is undone.
     */
    private String remoteDataSourceIOR;

    private JDBCDataSource jdbcDataSource;

    private JDBCStats jdbcStats;

    /**
     * Result of the factory's statement-pooling check on the last start; it stays false until a
     * factory has been built.
     */
    private boolean driverPoolingSupport;

    /**
     * Handle of the periodic abandoned-connection check, cancelled in stopService.
     */
    private ScheduledFuture<?> checkAbandonedTimer;

    private static StringManager sm = StringManager.getManager();

    public JDBCResource(JDBCService service, DataSourceConfig config) {
        this.service = service;
        this.config = config;
        // Each resource logs under its own "JDBC.<name>" logger, which the nested check task below
        // also writes to.
        this.setLogger(Logger.getLogger("JDBC." + config.getName()));
    }

    public String getJ2eeType() {
        return "JDBCResource";
    }

    public String getName() {
        return config.getName();
    }

    public ObjectName getParent() {
        return J2EEServer.OBJECT_NAME;
    }

    /**
     * The OID key is added to the object name only when the config has a value for it; otherwise
     * the table comes back unchanged.
     */
    public Hashtable addObjectNameProperty(Hashtable table) {
        String tmp = config.getMxBeanOID();
        if (tmp != null) {
            table.put("OID", tmp);
        }
        return table;
    }

    public String[] getJdbcDataSources() {
        // The JDBCDataSource MBean exists only between a successful start and the next stop, so
        // the array is empty before the first start and after a stop.
        if (jdbcDataSource == null) {
            return new String[0];
        } else {
            String[] result = new String[1];
            result[0] = jdbcDataSource.getObjectName();
            return result;
        }
    }

    public DataSourceConfig getConfig() {
        return config;
    }

    public ExecutorService getCacheThreadPool() {
        return service.getCacheThreadPool();
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean ism) {
        isModified = ism;
    }

    public Boolean getEncrypt() {
        return config.getEncrypt();
    }

    /**
     * All setters below follow one pattern: read the old value, store the new one in config, mark
     * the resource modified and notify listeners. None of them touches the pool, factory or JNDI
     * binding directly.
     */
    public void setEncrypt(Boolean newValue) {
        Boolean oldValue = config.getEncrypt();
        config.setEncrypt(newValue);
        isModified = true;
        sendAttributeChangeNotification("Encrypt", "java.lang.Boolean", oldValue, newValue);
    }

    public String getDescription() {
        return config.getDescription();
    }

    public void setDescription(String newValue) {
        String oldValue = config.getDescription();
        config.setDescription(newValue);
        isModified = true;
        sendAttributeChangeNotification("Description", "java.lang.String", oldValue, newValue);
    }

    public String getJndiName() {
        return config.getJndiName();
    }

    public void setJndiName(String newValue) {
        String oldValue = config.getJndiName();
        config.setJndiName(newValue);
        isModified = true;
        sendAttributeChangeNotification("JndiName", "java.lang.String", oldValue, newValue);
    }

    public String getDriverClassName() {
        return config.getDriverClassName();
    }

    public void setDriverClassName(String newValue) {
        String oldValue = config.getDriverClassName();
        config.setDriverClassName(newValue);
        isModified = true;
        sendAttributeChangeNotification("DriverClassName", "java.lang.String", oldValue, newValue);
    }

    public String getDriverClassPath() {
        return config.getDriverClassPath();
    }

    public void setDriverClassPath(String newValue) {
        String oldValue = config.getDriverClassPath();
        config.setDriverClassPath(newValue);
        isModified = true;
        sendAttributeChangeNotification("DriverClassPath", "java.lang.String", oldValue, newValue);
    }

    public String getConnectionURL() {
        return config.getConnectionURL();
    }

    public void setConnectionURL(String newValue) {
        String oldValue = config.getConnectionURL();
        config.setConnectionURL(newValue);
        isModified = true;
        sendAttributeChangeNotification("ConnectionURL", "java.lang.String", oldValue, newValue);
    }

    public int getMaxStatements() {
        return config.getMaxStatements();
    }

    public void setMaxStatements(int newValue) {
        int oldValue = config.getMaxStatements();
        config.setMaxStatements(newValue);
        isModified = true;
        // The int values are autoboxed to Integer for the notification here, while the setters
        // further down box them explicitly; both give the same notification.
        sendAttributeChangeNotification("MaxStatements", "java.lang.Integer", oldValue, newValue);
    }

    /**
     * Return if statement pooling is enabled and the driver supports pooling PreparedStatement.
     */
    public boolean getStatementDriverPooling() {
        // Both conditions must hold: the config must ask for driver pooling and the last built
        // factory must have reported support. Before the first start this is always false.
        return config.getStatementDriverPooling() && driverPoolingSupport;
    }

    /**
     * @param newValue The statementDriverPooling to set.
     */
    public void setStatementDriverPooling(boolean newValue) {
        boolean oldValue = config.getStatementDriverPooling();
        config.setStatementDriverPooling(newValue);
        isModified = true;
        sendAttributeChangeNotification("StatementDriverPooling", "java.lang.Boolean", oldValue, newValue);
    }

    public Properties getConnectionProperties() {
        return config.getConnectionProperties();
    }

    public String getConnectionProperty(String name) {
        return config.getConnectionProperty(name);
    }

    public void setConnectionProperty(String name, String value) {
        config.setConnectionProperty(name, value);
        isModified = true;
        // Connection properties are reported as one "ConnectionProperties" attribute with null old
        // and new values, so listeners learn only that the set changed.
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }

    public void removeConnectionProperty(String name) {
        config.removeConnectionProperty(name);
        isModified = true;
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }

    public void removeAllConnectionProperties() {
        config.removeAllConnectionProperties();
        isModified = true;
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }

    public Principal[] getRemoteACL() {
        return config.getRemoteACL();
    }

    public void setRemoteACL(Principal[] newValue) {
        Principal[] oldValue = config.getRemoteACL();
        config.setRemoteACL(newValue);
        isModified = true;
        sendAttributeChangeNotification("RemoteACL", "java.security.Principal[]", oldValue, newValue);
    }

    public int getIdleTimeout() {
        return config.getIdleTimeout();
    }

    public void setIdleTimeout(int newValue) {
        int oldValue = config.getIdleTimeout();
        config.setIdleTimeout(newValue);
        isModified = true;
        sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMinWaitTime() {
        return config.getMinWaitTime();
    }

    public void setMinWaitTime(int newValue) {
        int oldValue = config.getMinWaitTime();
        config.setMinWaitTime(newValue);
        isModified = true;
        sendAttributeChangeNotification("MinWaitTime", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxWaitTime() {
        return config.getMaxWaitTime();
    }

    public void setMaxWaitTime(int newValue) {
        int oldValue = config.getMaxWaitTime();
        config.setMaxWaitTime(newValue);
        isModified = true;
        sendAttributeChangeNotification("MaxWaitTime", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMinFreePoolSize() {
        return config.getMinFreePoolSize();
    }

    public void setMinFreePoolSize(int newValue) {
        int oldValue = config.getMinFreePoolSize();
        config.setMinFreePoolSize(newValue);
        isModified = true;
        sendAttributeChangeNotification("MinFreePoolSize", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxFreePoolSize() {
        return config.getMaxFreePoolSize();
    }

    public void setMaxFreePoolSize(int newValue) {
        int oldValue = config.getMaxFreePoolSize();
        config.setMaxFreePoolSize(newValue);
        isModified = true;
        sendAttributeChangeNotification("MaxFreePoolSize", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxPoolSize() {
        return config.getMaxPoolSize();
    }

    public void setMaxPoolSize(int newValue) {
        int oldValue = config.getMaxPoolSize();
        config.setMaxPoolSize(newValue);
        isModified = true;
        sendAttributeChangeNotification("MaxPoolSize", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getInitialPoolSize() {
        return config.getInitialPoolSize();
    }

    public void setInitialPoolSize(int newValue) {
        int oldValue = config.getInitialPoolSize();
        config.setInitialPoolSize(newValue);
        isModified = true;
        sendAttributeChangeNotification("InitialPoolSize", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public Stats getStats() {
        return jdbcStats;
    }

    public CompositeData getStatsData() {
        // cxPool is created in startService, so this and every getter below that reads jdbcStats
        // expect the resource to have been started at least once.
        return cxPool.getStatsData();
    }

    public long getWaitCount() {
        // Wait, use, create, close and pool-size figures are all read from the JDBCStats wrapper
        // built over the pool's own statistics.
        return jdbcStats.getWaitTime().getCount();
    }

    public long getMinTimeWaited() {
        return jdbcStats.getWaitTime().getMinTime();
    }

    public long getMaxTimeWaited() {
        return jdbcStats.getWaitTime().getMaxTime();
    }

    public long getTotalTimeWaited() {
        return jdbcStats.getWaitTime().getTotalTime();
    }

    public int getWaitingThreadCount() {
        // The int casts are safe only while the counts stay within the int range; the statistics
        // themselves are held as longs.
        return (int) jdbcStats.getWaitingThreadCount().getCurrent();
    }

    public int getMaxWaitingThreadCount() {
        return (int) jdbcStats.getWaitingThreadCount().getHighWaterMark();
    }

    public long getUseCount() {
        return jdbcStats.getUseTime().getCount();
    }

    public long getMinTimeUsed() {
        return jdbcStats.getUseTime().getMinTime();
    }

    public long getMaxTimeUsed() {
        return jdbcStats.getUseTime().getMaxTime();
    }

    public long getTotalTimeUsed() {
        return jdbcStats.getUseTime().getTotalTime();
    }

    public long getCreateCount() {
        return jdbcStats.getCreateCount().getCount();
    }

    public long getCloseCount() {
        return jdbcStats.getCloseCount().getCount();
    }

    public int getCurrentConnectionCount() {
        return (int) jdbcStats.getPoolSize().getCurrent();
    }

    public int getMaxConnectionCount() {
        return (int) jdbcStats.getPoolSize().getHighWaterMark();
    }

    public int getCurrentAvailableConnectionCount() {
        return (int) jdbcStats.getFreePoolSize().getCurrent();
    }

    public int getMaxAvailableConnectionCount() {
        return (int) jdbcStats.getFreePoolSize().getHighWaterMark();
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    public ConnectionManager getConnectionManager() {
        return cxManager;
    }

    public DataSource getDataSourceObject() {
        return dataSourceObj;
    }

    /**
     * Each call builds a new proxy. When no IOR was exported, or turning it into a
     * RemoteDataSource stub fails, the proxy receives a null remote reference and is still
     * returned.
     */
    public DataSource getDataSourceProxy() {
        RemoteDataSource rds = null;
        if (remoteDataSourceIOR != null) {
            try {
                ORB orb = ORBManager.getORB();
                org.omg.CORBA.Object objRef = orb.string_to_object(remoteDataSourceIOR);
                rds = (RemoteDataSource) PortableRemoteObject.narrow(objRef, RemoteDataSource.class);
            } catch (Exception ex) {
                // Ignore
            }
        }
        return new DataSourceProxy(getName(), rds);
    }

    public JDBCDataSource getJDBCDataSource() {
        return jdbcDataSource;
    }

    /**
     * Synchronized so that two starts cannot build the factory and pool settings at the same time.
     * Steps run in a fixed order: factory, pool configuration and start, data source object,
     * remote export, JNDI bind, MBean and stats, then the pool warm-up.
     */
    protected synchronized void startService() throws Exception {
        String jndiName = config.getJndiName();
        // A missing or empty JNDI name fails the start before any factory or pool is created.
        if (jndiName == null || jndiName.length() == 0) {
            throw new Exception(sm.get("NO_JNDI_NAME"));
        }
        // The factory is rebuilt on every start, so driver class, URL and connection property
        // changes take effect here.
        mcf = createManagedConnectionFactory();
        // The pool and connection manager survive stopService, so they are created only on the
        // first start and only reconfigured afterwards.
        if (cxManager == null) {
            cxPool = ConnectionPoolFactory.createConnectionPool(getName(), false);
            cxManager = new ConnectionManagerImpl();
            cxManager.setConnectionPool(cxPool);
        }
        cxManager.setJndiName(jndiName);
        // Pool limits and timeouts are copied from config on every start, which is how the
        // setters' edits reach a pool that already exists.
        cxPool.setIdleTimeout(config.getIdleTimeout());
        cxPool.setWaitTime(config.getMinWaitTime(), config.getMaxWaitTime());
        cxPool.setPoolSize(config.getMinFreePoolSize(), config.getMaxFreePoolSize(),
                config.getMaxPoolSize(), config.getInitialPoolSize());
        String txSupport = null;
        // "transaction-support" is read from the shared connection properties on every start;
        // any other value than xa, local or no falls back to the factory-based default below.
        String prop = config.getConnectionProperties().getProperty("transaction-support");
        if (prop != null) {
            if (prop.equalsIgnoreCase("xa")) {
                txSupport = "XATransaction";
            } else if (prop.equalsIgnoreCase("local")) {
                txSupport = "LocalTransaction";
            } else if (prop.equalsIgnoreCase("no")) {
                txSupport = "NoTransaction";
            }
        }
        // Without a recognised transaction-support value the level follows the factory type: an XA
        // data source driver gives XATransaction and every other driver kind gives
        // LocalTransaction.
        if (txSupport == null) {
            if (mcf instanceof XADSManagedConnectionFactory) {
                txSupport = "XATransaction";
            } else {
                txSupport = "LocalTransaction";
            }
        }
        cxManager.setTransactionSupportLevel(txSupport);
        // The pool is started only after its sizes and the transaction level are set, so it never
        // runs with the previous start's settings.
        cxPool.start();
        // The data source object, and with it the abandoned-connection check, is created only on
        // the first start; later starts reuse the same object.
        if (dataSourceObj == null) {
            dataSourceObj = new JdbcDataSource(this, service.getEnableActiveConnTrace());
            // Periodically log connections that have been held longer than the configured timeout.
            if (service.getEnableActiveConnTrace() && service.getPrintActiveConnTrace()) {
                int timeout = service.getPrintConnTimeout();
                // Local task that logs, once per run, every connection the data source reports as
                // held longer than the configured timeout, with the stack captured when it was
                // obtained.
                final class CheckAbandonedTask extends TimerTask {

                    JdbcDataSource ds = null;

                    int timeout = 0;

                    String dsName = null;

                    CheckAbandonedTask(JdbcDataSource cds, int _timeout, String _name) {
                        ds = cds;
                        // The timeout arrives in seconds and getActives takes milliseconds, so for
                        // a setting of 60 the task asks for connections held over 60000 ms.
                        this.timeout = _timeout * 1000;
                        dsName = _name;
                    }

                    public void run() {
                        try {
                            StringBuffer sb;
                            long currentTime = System.currentTimeMillis();
                            // Ages are printed against currentTime, taken once before the list is
                            // fetched, so all entries of one run share the same reference time.
                            Collection<JDBCActiveConnInfo> actives = ds.getActives(this.timeout);
                            int size = actives.size();
                            if (size > 0) {
                                log.warning(
                                        new StringBuffer(dsName).append(" has ")
                                                .append(size)
                                                .append(" long suspected Connections,Start Printing...").toString());
                                for (JDBCActiveConnInfo active:actives) {
                                    sb = new StringBuffer(active.getConnId()).append(" has been used ")
                                            .append((currentTime - active.getTimestamp()))
                                            .append(" millionseconds,ThreadStack at get:");
                                    log.warning(sb.toString(), active.getThrowable());
                                }
                                log.warning("End Print!");
                            }

                        } catch (Throwable e) {
                            // Catching Throwable keeps an error from one run inside the task
                            // instead of letting it escape into the timer.
                            log.warning("when check abandoned:", e);
                        }
                    }
                }
                // The same timeout serves as initial delay and period in seconds; with 60 the
                // first check runs one minute after start and then every minute.
                checkAbandonedTimer = Config.getTimer().scheduleAtFixedRate(
                        new CheckAbandonedTask(dataSourceObj, timeout, jndiName), timeout, timeout, TimeUnit.SECONDS);

            }
        }
        Principal[] remoteACL = config.getRemoteACL();
        // A remote data source is exported only when the ACL has at least one principal; a null or
        // empty ACL means no remote access is offered.
        if (remoteACL != null && remoteACL.length > 0) {
            createRemoteDataSource(dataSourceObj, remoteACL);
        }
        // With delayed binding the object is not bound here, yet boundName is still recorded so
        // stopService tries to unbind it; a failed unbind there is ignored.
        if (!config.isDelayBind()) {
            Context initCtx = new InitialContext();
            initCtx.bind(jndiName, dataSourceObj);
        }
        boundName = jndiName;

        // A new JDBCDataSource MBean is registered on every start; stopService unregisters it and
        // clears the field.
        jdbcDataSource = new JDBCDataSource(this);
        getMBeanServer().registerMBean(jdbcDataSource, null);
        // The stats wrapper needs the MBean's object name, so it is built only after registration.
        jdbcStats = new JDBCStats(cxPool.getStats());
        jdbcStats.setJdbcDataSource(jdbcDataSource.getObjectName());

        service.jdbcResourceStarted(this);
        isModified = false;
        // The state is set before the warm-up, so a failure to open the initial connections is
        // only logged and does not fail the start.
        state = 1;

        initializeConnectionPool();
    }

    protected void stopService() throws Exception {
        // The pool is stopped first, before the data source is unbound and the remote export is
        // removed.
        cxPool.stop();
        if (checkAbandonedTimer != null) {
            // Passing true interrupts a check that is running at that moment.
            checkAbandonedTimer.cancel(true);
        }

        // Unbind errors are ignored, which covers the delayed-bind case where the name may never
        // have been bound.
        try {
            Context initCtx = new InitialContext();
            initCtx.unbind(boundName);
        } catch (Exception ex) {
            // Ignore
        }
        if (remoteDataSource != null) {
            try {
                PortableRemoteObject.unexportObject(remoteDataSource);
            } catch (Exception ex) {
                // Ignore
            } finally {
                remoteDataSource = null;
                remoteDataSourceIOR = null;
            }
        }
        if (jdbcDataSource != null) {
            try {
                getMBeanServer().unregisterMBean(jdbcDataSource.objectName());
            } catch (Exception ex) {
                // Ignore
            } finally {
                jdbcDataSource = null;
            }
        }
        // cxPool, cxManager and dataSourceObj are kept, so the next startService reuses them
        // instead of creating new ones.
        service.jdbcResourceStopped(this);
        isModified = false;
    }

    /**
     * Only unregisters this resource's MBean and tells the service; it does not stop the pool, so
     * the caller is expected to stop the resource first.
     */
    public void remove() throws Exception {
        getMBeanServer().unregisterMBean(objectName());
        service.jdbcResourceRemoved(this);
    }

    /**
     * Loads and instantiates the configured driver class, strips the adapter-specific keys from
     * the connection properties, picks a factory by the driver's interface and then applies the
     * stripped settings to that factory.
     */
    private ManagedConnectionFactory createManagedConnectionFactory() throws Exception {
        String driverClassName = config.getDriverClassName();
        String driverClassPath = config.getDriverClassPath();
        Class driverClass = null;
        String url = config.getConnectionURL();
        Properties props = config.getConnectionProperties();
        int maxStatements = config.getMaxStatements();
        config.getResetAutoCommit();
        config.getResetReadOnly();
        if (driverClassName == null || driverClassName.length() == 0) {
            throw new Exception(sm.get("NO_DRIVER_CLASS"));
        }
        try {
            // With a class path a new URLClassLoader is made on each start; without one the class
            // must be visible to this class's own loader.
            if (driverClassPath != null && driverClassPath.length() > 0) {
                URL[] urls = FileUtil.getClassPath(driverClassPath);
                ClassLoader cl = new URLClassLoader(urls);
                driverClass = cl.loadClass(driverClassName);
            } else {
                driverClass = Class.forName(driverClassName);
            }
        } catch (ClassNotFoundException ex) {
            // Only a missing class is turned into the LOAD_DRIVER_FAILED message; other loading or
            // instantiation errors propagate unchanged and fail the start.
            throw new Exception(sm.get("LOAD_DRIVER_FAILED", driverClassName));
        }
        // newInstance needs an accessible no-argument constructor on the driver class.
        Object driver = driverClass.newInstance();
        // These keys are removed before props is handed to the driver or used as bean properties,
        // so they never reach the driver; each one that was present is applied to the factory
        // below.
        String charsetFixup = (String) props.remove("charset-fixup");
        String isSameRMOverrideValue = (String) props.remove("isSameRM-override-value");
        String isolationLevel = (String) props.remove("isolation-level");
        String stmtCacheSize = (String) props.remove("stmt-cache-size");
        String testBeforeReused = (String) props.remove("test-before-reused");
        String testCommand = (String) props.remove("test-command");
        String preFetchSize = (String) props.remove("pre-fetch-size");
        JdbcManagedConnectionFactory mcf;
        // The checks run in this order, so a class that implements both XADataSource and
        // DataSource gets the XA factory, and a plain java.sql.Driver always takes the URL-based
        // path.
        if (driver instanceof Driver) {
            mcf = createDriverManagedConnectionFactory((Driver) driver, url, props);
        } else if (driver instanceof XADataSource) {
            mcf = createXADSManagedConnectionFactory((XADataSource) driver, url, props);
        } else if (driver instanceof ConnectionPoolDataSource) {
            mcf = createCPDSManagedConnectionFactory((ConnectionPoolDataSource) driver, url, props);
        } else if (driver instanceof DataSource) {
            mcf = createDSManagedConnectionFactory((DataSource) driver, url, props);
        } else {
            throw new Exception(sm.get("INVALID_DRIVER_CLASS", driverClassName));
        }
        if (charsetFixup != null) {
            mcf.setCharsetFixup(charsetFixup);
        }
        if (isSameRMOverrideValue != null) {
            mcf.setIsSameRMOverrideValue(Boolean.valueOf(isSameRMOverrideValue));
        }
        if (isolationLevel != null) {
            // An unknown isolation name throws a ResourceException here, which fails the start.
            mcf.setIsolationLevel(getIsolationLevelInt(isolationLevel));
        }
        // An explicit stmt-cache-size overrides MaxStatements; a non-numeric value throws
        // NumberFormatException out of startService.
        if (stmtCacheSize != null) {
            mcf.setStmtCacheSize(Integer.parseInt(stmtCacheSize));
        } else {
            mcf.setStmtCacheSize(maxStatements);
        }
        if (testBeforeReused != null) {
            mcf.setTestBeforeReused(Boolean.valueOf(testBeforeReused));
        }
        // An empty test-command is treated as absent.
        if (testCommand != null && testCommand.length() > 0) {
            mcf.setTestCommand(testCommand);
        }
        if (preFetchSize != null) {
            mcf.setPreFetchSize(Integer.parseInt(preFetchSize));
        }
        // The factory gets a back reference to this resource before the JDBC 4.0 and
        // statement-pooling checks run.
        mcf.setResource(this);
        mcf.checkJdbc40Support();
        // This result feeds getStatementDriverPooling until the next start.
        driverPoolingSupport = mcf.checkStatementDriverPoolingSupport();
        return mcf;
    }

    private JdbcManagedConnectionFactory createDriverManagedConnectionFactory(
            Driver driver, String url, Properties props) throws Exception {
        // The Driver path is the only one that requires a URL; the data source paths accept a null
        // URL and simply skip setting it.
        if (url == null || url.length() == 0) {
            throw new Exception(sm.get("NO_CONNECTION_URL"));
        }
        DriverManagedConnectionFactory mcf = new DriverManagedConnectionFactory(driver, log);
        mcf.setConnectionURL(url);
        mcf.setConnectionProperties(props);
        mcf.setDataSourceConfig(config);
        return mcf;
    }

    private JdbcManagedConnectionFactory createDSManagedConnectionFactory(
            DataSource ds, String url, Properties props) throws Exception {
        // The URL is stored under two names so that either bean property spelling matches; the one
        // the data source lacks only produces a PROPERTY_NOT_FOUND warning.
        if (url != null) {
            props.setProperty("ConnectionURL", url);
            props.setProperty("url", url);
        }
        // All remaining connection properties are applied as bean setters on the data source
        // before the factory wraps it.
        setJavaBeanProperties(ds, props);
        JdbcManagedConnectionFactory fac = new DSManagedConnectionFactory(ds, log);
        fac.setDataSourceConfig(config);
        return fac;
    }

    private JdbcManagedConnectionFactory createCPDSManagedConnectionFactory(
            ConnectionPoolDataSource cpds, String url, Properties props) throws Exception {
        if (url != null) {
            props.setProperty("ConnectionURL", url);
            props.setProperty("url", url);
        }
        setJavaBeanProperties(cpds, props);
        JdbcManagedConnectionFactory fac = new CPDSManagedConnectionFactory(cpds, log);
        fac.setDataSourceConfig(config);
        return fac;
    }

    private JdbcManagedConnectionFactory createXADSManagedConnectionFactory(
            XADataSource xads, String url, Properties props) throws Exception {
        if (url != null) {
            props.setProperty("ConnectionURL", url);
            props.setProperty("url", url);
        }
        setJavaBeanProperties(xads, props);
        TransactionService ts = TransactionService.getInstance();
        // Startup recovery against the database runs only when the transaction service keeps no
        // transaction log.
        if (!ts.getEnableTxLog()) {
            recover(xads);
        }
        JdbcManagedConnectionFactory fac = new XADSManagedConnectionFactory(xads, log);
        fac.setDataSourceConfig(config);
        return fac;
    }

    /**
     * Asks the XA data source for its in-doubt branches and rolls each one back; branches already
     * completed heuristically are forgotten instead. Every failure is logged, and the XA
     * connection is closed in all cases.
     */
    private void recover(XADataSource xads) {
        XAConnection xac = null;
        try {
            xac = xads.getXAConnection();
            XAResource xares = xac.getXAResource();
            // TMSTARTRSCAN starts the scan; the result is used as the full list and no further
            // scan call follows.
            Xid[] indoubtBranches = xares.recover(XAResource.TMSTARTRSCAN);
            int forgetCnt = 0;
            if (indoubtBranches != null && indoubtBranches.length > 0) {
                CountStatisticImpl cTotal = (CountStatisticImpl) RecoveryManager.stats().getNeedRecoveredStandaloneXAResourceCount();
                // The total needing recovery is raised by the number found, before any branch is
                // handled.
                cTotal.add(indoubtBranches.length);
                for (Xid xid : indoubtBranches) {
                    try {
                        xares.rollback(xid);
                        RecoveryManager.stats().addRolledbackStandaloneXAResourceCount();
                    } catch (XAException e) {
                        // Only heuristic outcomes (committed, mixed or hazard) lead to forget; any
                        // other rollback error is just logged and the loop goes on.
                        if (e.errorCode == XAException.XA_HEURCOM
                                || e.errorCode == XAException.XA_HEURMIX
                                || e.errorCode == XAException.XA_HEURHAZ) {
                            xares.forget(xid);
                            forgetCnt++;
                            RecoveryManager.stats().addForgottenStandaloneXAResourceCount();
                        } else {
                            log.error("XA recover failed", e);
                        }
                    }
                }
                // The rolled-back figure is found-minus-forgotten: with 5 branches of which 2 were
                // forgotten, the logs show "Rolledback 3" and "Forgot 2".
                log.info("*** Recovery ***: Rolledback " + (indoubtBranches.length - forgetCnt) + " XA transaction branches.");
                if (forgetCnt > 0) {
                    log.info("*** Recovery ***: Forgot " + forgetCnt + " XA transaction branches.");
                }
            }
        } catch (Exception ex) {
            log.error("XA recover failed", ex);
        } finally {
            if (xac != null) {
                try {
                    xac.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Applies each property to the bean through its JavaBean setters; introspection runs once and
     * its descriptors are shared by all entries.
     */
    private void setJavaBeanProperties(Object bean, Properties props) throws Exception {
        BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            String name = (String) e.getKey();
            String value = (String) e.getValue();
            setJavaBeanProperty(bean, pds, name, value);
        }
    }

    private void setJavaBeanProperty(Object bean, PropertyDescriptor[] pds,
            String name, String value) throws Exception {
        PropertyDescriptor pd = null;
        for (int i = 0; i < pds.length; i++) {
            // Property names match case-insensitively, so a key "servername" sets a property
            // "serverName"; the first match wins.
            if (name.equalsIgnoreCase(pds[i].getName())) {
                pd = pds[i];
                break;
            }
        }
        // Read-only and unknown properties are skipped with a warning rather than failing the
        // start.
        if (pd != null && pd.getWriteMethod() != null) {
            Object valueObj = convert(pd.getPropertyType(), value);
            // A value with no conversion to the property's type is logged and skipped.
            if (valueObj == null) {
                log.error(sm.get("INVALID_PROPERTY_TYPE", name));
                return;
            }
            try {
                Method setter = pd.getWriteMethod();
                setter.invoke(bean, valueObj);
            } catch (InvocationTargetException ex) {
                Throwable t = ex.getTargetException();
                log.error(t.getMessage(), t);
            }
        } else {
            log.warning(sm.get("PROPERTY_NOT_FOUND", name));
        }
    }

    /**
     * Converts text to the property type: String and Object take the text as is, wrapper and
     * primitive types use valueOf, and any other type goes through a registered PropertyEditor.
     * Null means no conversion was possible.
     */
    private static Object convert(Class t, String s) {
        if (s == null) {
            return null;
        }
        if (t == String.class) {
            return s;
        }
        if (t == Object.class) {
            return s;
        }
        if (t == Boolean.class || t == Boolean.TYPE) {
            return Boolean.valueOf(s);
        }
        if (t == Byte.class || t == Byte.TYPE) {
            return Byte.valueOf(s);
        }
        if (t == Character.class || t == Character.TYPE) {
            // Only the first character is used, so "yes" becomes 'y'; an empty string yields null
            // and the caller skips the property.
            return s.length() > 0 ? new Character(s.charAt(0)) : null;
        }
        if (t == Short.class || t == Short.TYPE) {
            return Short.valueOf(s);
        }
        if (t == Integer.class || t == Integer.TYPE) {
            return Integer.valueOf(s);
        }
        if (t == Long.class || t == Long.TYPE) {
            return Long.valueOf(s);
        }
        if (t == Float.class || t == Float.TYPE) {
            return Float.valueOf(s);
        }
        if (t == Double.class || t == Double.TYPE) {
            return Double.valueOf(s);
        }
        // The editor's setAsText may throw for text it cannot parse, and that exception reaches
        // the caller.
        PropertyEditor editor = PropertyEditorManager.findEditor(t);
        if (editor != null) {
            editor.setAsText(s);
            return editor.getValue();
        }
        return null;
    }

    /**
     * Wraps the local data source with the ACL, connects its RMI-IIOP tie to the server ORB and
     * records the stringified reference used later by getDataSourceProxy.
     */
    private void createRemoteDataSource(DataSource ds, Principal[] remoteACL) {
        try {
            remoteDataSource = new RemoteDataSourceImpl(ds, remoteACL);
            Tie rds_tie = Util.getTie(remoteDataSource);
            ORB orb = ORBManager.getORB();
            rds_tie.orb(orb);
            remoteDataSourceIOR = orb.object_to_string(rds_tie.thisObject());
        } catch (Exception ex) {
            log.warning("Cannot create remote data source reference", ex);
            // On failure the partial export is undone and both fields are cleared, so the resource
            // runs without remote access and proxies get a null remote reference.
            if (remoteDataSource != null) {
                try {
                    PortableRemoteObject.unexportObject(remoteDataSource);
                } catch (Exception x) {
                    // Ignore
                } finally {
                    remoteDataSource = null;
                    remoteDataSourceIOR = null;
                }
            }
        }
    }

    /**
     * Takes InitialPoolSize connections from the data source at once and then closes them all, so
     * that many connections are opened when the service starts. With a size of 0 nothing is
     * requested.
     */
    private void initializeConnectionPool() {
        Connection[] conn = null;
        int size = 0;
        try {
            size = config.getInitialPoolSize();
            conn = new Connection[size];
            for (int i = 0; i < size; i++) {
                conn[i] = dataSourceObj.getConnection();
            }
        } catch (SQLException ex) {
            // If the third of five requests fails, the two already obtained are still closed in
            // the finally block; later slots are null and skipped.
            log.error("Failed to initialize connection pool", ex);
        } finally {
            if (conn != null) {
                for (int i = 0; i < size; i++) {
                    try {
                        if (conn[i] != null) {
                            conn[i].close();
                        }
                    } catch (SQLException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    @Override
    public Collection<JDBCActiveConnInfo> getActives(long activeTime) {
        // Delegates to the data source, which returns the connections in use longer than
        // activeTime.
        return dataSourceObj.getActives(activeTime);
    }
    
    /**
     * get the actives; the status argument is currently not used
     * @param activeTime,the time is used by the connection
     * @param status,the Connection status
     * @return all the connections used for longer than the given time
     */
    public Collection<JDBCActiveConnInfo> getActives(long activeTime, int status){
        return dataSourceObj.getActives(activeTime);
    }
    
    /**
     * There are the 4 isolation levels as the follow:
     *
     * (1).TRANSACTION_READ_UNCOMMITTED
     *
     * This isolation level allows data that has been modified in the current
     * transaction to be read (dirty reads) by another transaction prior to the
     * uncommitted transaction being committed or rolled back.
     *
     * (2).TRANSACTION_READ_COMMITTED
     *
     * This isolation level does not allow data that has been modified, but not
     * committed, of the current transaction to be read by another transaction.
     * A system implementing this isolation level may ensure this by restricting
     * reading to committed data. Alternatively, various multi-version or
     * optimistic concurrency control mechanisms can be implemented that
     * sidestep the exclusive table locks that this isolation level would
     * otherwise imply.
     *
     * (3).TRANSACTION_REPEATABLE_READ
     *
     * This isolation level restricts reading of data to only that which has
     * been committed. In addition, no other transaction may override any data
     * that has been read since the beginning of the current transaction. A
     * system may achieve this by leveraging a concurrency control scheme that
     * does not exclude overriding the rows of data being read by the current
     * transaction (for example with multiversion concurrency control).
     *
     * (4).TRANSACTION_SERIALIZABLE
     *
     * This isolation level, in addition to the features of Repeatable Reads,
     * forces transactions to be ordered so that they execute as if no
     * concurrency was present (as if executed serially one after the other). A
     * system may achieve this through intent locking of read data, or through
     * versioning. This isolation level permits all concurrent transactions to
     * execute as if sequenced in a single chain.
     *
     * If isolation level is -1 then the default value of the JDBC driver is used.
     */

    public static int getIsolationLevelInt(String isolationLevel) throws ResourceException {
        // Callers pass the raw "isolation-level" property; null and blank both mean that no level
        // is forced.
        if (isolationLevel == null) {
            return -1; // set by default
        }
        // Trimming and case-insensitive matching let " Read-Committed " map to
        // TRANSACTION_READ_COMMITTED.
        isolationLevel = isolationLevel.trim();
        if (isolationLevel.length() == 0) {
            return -1; // set by default
        }
        if ("read-uncommitted".equalsIgnoreCase(isolationLevel)) {
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        if ("read-committed".equalsIgnoreCase(isolationLevel)) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        if ("repeatable-read".equalsIgnoreCase(isolationLevel)) {
            return Connection.TRANSACTION_REPEATABLE_READ;
        }
        if ("serializable".equalsIgnoreCase(isolationLevel)) {
            return Connection.TRANSACTION_SERIALIZABLE;
        }
        // Every other name is rejected, and during factory creation this exception fails the
        // start.
        throw new ResourceException("Invalid transaction isolation; the transaction isolation level must be one of the following: read-uncommitted, read-committed, repeatable-read, serializable.");
    }
}

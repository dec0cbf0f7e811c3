/*
 * Runs the JDBC service: on start it reads the data source file into a JDBCConfig and registers
 * one JDBCResource MBean per data source. It then starts every registered resource through the
 * MBean server and, when the transaction log is enabled, runs XA recovery over the XA-capable
 * factories. Resources report back through jdbcResourceStarted, jdbcResourceStopped and
 * jdbcResourceRemoved, which may rewrite the file while holding a lock on config. Only loadConfig
 * sets config, so those callbacks need startService to have run first. Stopping shuts the pool
 * down, unregisters the resource MBeans and empties the resource list.
 */
package com.fensalor.jdbc;

import com.fensalor.jdbc.adapter.XADSManagedConnectionFactory;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

public class JDBCService extends Service implements JDBCServiceMBean {
    public static final String SERVICE_NAME = "JDBC";
    /**
     * Built once from SERVICE_NAME; getObjectName returns it whatever name the caller proposes, so
     * the service always registers under it and getInstance can look it up.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private JDBCConfig config = null;
    private boolean activeConnTraceEnabled = false;
    private boolean ignoreSetAutoCommitInTransaction = true;
    private boolean printConnTraceEnabled = false;
    private int printConnTimeout = 300;
    /**
     * Returned by getCacheThreadPool; stopService shuts it down and startService replaces it, so a
     * reference kept across a restart points to the shut-down pool.
     */
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public JDBCService() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) {
        return OBJECT_NAME;
    }

    public static JDBCService getInstance() {
        return (JDBCService) Config.getService(OBJECT_NAME);
    }

    public List<JDBCResource> getJDBCResourceList(){
        // Returns the live list, not a copy: loadConfig fills it, XA recovery reads it and
        // stopService clears it.
        return resources;
    }

    public ExecutorService getCacheThreadPool(){
        return cachedThreadPool;
    }

    public ObjectName[] getJdbcResources() {
        // Finds resources by their MBean registration in the j2ee domain, not through the
        // resources list.
        return findObjectNames("j2ee", "j2eeType=JDBCResource");
    }

    public ObjectName addJdbcResource(String jndi) throws Exception {
        DataSourceConfig dataSourceConfig = new DataSourceConfig(jndi);
        JDBCResource jdbcResource = new JDBCResource(this, dataSourceConfig);
        // Marked modified so that, once the resource starts, jdbcResourceStarted writes the new
        // data source into the config file.
        jdbcResource.setModified(true);
        getMBeanServer().registerMBean(jdbcResource, null);
        return jdbcResource.objectName();
    }

    public ObjectName addJdbcResource(DataSourceConfig datasrc) throws Exception {
        // Unlike the JNDI overload, this does not mark the resource modified, so starting it
        // leaves the file untouched while its modified flag stays unset.
        JDBCResource jdbcResource = new JDBCResource(this, datasrc);
        getMBeanServer().registerMBean(jdbcResource, null);
        return jdbcResource.objectName();
    }

    void jdbcResourceStarted(JDBCResource resource) throws IOException {
        // Persists only changed resources that are not delay-bound. The entry with the same name
        // is removed before the new one is added, so the resource replaces its entry instead of
        // adding a second one. The lock on config keeps concurrent callbacks from interleaving
        // edits and writes.
        if (resource.isModified() && !resource.getConfig().isDelayBind()) {
            synchronized (config) {
                config.removeDataSource(resource.getName());
                config.addDataSource(resource.getConfig());
                saveConfig();
            }
        }
    }

    void jdbcResourceStopped(JDBCResource resource) throws IOException {
        // Same rule as jdbcResourceStarted, so a stop also writes back the resource's current
        // settings.
        if (resource.isModified() && !resource.getConfig().isDelayBind()) {
            synchronized (config) {
                config.removeDataSource(resource.getName());
                config.addDataSource(resource.getConfig());
                saveConfig();
            }
        }
    }

    void jdbcResourceRemoved(JDBCResource resource) throws IOException {
        // Removes the entry whatever the modified or delay-bind flags say.
        synchronized (config) {
            config.removeDataSource(resource.getName());
            saveConfig();
        }
    }

    // -------------------------------------------------------------------------
    // Implement Service

    protected void initService() throws Exception {
        if (servicePriority == null) {
            servicePriority = "B";
        }
    }

    protected void startService() throws Exception {
        // stopService leaves the pool shut down; a fresh one is created so tasks can be submitted
        // again after a restart.
        if (cachedThreadPool.isShutdown()) {
            cachedThreadPool = Executors.newCachedThreadPool();
        }
        // Registers the MBeans before the name query below so the query sees them; a read or
        // registration failure propagates out of startService.
        loadConfig(resources);
        MBeanServer mbs = getMBeanServer();
        for (ObjectName name: getJdbcResources()) {
            // Each failure is logged with the unwrapped cause and the loop goes on, so one bad
            // data source does not stop the others from starting.
            try {
                mbs.invoke(name, "start", new Object[]{}, new String[]{});
            } catch (MBeanException ex) {
                log.error(sm.get("START_JDBC_RESOURCE_FAILED", name), ex.getTargetException());
            } catch (RuntimeMBeanException ex) {
                log.error(sm.get("START_JDBC_RESOURCE_FAILED", name), ex.getTargetException());
            } catch (RuntimeErrorException ex) {
                log.error(sm.get("START_JDBC_RESOURCE_FAILED", name), ex.getTargetError());
            } catch (Exception ex) {
                log.error(sm.get("START_JDBC_RESOURCE_FAILED", name), ex);
            }
        }

        // Recover pending XA transactions on every XA data source
        TransactionService ts = TransactionService.getInstance();
        if (ts.getEnableTxLog()) {
            try {
                List<ManagedConnection> mcs = Utils.newList();
                List<XAResource> xaResources = Utils.newList();
                Throwable thr = null;
                try {
                    for (JDBCResource jr: resources) {
                        ManagedConnectionFactory mcf = jr.getManagedConnectionFactory();
                        if (mcf instanceof XADSManagedConnectionFactory) {
                            // One throwaway connection per XA-capable factory, opened with no
                            // subject or request info, supplies the XAResource handed to recovery;
                            // non-XA factories are skipped.
                            ManagedConnection mc = mcf.createManagedConnection(null, null);
                            xaResources.add(mc.getXAResource());
                            mcs.add(mc);
                        }
                    }
                } catch (Throwable t) {
                    // The failure ends collection but is held back, so the resources gathered so
                    // far are still recovered and their connections destroyed before it is
                    // reported.
                    thr = t;
                }
                RecoveryManager.recoverXAResources(xaResources);
                for (ManagedConnection mc: mcs) {
                    mc.destroy();
                }
                if (thr != null) {
                    if (thr instanceof ResourceException) {
                        throw ((ResourceException) thr);
                    } else {
                        // Other failures are wrapped so the single catch below logs them; failures
                        // while gathering or destroying connections are logged rather than failing
                        // startService.
                        ResourceException re = new ResourceException(thr);
                        throw re;
                    }
                }
            } catch (ResourceException re) {
                log.error("Error in XAResource Recovery", re);
            }
        }
    }

    protected void stopService() throws Exception {
        // shutdownNow interrupts running tasks. The pool is built again when the service starts,
        // so tasks can be handed out after a restart.
        cachedThreadPool.shutdownNow();
        MBeanServer mbs = getMBeanServer();
        for (ObjectName name: getJdbcResources()) {
            try {
                // On an error the loop logs it and goes on, so the remaining MBeans are still
                // unregistered.
                mbs.unregisterMBean(name);
            } catch (MBeanException ex) {
                log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", name), ex.getTargetException());
            } catch (RuntimeMBeanException ex) {
                log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", name), ex.getTargetException());
            } catch (RuntimeErrorException ex) {
                log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", name), ex.getTargetError());
            } catch (Exception ex) {
                log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", name), ex);
            }
        }
        resources.clear();
    }

    private void loadConfig(List<JDBCResource> resources) throws Exception {
        File file = Config.getFile(JDBC_CONFIG_FILE);
        // A missing path or a directory gives an empty config and no resources; a later save
        // creates the file.
        if (!file.exists() || !file.isFile()) {
            config = new JDBCConfig();
            return;
        }
        config = new JDBCConfig(file);
        for (DataSourceConfig dataSourceConfig : config.getDataSources()) {
            JDBCResource jdbcResource = new JDBCResource(this, dataSourceConfig);
            resources.add(jdbcResource);
            getMBeanServer().registerMBean(jdbcResource, null);
        }
    }

    private void saveConfig() throws IOException {
        File tempFile = Config.getFile(TEMP_CONFIG_FILE);
        XmlWriter out = null;
        try {
            // Writes to a temp file first, so a failed write leaves the existing config file in
            // place; the temp file is removed on IOException.
            out = new XmlWriter(new OutputStreamWriter(
                                new FileOutputStream(tempFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            config.writeXml(out);
        } catch (IOException ex) {
            tempFile.delete();
            throw ex;
        } finally {
            if (out != null) out.close();
        }
        File file = Config.getFile(JDBC_CONFIG_FILE);
        // The old file is deleted and the temp file renamed into its place only after the write
        // and close have succeeded.
        file.delete();
        tempFile.renameTo(file);
    }

    private static final String JDBC_CONFIG_FILE = "config/datasources.xml";
    private static final String TEMP_CONFIG_FILE = "config/datasources.tmp";

    private static StringManager sm = StringManager.getManager();
    private final List<JDBCResource> resources = Utils.newList();

    @Override
    public boolean getEnableActiveConnTrace() {
        return activeConnTraceEnabled;
    }

    public void setEnableActiveConnTrace(boolean enable) {
        boolean oldVal = activeConnTraceEnabled;
        // Each setter stores the value and reports the old and new values through
        // sendAttributeChangeNotification.
        activeConnTraceEnabled = enable;
        sendAttributeChangeNotification("EnableActiveConnTrace", "java.lang.Boolean", oldVal, enable);
    }

    public boolean isIgnoreSetAutoCommitInTransaction() {
        return ignoreSetAutoCommitInTransaction;
    }

    public void setIgnoreSetAutoCommitInTransaction(boolean ignore) {
        boolean oldVal = ignoreSetAutoCommitInTransaction;
        ignoreSetAutoCommitInTransaction = ignore;
        sendAttributeChangeNotification("IgnoreSetAutoCommitInTransaction", "java.lang.Boolean", oldVal, ignore);
    }

    public int getPrintConnTimeout() {
        return printConnTimeout;
    }

    public void setPrintConnTimeout(int timeout) {
        // Boxed to match the declared type "java.lang.Integer"; the timeout is not range-checked,
        // so zero or negative values are stored as given.
        Integer oldVal = printConnTimeout;
        printConnTimeout = timeout;
        sendAttributeChangeNotification("PrintConnTimeout", "java.lang.Integer", oldVal, timeout);
    }

    public boolean getPrintActiveConnTrace() {
        return printConnTraceEnabled;
    }

    public void setPrintActiveConnTrace(boolean print) {
        boolean oldVal = printConnTraceEnabled;
        printConnTraceEnabled = print;
        sendAttributeChangeNotification("PrintActiveConnTrace", "java.lang.Boolean", oldVal, print);
    }
}

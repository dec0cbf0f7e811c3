package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.jdbc.JDBCResource;
import com.fensalor.logging.Logger;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 *  The abstract class for JDBC <code>ManagedConnectionFactory</code> classes.
 **/
public abstract class JdbcManagedConnectionFactory
    implements ManagedConnectionFactory, ValidatingManagedConnectionFactory {
    
    // Constants ---------------------------------------------------------------

    private static final long serialVersionUID = 6671401675424135237L;

    // Instance Variables ------------------------------------------------------

    /**The default charsetFixup.*/
    private String charsetFixup;
    
    /**The global XA setting.*/
    private Boolean isSameRMOverrideValue;
    
    /**The global connection isolation level.*/
    private int isolationLevel = -1;
    
    /**The default connection isolation level read from database.*/
    private volatile int defaultIsolationLevel = -1;
    
    /**The global statement cache size.*/
    private int stmtCacheSize;
    
    /**The global ping connection setting.*/
    private boolean testBeforeReused;
    
    /**The global connection validation sql.*/
    private String testCommand;

    /**The fetch size to be set as default.*/
    private int preFetchSize;

    /**The JDBC resource.*/
    protected JDBCResource resource;
    
    private boolean isJdbc40Support;
    
    private DataSourceConfig dsConfig;

    protected Logger log;

    // Constructor -------------------------------------------------------------

    /**
     * Constructs a new <code>javax.resource.spi.ManagedConnectionFactory</code> for
     * Jdbc.
     * @param log the logger to use.
     */
    public JdbcManagedConnectionFactory(Logger log) {
        // The logger is used by the JDBC 4.0 probe and by connection validation, so it must not be
        // null.
        this.log = log;
    }

    public DataSourceConfig getDataSourceConfig() {
        return dsConfig;
    }

    public void setDataSourceConfig(DataSourceConfig dsConfig) {
        this.dsConfig = dsConfig;
    }

    // ManagedConnectionFactory Methods ----------------------------------------

    /**
     * Gets the default charsetFixup of JDBC drivers.
     * @return the charsetFixup
     */
    public String getCharsetFixup() {
        return charsetFixup;
    }
    
    /**
     * Sets the default charsetFixup of JDBC drivers.
     * @param s the charsetFixup to set.
     */
    public void setCharsetFixup(String s) {
        charsetFixup = s;
    }
    
    /**
     * Gets the global XA setting.
     * @return the XA setting.
     */
    public Boolean getIsSameRMOverrideValue() {
        return isSameRMOverrideValue;
    }
    
    /**
     * Sets the global XA setting.
     * @param b the XA setting.
     */
    public void setIsSameRMOverrideValue(Boolean b) {
        isSameRMOverrideValue = b;
    }
    
    /**
     * Gets the global connection isolation level.
     * @return the global connection isolation level.
     */
    public int getIsolationLevel() {
        return isolationLevel;
    }
    
    /**
     * Sets the global connection isolation level.
     * @param s the global connection isolation level.
     */
    public void setIsolationLevel(int s) {
        isolationLevel = s;
    }
    
    /**
     * Returns the default connection isolation level read from database.
     * @return the default connection isolation level.
     */
    public int getDefaultIsolationLevel() {
        return defaultIsolationLevel;
    }
    
    /**
     * Sets the default connection isolation level read from database.
     * @param s the default connection isolation level read from database.
     */
    public void setDefaultIsolationLevel(int s) {
        defaultIsolationLevel = s;
    }
    
    /**
     * Returns the global pooled statement cache size.
     * @return the global pooled statement cache size.
     */
    public int getStmtCacheSize() {
        return stmtCacheSize;
    }

    /**
     * Sets the global pooled statement cache size.
     * @param size the global pooled statement cache size.
     */
    public void setStmtCacheSize(int size) {
        stmtCacheSize = size;
    }

    /**
     * Get the global ping connection setting.
     * @return the global ping connection setting.
     */
    public boolean getTestBeforeReused() {
        return testBeforeReused;
    }

    /**
     * Sets the global ping connection setting.
     * @param b the global ping connection setting.
     */
    public void setTestBeforeReused(boolean b) {
        testBeforeReused = b;
    }

    /**
     * Get the global connection validation sql.
     * @return the global connection validation sql.
     */
    public String getTestCommand() {
        return testCommand;
    }

    /**
     * Set  the global connection validation sql.
     * @param cmd the global connection validation sql.
     */
    public void setTestCommand(String cmd) {
        testCommand = cmd;
    }

    /**
     * Gets the fetch size to be set as default.
     * @return the fetch size.
     */
    public int getPreFetchSize() {
        return preFetchSize;
    }

    /**
     * Sets the fetch size to be set as default.
     * @param size the fetch size.
     */
    public void setPreFetchSize(int size) {
        preFetchSize = size;
    }

    /**
     * Creates a <code>javax.sql.DataSource</code> instance.
     * @param cm the connection manager.
     * @return a <code>javax.sql.DataSource</code> instance.
     */
    public Object createConnectionFactory(ConnectionManager cm)
    throws ResourceException {
        // Each call returns a new data source that shares this factory and the given connection
        // manager.
        return new JdbcDataSource(this, cm);
    }

    /**
     * Not supported without a connection manager.
     * @throws NotSupportedException always.
     */
    public Object createConnectionFactory() throws ResourceException {
        // Without a connection manager this adapter cannot hand out connections, so this always
        // throws.
        throw new NotSupportedException("NYI");
    }

    /**
     * Create a <code>javax.resource.spi.ManagedConnection</code> instance.
     * @param subject the security settings for the underlying connection.
     * @param cxReqInfo the connection request information.
     * @return a <code>javax.resource.spi.ManagedConnection</code> instance.
     */
    public abstract ManagedConnection createManagedConnection(Subject subject,
        ConnectionRequestInfo cxReqInfo) throws ResourceException;

    /**
     * Please refer to
     * {@link javax.resource.spi.ManagedConnectionFactory#matchManagedConnections}. 
     * @param connectionSet the existing connection pool.
     * @param subject the security setting for the connections.
     * @param cxReqInfo the connection request information.
     * @return a <code>javax.resource.spi.ManagedConnection</code> instance.
     * @throws ResourceException failed to match connection.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
        Subject subject, ConnectionRequestInfo cxReqInfo)
    throws ResourceException {
        SecurityInfo info = getSecurityInfo(subject, cxReqInfo);
        // Entries that are not JdbcManagedConnection are skipped rather than rejected, so a mixed
        // set is tolerated.
        for (Iterator i = connectionSet.iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof JdbcManagedConnection) {
                JdbcManagedConnection mc = (JdbcManagedConnection) obj;
                // A pooled connection is reused only if it came from this same factory instance
                // and carries equal credentials; the first match in iteration order wins, and null
                // tells the connection manager to create a new one.
                if (this.equals(mc.getManagedConnectionFactory()) &&
                    SecurityInfo.isEqual(info, mc.getSecurityInfo())) {
                    return mc;
                }
            }
        }
        return null;
    }

    /**
     * Sets the log writer.
     * @param out the log writer.
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        // No implementation required
    }

    /**
     * Gets the log writer.
     * @return the log writer.
     */
    public PrintWriter getLogWriter() throws ResourceException {
        // Always null; setLogWriter keeps nothing, so logging goes through the logger given to the
        // constructor.
        return null;
    }

    // Other Accessors ---------------------------------------------------------

    /**
     * Gets the JDBC resource.
     * @return the JDBC resource.
     */
    public JDBCResource getResource() {
        return resource;
    }

    /**
     * Sets the JDBC resource.
     * @param resource the JDBC resource.
     */
    public void setResource(JDBCResource resource) {
        this.resource = resource;
    }

    // Other Public Methods ----------------------------------------------------

    /**
     * Gets the user name and password authentication information.
     * @param subject the client info.
     * @param cxReqInfo the connection request info.
     * @return the authentication info if exists.
     */
    SecurityInfo getSecurityInfo(Subject subject, ConnectionRequestInfo cxReqInfo)
    throws ResourceException {
        // Credentials passed in the request info take precedence over any found in the subject.
        if (cxReqInfo instanceof SecurityInfo) {
            return (SecurityInfo) cxReqInfo;
        }

        if (subject != null) {
            final ManagedConnectionFactory mcf = this;
            // Reading private credentials of a subject needs privileges, so the lookup runs inside
            // doPrivileged.
            return (SecurityInfo) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        Set credentials = subject.getPrivateCredentials(
                            PasswordCredential.class);
                        for (Iterator i = credentials.iterator(); i.hasNext();) {
                            PasswordCredential c = (PasswordCredential) i.next();
                            // Only a credential bound to this factory counts; credentials meant
                            // for other factories in the same subject are ignored, and if none
                            // match the result is null.
                            if (mcf.equals(c.getManagedConnectionFactory())) {
                                return new SecurityInfo(c.getUserName(),
                                    new String(c.getPassword()));
                            }
                        }
                        return null;
                    }
                }
            );
        }
        return null;
    }
    
    public void checkJdbc40Support() throws ResourceException {
        Connection conn = null;
        try {
            // Opens a real physical connection only to probe the driver; it is closed in the
            // finally block whatever the outcome.
            JdbcManagedConnection mc = (JdbcManagedConnection) createManagedConnection (null,null);
            conn = mc.jdbcCon;
            //Checks whether the driver implements the java.sql.Connection 4.0 API
            conn.isValid(1);
            isJdbc40Support = true;
        } catch (SQLException e){
            // A SQLException means isValid exists but the check itself failed, so the driver is
            // still treated as JDBC 4.0 capable.
            isJdbc40Support = true; //The driver supports jdbc4.0 and connection is not valid.
            log.warning("Error in calling java.sql.Connection.isValid method",e);
        } catch (Throwable se) { //does not support jdbc4.0
            isJdbc40Support = false;
        } finally {
           if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException x) {
                }
            }
        }
    }
    
    public boolean checkStatementDriverPoolingSupport() throws ResourceException, SQLException {
        Connection conn = null;
        try {
            // Same probe pattern as checkJdbc40Support: a throwaway connection whose metadata is
            // read, then closed.
            JdbcManagedConnection mc = (JdbcManagedConnection) createManagedConnection (null,null);
            conn = mc.jdbcCon;
            DatabaseMetaData meta = conn.getMetaData();
            return meta.supportsStatementPooling();
        } catch (Throwable t) {
            return false;
        } finally {
           if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException x) {
                }
            }
        }
    }

    /**
     * Returns whether the JDBC driver support JDBC4.0 API Included connection
     * validation mechanism
     * @return support or not
     */
    public boolean isJdbc40Support() {
        return isJdbc40Support;
    }
    
    public boolean isStatementDriverPooling() {
        // Reads the resource, so it throws a NullPointerException if setResource has not been
        // called.
        return resource.getStatementDriverPooling();
    }

    /**
     * Returns a set of invalid connections.
     * @param connectionSet the set of connections to be tested.
     * @return Set the set of invalid connections.
     */
    public Set getInvalidConnections(Set connectionSet) 
            throws ResourceException {
        // When testing before reuse is off, no connection is ever reported invalid, whatever its
        // state.
        if (!getTestBeforeReused()) { //testing before reuse is disabled
            return Collections.EMPTY_SET;
        }
        
        Set invalidSet = new HashSet();
        
        for (Iterator i = connectionSet.iterator(); i.hasNext();) {
            // The set is assumed to hold only JdbcManagedConnection; any other element causes a
            // ClassCastException outside the try.
            final JdbcManagedConnection mc = (JdbcManagedConnection) i.next();

            Future<Boolean> future = null;
            try {
                Callable<Boolean> call = new Callable<Boolean>() {

                    @Override
                    public Boolean call() throws Exception {
                        log.debug("start check connection use command:"
                                + testCommand);
                        boolean result = mc.getValidation().isValid();
                        log.debug("check connection result:" + result);
                        return result;
                    }
                };
                // Validation runs on a pool thread so a hung database call can be abandoned after
                // a timeout instead of blocking the caller.
                future = resource.getCacheThreadPool().submit(call);
                // The wait is at least 3 seconds; for example a max wait time of 1 gives 3, while
                // 10 stays 10.
                boolean canUse = future.get(resource.getMaxWaitTime() < 3 ? 3 : resource.getMaxWaitTime(), TimeUnit.SECONDS);
                if (!canUse) {
                    invalidSet.add(mc);
                }
            } catch (Exception e) {
                SQLException sqle = new SQLException(e);
                mc.connectionErrorOccurred(sqle);
                invalidSet.add(mc);
                log.warning("This is a invalid connection ,please check network or database!", e);
            } finally {
                if (future != null) {
                    // Cancelling with interrupt stops a validation still running after a timeout;
                    // on a finished task it has no effect.
                    future.cancel(true);
                }
            }
        }

        return invalidSet;
    }
    
    /**
     * Resets connection's isolationLevel to the setting if it has been modified.
     * @param mc the managed connection.
     * @throws SQLException reset error.
     */
    protected void resetIsolationLevel4Connection(JdbcManagedConnection mc)
        throws SQLException {
        // -1 means no isolation level is configured, so the connection keeps whatever level it
        // has.
        if (isolationLevel != -1) {
            Integer mcIso = mc.getTransactionIsolation();
            // A null cached level is treated as unknown and forces a reset.
            if (mcIso == null || mcIso.intValue() != isolationLevel) {
                // The cached value is updated before the driver call, so if the driver throws, the
                // cache already holds the new level.
                mc.setTransactionIsolation(isolationLevel);
                mc.jdbcCon.setTransactionIsolation(isolationLevel);
            }
        }
    }
}

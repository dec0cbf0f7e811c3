package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.JDBCResource;
import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.util.Utils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.sql.DataSource;

/**
 * Data source APIs for JDBC connections.
 */
public class JdbcDataSource
    implements DataSource, Serializable
{
    private JDBCResource resource;
    private JdbcManagedConnectionFactory mcf;
    private ConnectionManager cm;
	private boolean activeConnTraceEnabled = false;
	private Map<ConnectionHandle, JDBCActiveConnInfo> activesMap = null;
	private boolean jdbc40Support;

    /**
     * Creates a JDBC data source.
     */
    public JdbcDataSource(JDBCResource resource) {
        this.resource = resource;
    }

    /**
     * Creates a JDBC data source.
	 * @param resource JDBC resource
	 * @param activeConnTraceEnabled true if enable active connection
     */
    public JdbcDataSource(JDBCResource resource,boolean activeConnTraceEnabled) {
        this.resource = resource;
		this.activeConnTraceEnabled = activeConnTraceEnabled;
		if ( activeConnTraceEnabled ) {
			// The map is created only when tracing is on; every other method treats a null map as
			// tracing disabled.
			activesMap = Utils.concurrentMap();
		}
    }

    /**
     * Creates a JDBC data source.
     * <p>
     * To be called by a ManagedConnectionFactory's createConnectionFactory
     * method.
     *
     * @param mcf ManagedConnectionFactory
     * @param cm ConnectionManager
     */
    public JdbcDataSource(JdbcManagedConnectionFactory mcf, ConnectionManager cm)
    {
        this.mcf = mcf;
        this.cm = cm;
    }

    /**
     * Get the ManagedConnectionFactory instance that is associated with this
     * DataSource instance.
     */
    public ManagedConnectionFactory getManagedConnectionFactory() {
        // A data source built from a resource always asks the resource, so a replaced factory
        // there is picked up.
        return (resource != null) ? resource.getManagedConnectionFactory() : mcf;
    }

    /**
     * Get a JDBC connection using default security information.
     *
     * @return the JDBC connection
     * @throws SQLException 
     */
    public Connection getConnection()
        throws SQLException
    {
        return getConnection((SecurityInfo)null);
    }

    /**
     * Get a JDBC connection using the given credentials.
     *
     * @param username the user name to login to the database.
     * @param password the password to login to the database.
     * @return the JDBC connection
     * @throws SQLException 
     */
    public Connection getConnection(String username, String password)
        throws SQLException
    {
        SecurityInfo info = new SecurityInfo(username, password);
        return getConnection(info);
    }

    /**
     * Get a JDBC connection using the specified security information.
     *
     * @param info security information to login to the database
     * @return the JDBC connection
     * @throws SQLException 
     */
    private Connection getConnection(SecurityInfo info)
        throws SQLException
    {
        ManagedConnectionFactory mcf;
        ConnectionManager cm;

        // get ManagedConnectionFactory and ConnectionManager instances.
        if (resource != null) {
            // state 1 means the resource is available
            if (resource.getState() != 1) {
                String msg = "JDBC resource is not available";
                throw new SQLException(msg);
            }
            mcf = resource.getManagedConnectionFactory();
            cm = resource.getConnectionManager();
        }
        else {
            mcf = this.mcf;
            cm = this.cm;
        }

        // allocate JDBC connection.
        try {
			ConnectionHandle con =  null;
            con = (ConnectionHandle)cm.allocateConnection(mcf, info);
            // The handle is told which manager allocated it; it may differ from the one the handle
            // was created with.
            con.setConnectionManager(cm);

			if ( activeConnTraceEnabled ) {
				con.setJdbcDataSource(this);
				// The new Throwable records the caller's stack at allocation time, so a long-held
				// connection can be traced back to where it was taken.
				JDBCActiveConnInfo jdbcActiveInfo = new JDBCActiveConnInfo(resource,con,new Throwable());
				activesMap.put(con,jdbcActiveInfo);
			}
			return con;
        }
        catch (ResourceException ex) {
            SQLException sqx = new SQLException(ex.getMessage());
            sqx.initCause(ex);
            throw sqx;
        }
    }

	/**
	 * Called when a handle is closed so it stops appearing as active.
	 */
	void connectionClosed(ConnectionHandle conn) {
		if ( activesMap != null  ) {
			activesMap.remove(conn);
		}
	}

	void setConnectionStatus(ConnectionHandle conn,int status) {
		if ( activesMap != null  ) {
			// Assumes the handle was registered in getConnection; a handle unknown to the map
			// gives a NullPointerException here.
			JDBCActiveConnInfo info =  activesMap.get(conn);
			info.setStatus(status);
		}
	}

	/**
	 * Returns connections held for at least activeTime milliseconds; 0 returns all, and an empty
	 * list when tracing is off.
	 */
	public Collection<JDBCActiveConnInfo> getActives(long activeTime) {
		Collection<JDBCActiveConnInfo> actives = new ArrayList<JDBCActiveConnInfo>();
		if ( activesMap != null  ) {
			Collection<JDBCActiveConnInfo> activeList = activesMap.values();
			long currentTime = System.currentTimeMillis();
			Iterator<JDBCActiveConnInfo> activesIt = activeList.iterator();
			while ( activesIt.hasNext() ) {
				JDBCActiveConnInfo info = activesIt.next();	
				// Example: taken at 1000, now 6000, activeTime 5000 gives 5000 >= 5000, so it is
				// included.
				if ( currentTime - info.getTimestamp() >= activeTime ) {
					actives.add(info);
				} 							
			} 
		}
		return actives;
	}
	
	/**
	 * Same as the single-argument form, but also requires an exact status match.
	 */
	public Collection<JDBCActiveConnInfo> getActives(long activeTime,int status) {
		Collection<JDBCActiveConnInfo> actives = new ArrayList<JDBCActiveConnInfo>();
		if ( activesMap != null  ) {
			Collection<JDBCActiveConnInfo> activeList = activesMap.values();
			long currentTime = System.currentTimeMillis();
			Iterator<JDBCActiveConnInfo> activesIt = activeList.iterator();
			while ( activesIt.hasNext() ) {
				JDBCActiveConnInfo info = activesIt.next();	
				if ( currentTime - info.getTimestamp() >= activeTime &&
					 info.getStatus() == status ) {
					actives.add(info);
				} 							
			} 
		}
		return actives;
	}

    /**
     * Get the log writer for this data source.
     * <p>
     * This operation is not supported.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    /**
     * Set the log writer for this data source.
     * <p>
     * This operation is not supported.
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    /**
     * Get the login timeout for connecting to the database.
     * <p>
     * This operation is not supported.
     */
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    /**
     * Set the login timeout for connecting to the database.
     * <p>
     * This operation is not supported.
     */
    public void setLoginTimeout(int seconds) throws SQLException {
    }

	/**
	 * The parent of the JDBC resources' loggers.
	 */
	public java.util.logging.Logger getParentLogger() {
		return java.util.logging.Logger.getLogger(com.fensalor.logging.Logger.LOGGER_PREFIX + "JDBC");
	}

	private Object writeReplace() {
		// Serialization writes the resource's proxy instead of this object, so the connection
		// manager is not serialized; this needs a resource-backed instance.
		return resource.getDataSourceProxy();
	}

	public void setJdbc40Support(boolean checkJdbc40Support){
		this.jdbc40Support = checkJdbc40Support;
	}

	public boolean isJdbc40Support(){
		return this.jdbc40Support;
	}

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean result = false;
        ManagedConnectionFactory factory = getManagedConnectionFactory();
        // Checks this object first, then the vendor data source held by a
        // DSManagedConnectionFactory.
        if (iface.isInstance(this)) {
            result = true;
        } else if (factory instanceof DSManagedConnectionFactory) {
            Object cds = ((DSManagedConnectionFactory) factory).ds;
            if (cds instanceof Wrapper) {
                result = ((Wrapper) cds).isWrapperFor(iface);
            }
        }
        return result;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        T result = null;
        ManagedConnectionFactory factory = getManagedConnectionFactory();
        if (iface.isInstance(this)) {
            result = iface.cast(this);
        } else if (factory instanceof DSManagedConnectionFactory) {
            Object cds = ((DSManagedConnectionFactory) factory).ds;
            if (cds instanceof Wrapper) {
                result = ((Wrapper) cds).unwrap(iface);
            }
        } else {
            throw new SQLException("Not supported.");
        }
        return result;
    }
}

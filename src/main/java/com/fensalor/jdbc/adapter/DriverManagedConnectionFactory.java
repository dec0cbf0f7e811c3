package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * A ManagedConnectionFactory instance used to create connections from a JDBC driver.
 */
public class DriverManagedConnectionFactory
    extends JdbcManagedConnectionFactory
{
    private Driver driver;
    private String connectionURL = "";
    private Properties connectionProps = new Properties();

	/**
	 * Creates a managed connection factory.
	 */
	public DriverManagedConnectionFactory(Driver driver, Logger log) {
		super(log);
		this.driver = driver;
	}

	/**
	 * Get the JDBC driver connection URL.
	 *
	 * @return the connection URL.
	 */
	public String getConnectionURL() {
		return connectionURL;
	}

	/**
	 * Set the JDBC driver connection URL.
	 *
	 * @param url the connection URL.
	 */
	public void setConnectionURL(String url) {
		// A null URL is stored as the empty string, so the getter never returns null and connect
		// never receives a null URL.
		connectionURL = (url == null) ? "" : url;
	}

	/**
	 * Get the JDBC driver connection properties.
	 *
	 * @return the connection properties.
	 */
	public Properties getConnectionProperties() {
		// A copy is returned so callers cannot change the properties used for later connections.
		return (Properties)connectionProps.clone();
	}

	/**
	 * Set the JDBC driver connection properties.
	 *
	 * @param props the connection properties.
	 */
	public void setConnectionProperties(Properties props) {
		// Clearing first makes this a full replacement; passing null leaves the factory with no
		// properties.
		connectionProps.clear();
		if (props != null) {
			connectionProps.putAll(props);
		}
	}

	/**
	 * Creates a new physical connection to the underlying EIS
	 * resource manager.
	 *
	 * @param subject caller's security information
	 * @param cxReqInfo additional resource adapter specific connection request information
	 * @return ManagedConnection created connection 
	 * @throws ResourceException generic exception
	 */
	public ManagedConnection createManagedConnection(Subject subject,
				ConnectionRequestInfo cxReqInfo)
				throws ResourceException {
		// Credentials go into a per-call copy so one caller's user and password never leak into
		// the shared properties.
		Properties props = (Properties)connectionProps.clone();
		SecurityInfo info = getSecurityInfo(subject, cxReqInfo);
		if (info != null && info.getUserName() != null) {
			props.put("user", info.getUserName());
			if (info.getPassword() != null) {
				props.put("password", info.getPassword());
			}
			else {
				// With a user name but no password an empty password is sent, so any "password"
				// entry from the configured properties is overridden.
				props.put("password", "");
			}
		}
		try {
			long st = System.currentTimeMillis();
			Connection con = driver.connect(connectionURL, props);
			if (con == null) {
				// Driver.connect returns null when it does not accept the URL; this is turned into
				// an exception rather than a managed connection wrapping null.
				throw new NullPointerException("null connection");
			}
			JdbcManagedConnection mc = new LocalManagedConnection(this, info, con);
			resetIsolationLevel4Connection(mc);
			long et = System.currentTimeMillis();
			log.debug("create a connection ,use time :" + ( et -st ));
			// Connections that take more than 500 ms to open are logged as a warning; the time
			// covers the isolation reset as well.
			if ( (et -st ) > 500 ) {
				log.warning("create a connection use a long time ,please check network or database:" + ( et -st ));
			}
			return mc;
		}
		catch (SQLException ex) {
			throw new ResourceException(ex);
		}
	}

	/**
	 * Returns true if other is the same as this instance. A
	 * ManagedConnectionFactory is stored in a Set. It is possible for
	 * the same ManagedConnectionFactory to be added twice in a Set
	 * which casues duplicates.
	 *
	 * @param obj Object to be compared for equality with this instance
	 * @return boolean True if other is the same instance as this object
	 */
	public boolean equals(Object obj) {
		// Identity equality keeps two distinct factories with the same settings from being merged
		// in a Set; hashCode stays consistent with it.
		return (obj==this);
	}

	/**
	 * Return hashCode
	 *
	 * @return integer hashcode
	 */
	public int hashCode() {
		return super.hashCode();
	}
}

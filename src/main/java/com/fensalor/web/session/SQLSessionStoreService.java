/*
 * Management service that provides SQL-backed session stores over a DataSource looked up by JNDI
 * name. startService resolves the DataSource and, unless createTableSQL is already set, loads a
 * map from database-name fragments to CREATE TABLE statements. Each getSessionStore call probes
 * for the session table, creates it if the probe fails, and hands the table name to a new
 * SQLSessionStore. The table name is parsed out of the chosen CREATE TABLE statement.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class SQLSessionStoreService extends SessionStoreService implements SQLSessionStoreServiceMBean {

	private String dataSourceName = "java:/jdbc/fensalor";
	private String defaultTableName = "t_fensalor_httpsession";
	
	private String configPath = "config/http_session_table.properties";
	/**
	 * Maps lowercased config keys to CREATE TABLE statements; it stays null when the file is
	 * absent or could not be loaded.
	 */
	private Map<String, String> createTableSQLMap = null;
	
	/**
	 * Used when no map was loaded or no map key matches the database product name.
	 */
	private String defaultCreateTableSQL = 
		"CREATE TABLE " + defaultTableName + " (" +
		"f_id VARCHAR(255) NOT NULL, " + 
		"f_timestamp BIGINT NOT NULL, " + 
		"f_session BLOB, " + 
		"PRIMARY KEY(f_id))"; 
	private String createTableSQL = null; 
	private DataSource dataSource;
	private String tableName = defaultTableName;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String newValue) {
		String oldValue = dataSourceName;
		dataSourceName = newValue;
		sendAttributeChangeNotification("DataSourceName", "java.lang.String", oldValue, newValue);
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String newValue) {
		// The table name is taken from the create table SQL.
	}
	
	public String getCreateTableSQL() {
		return createTableSQL;
	}

	public void setCreateTableSQL(String newValue) {
		String oldValue = createTableSQL;
		createTableSQL = newValue;
		sendAttributeChangeNotification("CreateTableSQL", "java.lang.String", oldValue, newValue);
	}
	
	protected void startService() throws Exception {
		setRebuildStoreStrategy();
		Context nctx = new InitialContext();
		dataSource = (DataSource)nctx.lookup(dataSourceName);
		
		// An explicitly set createTableSQL takes precedence, so the config file is read only when
		// none is set.
		if (null == createTableSQL) {
			FileInputStream ins = null;
			try { 
				File configFile = Config.getFile(configPath);
				
				if (configFile.exists()) {
					Properties prop = new Properties();
					ins = new FileInputStream(configFile);
					prop.load(ins);
					Set<Object> keySet = prop.keySet();
					createTableSQLMap = new HashMap<String, String>();
					for (Object objs : keySet ) {
						// Keys are lowercased so they can be matched against the lowercased
						// product name in tableExists.
						createTableSQLMap.put(((String)objs).toLowerCase(), prop.getProperty((String)objs));
					}
				}
			} catch (Exception e) {
				// A read failure is logged, and startup continues; without a map, tableExists
				// falls back to the default statement.
				e.printStackTrace();
				log.error("read file error!", e);
			} finally {
				if (ins != null) {
					ins.close();
				}
			}
		}
	}
	
	/**
	 * Runs the existence probe on every call; an error while creating the table becomes an
	 * IOException.
	 */
	public SessionStore getSessionStore(String appName) throws IOException {
		try {
			if(!tableExists()) {
				createTable();
			}	
		}catch(SQLException sqle) {
			throw new IOException("Create session table error", sqle);
		}
		return new SQLSessionStore(dataSource, tableName, appName);
	} 
	
	/**
	 * On first use, picks createTableSQL: the first map key, in HashMap order, that is contained
	 * in the normalized product name, or else the default. For example, "Foo Bar DB" becomes
	 * "foo_bar_db" and matches the key "bar".
	 */
	private boolean tableExists() {
		Connection conn = null;
		Statement stmt = null;
		
		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			String databaseName = conn.getMetaData().getDatabaseProductName().toLowerCase().replace(" ", "_");
			if (null == createTableSQL) {
				if (null != createTableSQLMap) {
					for (String db : createTableSQLMap.keySet()) {
						if (databaseName.contains(db)) {
							setCreateTableSQL(createTableSQLMap.get(db));
							break;
						}
					}
					
					if (null == createTableSQL) {
						setCreateTableSQL(defaultCreateTableSQL);
					}
				} else {
					setCreateTableSQL(defaultCreateTableSQL);
				}
			}
			// Takes the first word after CREATE TABLE and before the opening parenthesis; for
			// example, "CREATE TABLE t_s (f_id ...)" gives "t_s". The whole statement is
			// lowercased first, so the name is lowercased too.
			tableName = createTableSQL.toLowerCase().replaceAll("\\s*create\\s+table\\s+([^\\s]+)\\s*\\(.*$", "$1");
			// The query returns no rows but fails when the table is missing; any SQLException here
			// is taken to mean there is no table.
			ResultSet rs = stmt.executeQuery("SELECT f_id FROM " + tableName + " WHERE f_id=''");
			rs.close();
			return true;
		} catch (SQLException ex) {
			return false;
		} finally { 
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Runs the statement chosen by tableExists, which must run first so that createTableSQL is
	 * set.
	 */
	private void createTable() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		
		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableSQL);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
}

/*
 * Management attributes of the SQL session store service: JNDI data source name, table name and
 * CREATE TABLE statement.
 */
package com.fensalor.web.session;

public interface SQLSessionStoreServiceMBean extends SessionStoreServiceMBean {

	String getDataSourceName();
	void setDataSourceName(String newValue);
	String getTableName();
	void setTableName(String newValue);
	
	String getCreateTableSQL();
	void setCreateTableSQL(String newValue);
}

/*
 * Management interface for the store directory and JE properties file path.
 */
package com.fensalor.web.session;

public interface DBSessionStoreServiceMBean extends SessionStoreServiceMBean{
	String getDirectory();
	void setDirectory(String newValue);
	String getConfigPath();
	void setConfigPath(String newValue);
}

/*
 * Management attributes of the Redis session store service: config file path, connection mode,
 * local cache implementation and size, sync interval and checkNetIP.
 */
package com.fensalor.web.session;

public interface RedisSessionStoreServiceMBean extends SessionStoreServiceMBean {

	String getConfigPath();
	void setConfigPath(String newValue);
	void setConnectionMode(String mode);
	String getConnectionMode();
	int getLocalCacheImpl();
	void setLocalCacheImpl(int newValue);
	int getLocalCacheSize();
	void setLocalCacheSize(int newValue);
	void setSyncInterval(int size);
	int getSyncInterval();
	String getCheckNetIP();
	void setCheckNetIP(String newValue);
}

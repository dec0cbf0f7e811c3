/*
 * Management interface for the memcached-backed session store service, listing the attributes its
 * implementation exposes for reading and changing at run time.
 */
package com.fensalor.web.session;

public interface CacheSessionStoreServiceMBean extends SessionStoreServiceMBean{
	// fensalor 属性
	String getServerAddress();
	void setServerAddress(String newValue);
	String getBackupServerAddress();
	void setBackupServerAddress(String newValue);
	String getWeights();
	void setWeights(String newValue);
	boolean getFailover();
	void setFailover(boolean newValue);

	int getConnectionPoolSize();
	void setConnectionPoolSize(int newValue);
	boolean getTokyoTyrant();
	void setTokyoTyrant(boolean newValue);
	boolean getBinaryProtocol();
	void setBinaryProtocol(boolean newValue);
	boolean getConsistentHash();
	void setConsistentHash(boolean newValue);

	/**
	 * Timeout and interval attributes are in seconds; the service converts them to milliseconds
	 * when it builds the client.
	 */
	long getConnectTimeout();
	void setConnectTimeout(long newValue);
	long getOpTimeout();
	void setOpTimeout(long newValue);
	long getHealSessionInterval();
	void setHealSessionInterval(long newValue);
	boolean isEnableHeartBeat();
	void setEnableHeartBeat(boolean newValue);
	
	int getSelectorPoolSize();
	void setSelectorPoolSize(int size);
	/**
	 * Values 2 and 1 choose the two local-cache managers; any other value selects the store-only
	 * manager.
	 */
	int getLocalCacheImpl();
	void setLocalCacheImpl(int value);
	int getLocalCacheSize();	
	void setSyncInterval(int size);
	int getSyncInterval();
	String getCheckNetIP();
	void setCheckNetIP(String value);
	void setLocalCacheSize(int newValue);
	
	long getSessionIdleTimeout();
	void setSessionIdleTimeout(long newValue);
	void setCheckSessionTimeoutInterval(long newValue);
	long getCheckSessionTimeoutInterval();
	void setWriteThreadCount(long newValue);
	long getWriteThreadCount();
	void setReadThreadCount(long newValue);
	long getReadThreadCount();
}

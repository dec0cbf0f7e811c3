/*
 * Management service that builds Redis-backed session stores and session managers. startService
 * loads the Redis connection properties from the file at configPath. Each getSessionStore call
 * then creates a new RedisSessionStore from those properties and the connectionMode attribute.
 * getSessionManager picks a manager type from localCacheImpl and passes it the cache size, sync
 * interval and checkNetIP attributes.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.web.container.WebContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RedisSessionStoreService extends SessionStoreService implements RedisSessionStoreServiceMBean {

	private Properties prop;
	private String configPath = "config/redis_session.properties";
	private String connectionMode;
	/**
	 * Selects the manager built by getSessionManager: 2 and 1 pick the two cached variants, and
	 * any other value gives a plain StoreOnlyManager.
	 */
	private int localCacheImpl = 2;
	private int localCacheSize = 20480;
	private int syncInterval = 2;
	private String checkNetIP = null;

	public String getConfigPath() {
		return configPath;
	}

	public void setConfigPath(String newValue) {
		String oldValue = configPath;
		configPath = newValue;
		sendAttributeChangeNotification("ConfigPath", "java.lang.String", oldValue, newValue);
	}

	protected void startService() throws Exception {
		File configFile = Config.getFile(getConfigPath());
		
		// When the file is missing, prop keeps its previous value, which is null on first start.
		if (configFile.exists()) {
			FileInputStream stream = null;
			
			try {
				stream = new FileInputStream(configFile);
				Properties pro = new Properties();
				pro.load(stream);
				prop = pro;
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
	}

	protected void destroyService() throws Exception {
	}

	/**
	 * Builds a new store on every call, each with its own expiry file named after name.
	 * connectionMode must already hold one of the accepted mode strings.
	 */
	public SessionStore getSessionStore(String name) throws IOException {
		return new RedisSessionStore(name, connectionMode, prop);
	}

	@Override
	public SessionManager getSessionManager(SessionService serivce, WebContainer container) {
		if (getLocalCacheImpl() == 2) {
			StoreOnlyManagerWithLocalCache2 cachesm = new StoreOnlyManagerWithLocalCache2(serivce, container);
			cachesm.setLocalCacheSize(getLocalCacheSize());
			cachesm.setSyncInterval(getSyncInterval());
			cachesm.setCheckNetIP(getCheckNetIP());
			return cachesm;
		} else if (getLocalCacheImpl() == 1) {
			StoreOnlyManagerWithLocalCache cachesm = new StoreOnlyManagerWithLocalCache(serivce, container);
			cachesm.setLocalCacheSize(getLocalCacheSize());
			cachesm.setSyncInterval(getSyncInterval());
			cachesm.setCheckNetIP(getCheckNetIP());
			return cachesm;
		} else {
			// This manager receives none of the cache, interval or IP settings.
			return new StoreOnlyManager(serivce, container);
		}
	}

	@Override
	public int getLocalCacheImpl() {
		return localCacheImpl;
	}

	@Override
	public void setLocalCacheImpl(int newValue) {
		int oldValue = localCacheImpl;
		localCacheImpl = newValue;
		sendAttributeChangeNotification("LocalCacheImpl", "java.lang.Integer", oldValue, newValue);
	}

	@Override
	public int getLocalCacheSize() {
		return localCacheSize;
	}

	@Override
	public void setLocalCacheSize(int newValue) {
		int oldValue = localCacheSize;
		localCacheSize = newValue;
		sendAttributeChangeNotification("LocalCacheSize", "java.lang.Integer", oldValue, newValue);
	}

	/**
	 * Unlike the ConfigPath and cache setters, this setter and the ones below send no
	 * attribute-change notification.
	 */
	@Override
	public void setSyncInterval(int size) {
		this.syncInterval = size;
	}

	@Override
	public int getSyncInterval() {
		return this.syncInterval;
	}

	@Override
	public String getCheckNetIP() {
		return this.checkNetIP;
	}

	@Override
	public void setCheckNetIP(String _value) {
		this.checkNetIP = _value;
	}

	@Override
	public void setConnectionMode(String mode) {
		this.connectionMode = mode;
	}

	@Override
	public String getConnectionMode() {
		return this.connectionMode;
	}
}

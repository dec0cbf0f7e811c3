/*
 * Owns a single Berkeley DB JE environment in a configured directory and opens a DBSessionStore in
 * it for each store name. startService creates the directory and the environment, taking settings
 * from a properties file when one exists and tuning the log cleaner by the rebuild strategy.
 * destroyService syncs and closes the environment and clears the field.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.config.EnvironmentParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DBSessionStoreService extends SessionStoreService implements DBSessionStoreServiceMBean{
	private			String	directory = "store/http_sessions";
	private String configPath="config/je_session.properties";
	private Environment dbenv;
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String newValue) {
		String oldValue=directory;
		directory=newValue;
		sendAttributeChangeNotification("Directory", "java.lang.String", oldValue,newValue);
	}
	public String getConfigPath() {
		return configPath;
	}
	public void setConfigPath(String newValue) {
		String oldValue=configPath;
		configPath=newValue;
		sendAttributeChangeNotification("ConfigPath", "java.lang.String", oldValue,newValue);
	}
	
	@Override
	protected void startService() throws Exception {
		setRebuildStoreStrategy();
		// An environment left from an earlier start is reused; only destroyService clears it.
		if (dbenv == null) {
			File dir = Config.getFile(this.directory);
			// The mkdirs result is ignored; the check below accepts a directory that already
			// existed and rejects a path that is a plain file.
			dir.mkdirs();
			if (!dir.exists() || !dir.isDirectory()) {
				throw new IOException("Unable to create directory " + dir);
			}
			
			EnvironmentConfig envcfg = null;
			File configFile = Config.getFile(getConfigPath());
			if(configFile.exists()){
				FileInputStream stream=null;
				try {
					stream = new FileInputStream(configFile);
					Properties pro = new Properties();
					pro.load(stream);
					envcfg = new EnvironmentConfig(pro);
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			}else{
				envcfg = new EnvironmentConfig();				
			}
			//rebuild store 
			if(isMaxFileSizeStrategy()){
				// With the max-file-size strategy, the cleaner minimum age is a tenth of
				// rebuildStoreOnMaxFileSize, e.g. 1000 gives 100.
				envcfg.setConfigParam(EnvironmentParams.CLEANER_MIN_AGE.getName(), String.valueOf(this.getRebuildStoreOnMaxFileSize() / 10));
			}else{
				// Otherwise fixed values are used; set after the properties load, they replace any
				// value the file gave for these parameters.
				envcfg.setConfigParam(EnvironmentParams.CLEANER_MAX_BATCH_FILES.getName(),String.valueOf(102));
				envcfg.setConfigParam(EnvironmentParams.CLEANER_MIN_AGE.getName(),String.valueOf(102));
			}
			envcfg.setAllowCreate(true);
			dbenv = new Environment(dir, envcfg);
		}
	}

	@Override
	protected void destroyService() throws Exception {
		if(dbenv != null){
			dbenv.sync();
			dbenv.close();
			dbenv = null;
		}
	}

	public SessionStore getSessionStore(String name)
			throws IOException {
		// Before startService or after destroyService, dbenv is null and is passed as is.
		return new DBSessionStore(dbenv, name);
	}
}

/*
 * Management interface exposing the directory and properties-file path of the LevelDB session
 * store service.
 */
package com.fensalor.web.session;

public interface LDBSessionStoreServiceMBean extends SessionStoreServiceMBean {
    public String getDirectory();

    public void setDirectory(String newValue);

    public String getConfigPath();

    public void setConfigPath(String newValue);
}

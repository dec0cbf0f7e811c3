/*
 * Management interface exposing the directory attribute of the file session store service.
 */
package com.fensalor.web.session;

public interface FileSessionStoreServiceMBean extends SessionStoreServiceMBean {
    public String getDirectory();

    public void setDirectory(String newValue);
}

/*
 * Hands out file-backed session stores kept under one directory that is resolved and created at
 * start. startService must run before getSessionStore, because dir is only set there. Each store
 * receives the rebuild size limit when the max-file-size strategy is active.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;

/**
 * Manages the sessions using the file system.
 */
public class FileSessionStoreService extends SessionStoreService implements FileSessionStoreServiceMBean {
    private String directory = "store/http_sessions";
    private File dir;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String newValue) {
        String oldValue = directory;
        // Only the string changes here; the directory in use is resolved again at the next
        // startService.
        directory = newValue;
        sendAttributeChangeNotification("Directory", "java.lang.String", oldValue, newValue);
    }

    protected void startService() throws Exception {
        setRebuildStoreStrategy();
        dir = Config.getFile(directory);
        dir.mkdirs();
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    public SessionStore getSessionStore(String name) throws IOException {
        SessionStore store = new FileSessionStore(dir, name);

        if (isMaxFileSizeStrategy()) {
            ((FileSessionStore) store).setCleanMaxFileSize(getRebuildStoreOnMaxFileSize());
        }
        return store;
    }
}

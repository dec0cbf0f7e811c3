/*
 * Configures and hands out LevelDB session stores. startService builds one Options object and
 * creates the store directory. When the properties file at configPath exists, its entries are
 * applied to those options. getSessionStore then opens every store in that directory with that
 * same Options instance. Directory and config path are management attributes, and each change
 * sends a notification.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.Options;

/**
 * Manages the sessions using the leveldb.
 */
public class LDBSessionStoreService extends SessionStoreService implements LDBSessionStoreServiceMBean {
    private static final String PARAM_BLOCKRESTARTInterval = "blockRestartInterval";
    private static final String PARAM_BLOCKSIZE = "blockSize";
    private static final String PARAM_CACHESIZE = "cacheSize";
    private static final String PARAM_COMPRESSIONTYPE = "compressionType";
    private static final String PARAM_ERRORIFEXISTS = "errorIfExists";
    private static final String PARAM_MAXOPENFILES = "maxOpenFiles";
    private static final String PARAM_PARANOIDCHECKS = "paranoidChecks";
    private static final String PARAM_VERIFYCHECKSUMS = "verifyChecksums";
    private static final String PARAM_WRITEBUFFSIZE = "writeBufferSize";
    /**
     * Both paths are resolved through Config.getFile during startService.
     */
    private String directory = "store/http_sessions";
    private String configPath = "config/ldb_session.properties";
    private File dir;
    private Options op;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String newValue) {
        String oldValue = directory;
        directory = newValue;
        sendAttributeChangeNotification("Directory", "java.lang.String", oldValue, newValue);
    }

    @Override
    public String getConfigPath() {
        return configPath;
    }

    @Override
    public void setConfigPath(String newValue) {
        String oldValue = configPath;
        configPath = newValue;
        sendAttributeChangeNotification("ConfigPath", "java.lang.String", oldValue, newValue);
    }

    protected void startService() throws Exception {
        // The whole setup runs only while op is null, so after the first start, later changes to
        // directory or configPath do not take effect in this instance.
        if (op == null) {
            op = new Options();
            // Databases are created when their directories do not exist yet.
            op.createIfMissing(true);
            dir = Config.getFile(directory);
            dir.mkdirs();
            if (!dir.exists() || !dir.isDirectory()) {
                throw new IOException("Unable to create directory " + dir);
            }
            File configFile = Config.getFile(getConfigPath());
            // A missing properties file is not an error, and the options then keep LevelDB's
            // defaults apart from createIfMissing.
            if (configFile.exists()) {
                FileInputStream stream = null;
                try {
                    Properties pro = new Properties();
                    stream = new FileInputStream(configFile);
                    pro.load(stream);
                    setOptions(op, pro);
                } finally {
                    if (stream != null)
                        stream.close();
                }
            }
        }
    }

    private void setOptions(Options op, Properties pro) {
        // Keys match the parameter names ignoring case, and unknown keys are skipped. A value that
        // does not parse as a number throws NumberFormatException and stops startService.
        // Boolean.valueOf yields false for anything other than "true" in any case.
        Enumeration<Object> keys = pro.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String value = pro.getProperty(key);
            if (PARAM_BLOCKRESTARTInterval.equalsIgnoreCase(key)) {
                op.blockRestartInterval(Integer.valueOf(value));
            } else if (PARAM_BLOCKSIZE.equalsIgnoreCase(key)) {
                op.blockSize(Integer.valueOf(value));
            } else if (PARAM_CACHESIZE.equalsIgnoreCase(key)) {
                op.cacheSize(Long.valueOf(value));
            } else if (PARAM_COMPRESSIONTYPE.equalsIgnoreCase(key)) {
                // The value is a numeric persistent id that CompressionType maps to a compression
                // type.
                op.compressionType(CompressionType.getCompressionTypeByPersistentId(Integer.valueOf(value)));
            } else if (PARAM_ERRORIFEXISTS.equalsIgnoreCase(key)) {
                op.errorIfExists(Boolean.valueOf(value));
            } else if (PARAM_MAXOPENFILES.equalsIgnoreCase(key)) {
                op.maxOpenFiles(Integer.valueOf(value));
            } else if (PARAM_PARANOIDCHECKS.equalsIgnoreCase(key)) {
                op.paranoidChecks(Boolean.valueOf(value));
            } else if (PARAM_VERIFYCHECKSUMS.equalsIgnoreCase(key)) {
                op.verifyChecksums(Boolean.valueOf(value));
            } else if (PARAM_WRITEBUFFSIZE.equalsIgnoreCase(key)) {
                op.writeBufferSize(Integer.valueOf(value));
            }
        }
    }

    /**
     * Nothing is released here; stores already handed out keep their databases open until they are
     * closed themselves.
     */
    protected void destroyService() throws Exception {
    }

    @Override
    public SessionStore getSessionStore(String name) throws IOException {
        // Each call opens new databases for the name, and the same Options instance is passed to
        // every store.
        return new LDBSessionStore(dir, name, op);
    }
}

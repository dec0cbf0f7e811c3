/*
 * Runs domain administration commands and reports each outcome as an int status code. Each command
 * reads the home directory from a system property, has DomainManagerAuto load every domain, and
 * picks the domain whose name matches exactly into the shared domain field. It then edits that
 * domain's server, cookie, data-source, application or session-store settings through the manager.
 * The fields domain, domains, aasHome and domainLockFile carry state from initialize and
 * selectDomain into the private helpers, so initialize must succeed and selectDomain must return 1
 * before any helper touches domain. Domain-wide steps serialize on a domain.lock file in the home
 * directory, while data-source and application edits lock db.lock or app.lock under the domain
 * root.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Command-style front end over DomainManagerAuto: each execute method initializes from the
 * com.fensalor.home property, loads all domains, selects one by exact name and returns an int status
 * code instead of throwing.
 */
public class DomainExecutorAuto {
    /**
     * Holds the domain being worked on. It starts as an empty DomainConfig that createDomain fills
     * in. selectDomain replaces it with the matching loaded domain, and the data-source and
     * application helpers replace it again with the copy the manager returns after reloading.
     */
    private DomainConfig domain = new DomainConfig();
    private DomainManagerAuto manager = new DomainManagerAuto();
    /**
     * Holds the snapshot returned by manager.getDomains() after loadDomain. selectDomain searches
     * it case-sensitively and defineDomainInfo searches it case-insensitively.
     */
    private Set<DomainConfig> domains = Utils.newSet();

    /**
     * Set by initialize and put in front of domain.getRoot(), joined with "/", whenever a lock
     * file or application path under the domain is built.
     */
    private String aasHome = null;

    private static final int CREATE_DOMAIN = 1;
    private static final int REMOVE_DOMAIN = 2;
    private static final int CREATE_DATASOURCE = 3;
    private static final int BUILD_DOMAIN_TEMPLATE = 3;

    /**
     * Supplies the localized text for the "main.wait" and "define.domain.error" keys printed
     * through DomainUtil.
     */
    private static StringManager sm = StringManager.getManager();

    private static final String DEFAULT_BIND_PORT = "6888";
    private static final String DEFAULT_SECURITY_PORT = "6889";

    /**
     * Maps a short driver-type key to a JDBC driver class name. executeDSCreate falls back to the
     * caller's own string when the key is absent, so a full class name can also be passed as the
     * driver type.
     */
    private static final Properties DRIVER_TYPE_CLASS = new Properties();

    static {
        // The optional map file named by this system property is loaded before the defaults below.
        // A missing file or a file that is not a regular file is ignored silently, and a load
        // error only prints a warning.
        String driverMapfile = System.getProperty("com.fensalor.DriverTypeMapFile");
        if (driverMapfile != null) {
            File file = new File(driverMapfile);
            if (file.exists() && file.isFile()) {
                try {
                    FileInputStream is = new FileInputStream(file);
                    DRIVER_TYPE_CLASS.load(is);
                } catch (Exception e) {
                    System.out.println("Warning:load driverMapfile error!");
                }
            }
        }
        // Each built-in entry is added only when its key is absent, so a mapping for "dm" in the
        // map file overrides the built-in class for "dm".
        if (!DRIVER_TYPE_CLASS.containsKey("dm"))
            DRIVER_TYPE_CLASS.put("dm", "dm.jdbc.driver.DmDriver");
        if (!DRIVER_TYPE_CLASS.containsKey("king"))
            DRIVER_TYPE_CLASS.put("king", "com.kingbase.Driver");
        if (!DRIVER_TYPE_CLASS.containsKey("oscar"))
            DRIVER_TYPE_CLASS.put("oscar", "com.oscar.Driver");
    }

    /**
     * Package-private, so only code in this package can create an executor.
     */
    DomainExecutorAuto() {
    }

    /**
     * Returns false when com.fensalor.home is unset or blank; every caller turns that into an
     * "init.fail" exception and then its failure status.
     */
    public boolean initialize(String domainName) {
        String fensalorHome = null;
        fensalorHome = System.getProperty("com.fensalor.home");
        // The value is trimmed before the comparison, so a value of only spaces counts as unset
        // and initialize returns false before touching any field.
        if (fensalorHome == null || fensalorHome.trim().equals("")) {
            return false;
        }
        // aasHome and domainLockFile change only after the home check passes.
        aasHome = fensalorHome;

        // Every operation that calls trylock on this file shares one lock, located at
        // home/domain.lock.
        domainLockFile = new File(aasHome, "domain.lock");

        // The manager's own initialization result becomes the overall result, so a false here also
        // ends in "init.fail".
        return manager.initialize(fensalorHome, domainName);
    }

    /**
     * Removes the named domain and saves the domain list while holding domain.lock. It returns 0
     * both after a removal and when no domain has that name, and it returns 1 only when something
     * throws; the stack trace is printed in that case.
     */
    public int executeRemove(String domainName) throws Exception {
        int result = 1;
        FileLock lock = null;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");

            // The lock is taken before loadDomain, so the list is read, changed and saved while
            // other users of the same lock file wait.
            lock = trylock(domainLockFile);
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 1) {
                removeDomain(domainName);
                manager.saveDomain();
                result = 0;
            } else
                result = 0;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {

            // The lock file is deleted while the lock is still held, and only then are the lock
            // and its channel released.
            if (domainLockFile != null && domainLockFile.exists())
                domainLockFile.delete();
            releaselock(lock);
        }
        return result;
    }

    /**
     * Opens the file for writing, creating or truncating it, and then blocks in FileChannel.lock
     * until it holds an exclusive lock on the whole file. The stream stays open and is closed only
     * through the lock's channel in releaselock.
     */
    private FileLock trylock(File file) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        return fos.getChannel().lock();
    }

    /**
     * Releases the lock and closes its channel, and does nothing when given null. A second call on
     * the same lock, as the application methods make in their finally blocks, meets a
     * ClosedChannelException; the IOException handler swallows it. Assigning null changes only
     * this local parameter, not the caller's variable.
     */
    private void releaselock(FileLock fileLock) {
        if (fileLock != null) {
            try {
                try {
                    fileLock.release();
                    fileLock.channel().close();
                    fileLock = null;
                } catch (IOException e) {
                    fileLock = null;
                }
            } catch (Throwable e) {
                fileLock = null;
                throw e;
            }

        }
    }

    /**
     * Returns 0 when the domain is found, 1 when it is not and 2 after an error, which is printed.
     */
    public int executeStart(String domainName) throws Exception {
        int result = 0;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            // The lookup neither locks nor saves anything; the result depends only on whether
            // selectDomain finds the name.
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 0) {
                result = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = 2;
        } finally {
        }
        return result;
    }

    /**
     * Returns 0 after updating and saving the cookie settings, 1 when the domain is missing;
     * errors are printed and yield 2.
     */
    public int executeCookieConfig(String domainName, String sessionDomain, String sessionName, String sessionPath) {
        // Starting at 2 means any exception, including "init.fail", leaves 2 as the result.
        int result = 2;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 1) {
                CreateCookieConfig(sessionDomain, sessionName, sessionPath);
                // The cookie values go through the manager first, and then saveDomain writes the
                // domain list.
                manager.saveDomain();
                result = 0;
            } else {
                result = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
        }
        return result;
    }


    /**
     * Performs the same read-only lookup as executeStart. It returns 0 when the domain is found, 1
     * when it is not, and 2 after a printed error.
     */
    public int executeStop(String domainName) throws Exception {
        int result = 0;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 0)
                result = 1;
        } catch (Throwable e) {
            e.printStackTrace();
            result = 2;
        } finally {
        }
        return result;
    }

    /**
     * Creates a domain with type 1 and template 1 and with SSL off, and still gives the next port
     * as the SSL port, so port 8080 is stored with SSL port 8081.
     */
    public int executeCreate(String domainName, int port) throws Exception {
        return executeCreate(1, 1, domainName, port, false, port+1);
    }

    /**
     * Uses domain type 1 and template type 1, which defineDomainSource maps to the default lite
     * template.
     */
    public int executeCreate(String domainName, int port, boolean enabledSSL, int sslport) throws Exception {
        return executeCreate(1, 1, domainName, port, enabledSSL,sslport);
    }

    /**
     * Returns 0 after creating and saving the domain, 1 when the name already exists exactly, and
     * 2 after any printed error. A domainType of 2 takes its template from a system property;
     * otherwise templateType 1 selects the lite template and any other value selects the full one.
     */
    public int executeCreate(int domainType, int templateType, String domainName, int port, boolean enabledSSL, int sslport) {
        int result = 2;
        FileLock lock = null;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");

            // manager.cleanup runs before the lock is taken and again in the finally block, after
            // the lock is released.
            manager.cleanup();
            lock = trylock(domainLockFile);
            manager.loadDomain();
            domains = manager.getDomains();
            // The match here is case-sensitive, but defineDomainInfo rejects names that differ
            // only in case. Creating "Web" while "web" exists therefore passes this check, throws
            // later, and returns 2 instead of 1.
            int flag = selectDomain(domainName);
            if (flag == 0) {
                // createDomain fills whatever DomainConfig the domain field holds, because a
                // failed selectDomain leaves that field as it was.
                createDomain(domainType, templateType, domainName, port, enabledSSL,sslport,false);
                manager.saveDomain();
                result = 0;
            } else {
                result = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = 2;
        } finally {
            if (domainLockFile != null && domainLockFile.exists())
                domainLockFile.delete();
            releaselock(lock);
            manager.cleanup();
        }
        return result;
    }

    /**
     * Returns 0 after adding the data source, 1 when the domain is missing, and 2 after a printed
     * error. The change is written by manager.updateDomain inside CreateDataSources, not by
     * saveDomain. For example, "oscar" resolves through the map, while an unmapped
     * "org.example.Driver" is stored as given.
     */
    public int executeDSCreate(String domainName, String dsName, String jndiName, String driverType, String url, String user, String passwd) {
        int result = 2;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 1) {
                String driver = DRIVER_TYPE_CLASS.getProperty(driverType);
                CreateDataSources(dsName, jndiName, driver == null ? driverType : driver, url, user, passwd);
                result = 0;
            } else
                result = 1;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
        }
        return result;
    }

    /**
     * Returns 0 even when no data source has the given JNDI name, because deleteDataSources still
     * updates the domain unchanged.
     */
    public int executeDSDelete(String domainName, String jndiName) {
        int result = 2;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 1) {
                deleteDataSources(jndiName);
                result = 0;
            } else
                result = 1;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
        }
        return result;
    }

    /**
     * Returns 2 when appPath does not exist, 1 when the domain is missing, 0 after the application
     * is added, and 3 after a printed error. domain.lock is held only while the domain list loads,
     * and the application change itself is guarded by app.lock.
     */
    public int executeAPPCreate(String domainName, String appName, String appPath, boolean copyfile, String baseContext) {
        int result = 3;
        FileLock lock = null;
        try {
            File file = new File(appPath);
            if (!file.exists()) {
                result = 2;
            } else {
                if (!initialize(domainName))
                    throw new Exception("init.fail");
                lock = trylock(domainLockFile);
                manager.loadDomain();
                // The domain lock is released as soon as loading ends; the finally block calls
                // releaselock on it again.
                releaselock(lock);
                domains = manager.getDomains();
                int flag = selectDomain(domainName);
                if (flag == 1) {
                    CreateApplication(appName, appPath, copyfile, baseContext);
                    result = 0;
                } else
                    result = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {

            // a missing appPath is found before initialize() names the lock file
            if (domainLockFile != null && domainLockFile.exists())
                domainLockFile.delete();
            releaselock(lock);
        }
        return result;
    }

    /**
     * Returns 0 even when no application matches appName, and 2 after a printed error. Like
     * executeAPPCreate, it holds domain.lock only while the domain list loads.
     */
    public int executeAPPDelete(String domainName, String appName, boolean deletefile) {
        int result = 2;
        FileLock lock = null;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            lock = trylock(domainLockFile);
            manager.loadDomain();
            releaselock(lock);
            domains = manager.getDomains();
            int flag = selectDomain(domainName);
            if (flag == 1) {
                deleteApplication(appName, deletefile);
                result = 0;
            } else
                result = 1;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {

            if (domainLockFile != null && domainLockFile.exists())
                domainLockFile.delete();
            releaselock(lock);
        }
        return result;
    }

    /**
     * Unlike most commands, any error here is not printed: the method only returns 2.
     */
    public int executeRemoveCacheSessionStore(String domainName) throws Exception {
        int result = 2;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int find = selectDomain(domainName);
            if (find == 1) {
                removeCacheSessionStore();
                result = 0;
            } else {
                result = 1;
            }
        } catch (Throwable e) {
            result = 2;
        } finally {
        }
        return result;
    }

    /**
     * Stores the cache server address, then applies baseContext to every application only when it
     * is non-null, and sets the cookie settings only when sessionDomain is non-null. Errors are
     * not printed and yield 2.
     */
    public int executeCacheSessionStore(String domainName, String cacheIP, int cachePort, String baseContext, String sessionDomain, String sessionName, String sessionPath) throws Exception {
        int result = 2;
        try {
            if (!initialize(domainName))
                throw new Exception("init.fail");
            manager.loadDomain();
            domains = manager.getDomains();
            int find = selectDomain(domainName);
            if (find == 1) {
                CreateCacheSessionStore(cacheIP, cachePort);
                if (baseContext != null) {
                    updateApplication(baseContext);
                }
                if (sessionDomain != null) {
                    CreateCookieConfig(sessionDomain, sessionName, sessionPath);
                }
                result = 0;
            } else {
                result = 1;
            }
        } catch (Throwable e) {
            result = 2;
        } finally {
        }
        return result;
    }

    /**
     * The template location must be set before the domain goes to loadResourceFromTemplate. After
     * that, the name, root and server settings are added, and manager.createDomain receives the
     * finished object.
     */
    private void createDomain(int domainType, int templateType, String domainName, int port, boolean enabledSSL, int sslport, boolean advancedSet) throws Exception {
        defineDomainSource(domainType, templateType);
        manager.loadResourceFromTemplate(domain);
        defineDomainInfo(domainName);
        defineServerInfo(port, enabledSSL,sslport);
        finishCreate();
    }

    private void removeDomain(String domainName) throws Exception {
        String name = domainName;
        manager.removeDomain(name, false);
    }

    /**
     * Holds db.lock under the domain root and reloads the data sources into domain before
     * defineDataSources checks for duplicates. It then writes the change with updateDomain code 1.
     * The lock is released before its file is deleted, the opposite order from the execute
     * methods.
     */
    private void CreateDataSources(String dsName, String jndiName, String driver, String url, String user, String passwd) throws Exception {
        File lockFile = new File(aasHome + "/" + domain.getRoot(), "db.lock");
        FileLock lock = null;
        try {
            lock = trylock(lockFile);
            domain = manager.loadDataSources(domain);
            defineDataSources(dsName, jndiName, driver, url, user, passwd);
            manager.updateDomain(domain, 1);
        } finally {
            releaselock(lock);
            if (lockFile.exists())
                lockFile.delete();
        }
    }

    /**
     * Removes only the first data source whose JNDI name matches exactly, and leaves the loop at
     * once after changing the collection it iterates. The domain is updated even when nothing
     * matched.
     */
    private void deleteDataSources(String jndiName) throws Exception {
        File lockFile = new File(aasHome + "/" + domain.getRoot(), "db.lock");
        FileLock lock = null;
        try {
            lock = trylock(lockFile);
            domain = manager.loadDataSources(domain);
            for (DataSourceConfig config : domain.getDatasources()) {
                if (config.getJndiName().equals(jndiName)) {
                    domain.getDatasources().remove(config);
                    break;
                }
            }
            manager.updateDomain(domain, 1);
        } finally {
            releaselock(lock);
            if (lockFile.exists())
                lockFile.delete();
        }
    }

    /**
     * Locks app.lock, reloads the applications, adds the new one and writes it with updateDomain
     * code 2. Exceptions are printed here and rethrown, so executeAPPCreate prints the same trace
     * a second time.
     */
    private void CreateApplication(String appName, String appPath, boolean copyfile, String baseContext) throws Exception {
        File lockFile = new File(aasHome + "/" + domain.getRoot(), "app.lock");
        FileLock lock = null;
        try {
            lock = trylock(lockFile);
            domain = manager.loadJ2EEApplications(domain);
            defineJ2EEApplications(appName, appPath, copyfile, baseContext);
            manager.updateDomain(domain, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            releaselock(lock);
            if (lockFile.exists())
                lockFile.delete();
        }
    }

    /**
     * Uses the same app.lock, reload and updateDomain code 2 sequence as CreateApplication, but
     * without printing errors itself.
     */
    private void deleteApplication(String appName, boolean deletefile) throws Exception {
        File lockFile = new File(aasHome + "/" + domain.getRoot(), "app.lock");
        FileLock lock = null;
        try {
            lock = trylock(lockFile);
            domain = manager.loadJ2EEApplications(domain);
            deleteJ2EEApplications(appName, deletefile);
            manager.updateDomain(domain, 2);
        } finally {
            releaselock(lock);
            if (lockFile.exists())
                lockFile.delete();
        }
    }

    /**
     * Gives every loaded application the same base context and sets its global session to "true",
     * whether or not it had them before.
     */
    private void updateApplication(String baseContext) throws Exception {
        File lockFile = new File(aasHome + "/" + domain.getRoot(), "app.lock");
        FileLock lock = null;
        try {
            lock = trylock(lockFile);
            domain = manager.loadJ2EEApplications(domain);
            List<J2EEApplication> apps = domain.getApplications();
            for (J2EEApplication j2ee : apps) {
                j2ee.setBaseContext(baseContext);
                j2ee.setGlobalSession("true");
            }
            manager.updateDomain(domain, 2);
        } finally {
            releaselock(lock);
            if (lockFile.exists())
                lockFile.delete();
        }
    }

    /**
     * Replaces the domain's server object with a new one that carries only the cache address, for
     * example "host" and 7000 become "host:7000". It is written with updateDomain code 3.
     */
    private void CreateCacheSessionStore(String cacheIP, int cachePort) throws Exception {
        ServerConfig server = new ServerConfig();
        server.setCacheSessionServer(cacheIP.concat(":").concat(String.valueOf(cachePort)));
        domain.setServer(server);
        manager.updateDomain(domain, 3);
    }

    /**
     * Writes a new server object whose cache server is null, through the same updateDomain code 3
     * path.
     */
    private void removeCacheSessionStore() throws Exception {
        ServerConfig server = new ServerConfig();
        server.setCacheSessionServer(null);
        domain.setServer(server);
        manager.updateDomain(domain, 3);
    }

    private void CreateCookieConfig(String sessionDomain, String sessionName, String sessionPath) throws Exception {
        manager.updateCookieConfig(domain, sessionDomain, sessionName, sessionPath);
    }

    /**
     * Returns 1 and stores the first exactly, case-sensitively matching domain from the set's
     * iteration order. It returns 0 and leaves domain unchanged when no domain matches or the set
     * is empty.
     */
    private int selectDomain(String domainName) throws IOException {
        int result = 0;
        if (domains.size() == 0)
            return result;
        for (DomainConfig tmp : domains) {
            if (tmp.getName().equals(domainName)) {
                domain = tmp;
                result = 1;
                break;
            }
        }
        return result;
    }

    /**
     * A null path is ignored. Otherwise the wait message is printed before the directory tree is
     * removed.
     */
    private void finishRemove(String path) {
        if (path == null)
            return;
        DomainUtil.println("");
        DomainUtil.println(sm.get("main.wait"), true, true);
        FileUtil.removeDir(new File(path));
    }

    private void defineDomainSource(int domainType, int templateType) throws IOException {
        domain.setType(domainType);

        // Type 2 requires the domain.template.location property to pass isValidTemplateFile, or
        // else an IOException is thrown. For other types, a call with (1, 2) gets the full
        // template and (1, 1) gets the lite one.
        if (domain.getType() == 2) {
            String location = null;

            location = System.getProperty("domain.template.location");
            if (!DomainUtil.isValidTemplateFile(location))
                throw new IOException("domain.template.location is invalid!");
            domain.setTemplate(location);
        } else {
            int defaultTemplate = templateType;
            if (defaultTemplate == 1)
                domain.setTemplate(manager.getDefaultLiteTemplate().getAbsolutePath());
            else
                domain.setTemplate(manager.getDefaultFullTemplate().getAbsolutePath());
        }
    }

    private void defineDomainInfo(String domainName) throws IOException {
        String name = domainName;
        String path = manager.getDomainsRoot().getAbsolutePath();

        // The loop variable hides the domain field, so the comparison runs against each loaded
        // domain, while the assignments after the loop affect the field. Names are compared
        // ignoring case.
        for (DomainConfig domain : domains) {
            if (domain.getName().equalsIgnoreCase(name)) {
                DomainUtil.println(sm.get("define.domain.error"), false, true);
                throw new IOException("Domain Name Duplicated!");
            }
        }

        domain.setName(name);
        // The root is the domains root directory plus the separator and the name, so a domain
        // "web" gets the path <domains root>/web.
        domain.setRoot(path + File.separator + name);

    }

    /**
     * Replaces whatever server object the template supplied with one holding only the port, the
     * SSL flag and the SSL port.
     */
    private void defineServerInfo(int port, boolean enabledSSL, int sslport) throws IOException {
        ServerConfig server = new ServerConfig();
        server.setPort(port);
        server.setEnabledSSL(enabledSSL);
        server.setSSLPort(sslport);
        domain.setServer(server);
    }

    /**
     * A data source counts as a duplicate when its name matches ignoring case or its JNDI name
     * matches exactly. For example, "main" is rejected when "Main" exists. The user and password
     * are stored as connection properties.
     */
    private void defineDataSources(String dsName, String jndiName, String driver, String url, String user, String passwd) throws IOException {
        DataSourceConfig ds = null;
        for (DataSourceConfig config : domain.getDatasources()) {
            if (config.getName().equalsIgnoreCase(dsName) || config.getJndiName().equals(jndiName))
                throw new IOException("dsName is duplicated!");
        }
        ds = new DataSourceConfig(dsName);
        ds.setJndiName(jndiName);
        ds.setDriverClassName(driver);
        ds.setConnectionURL(url);
        ds.setConnectionProperty("user", user);
        ds.setConnectionProperty("password", passwd);
        domain.addDataSource(ds);
    }

    private void defineJ2EEApplications(String appName, String appPath, boolean copyfile, String baseContext) throws IOException {
        File file = new File(appPath);
        // Without a name, the file name minus its last extension is used, so "shop.war" becomes
        // "shop", "a.b.war" becomes "a.b", and a directory "shop" keeps its name.
        if (appName == null) {
            appName = file.getName();
            int flag = appName.lastIndexOf(".");
            if (flag > -1) {
                appName = appName.substring(0, flag);
            }
        }

        J2EEApplication app = null;
        for (J2EEApplication app1 : domain.getApplications()) {
            if (app1.getName().equalsIgnoreCase(appName))
                throw new IOException("appName is duplicated!");
        }
        if (!DomainUtil.isValidJ2EEApp(appPath))
            throw new IOException("It is an invalid APP!");
        if (copyfile) {
            String dest = aasHome + "/" + domain.getRoot() + "/applications/" + file.getName();
            File destfile = new File(dest);
            if (destfile.exists())
                throw new IOException("App file exists!");
            if (file.isFile()) {
                FileUtil.copyFile(file, destfile);
            } else {
                destfile.mkdirs();
                FileUtil.copyDir(file, destfile);
            }
            appPath = "applications/" + file.getName();
        }

        app = new J2EEApplication(appName, appPath, null);
        // A base context also turns the global session on, matching what updateApplication does
        // for existing applications.
        if (baseContext != null) {
            app.setGlobalSession("true");
            app.setBaseContext(baseContext);
        }
        domain.addJ2EEApplication(app);
    }

    /**
     * Deletes the first application whose name matches ignoring case, and with deletefile also
     * removes its file or directory. A relative path is resolved against aasHome plus the domain
     * root. The loop ends right after the list is changed.
     */
    private void deleteJ2EEApplications(String appName, boolean deletefile) throws IOException {
        List<J2EEApplication> apps = domain.getApplications();
        for (J2EEApplication app1 : apps) {
            if (app1.getName().equalsIgnoreCase(appName)) {
                if (deletefile) {
                    File destfile = new File(app1.getPath());
                    if (!destfile.isAbsolute())
                        destfile = new File(aasHome + "/" + domain.getRoot(), app1.getPath());
                    if (destfile.isFile())
                        FileUtil.removeFile(destfile, true);
                    else
                        FileUtil.removeDir(destfile, true);
                }
                apps.remove(app1);
                break;
            }
        }
    }


    private void finishCreate() throws Exception {
        manager.createDomain(domain);
    }

    /**
     * Prints the wait message and then has the manager build a template from the current domain.
     */
    private void finishBuild() throws Exception {
        DomainUtil.println("");
        DomainUtil.println(sm.get("main.wait"), true, true);
        manager.buildTemplate(domain);
    }

    /**
     * Stays null until initialize first passes the home check, which is why the finally blocks
     * test it before deleting.
     */
    private File domainLockFile = null;
}

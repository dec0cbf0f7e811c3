/*
 * Represents one deployed application, either an EAR or a single WAR, EJB jar, connector or client
 * module, and drives it through load, start, stop and undeploy. load() builds a shared
 * DynamicClassLoader and persistence loader, explodes a packed EAR under installDir, and reads
 * META-INF/application.xml or scans the root for modules. It then applies fensalor-application.xml
 * and each module's own config. startService runs load again and then startApplication, which
 * registers modules as MBeans and loads connector, EJB and web modules in that order;
 * stopApplication undoes this and clear() drops the loader. Progress is broadcast as
 * DeploymentNotification events with state 0 before work, 1 on success and 2 on failure. Host
 * allow/deny patterns, role mappings saved back through saveConfig, and a per-thread current
 * application are also kept here.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.cdi.CDIDeploymentLifeCycleIntegration;
import com.fensalor.cdi.DeploymentImpl;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.SingletonContainer;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.persistence.manager.PersistenceUnitLoader;
import com.fensalor.security.Role;
import com.fensalor.security.RoleMapper;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.ServerLifeCycleManager;
import com.fensalor.service.Service;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarFileFactory;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.web.WebService;
import com.fensalor.web.sip.SipApplicationModuleUtils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.WebServiceEjbRegistry;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.PersistenceException;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

import org.xml.sax.InputSource;

/**
 * Service subclass: the inherited lifecycle calls startService and stopService, and the MBean
 * interface exposes the getters and the role-assignment operations below.
 */
public class J2EEApplication extends Service implements J2EEApplicationMBean
{
    /**
     * Used by open(), which assigns name, paths, installDir and extendDir directly instead of
     * going through the Service-name constructor.
     */
    public J2EEApplication() {
    }

    /**
     * Falls back to "lib" when no library-directory was read, and stores that default so later
     * callers see the same value.
     */
    public String getLibraryDirectory() {
        if(libraryDirectory==null) libraryDirectory="lib";
        return libraryDirectory;
    }

    //Weld used fields
    private boolean weldContainerStarted = false;
    /**
     * Set from outside through setWeldDepolyment; while it is null, isSupportCDI stays false.
     */
    private DeploymentImpl weldDepolyment;
    private WeldBootstrap weldBootstrap;

    public DeploymentImpl getWeldDepolyment() {
        return weldDepolyment;
    }

    public WeldBootstrap getWeldBootstrap() {
        return weldBootstrap;
    }

    public void setWeldBootstrap(WeldBootstrap weldBootstrap) {
        this.weldBootstrap = weldBootstrap;
    }

    public void setWeldDepolyment(DeploymentImpl weldDepolyment) {
        this.weldDepolyment = weldDepolyment;
    }

    public void setWeldContainerStarted(boolean started) {
        weldContainerStarted = started;
    }

    public boolean isWeldContainerStarted() {
        return weldContainerStarted;
    }

    /**
     * True only when a Weld deployment has been set and its application bean archive reports CDI
     * support.
     */
    public boolean isSupportCDI() {
        if(weldDepolyment!=null && weldDepolyment.getAppBeanDeploymentArchive().isAppSupportCDI()) {
            return true;
        }
        return false;
    }

    /**
     * Used when the server manages the application: path is resolved through Config.getFile, and
     * installDir stays null unless setInstallDir is called, so loadEAR does not explode a packed
     * EAR and saveConfig writes nothing.
     */
    public J2EEApplication(String name, String path, String configPath) {
        super("J2EEApplication", name, J2EEServer.OBJECT_NAME);
        this.name = name;
        this.path = path;
        this.sourceFile = Config.getFile(path);
        this.configPath = configPath;
        setLogger(Logger.getLogger("application." + name));
    }

    /**
     * Standalone form with no external config file; see open(File, File).
     */
    public static J2EEApplication open(File file)
            throws IOException, ScanException, InvalidModuleException {
        return open(file, null);
    }

    /**
     * Each call creates a fresh temporary install directory and registers a JVM shutdown hook that
     * deletes it, so exploded archives and saved configs last only as long as the process. The
     * returned application is loaded, with modules parsed and class loader built, but not started.
     */
    public static J2EEApplication open(File file, File configFile)
            throws IOException, ScanException, InvalidModuleException {
        File installDir = FileUtil.makeTempDir("app", null);
        Thread hook = new Thread() {
            public void run() { FileUtil.removeDir(installDir); }
        };
        Runtime.getRuntime().addShutdownHook(hook);
        J2EEApplication app = new J2EEApplication();
        app.name = file.getName();
        app.path = file.getAbsolutePath();
        app.sourceFile = file;
        app.configPath = (configFile==null ? null : configFile.getAbsolutePath());
        app.installDir = installDir;
        app.extendDir = new File(new File(Config.getFile("deploy"), ".extends"), app.name);
        app.load();
        return app;
    }

    /**
     * The version comes from the Fensalor-Application-Version manifest attribute, with "1.0" as the
     * default. The name part before VERSION_SEPARATOR becomes the informal name.
     */
    private void makeObjectVersion() {
        //为应用生成一个object version
        this.objectVersion = getFensalorApplcationVersion(sourceFile.getPath());
        // A missing or unreadable manifest attribute gives null, which is replaced by
        // DEFAULT_APP_VRESION.
        if (null == objectVersion) {
            this.objectVersion = DEFAULT_APP_VRESION;
        }
        // Example: with the default separator "$", the name "shop$2.0.ear" gives informalName
        // "shop". A name without the separator leaves informalName null, and getInformalName then
        // returns the full name.
        int flag = name.indexOf(VERSION_SEPARATOR);
        if (flag > -1) {
            this.informalName = name.substring(0, flag);
        }
    }

    public String getObjectVersion() {
        return this.objectVersion;
    }

    /**
     * Classifies a WAR by which Axis servlet it declares. The class named in the system property
     * fensalor.axis.keyclass also counts as "axis". Any error falls back to "normal".
     */
    public String getSpecialType() {
        // Only the first module is inspected, because a standalone WAR application is built in
        // load with exactly one module. The Axis2 servlet is tested first, then Axis1, and the
        // custom key class last.
        if (getModuleType().equals(ModuleType.WAR)) {
            try {
                WebModule module = (WebModule) getModuleList()[0];
                ServletModel model = module.getServletByClassName("org.apache.axis2.transport.http.AxisServlet");
                if (model != null) {
                    return "axis2";
                }
                model = module.getServletByClassName("org.apache.axis.transport.http.AxisServlet");
                if (model != null) {
                    return "axis1";
                }
                // Without the property, or when the named class is not declared as a servlet, the
                // module counts as "normal".
                String keyclass = System.getProperty("fensalor.axis.keyclass");
                if (keyclass == null) {
                    return "normal";
                }
                model = module.getServletByClassName(keyclass);
                if (model == null) {
                    return "normal";
                }
                return "axis";
            } catch (Exception ex) {
                return "normal";
            }
        }

        return "normal";
    }

    /**
     * Lists the .aar file names (suffix compared case-insensitively) in WEB-INF/services of the
     * sole web module. That directory is inside the source when the module is deployed unpacked,
     * and under the module temp dir's docroot when it is packed. File.list returns null when the
     * directory is missing, and that null is returned as is; a non-WAR application or an exception
     * gives an empty array.
     */
    public String[] fetchAppAARs() {
        if (getModuleType().equals(ModuleType.WAR)) {
            try {
                WebModule module = (WebModule) getModuleList()[0];
                File sDir = module.getSourceFile();
                File arrDir = null;
                if (sDir.isDirectory()) {
                    arrDir = new File(sDir, "WEB-INF/services");
                } else {
                    arrDir = new File(module.getTempDir(), "docroot/WEB-INF/services");
                }

                String[] files = arrDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".aar");
                    }
                });

                return files;
            } catch (Exception ex) {
                //Ignore
            }
        }

        return new String[0];
    }

    /**
     * Deletes the named files from the same services directory that fetchAppAARs reads, resolving
     * each name relative to it. Returns true once the loop finishes without an exception, and
     * false for a null array, a non-WAR application or an exception.
     */
    public boolean delAppAARs(String[] aars) {
        if (getModuleType().equals(ModuleType.WAR) && aars != null) {
            try {
                WebModule module = (WebModule) getModuleList()[0];
                File sDir = module.getSourceFile();
                File arrDir = null;
                if (sDir.isDirectory()) {
                    arrDir = new File(sDir, "WEB-INF/services");
                } else {
                    arrDir = new File(module.getTempDir(), "docroot/WEB-INF/services");
                }

                for (String arr : aars) {
                    File arrFile = new File(arrDir, arr);
                    arrFile.delete();
                }

                return true;
            } catch (Exception ex) {
                //Ignore
                return false;
            }
        }

        return false;
    }

    /**
     * Moves the file with renameTo, not a copy, into the services directory under its own name,
     * and returns renameTo's result. A missing source file or a non-WAR application gives false.
     */
    public boolean addAppAAR(String arrPath) {
        File file = new File(arrPath);
        if (getModuleType().equals(ModuleType.WAR) && file.exists()) {
            try {
                WebModule module = (WebModule) getModuleList()[0];
                File sDir = module.getSourceFile();
                File arrDir = null;
                if (sDir.isDirectory()) {
                    arrDir = new File(sDir, "WEB-INF/services");
                } else {
                    arrDir = new File(module.getTempDir(), "docroot/WEB-INF/services");
                }

                File destfile = new File(arrDir, file.getName());
                return file.renameTo(destfile);
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    public String getInformalName() {
        return this.informalName == null ? getName() : this.informalName;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Refused while getState() is 1. sourceFile is re-resolved through Config.getFile so that it
     * stays in step with path.
     */
    public void setPath(String path) {
        if (getState() == 1) {
            throw new IllegalStateException();
        }

        this.path = path;
        this.sourceFile = Config.getFile(path);
    }

    public String getConfigPath() {
        return configPath;
    }

    /**
     * Also refused while getState() is 1. The new path takes effect at the next load, through
     * getConfigURL.
     */
    public void setConfigPath(String configPath) {
        if (getState() == 1) {
            throw new IllegalStateException();
        }

        this.configPath = configPath;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    /**
     * Null before the first load, since moduleType is only set there.
     */
    public String getModuleTypeString() {
        if (moduleType == null) {
            return null;
        }
        return moduleType.toString();
    }

    public void setApplicationName(String appName) {
        applicationName = appName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public String getDenyHosts() {
        return denyHosts;
    }
    
    /**
     * One parsed allow/deny entry. pattern must match the whole address; for a span entry, min and
     * max bound the last octet as a number, which the regex alone cannot express.
     */
    private class IPPattern {
        Pattern pattern;
        boolean isSpan;
        int min;
        int max;
    }
    
    private IPPattern parseIP(String ip) {
        String tmp = ip;
        StringBuilder patternString = new StringBuilder();
        IPPattern ipPattern = new IPPattern();
        ipPattern.isSpan = tmp.contains("-");
        if (ipPattern.isSpan) {
            String[] ipSeg = tmp.split("\\.");
            if (ipSeg.length != 4) {
                throw new IllegalArgumentException(" the ip is wrong, must have four segment, like 1.2.3.4 ");
            }
            // The first three segments go through Integer.parseInt, so a * there is rejected, and
            // "01" is written back into the pattern as "1".
            for (int i=0; i<3; i++) {
                int ipSegValue;
                try {
                    ipSegValue = Integer.parseInt(ipSeg[i]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(" wrong ip, can not use * and - together ");
                }
                patternString.append(ipSegValue);
                patternString.append("\\.");
            }
            // Splitting "10-20" gives exactly two parts; "10-20-30" or "10-" fails the length
            // check.
            String[] ipSpan = ipSeg[3].split("-");
            if (ipSpan.length != 2) {
                throw new IllegalArgumentException(" there can be only one span in the last ip segment ");
            }
            try {
                ipPattern.min = Integer.parseInt(ipSpan[0]);
                ipPattern.max = Integer.parseInt(ipSpan[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(" must use number around - ");
            }
            patternString.append("\\d{1,3}");
        } else {
            tmp = tmp.replaceAll("\\.", "\\\\.");
            tmp = tmp.replaceAll("\\*", ".\\*"); 
            patternString.append(tmp);
        }
        ipPattern.pattern = Pattern.compile(patternString.toString());
        return ipPattern;
    }

    /**
     * Entries are comma-separated and parsed eagerly, so a malformed entry throws
     * IllegalArgumentException here rather than when a request is checked. Null or empty clears
     * the list, after which isDenyHost returns false for every host.
     */
    public void setDenyHosts(String denyHosts) {
        this.denyHosts = denyHosts;
        if (denyHosts != null && denyHosts.length() > 0) {
            String[] tmps = denyHosts.split(",");
            this.denyHostsIPPattern = new IPPattern[tmps.length];
            int i = 0;
            for (String tmp : tmps) {
                this.denyHostsIPPattern[i++] = parseIP(tmp);
            }
        } else {
            this.denyHostsIPPattern = null;
        }
    }

    public String getAllowHosts() {
        return allowHosts;
    }

    /**
     * Same parsing as setDenyHosts. Null or empty removes the allow list, after which isAllowHost
     * accepts every host.
     */
    public void setAllowHosts(String allowHosts) {
        this.allowHosts = allowHosts;
        if (allowHosts != null && allowHosts.length() > 0) {
            String[] tmps = allowHosts.split(",");
            this.allowHostsIPPattern = new IPPattern[tmps.length];
            int i = 0;
            for (String tmp : tmps) {
                this.allowHostsIPPattern[i++] = parseIP(tmp);
            }
        } else {
            this.allowHostsIPPattern = null;
        }
    }

    private boolean matchIPPattern(String ip, IPPattern ipPattern) {
        Pattern pattern = ipPattern.pattern;
        Matcher matcher = pattern.matcher(ip);
        if (!matcher.matches()) {
            return false;
        }
        if (!ipPattern.isSpan) {
            return true;
        }
        String[] ipSeg = ip.split("\\.");
        assert ipSeg.length == 4; 
        String ipSpanValue = ipSeg[3];
        int ipSpanInt = Integer.parseInt(ipSpanValue);
        if (ipSpanInt <= ipPattern.max && ipSpanInt >= ipPattern.min) {
            return true;
        }
        return false;
    }

    /**
     * True when either list is set, which lets callers skip both checks otherwise.
     */
    public boolean isCheckHost() {
        return allowHostsIPPattern != null || denyHostsIPPattern != null;
    }

    /**
     * Any single match in the allow list is enough, and the search stops at the first one.
     */
    public boolean isAllowHost(String hostID) {
        if (allowHostsIPPattern == null) {
            return true;
        }
        for (IPPattern ipPattern : allowHostsIPPattern) {
            if (matchIPPattern(hostID, ipPattern)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDenyHost(String hostID) {
        if (denyHostsIPPattern == null) {
            return false;
        }
        for (IPPattern ipPattern : denyHostsIPPattern) {
            if (matchIPPattern(hostID, ipPattern)) {
                return true;
            }
        }
        return false;
    }

    public String[] getVirtualHostAlias() {
        return virtualHostAlias;
    }

    /**
     * The first comma-separated name becomes the virtual host and the rest, trimmed, become
     * aliases: "a.com, b.com ,c.com" gives "a.com" with aliases ["b.com", "c.com"]. Null clears
     * the host and leaves an empty alias array.
     */
    public void setVirtualHost(String vhost) {
        if (vhost == null) {
            virtualHost = vhost;
            virtualHostAlias = new String[0];
        } else {
            String[] names = vhost.split(",");
            virtualHost = names[0].trim();
            int alias_len = names.length-1;
            virtualHostAlias = new String[names.length-1];
            if (alias_len > 0) {
                for (int i = 1; i < names.length; i++) {
                    names[i] = names[i].trim();
                }
                System.arraycopy(names, 1, virtualHostAlias, 0, alias_len);
            }
        }
    }

    public String getBaseContext() {
        return baseContext;
    }

    public void setBaseContext(String baseContext) {
        this.baseContext = baseContext;
    }

    public String getStartType() {
        return startType;
    }

    /**
     * Null restores the default "auto".
     */
    public void setStartType(String startType) {
        if (startType == null) {
            startType = "auto";
        }
        this.startType = startType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public File getInstallDir() {
        return installDir;
    }

    public void setInstallDir(File dir) {
        this.installDir = dir;
    }

    /**
     * tmpfiles under installDir, or under the process working directory when no install directory
     * is set.
     */
    public File getTempDir() {
        File baseDir;
        if (installDir != null) {
            baseDir = installDir;
        } else {
            baseDir = new File(System.getProperty("user.dir"));
        }

        return new File(baseDir, TEMP_DIR);
    }

    /**
     * A packed archive that has not been exploded is addressed through its jar URL, and uri is
     * resolved against that URL. Otherwise the file is taken from explodeDir, or from sourceFile
     * as a directory, with '/' mapped to the platform separator. A null or empty uri returns the
     * root itself.
     */
    public URL getResource(String uri) throws MalformedURLException {
        if (sourceFile.isFile() && explodeDir == null) {
            URL baseURL = FileUtil.getJarURL(sourceFile);
            if (uri == null || uri.length() == 0) {
                return baseURL;
            } else {
                return new URL(baseURL, uri);
            }
        } else {
            File baseDir;
            if (explodeDir != null) {
                baseDir = explodeDir;
            } else {
                baseDir = sourceFile;
            }

            File file;
            if (uri == null || uri.length() == 0) {
                file = baseDir;
            } else {
                uri = uri.replace('/', File.separatorChar);
                file = new File(baseDir, uri);
            }

            return FileUtil.getFileURL(file);
        }
    }

    public DynamicClassLoader getClassLoader() {
        return loader;
    }

    public String getDeploymentDescriptor() {
        return deploymentDescriptor;
    }

    /**
     * Built only when getState() is 1, otherwise null. The XML from writeServerConfig is cached
     * until clear() resets it; if writing fails, the text "<error>" is cached instead.
     */
    public String getDeploymentConfigurator() {
        if (getState() != 1) {
            return null;
        }

        if (deploymentConfigurator == null) {
            try {
                StringWriter buf = new StringWriter();
                XmlWriter out = new XmlWriter(buf);
                writeServerConfig(out);
                out.flush();
                deploymentConfigurator = buf.toString();
            } catch (IOException ex) {
                deploymentConfigurator = "<error>";
            }
        }

        return deploymentConfigurator;
    }

    public String getServer() {
        return J2EEServer.OBJECT_NAME.toString();
    }

    /**
     * Returns module object names in the order of the modules array.
     */
    public String[] getModules() {
        String[] moduleNames = new String[modules.length];
        for (int i = 0; i < moduleNames.length; i++) {
            moduleNames[i] = modules[i].getObjectName();
        }

        return moduleNames;
    }

    // Returns current modules
    public J2EEModule[] getModuleList() {
        return modules;
    }

    /**
     * Linear search by exact URI. A standalone module is created in load with an empty URI
     * argument.
     */
    public J2EEModule getModule(String uri) {
        for (J2EEModule module : modules) {
            if (uri.equals(module.getURI())) {
                return module;
            }
        }

        return null;
    }

    /**
     * Matches with File.equals against each module's source file, which compares abstract paths
     * rather than canonical files.
     */
    public J2EEModule getModule(File file) {
        for (J2EEModule module : modules) {
            if (file.equals(module.getSourceFile())) {
                return module;
            }
        }

        return null;
    }

    /**
     * Returns null both when no module has the URI and when the module found is of another kind;
     * the three lookups below follow the same rule.
     */
    public WebModule getWebModule(String uri) {
        J2EEModule module = getModule(uri);
        if (module instanceof WebModule) {
            return (WebModule)module;
        } else {
            return null;
        }
    }

    public EJBModule getEJBModule(String uri) {
        J2EEModule module = getModule(uri);
        if (module instanceof EJBModule) {
            return (EJBModule)module;
        } else {
            return null;
        }
    }

    public AppClientModule getAppClientModule(String uri) {
        J2EEModule module = getModule(uri);
        if (module instanceof AppClientModule) {
            return (AppClientModule)module;
        } else {
            return null;
        }
    }

    public ConnectorModule getConnectorModule(String uri) {
        J2EEModule module = getModule(uri);
        if (module instanceof ConnectorModule) {
            return (ConnectorModule)module;
        } else {
            return null;
        }
    }

    /**
     * Returns a new array, so changes to it do not affect the map.
     */
    public JavaMailResource[] getMailResources() {
        return mailResources.values().toArray(new JavaMailResource[mailResources.size()]);
    }

    public JavaMailResource getMailResource(String name) {
        return mailResources.get(name);
    }

    /**
     * Valid between load(), which creates the persistence loader, and stopApplication, which
     * closes it and sets it to null.
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
            throws PersistenceException {
        return persistenceLoader.getEntityManagerFactory(unitName);
    }

    /**
     * Set only for the duration of startService, on the starting thread, so getCurrentApplication
     * returns null on other threads and after the start.
     */
    private static final ThreadLocal<J2EEApplication> currentApp =
            new ThreadLocal<J2EEApplication>();
    /** Applications in startService; while one starts, the server's exit hook leaves its lock alone. */
    private static final AtomicInteger starting = new AtomicInteger();
    /**
     * Upper bound on the length of the explode directory name built in loadEAR.
     */
    private static final int MAX_PATH_LENGTH = 255;
    /**
     * Subdirectory of installDir that holds exploded EARs, one entry per archive timestamp.
     */
    private static final String EXPLODE_DIR = "jarfiles";
    private static final String TEMP_DIR = "tmpfiles";
    private static final String CONFIG_URI = "META-INF/fensalor-application.xml";

    public static J2EEApplication getCurrentApplication() {
        return currentApp.get();
    }

    /** Whether an application is starting, holding the lock that stop() waits for. */
    public static boolean isStarting() {
        return starting.get() > 0;
    }

    private void enter() {
        currentApp.set(this);
    }

    private void leave() {
        currentApp.set(null);
    }

    @Override
    protected void startService() throws Exception {
        // Marked current before any other step so that code called during load and start can find
        // this application through getCurrentApplication; leave() in the finally block clears it
        // on every exit path.
        enter();
        starting.incrementAndGet();
        try {
            DeploymentNotification notifStart =
                new DeploymentNotification("deploy.start", name, this);
            notifStart.setState(0);
            sendNotification(notifStart);

            // A fresh AppContext is made for each start and shares the same envContext, which
            // loadEAR fills from the application.xml env refs.
            appContext = new AppContext();
            appContext.setEnvContext(this.envContext);
            //创建applicationclassloader
            load();
            // Runs after load, which on each start rebuilds the class loader, modules and configs
            // that a previous stopApplication cleared.
            startApplication();
            // The lifecycle manager exists only if an fensalor-lifecycle.xml was found during load.
            // It starts after the modules and shuts down before them in stopService.
            if (slcmanager != null)
                slcmanager.start();

            DeploymentNotification notifComplete =
                    new DeploymentNotification("deploy.start", name, this);
            notifComplete.setState(1);
            sendNotification(notifComplete);
            //cmp应用的所有war模块, 应该启动完成, 或者正在等到应用依赖模块启动
            //如果有模块已经启动失败, 则该应用启动失败
            for (J2EEModule module : modules) {
                // Each web module's server context root must pass the web service's start check.
                // The first refusal throws, which sends the start through the catch block below,
                // where the partial start is undone and a failure is reported.
                if (module.getModuleType().equals(ModuleType.WAR)) {
                    if (!WebService.getInstance().getWebServiceUtil().appCanStart(((WebModule)module).getServerContextRoot())) {
                        //已经有模块停止了, 抛出异常
                        throw new Exception(new StringBuffer(name).append(" does ").append("not ").append("all")
                                .append("owed!").toString());
                    }
                }
            }

        } catch (Throwable ex) {
            // Logging is switched off while stopApplication undoes a partial start, so cleanup
            // errors from half-started modules do not bury the original cause; the level is
            // restored even if cleanup throws.
            Level oldLevel = log.getLevel();
            log.setLevel(Level.OFF);
            try {
                stopApplication();
            } finally {
                log.setLevel(oldLevel);
            }

            DeploymentNotification notifFail = new DeploymentNotification("deploy.start", name, this);
            notifFail.setState(2);
            sendNotification(notifFail);

            // Errors and other throwables that are not Exceptions are wrapped, since startService
            // declares only Exception.
            if (ex instanceof Exception) {
                throw (Exception)ex;
            } else {
                throw new Exception(ex);
            }
        } finally {
            starting.decrementAndGet();
            leave();
        }
    }

    @Override
    protected void stopService() throws Exception {
        // Same notification sequence as startService: state 0 before the work, then 1 on success
        // or 2 on failure.
        DeploymentNotification notif =
            new DeploymentNotification("deploy.stop", name, this);
        notif.setState(0);
        sendNotification(notif);

        try {
            if (slcmanager != null) {
                slcmanager.shutdown();
            }
            stopApplication();

            DeploymentNotification notifComplete =
                new DeploymentNotification("deploy.stop", name, this);
            notifComplete.setState(1);
            sendNotification(notifComplete);
        } catch (Exception ex) {
            DeploymentNotification notifFail =
                new DeploymentNotification("deploy.stop", name, this);
            notifFail.setState(2);
            sendNotification(notifFail);

            // It rethrows after the failure notification is sent.
            throw ex;
        }
    }

    /**
     * Undeploys EJB modules first, then WAR modules. undeployModules logs per-module failures, so
     * the failure notification here only follows an exception raised outside those loops.
     */
    public void undeploy() throws Exception {
        DeploymentNotification notif = new DeploymentNotification("deploy.undeploy", name, this);
        notif.setState(0);
        sendNotification(notif);

        try {
            undeployApplication();

            DeploymentNotification notifComplete = new DeploymentNotification("deploy.undeploy", name, this);
            notifComplete.setState(1);
            sendNotification(notifComplete);
        } catch(Exception ex) {
            DeploymentNotification notifFail = new DeploymentNotification("deploy.undeploy", name, this);
            notifFail.setState(2);
            sendNotification(notifFail);
            throw ex;
        }
    }

    /**
     * Order matters here. The JACC policy context and mail bindings exist before any module loads,
     * and modules are MBeans before they load. Connectors load before EJBs and EJBs before web
     * modules, eager singletons are created only once everything is loaded, and only EJB modules
     * are started here.
     */
    private void startApplication() throws Exception {
        initialJACC();

        for (JavaMailResource resource : getMailResources()) {
            bindMailResource(resource);
        }

        // Without an MBean server, modules are neither registered here nor unregistered in
        // stopApplication.
        MBeanServer mbs = getMBeanServer();
        if (mbs != null) {
            for (J2EEModule module : modules) {
                try {
                    mbs.registerMBean(module, null);
                    String mname = module.getDisplayName();
                    // The web module whose display name is exactly "public_html" is handed to the
                    // web service EJB registry.
                    if(mname != null && mname.compareTo("public_html") == 0 && module.getModuleType() == ModuleType.WAR) {
                        WebServiceEjbRegistry.getRegistry().setWebModule((WebModule)module);
                    }
                } catch (MBeanException ex) {
                    // MBean wrapper exceptions are unwrapped so that the caller sees the module's
                    // own exception or error.
                    throw ex.getTargetException();
                } catch (RuntimeMBeanException ex) {
                    throw ex.getTargetException();
                } catch (RuntimeErrorException ex) {
                    throw ex.getTargetError();
                }
            }
        }

        loadModules(ModuleType.RAR);
        loadModules(ModuleType.EJB);
        loadModules(ModuleType.WAR);
        initEagerSingleton();
        startModules(ModuleType.EJB);
    }

    /**
     * Runs both on a normal stop and to undo a failed start. Singletons are destroyed first, in
     * reverse creation order, then EJB modules are stopped, then every module is unloaded;
     * per-module failures in these steps are logged, not thrown.
     */
    private void stopApplication() throws Exception {
        destroySingletonEJBs();
        stopModules(ModuleType.EJB);
        unloadModules(null);

        MBeanServer mbs = getMBeanServer();
        if (mbs != null) {
            for (J2EEModule module : modules) {
                try {
                    mbs.unregisterMBean(module.objectName());
                } catch (Exception ex) {
                    // An unregistration failure, for example for a module never registered during
                    // a failed start, is logged only at debug level.
                    log.debug("Unregister J2EE module failed.", ex);
                }
            }
        }

        for (JavaMailResource resource : getMailResources()) {
            unbindMailResource(resource);
        }

        if (persistenceLoader != null) {
            persistenceLoader.close();
            persistenceLoader = null;
        }

        // Deleting removes the JACC context that initialJACC created, so the next start creates it
        // afresh.
        if (policyConfig != null) {
            policyConfig.delete();
            policyConfig = null;
        }

        // The CDI container is stopped only when the com.fensalor.cdi.enabled system property is
        // true, the same condition under which load starts it.
        if(Boolean.getBoolean("com.fensalor.cdi.enabled")) CDIDeploymentLifeCycleIntegration.stopCDIContainer(this);

        // clear() exits the class loader, so it runs only after every step that may still need
        // application classes.
        clear();

        // The descriptors of a packed archive were read through the shared jar files of
        // FileUtil.getJarURL: closed here, an archive put at the same path is read afresh.
        if (sourceFile.isFile())
            JarFileFactory.getFactory().closeJarFile(FileUtil.getFileURL(sourceFile));

        if (extendDir != null && extendDir.exists()) {
            FileUtil.removeDir(extendDir, false);
        }

        // Asks the JVM to run pending finalizers and collect garbage once the loader and modules
        // have been dropped; the JVM may ignore both requests.
        System.runFinalization();
        System.gc();
    }

    private void undeployApplication() throws Exception {
        undeployModules(ModuleType.EJB);
        undeployModules(ModuleType.WAR);
    }

    /**
     * Loads modules of one type (null means all types) in array order and sends a notification
     * before each. The first failure ends the loop with a DeploymentException naming that module,
     * and later modules stay unloaded.
     */
    private void loadModules(ModuleType moduleType) throws DeploymentException {
        for (J2EEModule module : modules) {
            if (moduleType == null || module.getModuleType() == moduleType) {
                DeploymentNotification notif =
                    new DeploymentNotification("deploy.start",
                                               name,
                                               this,
                                               sm.get("NOTIF_LOAD_MODULE",
                                                      module.getModuleReadableName()));
                notif.setState(0);
                sendNotification(notif);

                try {
                    module.load();
                } catch (Exception ex) {
                    throw new DeploymentException(sm.get("LOAD_MODULE_FAILED",
                                                         module.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Unlike loadModules, this keeps going after a failure: each failure is logged and the
     * remaining modules are still unloaded.
     */
    private void unloadModules(ModuleType moduleType) {
        for (J2EEModule module : modules) {
            if (moduleType == null || module.getModuleType() == moduleType) {
                DeploymentNotification notif =
                    new DeploymentNotification("deploy.stop", name, this,
                                               sm.get("NOTIF_UNLOAD_MODULE",
                                                      module.getModuleReadableName()));
                notif.setState(0);
                sendNotification(notif);

                try {
                    module.unload();
                } catch (Exception ex) {
                    log.error(sm.get("UNLOAD_MODULE_FAILED", module.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Sends no notifications. The first failure aborts the loop with a DeploymentException.
     */
    private void startModules(ModuleType moduleType) throws DeploymentException {
        for (J2EEModule module : modules) {
            if (moduleType == null || module.getModuleType() == moduleType) {
                try {
                    module.start();
                } catch(Exception ex) {
                    throw new DeploymentException(sm.get("START_MODULE_FAILED",
                                                         module.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Logs and continues, so one failing module does not keep the others running.
     */
    private void stopModules(ModuleType moduleType) {
        for (J2EEModule module : modules) {
            if (moduleType == null || module.getModuleType() == moduleType) {
                try {
                    module.stop();
                } catch(Exception ex) {
                    log.error(sm.get("STOP_MODULE_FAILED",
                                     module.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Each failure is logged and the loop moves on to the next module.
     */
    private void undeployModules(ModuleType moduleType) {
        for (J2EEModule module : modules) {
            if (moduleType == null || module.getModuleType() == moduleType) {
                try {
                    module.undeploy();
                } catch (Exception ex) {
                    log.error(sm.get("UNDEPLOY_MODULE_FAILED",
                                     module.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * EJB and WAR modules are both cast to EJBModelContainer, since a web module can carry its own
     * EJB module. Each singleton session bean marked initOnStartup gets its instance created
     * inside an EJBInvocation that is pushed onto the InvocationContext and always popped again. A
     * failure is logged for that bean and the remaining beans are still created.
     */
    private void initEagerSingleton() {
        for (J2EEModule module : modules) {
            if (module.getModuleType() == ModuleType.EJB || module.getModuleType() == ModuleType.WAR) {
                EJBModelContainer ejbm = (EJBModelContainer)module;
                for (EJBModel ejb : ejbm.getEjbList()) {
                    if (ejb.isSession() && ((SessionBeanModel)ejb).isSingleton() && ((SessionBeanModel)ejb).initOnStartup == true) {
                        SessionBeanModel sbm = (SessionBeanModel)ejb;
                        SingletonContainer container = (SingletonContainer)sbm.getContainer();
                        EJBInvocation inv = new EJBInvocation(container, null, container.getComponent(null), null);
                        try {
                            InvocationContext.enter(inv);
                            container.createContext(inv);
                        } catch (Exception e) {
                            log.error("Error initializing singleton session bean: " + sbm.getName(), e);
                        } finally {
                            InvocationContext.leave(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The JNDI bind runs before MBean registration. Any exception from either step is swallowed,
     * so a failed bind also skips registration and the start goes on.
     */
    private void bindMailResource(JavaMailResource res) {
        try {
            Context ctx = new InitialContext();
            ctx.bind(res.getJndiName(), res);
            if (getMBeanServer() != null) {
                getMBeanServer().registerMBean(res, null);
            }
        } catch (Exception ex) {}
    }

    /**
     * Reverses bindMailResource, with the same silent handling of exceptions.
     */
    private void unbindMailResource(JavaMailResource res) {
        try {
            Context ctx = new InitialContext();
            ctx.unbind(res.getJndiName());
            if (getMBeanServer() != null) {
                getMBeanServer().unregisterMBean(res.objectName());
            }
        } catch (Exception ex) {}
    }

    /**
     * Merges declared roles with role names known only to the role mapper, and a declared Role
     * object wins over a generated one. Example: declared {admin} and mapped {admin, user} give
     * the declared admin plus a new Role for user.
     */
    public Role[] getSecurityRoles() {
        Map<String, Role> roles = new HashMap<String, Role>(securityRoles);
        for (String role : roleMapper.getRoles()) {
            if (!roles.containsKey(role)) {
                roles.put(role, new Role(role));
            }
        }

        return roles.values().toArray(new Role[roles.size()]);
    }

    /**
     * Looks only at declared roles, not at names that exist only in the role mapper.
     */
    public Role getSecurityRole(String name) {
        return securityRoles.get(name);
    }

    public RoleMapper getRoleMapper() {
        return roleMapper;
    }

    public String getRealmName() {
        return realmName;
    }

    public boolean isPwdTransEncrypted() {
        return isPwdTransEncrypted;
    }

    public PolicyConfiguration getPolicyConfiguration() {
        return policyConfig;
    }

    /**
     * Mappings are added to the in-memory mapper and the whole config is rewritten through
     * saveConfig. A save failure is only logged, so the mapping is then in effect for this run
     * alone.
     */
    public void assignRole(String role, String[] users, String[] groups) {
        if (users != null) {
            for (String user : users) {
                roleMapper.addUserMapping(role, user);
            }
        }

        if (groups != null) {
            for (String group : groups) {
                roleMapper.addGroupMapping(role, group);
            }
        }

        try {
            saveConfig();
        } catch (IOException ex) {
            log.error("Failed to save application config", ex);
        }
    }

    public void unassignRole(String role) {
        roleMapper.removeMapping(role);

        try {
            saveConfig();
        } catch(IOException ex) {
            log.error("Failed to save application config", ex);
        }
    }

    /**
     * Users are the mapped principals that are not Groups; getAssignedGroups returns the Group
     * principals instead.
     */
    public String[] getAssignedUsers(String role) {
        List<String>tmplist = Utils.newList();
        for (Principal p : roleMapper.getMappedPrincipals(role)) {
            if (!(p instanceof Group)) {
                tmplist.add(p.getName());
            }
        }
        return tmplist.toArray(new String[tmplist.size()]);
    }

    public String[] getAssignedGroups(String role) {
        List<String>tmplist = Utils.newList();
        for (Principal p : roleMapper.getMappedPrincipals(role)) {
            if (p instanceof Group) {
                tmplist.add(p.getName());
            }
        }
        return tmplist.toArray(new String[tmplist.size()]);
    }

    /**
     * Platform-separator form of CONFIG_URI, used for the generated copy under installDir.
     */
    private static final String CONFIG_FILE = CONFIG_URI.replace('/', File.separatorChar);
    private static final String LIFECYCLE_URI = "META-INF/fensalor-lifecycle.xml";
    private static final String LIFECYCLE_FILE = LIFECYCLE_URI.replace('/', File.separatorChar);

    /**
     * The class loader and persistence loader are created before anything is read, and application
     * properties are read before the modules. The lifecycle file, the application config and
     * module post-processing run only once every module is known. Called by open() and again at
     * each start.
     */
    public void load() throws IOException, ScanException, InvalidModuleException {
        moduleType = ModuleType.getModuleType(sourceFile);
        loader = createClassLoader();
        persistenceLoader = PersistenceUnitLoader.create(loader, log);
        makeObjectVersion();

        loadApplicationProperties();
        if (moduleType == ModuleType.EAR) {
            loadEAR();
            try {
                // Application-level env refs read from application.xml are bound only for EARs; a
                // naming failure surfaces as InvalidModuleException.
                envContext.initAppBind();
            } catch (NamingException ex) {
                throw new InvalidModuleException(ex.getMessage(), ex);
            }
        } else {
            J2EEModule module = null;

            if (moduleType == ModuleType.EJB) {
                // Standalone modules get an empty URI and no alt-dd, and are loaded straight from
                // sourceFile.
                module = new EJBModule(this, "", null);
            } else if (moduleType == ModuleType.CAR) {
                module = new AppClientModule(this, "", null);
            } else if (moduleType == ModuleType.RAR) {
                module = new ConnectorModule(this, "", null);
            } else if (moduleType == ModuleType.WAR) {
                final WebModule webModule = new WebModule(this, "", null);
                webModule.setIsSip(SipApplicationModuleUtils.isSipServlet(sourceFile));
                module = webModule;
            } else {
                assert false;
            }

            module.load(sourceFile, null);

            displayName = module.getDisplayName();
            description = module.getDescription();
            deploymentDescriptor = module.getDeploymentDescriptor();
            // For a standalone module the timestamp is the source's modification time; loadEAR
            // sets it only when it explodes the archive.
            timestamp = sourceFile.lastModified();
            modules = new J2EEModule[] { module };
        }

        // When application.xml gave no application-name, the file name is used with a
        // four-character archive extension removed: "shop.war" becomes "shop", while "shop.zip"
        // stays as it is.
        if (applicationName == null) {
            applicationName = getSourceFile().getName();
            String lowerAppName = applicationName.toLowerCase();
            if (lowerAppName.endsWith(".ear")
                    || lowerAppName.endsWith(".jar")
                    || lowerAppName.endsWith(".war")
                    || lowerAppName.endsWith(".sar")) {
                applicationName = applicationName.substring(0, applicationName.length() - 4);
            }
        }

        // EJB and client modules add their own locations as persistence unit roots, resolved under
        // the exploded directory when there is one.
        File rootDir = (explodeDir != null ? explodeDir : sourceFile);
        for (J2EEModule module : modules) {
            if (module.getModuleType() == ModuleType.EJB || module.getModuleType() == ModuleType.CAR) {
                persistenceLoader.addPersistenceUnitRoot(new File(rootDir, module.getURI()));
            }
        }

        loadLifeCycleConfig();
        loadConfig();

        for (J2EEModule module : modules) {
            module.postReadDeployConfig();
            module.resolveExternalReferences();
        }

        // Module roles are added only under names not already present, so roles declared in
        // application.xml take precedence.
        for (J2EEModule module : modules) {
			for(Role role:module.getSecurityRoles()){
				if(!securityRoles.containsKey(role.getName())){
					securityRoles.put(role.getName(), role);
				}
            }
		}
        //in ear/lib
        String moduleLibPath = getLibraryDirectory();
        // The library directory is looked up under the exploded directory when the source is a
        // packed file, and under the source directory otherwise. It is then made canonical, like
        // the module files collected next, so that the comparisons below work on canonical paths.
        File parentFile = getSourceFile();
        if(parentFile.isFile()){
            parentFile = getExplodeDir();
        }
        File libDir = new File(parentFile, moduleLibPath);
        libDir = libDir.getCanonicalFile();
        List<File>moduleFiles = new ArrayList<File>();
        for(J2EEModule module : modules){
            File moduleFile = module.getModuleFile();
            try{
                if(moduleFile != null){
                    moduleFiles.add(moduleFile.getCanonicalFile());
                }
            }catch(IOException ignore){
            }
        }
        
        // Manifest Class-Path entries that are neither module archives nor files directly inside
        // the library directory are added to the module's own class loader when it is a
        // DynamicClassLoader, and are recorded on the module in every case. Example: a manifest
        // listing lib/util.jar and ext/extra.jar leaves only ext/extra.jar.
        for(J2EEModule module: modules){
            List<File>classpathLibs = new ArrayList<File>();
            List<File>manifestClasspathLibs = module.getManifestClasspathLibs();
            for(File f : manifestClasspathLibs){
                if(!moduleFiles.contains(f) && !libDir.equals(f.getParentFile())){
                    classpathLibs.add(f);
                }
            }
            ClassLoader classLoader = module.getClassLoader();
            if(classLoader instanceof DynamicClassLoader){
                DynamicClassLoader dynamicClassLoader = (DynamicClassLoader)classLoader;
                for(File file : classpathLibs){
                    dynamicClassLoader.addFile(file);
                }
            }
            module.setClasspathLibs(classpathLibs);
        }

        //检测cdi是否开启；若开启则进行CDI的部署
        if(Boolean.getBoolean("com.fensalor.cdi.enabled")) CDIDeploymentLifeCycleIntegration.startCDIContainer(this);
    }

    /**
     * Explodes a packed EAR, only when installDir is set, into a directory named from the
     * application name and the archive's modification time. It then builds the module list from
     * application.xml or, without that file, by scanning the root. The modules array is set before
     * addJars, which uses getModule to skip module archives, and each module is loaded only after
     * the shared jars are on the class loader.
     */
    private void loadEAR() throws IOException, ScanException, InvalidModuleException {

        if (installDir != null && sourceFile.isFile()) {
            final long stamp = sourceFile.lastModified();
            File baseDir = new File(installDir, EXPLODE_DIR);
            String prefix = this.name;
            // Example: the name "shop.ear" with lastModified 255 gives the directory
            // "shop.ear-ff". The prefix is shortened when needed so the whole name stays within
            // MAX_PATH_LENGTH characters.
            String suffix = "-" + Long.toHexString(stamp);
            if (prefix.length() + suffix.length() > MAX_PATH_LENGTH) {
                prefix = prefix.substring(0, MAX_PATH_LENGTH - suffix.length());
            }

            File explodeDir = new File(baseDir, prefix + suffix);
            // An existing directory for the same timestamp is reused without unpacking. A failed
            // unpack removes the partial directory before throwing.
            if (!explodeDir.exists()) {
                try {
                    explodeDir.mkdirs();
                    FileUtil.unpackJarFile(sourceFile, explodeDir);
                } catch (IOException ex) {
                    FileUtil.removeDir(explodeDir);
                    throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", sourceFile), ex);
                }
            }

            this.explodeDir = explodeDir;
            timestamp = stamp;

            // Remove explode dirs of old version
            File[] files = baseDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].equals(explodeDir)) {
                        FileUtil.removeFile(files[i]);
                    }
                }
            }
        }

        File rootDir = (explodeDir != null ? explodeDir : sourceFile);
        URL url = getResource("META-INF/application.xml");
        List<J2EEModule>moduleList = Utils.newList();
        // The raw text is kept in deploymentDescriptor before the same URL is parsed again as XML;
        // this InputStreamReader decodes with the platform default charset.
        if (FileUtil.exists(url)) {
            Reader r = new InputStreamReader(url.openStream());
            try {
                StringBuffer buf = new StringBuffer(1024);
                int c;
                while ((c = r.read()) != -1) {
                    buf.append((char)c);
                }
                deploymentDescriptor = buf.toString();
            } finally {
                r.close();
            }

            XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());
            try {
                J2EEModule module;

                // Elements are consumed in this order: optional application-name, the description
                // group, initialize-in-order, modules, security roles, library-directory, then env
                // refs.
                in.takeStart("application");
                applicationName = in.peekLeaf("application-name");

                Descriptor desc = Descriptor.readDescriptionGroup(in);
                description = desc.getDescription();
                displayName = desc.getDisplayName();
                smallIcon = desc.getSmallIcon();
                largeIcon = desc.getLargeIcon();

                // Parsed with Boolean.parseBoolean, so any text other than "true" turns it off;
                // without the element the field keeps its default of true.
                if (in.atStart("initialize-in-order")) {
                     initialize_in_order = Boolean.parseBoolean(in.peekLeaf("initialize-in-order"));
                }

                // Each module element holds exactly one of connector, ejb, java or web, with an
                // optional alt-dd after it; any other child raises ScanException. For web, web-uri
                // and context-root are both required, in that order.
                while (in.atStart("module")) {
                    in.takeStart();

                    if (in.atStart("connector")) {
                        String uri = in.takeLeaf("connector");
                        String altdd = in.peekLeaf("alt-dd");
                        module = new ConnectorModule(this, uri, altdd);
                    } else if (in.atStart("ejb")) {
                        String uri = in.takeLeaf("ejb");
                        String altdd = in.peekLeaf("alt-dd");
                        module = new EJBModule(this, uri, altdd);
                    } else if (in.atStart("java")) {
                        String uri = in.takeLeaf("java");
                        String altdd = in.peekLeaf("alt-dd");
                        module = new AppClientModule(this, uri, altdd);
                    } else if (in.atStart("web")) {
                        in.takeStart("web");
                        String uri = in.takeLeaf("web-uri");
                        String context = in.takeLeaf("context-root");
                        in.takeEnd("web");
                        String altdd = in.peekLeaf("alt-dd");
                        module = new WebModule(this, uri, altdd);
                        ((WebModule)module).setContextRoot(context);
                    } else {
                        throw new ScanException("Unexpected tag", in.getLocator());
                    }

                    in.takeEnd();
                    moduleList.add(module);
                }

                // "security-role" *
                while (in.atStart("security-role")) {
                    in.takeStart();
                    String description = Descriptor.readDescription(in);
                    String name = in.takeLeaf("role-name");
                    in.takeEnd();

                    Role role = new Role(name);
                    role.setDescription(description);

                    // These declared roles are the ones that load later keeps over same-named
                    // module roles.
                    securityRoles.put(name, role);
                }

                //service 库
                if(in.atStart("library-directory")){
                    libraryDirectory = in.peekLeaf("library-directory");
                }else{
                    // Without the element the default "lib" applies, as it does when there is no
                    // application.xml.
                    libraryDirectory = "lib";
                }
                
                // Read env refs
                readEnvRef(in);
                in.takeEnd("application");
            } finally {
                in.close();
            }
        } else {
            libraryDirectory = "lib";
            // Without application.xml, every recognisable module under the root becomes a module;
            // see scanModules.
            scanModules(rootDir, "", moduleList);
        }
        modules = moduleList.toArray(new J2EEModule[moduleList.size()]);

        addJars(rootDir);
        for (J2EEModule module : moduleList) {
            String uri = module.getURI();
            String altdd = module.getAltDD();

            // Module URIs are resolved under the exploded or source root. An absolute URI that is
            // not found there is used as a path of its own.
            String filename = uri.replace('/', File.separatorChar);
            File moduleFile = new File(rootDir, filename);
            if (!moduleFile.exists()) {
                if (FileUtil.isAbsoluteURI(filename)) {
                    moduleFile = new File(filename);
                }
            }

            URL ddurl = null;
            if (altdd != null && altdd.length() > 0) {
                // The alternate descriptor path is resolved as an application resource, not
                // relative to the module.
                ddurl = getResource(altdd);
            }

            module.load(moduleFile, ddurl);
        }
    }

    /**
     * Env ref kinds are read group by group in this fixed sequence, and each element is added to
     * the application's envContext. ejb-ref and ejb-local-ref both become EjbRef objects.
     */
    private void readEnvRef(XmlReader in) throws IOException, ScanException {
        while (in.atStart("env-entry")) {
            EnvEntry ref = new EnvEntry();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("ejb-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("ejb-local-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("resource-ref")) {
            ResourceRef ref = new ResourceRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("resource-env-ref")) {
            ResourceEnvRef ref = new ResourceEnvRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("message-destination-ref")) {
            MessageDestinationRef ref = new MessageDestinationRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("persistence-context-ref")) {
            PersistenceContextRef ref = new PersistenceContextRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }

        while (in.atStart("persistence-unit-ref")) {
            PersistenceUnitRef ref = new PersistenceUnitRef();
            ref.readXml(in);
            envContext.addNamedObject(ref);
        }
    }

    /**
     * The exploded directory when loadEAR made one, otherwise the source itself.
     */
    public File getRootDir() {
        return explodeDir != null ? explodeDir : sourceFile;
    }

    /**
     * Recursive walk that adds one module per recognisable archive or directory, with URIs
     * relative to the root: a WAR at sub/app.war gets the URI "sub/app.war". The top-level library
     * directory is skipped by name, and entries whose type check throws InvalidModuleException are
     * ignored. Other directories are descended into only when they have no META-INF directory.
     */
    private void scanModules(File dir, String path, List<J2EEModule>modules) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String uri = path + file.getName();
                if (uri.equals(libraryDirectory)) {
                    continue;
                }
                ModuleType type = null;
                try {
                    type = ModuleType.getModuleType(file);
                } catch (InvalidModuleException ex) {
                    continue;
                }
                J2EEModule module = null;
                if (type == ModuleType.RAR) {
                    module = new ConnectorModule(this, uri, null);
                } else if (type == ModuleType.EJB) {
                    module = new EJBModule(this, uri, null);
                } else if (type == ModuleType.WAR) {
                    module = new WebModule(this, uri, null);
                } else if (type == ModuleType.CAR) {
                    module = new AppClientModule(this, uri, null);
                }

                if (module != null) {
                    modules.add(module);
                } else {
                    if (file.isDirectory() && !new File(file, "META-INF").isDirectory()) {
                        scanModules(file, uri + "/", modules);
                    }
                }
            }
        }
    }

    /**
     * Puts the shared code of an EAR on the application class loader and registers the same
     * locations as persistence unit roots. These are the root itself, classes and APP-INF/classes,
     * root-level jars that are not modules, jars in the library directory, and APP-INF/lib unless
     * it already is the library directory. Only names ending in lowercase ".jar" qualify.
     */
    private void addJars(File baseDir) throws IOException, ScanException {
        loader.addFile(baseDir);//容器类路径查类
        persistenceLoader.addPersistenceUnitRoot(baseDir);
        
        //独立目录
        File clsFile = new File(baseDir, "classes");
        if (clsFile.exists()) {
            loader.addFile(clsFile);
            persistenceLoader.addPersistenceUnitRoot(clsFile);
        }
        clsFile = new File(baseDir, "APP-INF/classes");
        if (clsFile.exists()) {
            loader.addFile(clsFile);
            persistenceLoader.addPersistenceUnitRoot(clsFile);
        }

        //独立路径下的jar file
        File[] rootfiles = baseDir.listFiles();
        if (rootfiles != null) {
            for (File f : rootfiles) {
                if (getModule(f) != null)
                    continue;
                if (f.getName().endsWith(".jar")) {
                    loader.addFile(f);
                    persistenceLoader.addPersistenceUnitRoot(f);
                }
            }
        }

        String libdir = libraryDirectory;
        if (libdir == null) {
            libdir = "lib";
        }
        // An empty library directory name skips the library scan.
        if (libdir.length() > 0) {
            File[] libfiles = new File(baseDir, libdir).listFiles();
            if (libfiles != null) {
                for (File f : libfiles) {
                    if (f.getName().endsWith(".jar")) {
                        loader.addFile(f);
                        persistenceLoader.addPersistenceUnitRoot(f);
                    }
                }
            }
        }
        if (!libdir.equals("APP-INF/lib") && !libdir.equals("APP-INF\\lib")) {
            File libFile = new File(baseDir, "APP-INF/lib");
            if (libFile.exists()) {
                File[] libfiles = libFile.listFiles();
                if (libfiles != null) {
                    for (File f : libfiles) {
                        if (f.getName().endsWith(".jar")) {
                            loader.addFile(f);
                            persistenceLoader.addPersistenceUnitRoot(f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new loader from the server's service manager, flagged as an application
     * class loader; load calls it on every load.
     */
    public DynamicClassLoader createClassLoader() throws ScanException, IOException {
        DynamicClassLoader cl = new DynamicClassLoader(Config.getServiceManager());
        cl.setAppClassLoader(true);
        return cl;
    }

    /**
     * An explicit configPath wins over META-INF/fensalor-application.xml inside the application. A
     * generated copy under installDir replaces it when that copy is newer than a file-based
     * source, and always replaces a source that is not a plain file. Returns null when the chosen
     * URL does not exist.
     */
    private URL getConfigURL() throws IOException, ScanException {
        URL configURL;

        // Example: a packed EAR with no configPath yields a jar URL here, so a generated copy
        // under installDir, when present, always wins.
        if (configPath != null && configPath.length() > 0) {
            configURL = new File(configPath).toURI().toURL();
        } else {
            configURL = getResource(CONFIG_URI);
        }

        if (installDir != null) {
            File configFile = new File(installDir, CONFIG_FILE);
            if (configFile.exists()) {
                if (configURL.getProtocol().equals("file")) {
                    // Use generated config file if newer than source
                    File sourceConfigFile = new File(configURL.getFile());
                    if (configFile.lastModified() > sourceConfigFile.lastModified()) {
                        configURL = FileUtil.getFileURL(configFile);
                    }
                } else {
                    configURL = FileUtil.getFileURL(configFile);
                }
            }
        }

        // Checked after the choice is made, so a missing explicit file gives null rather than
        // falling back to the embedded one.
        if (!FileUtil.exists(configURL)) {
            return null;
        }

        return configURL;
    }

    /**
     * Same selection rule as getConfigURL, but only for META-INF/fensalor-lifecycle.xml. There is no
     * external path override.
     */
    private URL getLifeCycleURL() throws IOException, ScanException {
        URL configURL = getResource(LIFECYCLE_URI);

        if (installDir != null) {
            File configFile = new File(installDir, LIFECYCLE_FILE);
            if (configFile.exists()) {
                if (configURL.getProtocol().equals("file")) {
                    // Use generated config file if newer than source
                    File sourceConfigFile = new File(configURL.getFile());
                    if (configFile.lastModified() > sourceConfigFile.lastModified()) {
                        configURL = FileUtil.getFileURL(configFile);
                    }
                } else {
                    configURL = FileUtil.getFileURL(configFile);
                }
            }
        }

        if (!FileUtil.exists(configURL)) {
            return null;
        }

        return configURL;
    }

    /**
     * A config without a DOCTYPE, or with one of the three listed older public IDs, is rewritten
     * in memory into the 4.0 layout by convertConfig and reopened. The original URL is kept as the
     * system ID so relative references still resolve against it. Any other DOCTYPE is read as it
     * is.
     */
    private XmlReader openReader(URL configURL) throws IOException, ScanException {
        XmlReader in = XmlReader.open(configURL, XmlUtil.getDefaultResolver());

        Doctype dtd = in.getDoctype();
        if (dtd == null ||
            "-//Fensalor//DTD Fensalor Application 2.0//EN".equals(dtd.getPublicID()) ||
            "-//Fensalor//DTD Fensalor Application 1.2//EN".equals(dtd.getPublicID()) ||
            "-//Fensalor//DTD Fensalor Application 1.0//EN".equals(dtd.getPublicID())) {
            // Convert legacy config file
            Reader stream = convertConfig(in);
            InputSource input = new InputSource(stream);
            input.setSystemId(configURL.toString());
            // The first reader is closed only after convertConfig has consumed it.
            in.close();
            in = XmlReader.open(input, XmlUtil.getDefaultResolver());
        }
        return in;
    }

    private void loadLifeCycleConfig() throws IOException, ScanException {
        URL lifecycleURL = getLifeCycleURL();
        if (lifecycleURL != null) {
            // The manager is created only when a lifecycle file is found, and it receives the
            // application class loader, so lifecycle classes can come from the application.
            slcmanager = new ServerLifeCycleManager(lifecycleURL, loader);
        }
    }

    /**
     * Reads only the application-properties section of the config, skipping any top-level elements
     * before it. Properties are name/value attribute pairs, and a repeated name keeps the last
     * value. loadConfig later skips this section, expecting it after the mail and role entries.
     */
    private void loadApplicationProperties() throws IOException, ScanException {
        URL configURL = getConfigURL();
        if (configURL != null) {
            XmlReader in = openReader(configURL);
            try {
                in.takeStart("fensalor-application");

                boolean found = false;
                while (in.atStart()) {
                    if (in.atStart("application-properties")) {
                        found = true;
                        break;
                    } else {
                        in.skipBranch();
                    }
                }

                if (found && in.atStart("application-properties")) {
                    in.takeStart("application-properties");
                    while (in.atStart("property")) {
                        in.takeStart();
                        String name = in.takeAttribute("name");
                        String value = in.takeAttribute("value");
                        applicationProperties.put(name, value);
                        in.takeEnd();
                    }
                    in.takeEnd("application-properties");
                }

                in.takeEnd("fensalor-application");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Without an application-level config, each module's own config file is used. A web module can
     * also carry WEB-INF/fensalor-ejb-jar.xml for its embedded EJB module. With an application
     * config, each <module uri> block is applied. A module's own config file takes precedence, and
     * the block is then skipped.
     */
    private void loadConfig() throws IOException, ScanException {
        URL configURL = getConfigURL();
        if (configURL == null) {
            for (J2EEModule module : modules) {
                URL cfgURL = module.getModuleConfig();
                if (cfgURL != null && FileUtil.exists(cfgURL)) {
                    module.readModuleConfig(openReader(cfgURL));
                }
                if(module instanceof WebModule){
                    WebModule webm = (WebModule)module;
                    // Also read an fensalor-ejb-jar.xml found under the web module
                    URL fensalorWarEjbDD = webm.getResource("WEB-INF/fensalor-ejb-jar.xml");
                    if(FileUtil.exists(fensalorWarEjbDD)){
                        webm.getEJBModule().readModuleConfig(openReader(fensalorWarEjbDD));
                    }
                }
            }
        } else {
            XmlReader in = openReader(configURL);
            try {
                in.takeStart("fensalor-application");
                if (moduleType == ModuleType.EAR) {
                    while (in.atStart("module")) {
                        in.takeStart("module");
                        String uri = in.takeAttribute("uri");
                        J2EEModule module = getModule(uri);
                        // An unknown module URI only produces a warning; its children are skipped
                        // so that the reader reaches the module's end tag.
                        if (module == null) {
                            log.warning(sm.get("MODULE_NOT_FOUND", uri, path));
                            while (in.atStart()) {
                                in.skipBranch();
                            }
                        } else {
                            URL cfgURL = module.getModuleConfig();
                            if (cfgURL != null && FileUtil.exists(cfgURL)) {
                                module.readModuleConfig(openReader(cfgURL));
                                // The module's own config wins, and its block in the application
                                // config is consumed without being read.
                                while (in.atStart()) {
                                    in.skipBranch();
                                }
                            } else {
                                module.readConfig(in);
                            }
                        }
                        in.takeEnd("module");
                    }
                } else {
                    // A standalone application has one module, and an optional single module block
                    // applies to it.
                    assert modules.length == 1;

                    URL cfgURL = modules[0].getModuleConfig();
                    if (cfgURL != null && FileUtil.exists(cfgURL)) {
                        modules[0].readModuleConfig(openReader(cfgURL));
                        if (in.atStart("module")) {
                            in.takeStart("module");
                            in.skipBranch();
                            in.takeEnd("module");
                        }
                    } else {
                        if (in.atStart("module")) {
                            in.takeStart("module");
                            modules[0].readConfig(in);
                            in.takeEnd("module");
                        }
                    }
                }

                // After the modules come the mail sessions, then the realm and security roles,
                // then the application-properties section, in this order.
                readMailResources(in);
                readRoleMapper(in);
                if (in.atStart("application-properties")) {
                    in.skipBranch();
                }
                in.takeEnd("fensalor-application");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Each mail-session adds its properties under its JNDI name. The description is read and
     * dropped, and a repeated JNDI name replaces the earlier session.
     */
    private void readMailResources(XmlReader in) throws IOException, ScanException {
        while (in.atStart("mail-session")) {
            in.takeStart("mail-session");
            in.peekLeaf("description");
            String jndiName = in.takeLeaf("jndi-name");
            Properties mailProperties = new Properties();
            while (in.atStart("property")) {
                in.takeStart();
                String name = in.takeAttribute("name");
                String value = in.takeAttribute("value");
                mailProperties.put(name, value);
                in.takeEnd();
            }
            mailResources.put(jndiName, new JavaMailResource(jndiName, mailProperties));
            in.takeEnd("mail-session");
        }
    }

    private void readRoleMapper(XmlReader in) throws IOException, ScanException {
        // Password transport encryption is on by default and is turned off only by the text
        // "false", in any case; other values leave the setting unchanged.
        realmName = in.peekLeaf("realm-name");
        String pwdEncryptTransport = in.peekLeaf("password-encrypt-transport");
        if(pwdEncryptTransport !=null && pwdEncryptTransport.equalsIgnoreCase("false"))
            isPwdTransEncrypted = false;
        while (in.atStart("security-role")) {
            in.takeStart("security-role");
            String roleName = in.takeLeaf("role-name");
            // principal and group entries may be interleaved; the first element of another kind
            // ends the role.
            while (in.atStart()) {
                if (in.atStart("principal")) {
                    String name = in.takeLeaf("principal");
                    roleMapper.addUserMapping(roleName, name);
                } else if (in.atStart("group")) {
                    String name = in.takeLeaf("group");
                    roleMapper.addGroupMapping(roleName, name);
                } else {
                    break;
                }
            }
            in.takeEnd("security-role");
        }
    }

    /**
     * Rewrites a legacy config into the 4.0 layout. Document-level icons, display name and
     * description are dropped, and each <module><web><web-uri>a.war</web-uri>…</web></module>
     * becomes <module uri="a.war"><web>…</web></module>, also losing any alt-dd. Whatever follows
     * the modules is copied verbatim.
     */
    private Reader convertConfig(XmlReader in)
        throws IOException, ScanException {
        CharArrayWriter buf = new CharArrayWriter();
        XmlWriter out = new XmlWriter(buf);

        out.writeDocType("fensalor-application",
                        "-//Fensalor//DTD Fensalor Application 4.0//EN",
                        "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        out.writeln();

        in.takeStart("fensalor-application");
        out.writeStartTag("fensalor-application");

        in.peekLeaf("small-icon");
        in.peekLeaf("large-icon");
        in.peekLeaf("display-name");
        in.peekLeaf("description");

        while (in.atStart("module")) {
            in.takeStart("module");
            String tag = in.takeStart();
            String uri = in.takeLeaf(tag + "-uri");
            in.peekLeaf("alt-dd");

            out.writeStartTag("module");
            out.writeAttribute("uri", uri);
            out.writeStartTag(tag);
            while (in.atStart()) {
                copyBranch(in, out);
            }
            in.takeEnd(tag);
            in.takeEnd("module");
            out.writeEndTag(tag);
            out.writeEndTag("module");
        }

        while (in.atStart()) {
            copyBranch(in, out);
        }

        in.takeEnd("fensalor-application");

        out.writeEndTag("fensalor-application");
        out.flush();

        return new CharArrayReader(buf.toCharArray());
    }

    /**
     * Copies one element with its attributes, text and nested elements, recursing into children,
     * and returns after writing the matching end tag.
     */
    private void copyBranch(XmlReader in, XmlWriter out)
            throws IOException, ScanException {
        assert in.atStart();

        String tag = in.takeStart();
        out.writeStartTag(tag);

        if (in.atAttributes()) {
            Attributes atts = in.takeAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                out.writeAttribute(atts.getName(i), atts.getValue(i));
            }
        }

        while (true) {
            if (in.atChars(2)) {
                out.writeText(in.takeChars(2));
            } else if (in.atStart()) {
                copyBranch(in, out);
            } else {
                in.takeEnd(tag);
                out.writeEndTag(tag);
                break;
            }
        }
    }

    private static final String TEMP_CONFIG_FILE =
        "META-INF" + File.separator + "fensalor-application.tmp";

    /**
     * Writes to a temporary file first and only then replaces the config, so a failed write leaves
     * the previous config in place. Nothing is saved when there is no installDir. getConfigURL
     * prefers this copy while it is newer than the source config.
     */
    private void saveConfig() throws IOException {
        if (installDir == null) {
            return;
        }

        File tempConfigFile = new File(installDir, TEMP_CONFIG_FILE);
        File configFile = new File(installDir, CONFIG_FILE);
        configFile.getParentFile().mkdirs();

        XmlWriter out = null;
        try {
            out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempConfigFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            writeServerConfig(out);
            out.close();
        } catch (IOException ex) {
            // When the stream could not be opened, out is still null and there is nothing to close
            // or delete.
            if (out != null) {
                out.close();
                tempConfigFile.delete();
            }
            throw ex;
        }

        configFile.delete();
        tempConfigFile.renameTo(configFile);
    }

    public void writeServerXml(XmlWriter out) throws IOException {
        writeXml(out, false);
    }

    public void writeClientXml(XmlWriter out) throws IOException {
        writeXml(out, true);
    }

    /**
     * Regenerates an application.xml in the 1.3 DTD format from the loaded modules. Client-only
     * output keeps just the application client modules, while server output lists all four kinds.
     * Module URIs, alt-dd values and web context roots are written as they are held.
     */
    private void writeXml(XmlWriter out, boolean clientOnly) throws IOException {
        out.writeDocType("application",
                         "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN",
                         "http://java.sun.com/dtd/application_1_3.dtd");
        out.writeln();
        out.writeStartTag("application");
        if (smallIcon != null || largeIcon != null) {
            out.writeStartTag("icon");
            if (smallIcon != null) {
                out.writeTaggedText("small-icon", smallIcon);
            }
            if (largeIcon != null) {
                out.writeTaggedText("large-icon", largeIcon);
            }
            out.writeEndTag("icon");
        }

        if (displayName != null) {
            out.writeTaggedText("display-name", displayName);
        }
        if (description != null) {
            out.writeTaggedText("description", description);
        }

        for (J2EEModule module : modules) {
            if (!clientOnly && module instanceof ConnectorModule) {
                out.writeStartTag("module");
                out.writeTaggedText("connector", module.getURI());
                if (module.getAltDD() != null) {
                    out.writeTaggedText("alt-dd", module.getAltDD());
                }
                out.writeEndTag("module");
            } else if (!clientOnly && module instanceof EJBModule) {
                out.writeStartTag("module");
                out.writeTaggedText("ejb", module.getURI());
                if (module.getAltDD() != null) {
                    out.writeTaggedText("alt-dd", module.getAltDD());
                }
                out.writeEndTag("module");
            } else if (!clientOnly && module instanceof WebModule) {
                out.writeStartTag("module");
                out.writeStartTag("web");
                out.writeTaggedText("web-uri", module.getURI());
                out.writeTaggedText("context-root", ((WebModule)module).getContextRoot());
                out.writeEndTag("web");
                if (module.getAltDD() != null) {
                    out.writeTaggedText("alt-dd", module.getAltDD());
                }
                out.writeEndTag("module");
            } else if (module instanceof AppClientModule) {
                out.writeStartTag("module");
                out.writeTaggedText("java", module.getURI());
                if (module.getAltDD() != null) {
                    out.writeTaggedText("alt-dd", module.getAltDD());
                }
                out.writeEndTag("module");
            }
        }

        out.writeEndTag("application");
    }

    /**
     * Produces the layout that loadConfig reads: one module block per module, keyed by URI,
     * followed by mail sessions and role mappings. saveConfig and getDeploymentConfigurator both
     * use it.
     */
    public void writeServerConfig(XmlWriter out) throws IOException {
        out.writeDocType("fensalor-application",
                         "-//Fensalor//DTD Fensalor Application 4.0//EN",
                         "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        out.writeln();
        out.writeStartTag("fensalor-application");
        for (J2EEModule module : modules) {
            out.writeStartTag("module");
            out.writeAttribute("uri", module.getURI());
            module.writeConfig(out);
            out.writeEndTag("module");
        }
        writeMailResources(out);
        writeRoleMapper(out);
        out.writeEndTag("fensalor-application");
    }

    /**
     * Client variant: only application client modules and mail sessions, with no security roles.
     */
    public void writeClientConfig(XmlWriter out) throws IOException {
        out.writeDocType("fensalor-application",
                         "-//Fensalor//DTD Fensalor Application 4.0//EN",
                         "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        out.writeln();
        out.writeStartTag("fensalor-application");
        for (J2EEModule module : modules) {
            if (module instanceof AppClientModule) {
                out.writeStartTag("module");
                out.writeAttribute("uri", module.getURI());
                module.writeConfig(out);
                out.writeEndTag("module");
            }
        }
        writeMailResources(out);
        out.writeEndTag("fensalor-application");
    }

    private void writeMailResources(XmlWriter out) throws IOException {
        for (JavaMailResource resource : getMailResources()) {
            out.writeStartTag("mail-session");
            out.writeTaggedText("jndi-name", resource.getJndiName());
            Properties mailProperties = resource.getMailProperties();
            // Each property becomes a name/value attribute pair, the same form readMailResources
            // reads back.
            Enumeration<Object> en = mailProperties.keys();
            while (en.hasMoreElements()) {
                String name = (String)en.nextElement();
                String value = mailProperties.getProperty(name);
                out.writeStartTag("property");
                out.writeAttribute("name", name);
                out.writeAttribute("value", value);
                out.writeEndTag("property");
            }
            out.writeEndTag("mail-session");
        }
    }

    /**
     * Group principals are written as group and all others as principal, the two forms that
     * readRoleMapper reads back.
     */
    private void writeRoleMapper(XmlWriter out) throws IOException {
        for (String role : roleMapper.getRoles()) {
            out.writeStartTag("security-role");
            out.writeTaggedText("role-name", role);
            for (Principal principal : roleMapper.getMappedPrincipals(role)) {
                if (principal instanceof Group) {
                    out.writeTaggedText("group", principal.getName());
                } else {
                    out.writeTaggedText("principal", principal.getName());
                }
            }
            out.writeEndTag("security-role");
        }
    }

    /**
     * Exits the class loader before dropping it, and empties the modules, mail sessions, roles and
     * cached descriptors. Paths, host settings, application properties and envContext are kept for
     * the next load.
     */
    public void clear() {
        smallIcon = null;
        largeIcon = null;
        displayName = null;
        description = null;
        if (loader != null)
            loader.exit();
        loader = null;
        modules = new J2EEModule[0];
        mailResources.clear();
        securityRoles.clear();
        roleMapper.clear();
        deploymentDescriptor = null;
        deploymentConfigurator = null;
    }

    public File getExplodeDir() {
        return explodeDir;
    }

    public File getExtendDir() {
        return extendDir;
    }

    public void setExtendDir(File extendDir) {
        this.extendDir = extendDir;
    }

    public void setGlobalSession(String globalSession) {
        // Boolean.parseBoolean: "true" in any case gives true, while null or any other text gives
        // false.
        isGlobalSession = Boolean.parseBoolean(globalSession);
    }

    public boolean isGlobalSession() {
        return this.isGlobalSession;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Builds an OID from OID_PREFIX, the application oid, a module-kind digit (WAR 1, EJB 2, RAR
     * 3, anything else 4) and a position. A standalone module always gets position 1; in an EAR
     * the position is the 1-based rank among modules of the same kind. Example: oid "7" and the
     * second web module of an EAR give OID_PREFIX + "7.1.2". Returns null when no oid is set or
     * the module is not found.
     */
    public String getMxBeanOID(J2EEModule target) {
        String tmp = getOid();
        if (tmp != null) {
            String catalog = target.getModuleType() == ModuleType.WAR ?
                                  "1" : target.getModuleType() == ModuleType.EJB ?
                                  "2" : target.getModuleType() == ModuleType.RAR ? "3" : "4";
            if (moduleType != ModuleType.EAR) {
                return OID_PREFIX.concat(tmp).concat(".").concat(catalog).concat(".1");
            }

            int i = 0;
            for (J2EEModule module : modules) {
                if (module.getModuleType() == target.getModuleType()) {
                    i++;
                    if (module.getURI().equals(target.getURI())) {
                        return OID_PREFIX.concat(tmp).concat(".").concat(catalog).concat(".").concat(String.valueOf(i));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Non-numeric input, including null, falls back to 50.
     */
    public void setLoadOn(String loadOn) {
        try{
            this.loadOn = Integer.parseInt(loadOn);
        }catch(NumberFormatException nfe){
            this.loadOn = 50;
        }
    }
    private int getLoadOnInt(){
        return loadOn;
    }

    /**
     * The default 50 reads back as null, so it is not shown as an explicit setting.
     */
    public String getLoadOn() {
        if (loadOn == 50) {
            return null;
        }
        return Integer.toString(loadOn);
    }



    private String deployPolicy;
    private Integer waitTimeout;

    private boolean initialize_in_order = true;
    /**
     * Filled by loadApplicationProperties; clear() does not empty it.
     */
    private Map<String, String> applicationProperties = Utils.newMap();
    private boolean isGlobalSession = false;

    private String name;
    private String path;
    private String configPath;
    private ModuleType moduleType;                // Module type
    private File sourceFile;
    private File installDir;
    private File extendDir;
    private File explodeDir;                      // Null if not exploded
    private String libraryDirectory;
    // General information about the J2EE application
    private String applicationName;
    private String smallIcon;
    private String largeIcon;
    private String displayName;
    private String description;

    // Application settings
    private String virtualHost;
    private String[] virtualHostAlias;
    private IPPattern[] denyHostsIPPattern;
    private IPPattern[] allowHostsIPPattern;
    private String denyHosts;
    private String allowHosts;
    private String baseContext;
    private String startType = "auto";
    /**
     * Source modification time set during load; zero until then.
     */
    private long timestamp = 0;

    // Deployment information
    private String deploymentDescriptor = null;
    private String deploymentConfigurator = null;

    // Modules and associated information
    private J2EEModule[] modules = new J2EEModule[0];
    private PersistenceUnitLoader persistenceLoader;      // Persistence units
    /**
     * Keyed by JNDI name, filled by readMailResources and bound in startApplication.
     */
    private Map<String, JavaMailResource> mailResources = Utils.newMap();

    // Security information
    private Map<String, Role> securityRoles = Utils.newMap();
    /**
     * Principal mappings per role, taken from the config's security-role entries and from
     * assignRole, and written back by writeRoleMapper.
     */
    private RoleMapper roleMapper = new RoleMapper();
    private PolicyConfiguration policyConfig;
    // Modules share a common classloader
    private DynamicClassLoader loader;
    private String realmName;
    private boolean isPwdTransEncrypted = true;

    // environment
    private AppContext appContext;
    private EnvContext envContext = new EnvContext();

    static StringManager sm = StringManager.getManager();

    private static Comparator<?super J2EEApplication> comparator;
    
    
    /**
     * Separator between an informal name and the rest of the application name; the
     * com.fensalor.version.separator system property overrides the default.
     */
    public static final String VERSION_SEPARATOR =
            System.getProperty("com.fensalor.version.separator", "$");
    public final static String DEFAULT_APP_VRESION = "1.0";

    private String objectVersion;
    private String informalName;
    
    //fensalor mx4j
    public String oid;
    private final static String OID_PREFIX="1.3.6.1.4.1.6888.4.";
    private boolean systemApplication = false;
    
    public final static String FENSALOR_APPLICATION_VERSION = "Fensalor-Application-Version";
    private final static String META_INF_MANIFEST_PATH = "META-INF/MANIFEST.MF";
    
    /**
     * Ordering key for getComparator; 50 is the default.
     */
    private int loadOn = 50;
    
    /**
     * Created singleton containers, most recently created first.
     */
    private List<SingletonContainer> singletonInitReverseOrder;

    private ServerLifeCycleManager slcmanager = null;

    /**
     * Returns the application context.
     */
    public AppContext getAppContext(){
        return appContext;
    }
    public EnvContext getEnvContext(){
        return envContext;
    }

    /**
     * Orders applications by ascending loadOn, so lower values come first and equal values compare
     * as 0. The comparator is created on first use and reused afterwards.
     */
    public static Comparator<? super J2EEApplication> getComparator(){
        if(comparator == null){
            comparator = new Comparator<J2EEApplication>(){
                public int compare(J2EEApplication o1, J2EEApplication o2) {
                    int loadOn1 = o1.getLoadOnInt();
                    int loadOn2 = o2.getLoadOnInt();
                    return loadOn1<loadOn2 ? -1 : (loadOn1==loadOn2 ? 0 : 1);
                }
            };
        }
        return comparator;
    }
    /**
     * Inserting at index 0 keeps the list in reverse creation order, which lets
     * destroySingletonEJBs tear down later singletons before earlier ones.
     */
    public synchronized void addInitializedSingleton(SingletonContainer container){
        if(singletonInitReverseOrder == null){
            singletonInitReverseOrder = Utils.newList();
        }
        singletonInitReverseOrder.add(0, container);
    }

    private synchronized void destroySingletonEJBs(){
       // Without any recorded singleton there is nothing to destroy. The list is cleared
       // afterwards, so a later stop only walks containers created since.
       if(singletonInitReverseOrder == null) return;
       for(SingletonContainer sgContaier : singletonInitReverseOrder){
           sgContaier.destroyContext();
       }
       singletonInitReverseOrder.clear();
    }
    /**
     * A directory is read through its META-INF/MANIFEST.MF and an archive through JarFile. Any
     * failure, including a missing manifest, yields null, which makeObjectVersion turns into the
     * default version; the finally block closes both the stream and the jar.
     */
    private String getFensalorApplcationVersion(String path){
        if(null == path){
            return null;
        }
        File file = new File(path);
        FileInputStream fis = null;
        java.util.jar.Attributes attrs = null;
        Manifest manifest = null;
        JarFile jar = null;
        try{
            if(file.isDirectory()){
                File manifestFile = new File(file, META_INF_MANIFEST_PATH);
                fis = new FileInputStream(manifestFile);
                manifest = new Manifest(fis);
                attrs = manifest.getMainAttributes();
                if(null != attrs){
                    return attrs.getValue(FENSALOR_APPLICATION_VERSION);
                }
            }else{
                jar = new JarFile(file);
                manifest = jar.getManifest();
                attrs = manifest.getMainAttributes();
                if(null != attrs){
                    return attrs.getValue(FENSALOR_APPLICATION_VERSION);
                }
            }
        }catch(Exception e){
        }finally{
            if(null != fis){
                try{
                    fis.close();
                }catch(Exception e){
                }
            }
            if(null != jar){
                try{
                    jar.close();
                }catch(Exception e){
                }
            }
        }
        return null;
    }

    public String getDeployPolicy() {
        return deployPolicy;
    }

    public void setDeployPolicy(String deployPolicy) {
        this.deployPolicy = deployPolicy;
    }

    public Integer getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(Integer waitTimeout) {
        this.waitTimeout = waitTimeout;
    }


    public boolean isSystemApplication(){
        return systemApplication;
    }

    public void setSystemApplication(boolean _isSystem){
        systemApplication = _isSystem;
    }

    /**
     * Replaces the shared loader; load and clear also reset it.
     */
    public void setClassLoader(DynamicClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Fetches the JACC policy configuration named after the application; the true argument asks
     * for its existing policy statements to be removed, and commit puts it in service.
     * stopApplication deletes it again.
     */
    public void initialJACC() throws PolicyContextException, ClassNotFoundException{
        PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();
        policyConfig = pcf.getPolicyConfiguration(this.getName(), true);
        policyConfig.commit();
    }
}

/*
 * Keeps two lists of applications, system and user, that every method shares. loadConfig fills
 * them from config/server.xml, and saveConfig writes them back. Starting the service registers
 * each application as an MBean with the deployer as its notification listener, then starts the
 * auto-start ones in comparator order. Stopping walks the same order backwards. Deploy overloads
 * that take bytes first store them under applications/ and then delegate to the path-based deploy,
 * which registers, records, saves and starts the application. Undeploy reverses those steps.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.RemoteBuffer;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The deployer service. It keeps the applications of the server in config/server.xml, starts
 * those with start type "auto" when the server starts, and deploys and undeploys applications.
 * The deployment notifications of the applications are sent on again by the deployer, so clients
 * can listen to one MBean.
 * <pre>
 * &lt;server&gt;
 *   &lt;application name="shop" path="applications/shop.war" [config-path=".."]
 *       [virtual-host=".."] [base-context=".."] [start-type="auto|manual"]
 *       [allow-hosts=".."] [deny-hosts=".."] [global-session="true"] [load-on="50"]
 *       [oid=".."] [deploy-policy=".."] [wait-timeout=".."] [system="true"]/&gt;*
 * &lt;/server&gt;
 * </pre>
 */
public class J2EEDeployer extends Service implements J2EEDeployerMBean, NotificationListener {
    public static final String SERVICE_NAME = "J2EEDeployer";
    /**
     * The MBean name under which the deployer is registered, built from SERVICE_NAME.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    static final String CONFIG_FILE = "config/server.xml";
    static final String APPS_DIR = "applications";
    private static StringManager sm = StringManager.getManager();

    /**
     * User and system applications are kept apart so that saveConfig writes the system ones first.
     */
    private List<J2EEApplication> userApps = Utils.newList();
    private List<J2EEApplication> systemApps = Utils.newList();

    public J2EEDeployer() {
        super(SERVICE_NAME);
    }

    // ----- application lists -----

    /** The user applications; the list itself, so changes to it are kept. */
    public List<J2EEApplication> getUserApps() {
        // Callers adding to or removing from this list change what saveConfig writes.
        return userApps;
    }

    public List<J2EEApplication> getUserApplications() {
        return userApps;
    }

    public void setUserApps(List<J2EEApplication> apps) {
        // A null list is replaced by an empty one, so the loops here never see null.
        this.userApps = (apps == null) ? Utils.<J2EEApplication>newList() : apps;
    }

    private List<J2EEApplication> allApps() {
        // A fresh sorted copy: the service loops use this order, and changes to it do not touch
        // the two lists.
        List<J2EEApplication> apps = new ArrayList<J2EEApplication>(systemApps);
        apps.addAll(userApps);
        Collections.sort(apps, J2EEApplication.getComparator());
        return apps;
    }

    private J2EEApplication findApp(String name) {
        // Searches both lists with an exact, case-sensitive name match, so a user application
        // cannot reuse a system application's name.
        for (J2EEApplication app : allApps()) {
            if (app.getName().equals(name))
                return app;
        }
        return null;
    }

    // ----- config/server.xml -----

    /**
     * Reads config/server.xml of the server root; a missing file gives no applications.
     */
    public void loadConfig() throws IOException, ScanException {
        // New lists are filled and only swapped in at the end, so a parse error leaves the
        // previously loaded applications in place.
        List<J2EEApplication> users = Utils.newList();
        List<J2EEApplication> systems = Utils.newList();
        File file = Config.getFile(CONFIG_FILE);
        if (file.exists()) {
            XmlReader in = XmlReader.open(file, XmlUtil.getDefaultResolver());
            try {
                in.takeStart("server");
                while (in.atStart("application")) {
                    in.takeStart("application");
                    Attributes atts = in.takeAttributes();
                    J2EEApplication app = createApplication(atts.getValue("name"), atts.getValue("path"),
                                                            atts.getValue("config-path"));
                    app.setVirtualHost(atts.getValue("virtual-host"));
                    app.setBaseContext(atts.getValue("base-context"));
                    app.setStartType(atts.getValue("start-type"));
                    applyOptions(app, atts.getValue("allow-hosts"), atts.getValue("deny-hosts"),
                                 atts.getValue("global-session"), atts.getValue("load-on"));
                    app.setOid(atts.getValue("oid"));
                    app.setDeployPolicy(atts.getValue("deploy-policy"));
                    String s = atts.getValue("wait-timeout");
                    // A non-numeric wait-timeout throws NumberFormatException and aborts the whole
                    // load.
                    if (s != null)
                        app.setWaitTimeout(Integer.valueOf(s));
                    // An application without the attribute is a user application.
                    boolean system = atts.getBoolean("system", false);
                    app.setSystemApplication(system);
                    in.takeEnd("application");
                    (system ? systems : users).add(app);
                }
                in.takeEnd("server");
            } finally {
                in.close();
            }
        }
        // Reached also when the file is missing, which clears both lists.
        userApps = users;
        systemApps = systems;
    }

    /**
     * Writes config/server.xml of the server root, through a temporary file.
     */
    public void saveConfig() throws IOException {
        File file = Config.getFile(CONFIG_FILE);
        // Writing to a side file means a failure while writing leaves the existing server.xml
        // untouched.
        File temp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        XmlWriter out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
        try {
            out.writeXmlDeclaration("UTF-8");
            out.writeDocType("server", XmlUtil.SERVER_PUBLIC_ID, XmlUtil.SERVER_SYSTEM_ID);
            out.writeln();
            out.writeStartTag("server");
            for (J2EEApplication app : systemApps)
                writeApplication(out, app);
            for (J2EEApplication app : userApps)
                writeApplication(out, app);
            out.writeEndTag("server");
            out.writeln();
        } finally {
            out.close();
        }
        // The old file is deleted first because renameTo does not replace an existing file on
        // every platform.
        file.delete();
        if (!temp.renameTo(file))
            throw new IOException("Cannot write " + file);
    }

    private static void writeApplication(XmlWriter out, J2EEApplication app) throws IOException {
        out.writeStartTag("application");
        out.writeAttribute("name", app.getName());
        out.writeAttribute("path", app.getPath());
        out.writeAttribute("config-path", app.getConfigPath());
        // Aliases are appended comma-separated, e.g. host "a" with aliases "b" and "c" is written
        // as "a,b,c"; without a host no aliases are written.
        String vhost = app.getVirtualHost();
        if (vhost != null) {
            for (String alias : app.getVirtualHostAlias())
                vhost += "," + alias;
        }
        out.writeAttribute("virtual-host", vhost);
        out.writeAttribute("base-context", app.getBaseContext());
        out.writeAttribute("start-type", app.getStartType());
        out.writeAttribute("allow-hosts", app.getAllowHosts());
        out.writeAttribute("deny-hosts", app.getDenyHosts());
        // Written only when true, so a missing attribute means false on reload.
        if (app.isGlobalSession())
            out.writeAttribute("global-session", "true");
        out.writeAttribute("load-on", app.getLoadOn());
        out.writeAttribute("oid", app.getOid());
        out.writeAttribute("deploy-policy", app.getDeployPolicy());
        if (app.getWaitTimeout() != null)
            out.writeAttribute("wait-timeout", app.getWaitTimeout().toString());
        if (app.isSystemApplication())
            out.writeAttribute("system", "true");
        out.writeEndTag("application");
    }

    /**
     * A new application with its working directories under deploy/ of the server root.
     */
    private static J2EEApplication createApplication(String name, String path, String configPath) {
        // Each application's install and extend directories come from its name, e.g. "shop" uses
        // deploy/shop and deploy/.extends/shop under the server root.
        J2EEApplication app = new J2EEApplication(name, path, configPath);
        app.setInstallDir(Config.getFile("deploy/" + name));
        app.setExtendDir(Config.getFile("deploy/.extends/" + name));
        return app;
    }

    private static void applyOptions(J2EEApplication app, String allowHosts, String denyHosts,
                                     String globalSession, String loadOn) {
        app.setAllowHosts(allowHosts);
        app.setDenyHosts(denyHosts);
        // Null leaves the application's own default for global-session and load-on, while allow
        // and deny hosts are always set, null included.
        if (globalSession != null)
            app.setGlobalSession(globalSession);
        if (loadOn != null)
            app.setLoadOn(loadOn);
    }

    // ----- service -----

    @Override
    protected void initService() throws Exception {
        // applications need the naming, transaction and resource services started before
        if (servicePriority == null)
            servicePriority = PRIORITY_LOW;
    }

    @Override
    protected void startService() throws Exception {
        // Replaces the in-memory lists with the saved configuration before anything is registered.
        loadConfig();
        for (J2EEApplication app : allApps()) {
            register(app);
            if (isAutoStart(app)) {
                try {
                    // A failing start is logged and the remaining applications are still started;
                    // a failing registration is not caught and ends the loop.
                    app.start();
                } catch (Exception ex) {
                    log.error(sm.get("START_APP_FAILED", app.getName()), ex);
                }
            }
        }
    }

    @Override
    protected void stopService() throws Exception {
        List<J2EEApplication> apps = allApps();
        // Reverse of the start order, so applications started later are stopped first.
        for (int i = apps.size() - 1; i >= 0; i--) {
            J2EEApplication app = apps.get(i);
            app.stop();
            unregister(app);
        }
    }

    private static boolean isAutoStart(J2EEApplication app) {
        // A missing start type counts as auto; the comparison ignores case.
        return app.getStartType() == null || app.getStartType().equalsIgnoreCase("auto");
    }

    private void register(J2EEApplication app) throws Exception {
        // The deployer listens to every registered application so that handleNotification can
        // forward its events.
        app.addNotificationListener(this, null, null);
        MBeanServer mbs = getMBeanServer();
        // Skipped when no MBean server is available or the name is already registered.
        if (mbs != null && !mbs.isRegistered(app.objectName()))
            mbs.registerMBean(app, null);
    }

    private void unregister(J2EEApplication app) {
        try {
            // Failures here and when unregistering the MBean are swallowed so that undeploy and
            // stop carry on.
            app.removeNotificationListener(this);
        } catch (Exception ex) {
            // not listening
        }
        MBeanServer mbs = getMBeanServer();
        try {
            if (mbs != null && mbs.isRegistered(app.objectName()))
                mbs.unregisterMBean(app.objectName());
        } catch (Exception ex) {
            log.debug("Unregister application failed", ex);
        }
    }

    /**
     * Sends the deployment notifications of the applications on to the listeners of the deployer.
     */
    public void handleNotification(Notification notification, Object handback) {
        // Other notification types from the applications are not forwarded.
        if (notification instanceof DeploymentNotification)
            sendNotification(notification);
    }

    // ----- deployment -----

    public synchronized ObjectName deploy(String name, String archivePath, String configPath,
                                          String virtualHost, String baseContext, String startType,
                                          String allowHosts, String denyHosts, String globalSession,
                                          String loadOn) throws Exception {
        // Names must be unique across system and user applications.
        if (findApp(name) != null)
            throw new DeploymentException(sm.get("APP_ALREADY_DEPLOYED", name));
        J2EEApplication app = createApplication(name, archivePath, configPath);
        app.setVirtualHost(virtualHost);
        app.setBaseContext(baseContext);
        app.setStartType(startType);
        applyOptions(app, allowHosts, denyHosts, globalSession, loadOn);
        // Registered before it is added and saved. The configuration is saved before the start, so
        // an application whose start throws stays recorded as deployed and the exception reaches
        // the caller.
        register(app);
        userApps.add(app);
        saveConfig();
        if (isAutoStart(app))
            app.start();
        return app.objectName();
    }

    public ObjectName deploy(String name, byte[] archive, byte[] config, String virtualHost,
                             String baseContext, String startType, String allowHosts,
                             String denyHosts, String globalSession, String loadOn) throws Exception {
        // Checked before storing, so a duplicate name writes no file; the path-based deploy checks
        // again under the lock.
        if (findApp(name) != null)
            throw new DeploymentException(sm.get("APP_ALREADY_DEPLOYED", name));
        String archivePath = store(name, archive, null);
        // The archive and configuration share the application name, e.g. "shop" gives
        // applications/shop.war and applications/shop.xml.
        String configPath = (config == null) ? null : store(name, config, ".xml");
        return deploy(name, archivePath, configPath, virtualHost, baseContext, startType,
                      allowHosts, denyHosts, globalSession, loadOn);
    }

    public ObjectName deploy(String name, RemoteBuffer archive, RemoteBuffer config,
                             String virtualHost, String baseContext, String startType)
        throws Exception {
        if (findApp(name) != null)
            throw new DeploymentException(sm.get("APP_ALREADY_DEPLOYED", name));
        // Both buffers are read fully into memory; this overload leaves hosts, global session and
        // load-on unset.
        String archivePath = store(name, read(archive), null);
        String configPath = (config == null) ? null : store(name, read(config), ".xml");
        return deploy(name, archivePath, configPath, virtualHost, baseContext, startType,
                      null, null, null, null);
    }

    /**
     * Stops and undeploys before forgetting the application; if either throws, it stays registered
     * and in the lists.
     */
    public synchronized void undeploy(String name) throws Exception {
        J2EEApplication app = findApp(name);
        if (app == null)
            throw new DeploymentException(sm.get("APP_NOT_FOUND", name));
        app.stop();
        app.undeploy();
        unregister(app);
        userApps.remove(app);
        // Removing from both lists covers system applications as well.
        systemApps.remove(app);
        saveConfig();
    }

    private static byte[] read(RemoteBuffer buffer) throws IOException {
        // The reported length only sizes the buffer; Math.max keeps a negative length from failing
        // the constructor.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(buffer.getLength(), 0));
        byte[] chunk;
        // Chunks are appended until the buffer returns null.
        while ((chunk = buffer.getChunk()) != null)
            out.write(chunk);
        return out.toByteArray();
    }

    /**
     * Stores sent bytes under applications/ of the server root and returns the path relative to
     * the root. An archive is named after the application with the extension its content shows
     * (.ear, .war, .rar or .jar); a configuration gets the given suffix.
     */
    private static String store(String name, byte[] data, String suffix) throws IOException {
        // A null suffix marks an archive, whose extension comes from its content.
        if (suffix == null)
            suffix = archiveExtension(data);
        String path = APPS_DIR + "/" + name + suffix;
        File file = Config.getFile(path);
        file.getParentFile().mkdirs();
        // An existing file of the same path is overwritten.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return path;
    }

    private static String archiveExtension(byte[] data) throws IOException {
        String ext = ".jar";
        InputStream in = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            while ((entry = ((ZipInputStream)in).getNextEntry()) != null) {
                String entryName = entry.getName();
                // The application descriptor decides at once; otherwise every entry is examined.
                if (entryName.equals(J2EEModule.EAR_DD))
                    return ".ear";
                // A web entry outweighs a connector descriptor in either order. A RAR descriptor
                // followed by WEB-INF/web.xml ends as .war, and so does the reverse order.
                if (entryName.startsWith("WEB-INF/"))
                    ext = ".war";
                else if (entryName.equals(J2EEModule.RAR_DD) && !ext.equals(".war"))
                    ext = ".rar";
            }
        } finally {
            in.close();
        }
        // Data with no matching entries, or none at all, is stored as .jar.
        return ext;
    }
}

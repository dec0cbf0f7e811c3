/*
 * Describes one deployable module of an application: where its archive or directory lives, its
 * descriptor, its names, its message destinations and the extra libraries its manifest lists.
 * load(File, URL) must run first, because it sets moduleFile and baseURL, and getResource and
 * getModuleConfig build their URLs against baseURL. The descriptor is then read, either by parsing
 * it with the subclass's readXml or, when it is absent, by annotation discovery. Subclasses supply
 * the module type, the XML read and write steps, the class loader and the lifecycle hooks.
 * resolveExternalReference lets a Resolveable link to a component in this module or in another
 * module of the same application.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.security.Role;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.management.ObjectName;
import javax.persistence.PersistenceException;

/**
 * The abstract superclass of all J2EE enterprise modules.
 *
 */
public abstract
class J2EEModule extends J2EEManagedObject implements J2EEModuleMBean {

    /**
     * Descriptor locations relative to the module root; the one actually used comes from
     * getModuleType().getModuleDescriptor().
     */
    public static final String EAR_DD = "META-INF/application.xml";
    public static final String EJB_DD = "META-INF/ejb-jar.xml";
    public static final String CAR_DD = "META-INF/application-client.xml";
    public static final String RAR_DD = "META-INF/ra.xml";
    public static final String WAR_DD = "WEB-INF/web.xml";

    protected J2EEApplication app;
    protected String          uri;
    protected String          altdd;
    protected String          moduleName;
    protected String          displayName;
    protected String          description;
    protected File            moduleFile;
    protected URL             baseURL;
    protected String          deploymentDescriptor;
    protected String          deploymentConfigurator;
    protected List<File>      manifestClasspathLibs  = new ArrayList<File>(); //指定jar和war包中MENIFEST.MF文件中的classpath包含的jar包
    /**
     * Unlike manifestClasspathLibs, which loadCPFromManifest appends to, this list is replaced
     * wholesale by setClasspathLibs.
     */
    protected List<File>      classpathLibs          = new ArrayList<File>(); /*应用程序导入完成后指定此应用程序dependent的jar包和war包，如果导入的是ear包，那么指定其中所有包含的jar包,
                                                                                 导入完成后由配置转入
                                                                                 目前此属性在以下情况下会赋值
                                                                                 1,应用程序配置文件appConfig.xml有改动时，被更改
                                                                                   或者新配置时指定被deploy的jar包和war包
                                                                                 2,system.xml中的jarLibrary中指定的jar包加入的库
                                                                                 3,目前没有应用程序在config里所指定jar包或者war包*/


    /*应用程序的模块存在一个moduleContext对象，
     *每一个模块的component存在一个对象componentcContext*/
    private ModuleContext     moduleContext = new ModuleContext(); //应用模块context

    /**
     * Starts empty and is replaced by a copy one element longer for each newly named destination;
     * the getter hands out the current array itself.
     */
    protected MessageDestination[] messageDestinations = new MessageDestination[0];

    static StringManager sm = StringManager.getManager();

    public
    J2EEModule() {
    }

    protected
    J2EEModule(J2EEApplication app, String uri, String altdd) {
        this.app   = app;
        this.uri   = uri;
        this.altdd = altdd;
    }

    //get module URI
    public String
    getName() {
        return uri;
    }
    
    public File
    getModuleFile() {
        return moduleFile;
    }

    public abstract
    ModuleType getModuleType();

    public ObjectName
    getParent() {
        return app.objectName();
    }

    public J2EEApplication
    getApplication() {
        return app;
    }

    /**
     *  Make sure we return the modified table
     */
    public Hashtable
    addObjectNameProperty(Hashtable table) {

        // The OID key is added only when the application has one for this module; the caller's
        // table is changed in place and returned.
        String oid = getApplication().getMxBeanOID(this);
        if (oid != null)  {
            table.put("OID", oid);
        }
        return table;
    }

    //get the module name [uri]
    public String
    getURI() {
        return uri;
    }

    public String
    getModuleReadableName() {
        // With an empty or null URI, getTempDir returns the application temp dir itself, so the
        // name becomes that directory's parent name; for /work/shop/tmp that is "shop".
        String moduleName = getURI();
        if (moduleName == null || moduleName.length() == 0) {
            moduleName = getTempDir().getParentFile().getName();
        }
        return moduleName;
    }

    public String
    getAltDD() {
        return altdd;
    }

    public ModuleContext
    getModuleContext() {
        return moduleContext;
    }

    /*
     *  Returns the file or directory that contains the module.
     */
    public File
    getSourceFile() {
        return moduleFile;
    }

    public File
    getTempDir() {
        File tmpdir = app.getTempDir();
        if (uri == null || uri.length() == 0) {
            return tmpdir;
        } else {
            // A URI such as "lib/orders.jar" becomes tmpdir/lib/orders.jar using the platform
            // separator; an empty URI maps to the application directory itself.
            return new File(tmpdir, uri.replace('/', File.separatorChar));
        }
    }

    public File
    getExtendDir() {
        File extDir = app.getExtendDir();
        if (uri == null || uri.length() == 0) {
            return extDir;
        } else {
            return new File(extDir, uri.replace('/', File.separatorChar));
        }
    }

    // ----- Archive access -----

    public URL
    getArchiveURL() throws MalformedURLException {
        // Resolved by the application from the URI, unlike getResource, which resolves against
        // this module's own baseURL.
        return app.getResource(uri);
    }

    public URL
    getResource(String path) throws MalformedURLException {
        // baseURL is null until load runs; a relative path against a null context has no protocol,
        // so java.net.URL throws MalformedURLException.
        return new URL(baseURL, path);
    }

    // ----- Structural information -----

    public String
    getModuleName() {
        return moduleName;
    }

    public void
    setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String
    getDisplayName() {
        return displayName;
    }

    public void
    setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String
    getDescription() {
        return description;
    }

    public void
    setDescription(String description) {
        this.description = description;
    }

    // ----- Deployment information -----

    public String
    getDeploymentDescriptor() {
        return deploymentDescriptor;
    }

    public String
    getDeploymentConfigurator() {
        // Built on first call and cached, so later changes to the configuration are not reflected;
        // an IOException caches the literal "<error>" instead.
        if (deploymentConfigurator == null) {
            try {
                StringWriter buf = new StringWriter();
                XmlWriter out = new XmlWriter(buf);
                out.writeStartTag("module");
                writeConfig(out);
                out.writeEndTag("module");
                out.flush();
                deploymentConfigurator = buf.toString();
            } catch (IOException ex) {
                deploymentConfigurator = "<error>";
            }
        }
        return deploymentConfigurator;
    }

    public Role[]
    getSecurityRoles() {
        // Defaults report no roles and no role by any name.
        return new Role[0];
    }

    public Role
    getSecurityRole(String name) {
        return null;
    }

    public MessageDestination[]
    getMessageDestinations() {
        return messageDestinations;
    }

    public void
    addMessageDestination(MessageDestination dest) {
        // Names are compared exactly; a second destination with an existing name is dropped and
        // the first one is kept.
        for (MessageDestination md : messageDestinations) {
            if (md.getName().equals(dest.getName())) {
                return;
            }
        }
        MessageDestination[] newList = new MessageDestination[messageDestinations.length + 1];
        System.arraycopy(messageDestinations, 0, newList, 0, messageDestinations.length);
        newList[newList.length - 1] = dest;
        messageDestinations = newList;
    }

    public MessageDestination
    getMessageDestination(String name) {
        for (MessageDestination md : messageDestinations) {
            // Linear search in insertion order; returns the first destination whose name equals
            // the argument, or null when none matches.
            if (name.equals(md.getName())) {
                return md;
            }
        }
        return null;
    }

    public EntityManagerFactoryImpl
    getEntityManagerFactory(String unitName) throws PersistenceException {
        // Persistence units are looked up at application level; without an application this yields
        // null rather than throwing.
        if (app != null)
            return app.getEntityManagerFactory(unitName);
        return null;
    }

    // ----- J2EE management information -----

    public String
    getServer() {
        return app.getServer();
    }

    public String[]
    getJavaVMs() {
        return findNames("j2eeType=JVM");
    }

    // ----- Lifecycle -----

    protected void
    load() throws Exception {
    }

    /**
     * Default lifecycle hooks do nothing, so a subclass overrides only the phases it needs.
     */
    protected void
    unload() throws Exception {
    }

    protected void
    start() throws Exception {
    }

    protected void
    stop() throws Exception {
    }

    /*
     *  This method is called when the module is about to be undeployed.
     *  Modules can override this method if they wish to perform any
     *  clean up actions.
     *  Notwithstanding anything specified above, this method is run
     *  typically after the module has been stopped.
     */
    protected void
    undeploy() throws Exception {
    }

    /**
     * Hook run after the deployment configuration has been read; empty by default.
     */
    public void
    postReadDeployConfig() {
    }

    // ----- Utility methods -----

    /**
     *  Loads this module from an open jarfile. This may consume a lot of
     *  memory, so the implementation should get rid of any state information
     *  as soon as it is not longer required.
     */
    protected void
    load(File file, URL ddurl) throws IOException, ScanException,InvalidModuleException {
        // moduleFile is recorded before validation, so it stays set even when validateModule
        // throws.
        moduleFile = file;
        //check this module is a valid module file by a really silly way
       validateModule(file);
        // baseURL must be set here, before the getResource call below, which resolves the default
        // descriptor path against it.
        if (file.isDirectory()) {
            baseURL = FileUtil.getFileURL(file);
        } else {
            baseURL = FileUtil.getJarURL(file);
        }
        // Without an alternate descriptor URL, the default location for this module type is used.
        if (ddurl == null) {
            ddurl = getResource(getModuleType().getModuleDescriptor());
        }
        // A present descriptor takes priority; annotation discovery runs only when no descriptor
        // exists and annotations are enabled.
        if (FileUtil.exists(ddurl)) {
            loadDeploymentDescriptor(ddurl);
        } else {
            // Apply annotation-based configuration if present
            if (Utils.isAnnotationSupported) {
                discoverModule();
            }
        }

        // Fallback name from the URI, with the extension stripped case-insensitively:
        // "shop/Orders.JAR" becomes "shop/Orders". Other extensions such as ".rar" are kept.
        if (moduleName == null && getURI() != null) {
            moduleName = getURI();
            String lowerName = moduleName.toLowerCase();
            if (lowerName.endsWith(".jar") || lowerName.endsWith(".war")) {
                moduleName = moduleName.substring(0, moduleName.length() - 4);
            }
        }
    }

    public List<File>
    getManifestClasspathLibs() {
        return this.manifestClasspathLibs;
    }

    public List<File>
    getClasspathLibs() {
        return this.classpathLibs;
    }

    /**
     *当前module所依赖的库，此属性只能被logicalHost和Application来设置，具体设置见该属性字段的注释
     */
    public void
    setClasspathLibs(List<File> classpathLibs) {
        this.classpathLibs = classpathLibs;
    }

    //将jar包或者war包中META-INF/MENIFES.MF中classs-path定义的JAR加入到manifestClasspathLibs中
    protected void
    loadCPFromManifest(File file, DynamicClassLoader loader) throws IOException {
        // Raw Class-Path tokens gathered from the manifest; an archive is read through JarFile, a
        // directory through its META-INF/MANIFEST.MF file, and the manifest is skipped when it is
        // absent.
        List<String> pathes = new ArrayList<String>();
        if (file.isFile()) {
            JarFile  jar   = null;
            try {
                jar   = new JarFile(file);
                JarEntry entry = jar.getJarEntry("META-INF/MANIFEST.MF");
                InputStream in = null;
                if (entry != null) {
                    try {
                        in = jar.getInputStream(entry);
                        readMenifestFile(pathes, in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        } else {
            File menifestFile = new File(file,"META-INF/MANIFEST.MF");
            if (menifestFile.exists()) {
                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(menifestFile));
                    readMenifestFile(pathes, in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }

        J2EEApplication j2ee = getApplication();
        File parentFile = j2ee.getSourceFile();
        // Relative entries are resolved against the application's source directory, or against its
        // exploded directory when the source is an archive file, not against this module's
        // location.
        if (parentFile.isFile()) {
            parentFile = j2ee.getExplodeDir();
        }
        //扫描pathes中所有的jar包，并将存在的jar包加入到manifestClasspathLibs中
        for (String path : pathes) {
            String realPath = null;
            if (new File(path).isAbsolute()) {
                realPath = path;
            } else {
                // With the application root at /apps/shop, the entry "lib/util.jar" becomes
                // /apps/shop/lib/util.jar before normalization.
                realPath = parentFile.getCanonicalFile() + File.separator + path;
            }
            realPath = FileUtil.normalize(realPath);
            File f = new File(realPath);
            // Only existing files are kept; a missing entry is logged as a warning and deployment
            // goes on.
            if (f.exists()) {
                manifestClasspathLibs.add(f);
            } else {
                getApplication().getLogger().warning("according to the definition of class-path section in MENIFEST.MF, the file " + path +" with absolute path is " + realPath+", does not exsit");
            }
        }
    }

    private void
    readMenifestFile(List<String>  pathes, InputStream in) throws IOException {
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new InputStreamReader(new BufferedInputStream(in)));
            String str = null;
            StringBuffer classSB = new StringBuffer("");
            boolean classStart = false;
            boolean preJarEnd  = false; //上一行最后是否是以jar结尾
            while ((str = reader.readLine()) != null) {
                // Only these three spellings of the header are recognised; the value is taken
                // after the first colon.
                if (str.startsWith("Class-Path") || str.startsWith("class-path")
                    || str.startsWith("CLASS-PATH")) {
                    str = str.substring(str.indexOf(":") + 1).trim();
                    // preJarEnd records whether the text so far ended on a complete ".jar" name,
                    // deciding how the next continuation line is joined.
                    preJarEnd = str.toLowerCase().endsWith(".jar");
                    classSB.append(str);
                    classStart = true;
                } else if (classStart && str.indexOf(" ") == 0) {
                    if (preJarEnd) {
                        classSB.append(" ");
                    }
                    classSB.append(str.trim());
                    preJarEnd = str.trim().toLowerCase().endsWith(".jar");
                } else if (classStart) {
                    break;
                }
            }
            // The joined value is split on whitespace, one entry per token.
            StringTokenizer tokenizer = new StringTokenizer(classSB.toString());
            while (tokenizer.hasMoreTokens()) {
                pathes.add(tokenizer.nextToken());
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private void
    validateModule(File file) throws InvalidModuleException {
        // Only plain files are checked: one that cannot be opened as a JAR is rejected with the
        // cause attached, while directories pass unchecked.
        if (file.isFile()) {
            JarFile jar = null;
            try {
                jar = new JarFile(file);
            } catch (IOException e) {
                throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", file), e);
            } finally {
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    protected void
    loadDeploymentDescriptor(URL ddurl) throws IOException, ScanException {
        // The raw text is kept in deploymentDescriptor, decoded with the platform default charset.
        // The URL is then opened a second time for parsing.
        Reader r = new InputStreamReader(ddurl.openStream());
        try {
            StringBuffer buf = new StringBuffer(1024);
            int  c;
            while ((c = r.read()) != -1) {
                buf.append((char)c);
            }
            deploymentDescriptor = buf.toString();
        } finally {
            r.close();
        }
        XmlReader xr = XmlReader.open(ddurl, XmlUtil.getDefaultResolver());
        try {
            // The subclass's readXml fills in the module from the parsed descriptor; the reader is
            // closed even when parsing fails.
            readXml(xr);
        } finally {
            xr.close();
        }
    }

    public abstract
    void readXml(XmlReader xr) throws IOException, ScanException;

    public
    void discoverModule() throws IOException {
    }

    public abstract
    void readConfig(final XmlReader xr) throws IOException, ScanException;

    public abstract
    void writeConfig(final XmlWriter xw) throws IOException;

    protected abstract
    void resolveExternalReferences();

    public final
    void resolveExternalReference(Resolveable ref) {
        // A link without a reference to follow leaves the reference untouched.
        String link = ref.getLink();

        if (link == null) {
            return;
        }

        String path = null;
        String name = null;
        int    pos  = link.indexOf('#');

        if (pos != -1) {
            // "/lib/cust.jar#Customer" gives path "lib/cust.jar" and name "Customer". A relative
            // link is prefixed with this module's URI directory: URI "ejb/orders.jar" and link
            // "cust.jar#X" give "ejb/cust.jar". A URI without '/' adds no prefix, since
            // lastIndexOf returns -1.
            if (link.startsWith("/")) {
                path = link.substring(1, pos);
            } else {
                path = uri.substring(0, uri.lastIndexOf('/') + 1)
                    + link.substring(0, pos);
                path = FileUtil.normalize(path);
                // Any "../" left at the front after normalization is dropped, so the path is read
                // from the application root.
                while (path.startsWith("../")) {
                    path = path.substring(3);
                }
            }
            name = link.substring(pos + 1);
        } else {
            // A link without '#' is a bare component name, searched for with no path.
            name = link;
        }

        J2EEModule[] modules = app.getModuleList();

        // Without a path, this module is tried first and then each application module in list
        // order, stopping at the first resolve that returns true.
        if (path == null || path.length() == 0) {
            if (ref.resolve(this, name)) {
                return;
            }
            for (J2EEModule module : modules) {
                if (ref.resolve(module, name)) {
                    return;
                }
            }
        } else {
            try {
                URL url = app.getResource(path);
                // With a path, the first module whose archive URL equals the resolved URL gets the
                // single resolve attempt, and its result is not checked; if no module matches, the
                // reference stays unresolved.
                for (J2EEModule module : modules) {
                    if (url.equals(module.getArchiveURL())) {
                        ref.resolve(module, name);
                        return;
                    }
                }
            } catch (MalformedURLException ex) {
                // A path that cannot form a URL is reported as an unchecked
                // IllegalArgumentException instead of MalformedURLException.
                throw new IllegalArgumentException
                    ("malformed reference link: " + path);
            }
        }
    }

    public
    String getDeploymentDescriptorDirName() {
        return "META-INF";
    }

    public abstract ClassLoader getClassLoader();

    public
    URL getModuleConfig() {
        // Returns null when the URL cannot be built, for example when load has not yet set
        // baseURL.
        try {
            return getResource(getModuleType().getModuleConfig());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public abstract
    void readModuleConfig(final XmlReader xr)
        throws IOException, ScanException;
}

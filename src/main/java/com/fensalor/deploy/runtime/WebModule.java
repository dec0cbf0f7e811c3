/*
 * Models one web application module (a WAR) for deployment. It reads web.xml and web-fragment.xml
 * into descriptor objects, merges fragments and a server default descriptor into the module, and
 * discovers annotations and tag libraries. It also manages the servlet and filter MBeans, the
 * class loader and the load and unload lifecycle. The normal path is load(File, URL): unpack the
 * archive if needed, let the superclass load, build the class loader, then, unless metadata is
 * complete, run discoverModule, which collects, sorts and merges fragments, finds container
 * initializers and scans classes through a WebModuleSearcher. mergeAdditively keeps one rule
 * everywhere: values already present here win, and the other descriptor only fills gaps or
 * appends. The action classes, the merge code and the discovery code all write to the same arrays,
 * maps and flags, so the order of these phases matters.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.deploy.runtime.annotation.FensalorExtendAnnotationDetector;
import com.fensalor.logging.Logger;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.persistence.manager.PersistenceUnitLoader;
import com.fensalor.security.Role;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.Resource;
import com.fensalor.util.resource.ResourceLoader;
import com.fensalor.util.resource.ResourceLoaderImpl;
import com.fensalor.web.WebService;
import com.fensalor.web.container.MainResourceLoader;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.taglib.SimplifiedTagLibraryInfo;
import com.fensalor.web.jsp.taglib.TagFileManager;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.sip.SipResourceLoader;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModule;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleAnnoDetector;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RunAs;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.j2ee.statistics.Stats;
import javax.naming.NamingException;
import javax.persistence.PersistenceException;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.HttpMethodConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

public class WebModule extends J2EEModule implements WebModuleMBean, EJBModelContainer {
    
    // - KEYS in context parameters //

    private static final String SERVLET_CLASSLOADER_CLASS = "fensalor.SERVLET_CLASSLOADER_CLASS";

    //- Static classes and static methods ----------------------------------//
    static StringManager sm = StringManager.getManager();

    /**
     * Set by setContainer. When it is non-null, getResource, getResourceEx, getResourcePaths and
     * getResourceAsStream delegate to it instead of to the module's own resource loader.
     */
    private WebContainer container;

    /**
     * Created once by initClassLoader and cleared by undeploy after exit(). Loading component
     * classes, resolving callbacks, finding persistence units, collecting fragments and
     * discovering TLD listeners all go through it, so those steps need it set.
     */
    protected ServletClassLoader loader;

    /**
     * Starts as a ResourceLoaderImpl over the module base in load(File, URL) and is replaced by a
     * MainResourceLoader at the end of initClassLoader. It is used for lookups only while no
     * container is attached.
     */
    private ResourceLoader resources;

    /**
     * Created in load() when a WebService instance exists, and closed and set to null in unload().
     * getEntityManagerFactory asks it before asking the application.
     */
    private PersistenceUnitLoader persistenceLoader;

    private TagFileManager tagfileManager;

    // - Servlet Spec Version Info //
    private int majorVersion;
    /**
     * Together with majorVersion, set by readVersionInfo from the descriptor root element, or
     * forced to 3.0 by discoverModule when nothing set it. isVersion compares against this pair.
     */
    private int minorVersion;
    /**
     * True when the descriptor declares metadata-complete or is older than 2.5. It turns off
     * annotation discovery in load(File, URL), resolveDeclaredComponents and
     * resolveServletsSpecialAnnos.
     */
    private boolean metadataComplete;

    /**
     * Comes from the deployment configuration or from setContextRoot and may stay null;
     * getServerContextRoot then derives a root from the module URI or the application name.
     */
    private String contextRoot;

    /**
     * Set only by DistributableAction when the descriptor has an empty distributable element; it
     * is never cleared afterwards.
     */
    private boolean distributable;

    // - Session Config and Context Init Parameters //
    private SessionConfig sessionConfig = new SessionConfig();
    /**
     * Context init parameters. This class reads some of them itself: the custom class loader
     * class, the prefer-WAR switch, the TLD directory to skip and the servlet mapping suffix.
     * During a merge, names already present keep their value.
     */
    private Map<String, String> contextParams = Utils.newMap();

    // - Event listeners, Filters and Servlets //
    private String[] listeners = new String[0];
    /**
     * Filters keyed by filter name; adding a second filter with the same name replaces the first
     * one in the map.
     */
    private Map<String, FilterModel> filters = Utils.newMap();
    /**
     * Filter mappings in descriptor order. Each add replaces the field with the array returned by
     * Utils.addToList instead of changing the array in place.
     */
    private FilterMapping[] filterMappings = new FilterMapping[0];
    /**
     * Mappings that getAllFilterMappings places ahead of the descriptor mappings. The
     * LinkedHashSet keeps insertion order and drops equal duplicates.
     */
    private LinkedHashSet<FilterMapping> beforeFilterMappings = new LinkedHashSet<FilterMapping>();
    /**
     * Mappings that getAllFilterMappings places after the descriptor mappings, with the same order
     * and duplicate rules as the before set.
     */
    private LinkedHashSet<FilterMapping> afterFilterMappings = new LinkedHashSet<FilterMapping>();

    //use LinkedHashMap we can control the order of allModelEntries
    //when add ModelEntry into mBeanServer.
    private Map<String, ServletModel> servlets = new LinkedHashMap<String, ServletModel>();
    /**
     * Pairs of servlet name and URL pattern in the order they were added. A servlet with several
     * patterns has one entry per pattern.
     */
    private ServletMapping[] servletMappings = new ServletMapping[0];

    // - JSP Configuration //
    private JspConfig jspConfig = new JspConfig();
    /**
     * Raw jsp-config gathered from the descriptor, from top-level taglib elements, from merges and
     * from TLD discovery. populateJspConfig turns it into the runtime jspConfig. It stays null
     * until one of those sources creates it.
     */
    private JspConfigDescriptorImpl jspConfigDescriptor = null;

    /**
     * Welcome files without a leading slash and without duplicates, as kept by addWelcomeFile.
     */
    private String[] welcomeFiles = new String[0];
    /**
     * Error pages in the order they were added; both lookups return the first entry that matches.
     */
    private ErrorPage[] errorPages = new ErrorPage[0];
    /**
     * getMimeType returns null for an extension with no mapping. During a merge, extensions
     * already mapped here keep their type.
     */
    private Map<String, String> mimeTypes = Utils.newMap(); // extension -> mime-type

    /**
     * Keys are full locale strings such as zh_CN or bare languages such as zh;
     * getCharsetFromLocale tries them in that order.
     */
    private Map<String, String> localeEncodings = Utils.newMap();    // locale -> charset
    /**
     * Keyed by upper-cased charset name. It is seeded with several ISO-8859-1 spellings mapped to
     * Locale.US, and it grows through addLocaleEncodingMapping and through alias hits in
     * getLocaleFromCharset.
     */
    private Map<String, Locale> encodingLocales = newEncodingLocaleMap(); // charset -> locale

    // - Security //
    private SecurityConstraint[] constraints = new SecurityConstraint[0];
    /**
     * Null until a login-config is read or merged. LoginConfigAction rejects a second one as long
     * as this is set.
     */
    private LoginConfig loginConfig = null;
    private Role[] securityRoles = new Role[0];

    // - JNDI Enc Context and objects //
    private EnvContext env = new EnvContext();
    /**
     * Lifecycle callback targets, one per component class. They come from descriptor
     * post-construct and pre-destroy entries or from annotation discovery.
     */
    private List<CallbackTarget> callbackTargets = Utils.newList();
    /**
     * Data-source definitions read from the descriptor. combineDatasource tests membership with
     * Set.contains, so whether two definitions match depends on DataSource equality.
     */
    private Set<DataSource> datasources = Utils.newSet();

    // - WSDL related strings //
    // key: web-service description name; value: wsdl-public-location.
    private Map<String, String> serviceDescs = Utils.newMap();

    /**
     * Set by preMergeFragments when this descriptor declares a post-construct entry of its own.
     * While it is set, combineJndiEnvRefGroup takes no post-construct entries from merged
     * descriptors.
     */
    private boolean postConstructSpecified = false;
    /**
     * Counterpart of postConstructSpecified for pre-destroy entries, set by the same pass over
     * callbackDefs.
     */
    private boolean preDestroySpecified = false;

    // - Web Fragment Information //
    private boolean isFragment = false;
    /**
     * Value of the name element, read only when this instance parses a web-fragment. It stays null
     * when the fragment has no name, and collectFragments then generates a key for it.
     */
    private String fragmentName;
    // - ordering information in a full web.xml //
    private LinkedHashSet<String> absoluteOrdering = null;
    /**
     * Set to true by AbsoluteOrderingAction when it meets an others element. sortFragments finds
     * the others position from the null entry in absoluteOrdering, not from this flag.
     */
    private boolean absoluteOrderingOthers = true;
    // - ordering information in a web-fragment //
    private Set<String> afterFragments = Utils.newSet();
    /**
     * Names of fragments this fragment must come before, plus a marker string added by
     * OrderingAction when before contains others. The after set next to it works the same way for
     * after.
     */
    private Set<String> beforeFragments = Utils.newSet();
    /**
     * Set together with the others marker in the after set.
     */
    private boolean afterOthers = false;
    /**
     * Set together with the others marker in the before set.
     */
    private boolean beforeOthers = false;

    /**
     * Map: K - fragmentName, V - WebFragmentInfo.
     */
    private LinkedHashMap<String, WebFragmentInfo> fragmentMap = new LinkedHashMap<String, WebFragmentInfo>();
    /**
     * used for both absolute and relative ordering.
     */
    private LinkedHashSet<WebFragmentInfo> fragments = new LinkedHashSet<WebFragmentInfo>();

    /**
     * the final ordered list of jar names, relative to WEB-INF/lib
     */
    private List<String> orderedLibs = Utils.newList();

    // - whether these checked web.xml elements have been declared many times in different web fragments //
    private boolean conflictContextParams = false;
    private boolean conflictLoginConfig = false;
    private boolean conflictDataSourceDef = false;
    private boolean conflictEnvironmentEntry = false;
    private boolean conflictEjbRef = false;
    private boolean conflictServiceRef = false;
    private boolean conflictResourceRef = false;
    private boolean conflictJmsDestinationRef = false;
    private boolean conflictMessageDestinationRef = false;
    private boolean conflictEntityManagerRef = false;
    private boolean conflictEntityManagerFactoryRef = false;

    // - Service Implementation Objects //
    private WebModuleStats stats = new WebModuleStats();
    /**
     * True between a successful postRegister and destroy. While it is true, addServlet and
     * addFilter register each new model as an MBean at once, and the remove methods unregister it.
     */
    private boolean registered = false;
    /**
     * Created by discoverModule for unpacked modules and kept so that getWebModuleSearcher can
     * return it after the scan.
     */
    private WebModuleSearcher searcher;
    /**
     * Container initializers found by processServletContainerInitializers. Those that have a
     * detector also take part in the class scan.
     */
    private Set<ServletContainerInitializerInfo> containerInitializers = Utils.newSet();

    /**
     * Created on first use by getEJBModule, for example when WEB-INF/ejb-jar.xml exists. When
     * present, it is loaded and started before the web side and stopped after it.
     */
    private EJBModule ejbModule;
    public static final String WAR_EJB_DD = "WEB-INF/ejb-jar.xml";
    public static final String FENSALOR_WAR_EJB_DD = "WEB-INF/fensalor-ejb-jar.xml";

    /**
     * Path of the fragment descriptor inside each library, resolved against the library's jar URL
     * or directory URL.
     */
    private static final String WEB_FRAGMENT_ENTRY = "META-INF/web-fragment.xml";

    // - Logger //
    protected Logger logger;

    /**
     * Web service module built at the end of load(File, URL) unless web services are disabled. It
     * is typed Object here, cast where it is used, and cleared by undeploy.
     */
    private Object wsModule;

    private long startupTime = 0;
    /**
     * Set by setStartTime. getUpTime subtracts it from the current time, so uptime is only
     * meaningful once it has been set.
     */
    private long startTime = 0;

    /**
     * Request counters. AtomicLong lets concurrent requests add to them without locking;
     * getAvgTimes divides the total time by the number of views.
     */
    private AtomicLong pageViews = new AtomicLong(0);
    private AtomicLong pageTimes = new AtomicLong(0);

    /**
     * Set through setIsSip. initClassLoader reads it once, so it must be set before the class
     * loader is built for the SIP parent loader to be used.
     */
    private boolean isSip = false;
    
    //- For mergeAdditively() --------------------------------------------------//
    private List<CallbackDesc> callbackDefs;

    /**
     * Descriptor post-construct or pre-destroy entry kept by class and method name until
     * resolveCallbackTargets can load the classes. Merging shares these objects between modules by
     * reference instead of copying them.
     */
    private static class CallbackDesc {
        String className;
        String methodName;
        int type; // 0: post-construct, 1: pre-destroy
        CallbackDesc(String className, String methodName, int type) {
            this.className = className;
            this.methodName = methodName;
            this.type = type;
        }
    }

    //- Constructors -------------------------------------------------------//

    public WebModule() {}

    /**
     * Copies only the class loader and the logger from src; every descriptor field of the new
     * instance starts at its default value.
     */
    public WebModule(WebModule src) {
        this.loader = src.getClassLoader();
        this.logger = src.getLogger();
    }

    /**
     * Constructor for typical instances.
     */
    public WebModule(J2EEApplication app, String uri, String altdd) {
        super(app, uri, altdd);
        // Example: application shop with uri store.war logs under web.shop.store.war, and a null
        // or empty uri gives web.shop.
        String logName = "web." + app.getName();
        if (uri != null && uri.length() > 0)
            logName += "." + uri;
        this.logger = Logger.getLogger(logName);
    }

    /**
     * Creates a web module by using given file.
     */
    public static WebModule open(File file) throws IOException, ScanException, InvalidModuleException {
        // Built without an application, so initClassLoader creates a plain ServletClassLoader and
        // getServerContextRoot returns contextRoot unchanged.
        WebModule module = new WebModule();
        module.load(file, null);
        return module;
    }

    //- Implementations for public methods from MBean Interface ------------//

    public String getJ2eeType() {
        return "WebModule";
    }
    
    public ModuleType getModuleType() {
        return ModuleType.WAR;
    }

    public Stats getStats() {
        return stats;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    /**
     * Sets context-root of this module.
     */
    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }
    
    /**
     * Joins the application's base context with this module's root. With no root configured, and
     * either no base or a global-session application, the root becomes the module URI for an EAR
     * or the application's informal name otherwise, minus any .war suffix. Example: base /apps and
     * EAR module uri shop.war give root shop and result /apps/shop; a null or empty base returns
     * the root alone.
     */
    public String getServerContextRoot() {
        if (app == null)
            return contextRoot;
        
        String base = app.getBaseContext();
        String root = contextRoot;
        if ((base == null && root == null) || (app.isGlobalSession() && root == null)) {
            root = (app.getModuleType() == ModuleType.EAR ? getURI() : app.getInformalName());
        
            // 如果扩展名是 ".war" 则去掉扩展名
            int dot = root.lastIndexOf('.');
            if (dot != -1) {
                String suffix = root.substring(dot);
                if (suffix.equalsIgnoreCase(".war"))
                    root = root.substring(0, dot);
            }
        }

        if (base == null || base.length() == 0) return root;
        if (root == null || root.length() == 0) return base;

        // Exactly one slash joins the two parts. Example: base / with root /shop drops one slash
        // and gives /shop; base /apps with root shop adds one and gives /apps/shop.
        if (base.endsWith("/") && root.startsWith("/"))
            return base + root.substring(1);
        else if (!base.endsWith("/") && !root.startsWith("/"))
            return base + "/" + root;
        else
            return base + root;
    }
    
    /**
     * Returns the context of this web module.
     *
     * <p>Deprecated by getServerContextRoot.
     */
    @Deprecated
    public String getRealContextRoot() {
        return getServerContextRoot();
    }

    /**
     * Returns document base of this web module.
     */
    public URL getDocumentBase() {
        return baseURL;
    }

    /**
     * Returns servlet spec major version of this web module.
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns servlet spec minor version of this web module.
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns version of this web module.
     */
    public boolean isVersion(int major, int minor) {
        // Example: a 3.0 module passes isVersion(2, 5) and isVersion(3, 0) but fails isVersion(3,
        // 1), and a 2.4 module fails isVersion(2, 5).
        return (this.majorVersion > major ||
                (this.majorVersion == major && this.minorVersion >= minor));
    }

    /**
     * Returns true if metadata-complete attribute is set.
     */
    public boolean metadataComplete() {
        return metadataComplete;
    }

    /**
     * Returns web container holding this module.
     */
    public WebContainer getContainer() {
        return container;
    }

    /**
     * Sets web container to hold this module.
     */
    public void setContainer(WebContainer container) {
        this.container = container;
    }

    public ServletClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Delegates to the loader, so it cannot be called after undeploy has set the loader to null.
     */
    public void recreateClassLoader(int option) {
        this.loader.recreate(option);
    }

    public TagFileManager getTagFileManager() {
        return tagfileManager;
    }

    /**
     * Returns entity manager factory for given persistence unit name.
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName) throws PersistenceException {
        // Asks the module's own persistence units first. Failures there are logged instead of
        // thrown, persistence errors at info and anything else at warning, so the
        // application-level lookup still runs when nothing was found.
        EntityManagerFactoryImpl factory = null;
        if (persistenceLoader != null) {
            try {
                factory = persistenceLoader.getEntityManagerFactory(unitName);
            }
            catch (PersistenceException e) {
                logger.info(e.getMessage());
            }
            catch (Throwable ex) {
                logger.warning(ex.getMessage(), ex);
            }
        }
        // Falls back to the application's units, so a WAR inside an EAR can use units defined
        // elsewhere in the application. With no application the result can be null.
        if (factory == null && app != null)
            factory = app.getEntityManagerFactory(unitName);
        return factory;
    }

    public ResourceLoader getResourceLoader() {
        return resources;
    }

    /**
     * Returns a resource for given path.
     */
    public Resource getResourceEx(String path) throws MalformedURLException {
        // The path is made absolute before normalizing: null becomes / and img/a.png becomes
        // /img/a.png.
        if (path == null) path = "/";
        else if (!path.startsWith("/")) path = "/" + path;
        path = FileUtil.normalize(path);
        // An attached container resolves the path, with the extra true argument passed through
        // unchanged; otherwise the module's own resource loader resolves it.
        if (container != null)
            return container.getResourceEx(path, true);
        else
            return resources.getResource(path);
    }

    /**
     * Returns an URL for given path.
     */
    public URL getResource(String path) throws MalformedURLException {
        // With a container, the raw path goes straight to it. Without one, getResourceEx
        // normalizes the path, and a resource that does not exist gives null instead of a URL.
        if (container != null)
            return container.getResource(path);
        Resource resource = getResourceEx(path);
        if (resource.exists())
            return resource.getURL();
        else
            return null;
    }

    /**
     * Returns paths of the web module in given context path.
     */
    public Set<String> getResourcePaths(String path) {
        if (container != null)
            return container.getResourcePaths(path);
        return resources.getResourcePaths(path);
    }

    /**
     * Returns a stream to read the contents of the given path.
     */
    public InputStream getResourceAsStream(String path) {
        if (container != null)
            return container.getResourceAsStream(path);
        // A read failure surfaces here as an IOException and is turned into a null result.
        try {
            Resource resource = getResourceEx(path);
            return resource.getInputStream();
        }
        catch (IOException ex) {
            return null;
        }
    }

    public boolean getDistributable() {
        return distributable;
    }

    void setDistributable(boolean d) {
        distributable = d;
    }

    public int getSessionTimeout() {
        // Delegates to the session config. mergeAdditively treats a value of zero or less as
        // unset.
        return sessionConfig.getSessionTimeout();
    }

    public void setSessionTimeout(int minutes) {
        sessionConfig.setSessionTimeout(minutes);
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public String getInitParameter(String name) {
        return contextParams.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(contextParams.keySet());
    }

    /**
     * Replaces any earlier value for the same name. The merge code checks containsKey first so
     * that values already present win.
     */
    public void addInitParameter(String name, String value) {
        contextParams.put(name, value);
    }

    public String[] getListeners() {
        return listeners;
    }

    /**
     * Ignores a class name that is already listed, so listeners from the descriptor, TLDs and
     * merges never appear twice; the order of first addition is kept.
     */
    public void addListener(String name) {
        for (String listener: listeners) {
            if (listener.equals(name)) return;
        }
        listeners = Utils.addToList(listeners, name);
    }

    // remove listener by its classname
    public void removeListener(String name) {
        // Removes only the first match; since addListener keeps names unique, there is at most
        // one.
        for( int i = 0; i < listeners.length; i++ ) {
            if (listeners[i].equals(name)) {
                listeners = Utils.removeFromList(listeners, i);
                break;
            }
        }
    }

    /**
     * Same duplicate check as addListener, but the new name goes through Utils.preAddToList
     * instead of Utils.addToList.
     */
    public void preAddListener(String name) {
        for (String listener: listeners) {
            if (listener.equals(name)) return;
        }
        listeners = Utils.preAddToList(listeners, name);
    }

    public boolean hasListener(String name) {
        for (String listener: listeners) {
            if (listener.equals(name)) return true;
        }
        return false;
    }

    /**
     * Returns a new array in map iteration order; later changes to the filter map do not show up
     * in it.
     */
    public FilterModel[] getFilterList() {
        FilterModel[] retval = new FilterModel[filters.size()];
        filters.values().toArray(retval);
        return retval;
    }

    /**
     * Returns MBean object names, not filter names, in the same order as getFilterList.
     */
    public String[] getFilters() {
        String[] retval = new String[filters.size()];
        int i = 0;
        for (FilterModel filter: filters.values()) {
            retval[i++] = filter.getObjectName();
        }
        return retval;
    }

    public FilterModel getFilter(String name) {
        return filters.get(name);
    }

    /**
     * Linear scan that returns the first filter whose class equals className, or null if none
     * does. className must be non-null.
     */
    public FilterModel getFilterByClassName(String className) {
        for (FilterModel model: filters.values()) {
            if (className.equals(model.getFilterClass())) {
                return model;
            }
        }
        return null;
    }

    /**
     * The filter must already belong to this module. Its name is the map key, so re-adding a name
     * replaces the earlier model in the map. Registration errors are ignored so that descriptor
     * processing goes on.
     */
    public void addFilter(FilterModel filter) {
        assert filter.getModule() == this;
        filters.put(filter.getName(), filter);
        if (registered) {
            try {
                getMBeanServer().registerMBean(filter, null);
            }
            catch (JMException ex) {
                // ignore it
            }
        }
    }

    public void addFilter(String name, String filterClass) {
        FilterModel filter = new FilterModel(this, name, filterClass);
        addFilter(filter);
    }

    /**
     * The filter is unregistered only when it existed and the module is registered; its filter
     * mappings stay in place.
     */
    public void removeFilter(String name) {
        FilterModel filter = filters.remove(name);
        if (filter != null && registered) {
            try {
                getMBeanServer().unregisterMBean(filter.objectName());
            }
            catch (JMException ex) {
                // ignore it
            }
        }
    }

    public FilterMapping[] getFilterMappings() {
        return filterMappings;
    }

    public void addFilterMapping(FilterMapping mapping) {
        filterMappings = Utils.addToList(filterMappings, mapping);
    }

    void addBeforeFilterMapping(FilterMapping mapping) {
        beforeFilterMappings.add(mapping);
    }

    void addAfterFilterMapping(FilterMapping mapping) {
        afterFilterMappings.add(mapping);
    }

    /**
     * Builds a new array: the before-set mappings, then the descriptor mappings in order, then the
     * after-set mappings. Example: one before mapping, two descriptor mappings and one after
     * mapping give four entries in that order.
     */
    public FilterMapping[] getAllFilterMappings() {
        int beforeSize = this.beforeFilterMappings.size();
        int afterSize = this.afterFilterMappings.size();

        FilterMapping[] allMappings = new FilterMapping[beforeSize + filterMappings.length + afterSize];

        int index = 0;
        for (FilterMapping m : this.beforeFilterMappings) {
            allMappings[index++] = m;
        }

        System.arraycopy(this.filterMappings, 0, allMappings, index, filterMappings.length);
        index += filterMappings.length;

        for (FilterMapping m : this.afterFilterMappings) {
            allMappings[index++] = m;
        }

        return allMappings;
    }

    public ServletModel[] getServletList() {
        ServletModel[] retval = new ServletModel[servlets.size()];
        servlets.values().toArray(retval);
        return retval;
    }

    /**
     * Object names in LinkedHashMap insertion order, which is the order in which servlets were
     * added.
     */
    public String[] getServlets() {
        String[] retval = new String[servlets.size()];
        int i = 0;
        for (ServletModel servlet: servlets.values()) {
            retval[i++] = servlet.getObjectName();
        }
        return retval;
    }

    public ServletModel getServlet(String name) {
        return servlets.get(name);
    }

    public ServletModel getServletByClassName(String className) {
        for (ServletModel model: servlets.values()) {
            if (className.equals(model.getServletClass())) {
                return model;
            }
        }
        return null;
    }

    /**
     * Same rules as addFilter: the servlet must belong to this module, a repeated name replaces
     * the map entry, and registration errors are ignored.
     */
    public void addServlet(ServletModel servlet) {
        assert servlet.getModule() == this;
        servlets.put(servlet.getName(), servlet);
        if (registered) {
            try {
                getMBeanServer().registerMBean(servlet, null);
            }
            catch (JMException ex) {
                // ignore it
            }
        }
    }

    public void addServlet(String name, String servletClass) {
        ServletModel servlet = new ServletModel(this, name, servletClass);
        addServlet(servlet);
    }

    /**
     * Removes the servlet with specified name.
     */
    public void removeServlet(String name) {
        // Only the model is removed; servlet mappings that name it stay in servletMappings.
        ServletModel servlet = this.servlets.remove(name);
        if (servlet != null && registered) {
            try {
                getMBeanServer().unregisterMBean(servlet.objectName());
            }
            catch (JMException ex) {
                // ignore it
            }
        }
    }

    public ServletMapping[] getServletMappings() {
        return servletMappings;
    }

    /**
     * Returns the first mapping whose servlet name matches, or null; getServletMappings(String)
     * returns all of them.
     */
    public ServletMapping getServletMapping(String name) {
        for (ServletMapping mapping: servletMappings) {
            if (mapping.getServletName().equals(name)) {
                return mapping;
            }
        }
        return null;
    }
    
    /**
     * discoverServletSecurity uses this to collect every URL pattern mapped to one servlet. The
     * result is an empty array when the servlet has no mapping.
     */
    public ServletMapping[] getServletMappings(String servletName) {
        List<ServletMapping> mappings = Utils.newList();
        for (ServletMapping mapping : servletMappings) {
            if (mapping.getServletName().equals(servletName)) 
                mappings.add(mapping);
        }
        return mappings.toArray(new ServletMapping[mappings.size()]);
    }

    /**
     * Appends without checking for duplicates; mergeAdditively checks patterns itself before
     * calling this.
     */
    public void addServletMapping(String name, String urlPattern) {
        ServletMapping mapping = new ServletMapping(name, urlPattern);
        servletMappings = Utils.addToList(servletMappings, mapping);
    }
    
    public JspConfigDescriptorImpl getJspConfigDescriptor() {
        return this.jspConfigDescriptor;
    }
    
    private void setJspConfigDescriptor(JspConfigDescriptorImpl jspConfigDescriptor) {
        this.jspConfigDescriptor = jspConfigDescriptor;
    }
    
    /**
     * Rebuilds the runtime jspConfig from the descriptor. After jspConfig.init(), each taglib URI
     * gets its location, and each URL pattern of each property group becomes its own
     * JspPropertyGroup. A null descriptor leaves jspConfig just initialized.
     */
    private void populateJspConfig(JspConfigDescriptorImpl jspConfigDescriptor) {
        this.jspConfig.init();
        if (jspConfigDescriptor == null) return;
        for (TaglibDescriptor taglib : jspConfigDescriptor.getTaglibs()) {
            jspConfig.setTagLibLocation(taglib.getTaglibURI(), taglib.getTaglibLocation());
        }
        
        JspPropertyGroupDescriptor jspGroupDesc;
        JspPropertyGroup jspGroup;
        // A pattern taken by an earlier group wins; a later group that lists it is skipped for
        // that pattern only. Example: groups A(*.jsp, *.jspf) and B(*.jsp, *.jspx) give *.jsp and
        // *.jspf from A and *.jspx from B.
        Set<String> existingUrlPatterns = Utils.newSet();
        for (Iterator<JspPropertyGroupDescriptor> itr = jspConfigDescriptor.getJspPropertyGroups().iterator(); itr.hasNext();) {
            jspGroupDesc = itr.next();
            Iterator<String> urisItr = jspGroupDesc.getUrlPatterns().iterator();
            while (urisItr.hasNext()) {
                String urlPattern = urisItr.next();
                if (existingUrlPatterns.contains(urlPattern)) {
                    continue;
                }
                existingUrlPatterns.add(urlPattern);
                jspGroup = new JspPropertyGroup(urlPattern);
                // takeBoolean can return null for an absent value, as the is-xml check below
                // shows; the setters receive whatever it returns.
                jspGroup.setELIgnored(JspConfig.takeBoolean(jspGroupDesc.getElIgnored()));
                jspGroup.setPageEncoding(jspGroupDesc.getPageEncoding());
                jspGroup.setScriptingInvalid(JspConfig.takeBoolean(jspGroupDesc.getScriptingInvalid()));
                Boolean isXML = JspConfig.takeBoolean(jspGroupDesc.getIsXml());
                // is-xml true selects xml syntax and false selects jsp; an absent value leaves the
                // syntax unset.
                if (isXML != null) {
                    String syntax = isXML.booleanValue() ? "xml" : "jsp";
                    jspGroup.setJspSyntax(syntax);
                }
                for (String path : jspGroupDesc.getIncludePreludes()) {
                    jspGroup.addIncludePrelude(path);
                }
                for (String path : jspGroupDesc.getIncludeCodas()) {
                    jspGroup.addIncludeCoda(path);
                }
                jspGroup.setDeferredSyntaxAllowed(JspConfig.takeBoolean(jspGroupDesc.getDeferredSyntaxAllowedAsLiteral()));
                jspGroup.setTrimDirectiveWhitespaces(JspConfig.takeBoolean(jspGroupDesc.getTrimDirectiveWhitespaces()));
                jspGroup.setDefaultContentType(jspGroupDesc.getDefaultContentType());
                jspGroup.setBuffer(jspGroupDesc.getBuffer());
                jspGroup.setErrorOnUndeclaredNamespace(JspConfig.takeBoolean(jspGroupDesc.getErrorOnUndeclaredNamespace()));
                this.jspConfig.addJspPropertyGroup(jspGroup);
            }
        }
    }

    public JspConfig getJspConfig() {
        return jspConfig;
    }

    public String[] getWelcomeFiles() {
        return welcomeFiles;
    }

    /**
     * Example: /index.jsp is stored as index.jsp, so a later index.jsp counts as a duplicate and
     * is ignored.
     */
    public void addWelcomeFile(String file) {
        if (file != null && file.startsWith("/"))
            file = file.substring(1);
        for (String welcomeFile: welcomeFiles) {
            if (welcomeFile.equals(file))
                return;
        }
        welcomeFiles = Utils.addToList(welcomeFiles, file);
    }

    public ErrorPage[] getErrorPages() {
        return errorPages;
    }

    /**
     * Returns the location of the first page whose error code equals errorCode, or null when none
     * does.
     */
    public String getErrorPageLocation(int errorCode) {
        for (ErrorPage page: errorPages) {
            if (errorCode == page.getErrorCode()) {
                return page.getLocation();
            }
        }
        return null;
    }

    /**
     * Walks from the exception's class up through its superclasses and returns the first page
     * whose exception type names one of them exactly, so the most specific declared type wins.
     * Example: for a FileNotFoundException, with pages for IOException and Exception, the
     * IOException page is returned.
     */
    public String getErrorPageLocation(Throwable exception) {
        Class<?> current = exception.getClass();
        do {
            String exceptionType = current.getName();
            for (ErrorPage page: errorPages) {
                if (exceptionType.equals(page.getExceptionType()))
                    return page.getLocation();
            }
            current = current.getSuperclass();
        }
        while (current != null);
        return null;
    }

    public void addErrorPage(ErrorPage page) {
        errorPages = Utils.addToList(errorPages, page);
    }

    public String getMimeType(String extension) {
        return mimeTypes.get(extension);
    }

    public void addMimeType(String extension, String mimeType) {
        mimeTypes.put(extension, mimeType);
    }

    /**
     * Example: zh_CN tries zh_CN first and then zh, and returns null when neither is mapped. loc
     * must be non-null.
     */
    public String getCharsetFromLocale(Locale loc) {
        String charset = localeEncodings.get(loc.toString());
        if (charset != null)
            return charset;
        // fall back to language lookup
        charset = localeEncodings.get(loc.getLanguage());
        return charset;
    }

    /**
     * Synchronized because a lookup can write to encodingLocales. The name is upper-cased first,
     * so utf-8 and UTF8 both return null, and other names are compared against upper-cased keys.
     */
    public synchronized Locale getLocaleFromCharset(String charset) {
        charset = charset.toUpperCase();

        // UTF-8 is not mapped to any locale
        if (charset.equals("UTF-8") || charset.equals("UTF8"))
            return null;

        Locale locale = encodingLocales.get(charset);
        if (locale != null)
            return locale;

        // locale lookup failed. Try fallback with charset aliases
        try {
            // On a miss, each alias the JDK knows for this charset is tried in upper case. An
            // unknown or malformed name throws, which ends in null.
            Charset cs = Charset.forName(charset);
            for (String alias: cs.aliases()) {
                alias = alias.toUpperCase();
                locale = encodingLocales.get(alias);
                if (locale != null) {
                    // update locale lookup table to support the charset
                    // for the next time
                    encodingLocales.put(alias, locale);
                    return locale;
                }
            }
        }
        catch (Exception ex) {
            // nothing to do - either UnsupportedCharsetException
            // or IllegalCharsetNameException was thrown from
            // Charset.forName() - just return null
        }
        return null;
    }

    // Initialize encodingLocales HashMap with hard-coded one-to-one mappings
    // from charset to locale.
    private static Map<String, Locale> newEncodingLocaleMap() {
        Map<String, Locale> map = Utils.newMap();
        map.put("ISO-8859-1", Locale.US);
        map.put("ISO_8859-1", Locale.US);
        map.put("ISO8859-1", Locale.US);
        map.put("ISO8859_1", Locale.US);
        map.put("8859_1", Locale.US);
        return map;
    }

    /**
     * Stores the charset for the locale string. The reverse entry is stored only if the encoding
     * has none yet, so the first locale mapped to an encoding keeps it. Example: zh_CN with GBK
     * stores GBK to zh_CN; a later zh_TW with GBK changes only the forward map.
     */
    public void addLocaleEncodingMapping(String locale, String encoding) {
        localeEncodings.put(locale, encoding);
        if (!encodingLocales.containsKey(encoding.toUpperCase())) {
            // The limit of 3 keeps any further underscores inside the variant part. Example:
            // ja_JP_JP gives language ja, country JP and variant JP.
            String[] parts = locale.split("_", 3);
    
            String language = parts[0];
            String country = parts.length > 1 ? parts[1] : "";
            String variant = parts.length > 2 ? parts[2] : "";

            Locale l  = new Locale(language, country, variant);
            encodingLocales.put(encoding.toUpperCase(), l);
        }
    }

    public SecurityConstraint[] getSecurityConstraints() {
        return constraints;
    }

    /**
     * Appends without comparing; merges add all of the other module's constraints the same way.
     */
    public void addSecurityConstraint(SecurityConstraint constraint) {
        constraints = Utils.addToList(constraints, constraint);
    }

    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    public void setLoginConfig(LoginConfig config) {
        loginConfig = config;
    }

    public Role[] getSecurityRoles() {
        return securityRoles;
    }

    /**
     * name must be non-null. Returns the first role with that name, or null.
     */
    public Role getSecurityRole(String name) {
        for (Role role: securityRoles) {
            if (name.equals(role.getName()))
                return role;
        }
        return null;
    }

    public void addSecurityRole(Role role) {
        securityRoles = Utils.addToList(securityRoles, role);
    }
    
    public String getWSDLPublishLocation(String srvDescName) {
        return this.serviceDescs.get(srvDescName);
    }

    public EnvContext getEnvContext() {
        return env;
    }

    void addDataSource(DataSource ds) {
        datasources.add(ds);
    }

    /**
     * Linear search by name. combineDatasource calls it after Set.contains has found an equal
     * entry.
     */
    DataSource getDataSource(String name) {
        for (DataSource ds : datasources) {
            if (ds.getName().equals(name))
                return ds;
        }
        return null;
    }

    /**
     * Compares class names instead of Class objects, so a class with the same name from a
     * different loader also matches.
     */
    public CallbackTarget getCallbackTarget(Class<?> clazz) {
        for (CallbackTarget target : callbackTargets) {
            if (clazz.getName().equals(target.getTargetClass().getName())) {
                return target;
            }
        }
        return null;
    }

    /**
     * Keeps descriptor callbacks by name only; the classes are loaded later in
     * resolveCallbackTargets, once the class loader exists.
     */
    private void addCallbackDescriptor(String className, String methodName, int type) {
        if (callbackDefs == null) {
            callbackDefs = Utils.newList();
        }
        callbackDefs.add(new CallbackDesc(className, methodName, type));
    }

    /**
     * Attaches each collected callback to every component class that is the named class or
     * inherits from it, then drops the list so that each entry is applied once. Example: a
     * post-construct entry on BaseServlet, with servlets A and B both extending it, puts the
     * method on the targets of both A and B. An entry whose class matches no component has no
     * effect.
     */
    private void resolveCallbackTargets() {
        Set<Class<?>> componentClasses = getComponentClasses();

        if (callbackDefs != null) {
            for (CallbackDesc cd : callbackDefs) {
                for (Class<?> compClass : componentClasses) {
                    Class<?> c = compClass;
                    // The walk goes on after a match and ends when getSuperclass returns null
                    // above Object.
                    while(c != null) {
                        if (cd.className.equals(c.getName())) {
                            addLifecycleCallback(compClass, cd.className, cd.methodName, cd.type);
                        }
                        
                        c = c.getSuperclass();
                    }
                }
            }
            callbackDefs = null;
        }
    }

    /**
     * Returns all component classes in this module except the super-classes.
     */
    private Set<Class<?>> getComponentClasses() {
        // Servlets declared with jsp-file have no class and are skipped. Classes that fail to load
        // are logged and left out, and the Set drops repeats, such as one class used by two
        // servlets.
        Set<Class<?>> classes = Utils.newSet();

        for (ServletModel servlet : servlets.values()) {
            if (servlet.getServletClass() != null) {
                try {
                    classes.add(loader.loadClass(servlet.getServletClass()));
                }
                catch (ClassNotFoundException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        for (FilterModel filter : filters.values()) {
            try {
                classes.add(loader.loadClass(filter.getFilterClass()));
            }
            catch (ClassNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        for (String listener : listeners) {
            try {
                classes.add(loader.loadClass(listener));
            }
            catch (ClassNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return classes;
    }

    /**
     * Looks the method up by name with no parameters among the methods declared on className
     * itself, so an inherited method is not found. Either lookup failure becomes an
     * IllegalArgumentException that stops resolution. The method is then added to the existing
     * target for compClass, or to a new target.
     */
    private void addLifecycleCallback(Class<?> compClass, String className, String methodName, int type) {
        Class<?> declClass;
        try {
            declClass = loader.loadClass(className);
        }
        catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Class not found: " + className);
        }
        Method method;
        try {
            method = declClass.getDeclaredMethod(methodName);
        }
        catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("Method not found: " + methodName);
        }

        CallbackTarget target = getCallbackTarget(compClass);
        if (target == null) {
            target = new CallbackTarget(compClass);
            target.addCallback(type, method);
            callbackTargets.add(target);
        }
        else {
            target.addCallback(type, method);
        }
    }

    /**
     * Discovers resources and/or callbacks for given class.
     */
    public void discoverClass(Class<?> clazz) {
        // Dependencies go into the module's own env and callbacks into callbackTargets. This runs
        // for component classes and for listener classes found in TLDs.
        EnvAnnotationProcessor.discoverDependencies(clazz, env, this);
        discoverCallbacks(clazz);
    }

    /**
     * Discovers resources and/or callbacks for the added given class.
     */
    public void discoverAddedClass(Class<?> clazz) throws ClassNotFoundException, NamingException {
        // Dependencies of a class added after loading go into a new, empty context, which is then
        // bound under java:comp/env, so only the new entries are bound. The final false is passed
        // through to initBind unchanged.
        EnvContext tEnv = new EnvContext();
        EnvAnnotationProcessor.discoverDependencies(clazz, tEnv, this);
        discoverCallbacks(clazz); 
        env.initBind(tEnv, "java:comp/env", false);
    }

    private void discoverCallbacks(Class<?> clazz) {
        // A class that already has a target is left alone, so annotation callbacks are not added
        // on top of callbacks found earlier for the same class.
        CallbackTarget target = getCallbackTarget(clazz);
        if (target == null) {
            target = new CallbackTarget(clazz);
            // discoverCallbacks() returns true if there are modifactions
            if (EnvAnnotationProcessor.discoverCallbacks(clazz, target))
                callbackTargets.add(target);
        }
    }

    /**
     * Discovers @DeclareRoles in the given class.
     */
    private void discoverSecurityRoles(Class<?> clazz) {
        // Adds each role name declared on the class unless a role with that name exists; on a hit,
        // the labelled continue moves on to the next declared name.
        DeclareRoles declareRoles = Utils.getAnnotation(clazz, Annotations.DeclareRolesClass);
        if (declareRoles != null) {
            String[] declaredRoles = declareRoles.value();
            outer:
            for (String role : declaredRoles) {
                for (Role r : this.securityRoles) {
                    if (role.equals(r.getName()))
                        continue outer;
                }
                addSecurityRole(new Role(role));             
            }
        }
    }

    /**
     * Parses the @RunAs and @ServletSecurity annotations for the servlet currently processed.
     */
    private void discoverServletSecurity(ServletModel servlet, Class<?> servletClass) {
        // A run-as role from the descriptor wins; the annotation is read only when no role is set.
        if (servlet.getRunAsRole() == null) {
            RunAs runAs = Utils.getAnnotation(servletClass, Annotations.RunAsClass);
            if (runAs != null)
                servlet.setRunAsRole(runAs.value());
        }

        ServletSecurity security = servletClass.getAnnotation(ServletSecurity.class);
        // Turns @ServletSecurity into constraints over every URL pattern mapped to the servlet.
        // The general constraint covers all HTTP methods except those that have their own
        // constraint, which are listed as omissions. Each method constraint then gets a constraint
        // of its own. An empty allowed-roles array expresses DENY, while PERMIT with no roles sets
        // no roles at all.
        if (security != null) {
            ServletMapping[] sms = getServletMappings(servlet.getName());
            SecurityConstraint scAll = new SecurityConstraint(false);
            addSecurityConstraint(scAll);

            WebResource webResource = new WebResource();
            webResource.setName("annotationWebResource");
            // An empty method list means the resource is not limited to named methods; the
            // omissions set below narrow it.
            webResource.setHttpMethods(new String[] {});
            String[] urlPatterns = new String[sms.length];
            for (int i = 0; i < sms.length; i++) {
                urlPatterns[i] = sms[i].getUrlPattern();
            }
            webResource.setUrlPatterns(urlPatterns);
            scAll.setWebResources(new WebResource[] {webResource});

            HttpConstraint httpConstraint = security.value();
            if (httpConstraint.rolesAllowed().length > 0)
                scAll.setAllowedRoles(httpConstraint.rolesAllowed());
            else if ((httpConstraint.value()) == ServletSecurity.EmptyRoleSemantic.DENY)
                scAll.setAllowedRoles(new String[] {});
            scAll.setTransportGuarantee(httpConstraint.transportGuarantee().name());

            HttpMethodConstraint[] methodConstraints = security.httpMethodConstraints();
            if (methodConstraints.length == 0) {
                // With no method constraints, the omission list is empty, so the general
                // constraint covers every method.
                webResource.setHttpMethodOmissions(new String[] {});
            }
            else {
                List<String> tmplist = Utils.newList();
                for (HttpMethodConstraint mc : methodConstraints) {
                    String httpMethod = mc.value();
                    tmplist.add(httpMethod);
                    SecurityConstraint scMethod = new SecurityConstraint(false);
                    addSecurityConstraint(scMethod);
                    WebResource webResourceMethod = new WebResource();
                    webResourceMethod.setName("annotationWebResource");
                    webResourceMethod.setUrlPatterns(urlPatterns);
                    webResourceMethod.setHttpMethods(new String[] {httpMethod});
                    scMethod.setWebResources(new WebResource[] {webResourceMethod}); 

                    if (mc.rolesAllowed().length > 0)
                        scMethod.setAllowedRoles(mc.rolesAllowed());
                    else if (mc.emptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY)
                        scMethod.setAllowedRoles(new String[] {});

                    scMethod.setTransportGuarantee(mc.transportGuarantee().name());
                }

                String[] httpMethods = new String[tmplist.size()];
                tmplist.toArray(httpMethods);
                webResource.setHttpMethodOmissions(httpMethods);
            }
        }
    }

    private void discoverMultipartConfig(ServletModel servlet, Class<?> servletClass) {
        MultipartConfig multi = servlet.getMultipartConfig();
        // Annotation values fill only what the descriptor left null. With no descriptor config,
        // the annotation builds a complete one; otherwise each null field is copied from the
        // annotation. A servlet without the annotation keeps its config as it is.
        if (multi == null ||
            multi.getLocation() == null ||
            multi.getMaxFileSize() == null || 
            multi.getMaxRequestSize() == null ||
            multi.getFileSizeThreshold() == null) {
            
            javax.servlet.annotation.MultipartConfig mc = 
                servletClass.getAnnotation(javax.servlet.annotation.MultipartConfig.class);
            if (mc != null) {
                if (multi == null) {
                    multi = new MultipartConfig();
                    multi.setLocation(mc.location());
                    multi.setMaxFileSize(mc.maxFileSize());
                    multi.setMaxRequestSize(mc.maxRequestSize());
                    multi.setFileSizeThreshold(mc.fileSizeThreshold());
                    servlet.setMultipartConfig(multi);
                }
                else {
                    if (multi.getLocation() == null)
                        multi.setLocation(mc.location());
                    if (multi.getMaxFileSize() == null)
                        multi.setMaxFileSize(mc.maxFileSize());
                    if(multi.getMaxRequestSize() == null)
                        multi.setMaxRequestSize(mc.maxRequestSize());
                    if(multi.getFileSizeThreshold() == null)
                        multi.setFileSizeThreshold(mc.fileSizeThreshold());
                }
            }
        }
    }

    /**
     * True when some env entry injects into this class, compared by class name, or when the class
     * has a lifecycle callback target; false otherwise.
     */
    public boolean isInjectionTarget(Class<?> clazz) {
        String className = clazz.getName();
        for (NamedObject ref : env.getNamedObjects()) {
            for (InjectionInfo injection : ref.getInjections()) {
                if (className.equals(injection.getTargetClass().getName()))
                    return true;
            }
        }
        for (CallbackTarget target : callbackTargets) {
            if (className.equals(target.getTargetClass().getName()))
                return true;
        }
        return false;
    }

    /**
     * Needs absoluteOrdering to exist; AbsoluteOrderingAction creates it before adding. A null
     * item stands for others, and the LinkedHashSet keeps first-seen order while ignoring repeats,
     * including a second others.
     */
    void addAbsoluteOrdering(String item) {
        absoluteOrdering.add(item);
    }

    boolean isAbsoluteOrderingOthers() {
        return absoluteOrderingOthers;
    }

    void setAbsoluteOrderingOthers(boolean absoluteOrderingOthers) {
        this.absoluteOrderingOthers = absoluteOrderingOthers;
    }

    boolean isFragment() {
        return isFragment;
    }

    void setFragment(boolean isFragment) {
        this.isFragment = isFragment;
    }

    void addAfterFragments(String name) {
        afterFragments.add(name);
    }

    void addBeforeFragments(String name) {
        beforeFragments.add(name);
    }

    Set<String> getAfterFragments() {
        return this.afterFragments;
    }

    Set<String> getBeforeFragments() {
        return this.beforeFragments;
    }

    boolean isAfterOthers() {
        return afterOthers;
    }

    void setAfterOthers(boolean afterOthers) {
        this.afterOthers = afterOthers;
    }

    boolean isBeforeOthers() {
        return beforeOthers;
    }

    void setBeforeOthers(boolean beforeOthers) {
        this.beforeOthers = beforeOthers;
    }

    /**
     * Merges the server default descriptor as the lower-priority side, then adds suffix mappings
     * and rebuilds jspConfig. populateJspConfig runs last so that it sees the merged jsp-config.
     */
    public void mergeDefault(WebModule defaultWebXml) {
        mergeAdditively(defaultWebXml, true);
        extendServletMapping();
        populateJspConfig(this.jspConfigDescriptor);
    }

    public void mergeAmongFragments(WebModule other) {
    }

    public void mergeFragments(WebModule fragment) {
    }

    /**
     * Merges the current deployment descriptor with another descriptor.
     *
     * @param other The merge descriptor to be merged with this
     */
    public void mergeAdditively(WebModule other) {
        mergeAdditively(other, false);
    }

    /**
     * Merges the current deployment descriptor with another descriptor.
     *
     * <p> If this is for merging with the default web.xml, the jsp property
     * groups of the other descriptor are cloned and only added for url
     * patterns not yet defined here.
     *
     * @param other The merge descriptor to be merged with this
     */
    public void mergeAdditively(WebModule other, boolean mergeDefault) {
        // Throughout, a value already set on this module wins, and the other module only fills
        // gaps or appends. When several descriptors are merged in turn, the earliest one merged
        // therefore wins each conflict.
        if (this.moduleName == null)
            this.moduleName = other.moduleName;

        // Incorporate any context parameters
        for (Map.Entry<String, String> e : other.contextParams.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if (!this.contextParams.containsKey(name)) {
                this.contextParams.put(name, value);
            }
        }

        // Incorporate any filter definitions
        for (FilterModel otherFilter : other.getFilterList()) {
            // A filter that is new here is copied into a model owned by this module. An existing
            // filter gains only the class, the async flag and the init parameters it lacks.
            if (!this.filters.containsKey(otherFilter.getName())) {
                FilterModel myFilter = new FilterModel(this, otherFilter);
                this.addFilter(myFilter);
            }
            else {
                FilterModel thisFilter = this.filters.get(otherFilter.getName());
                if (thisFilter.getFilterClass() == null) {
                    thisFilter.setFilterClass(otherFilter.getFilterClass());
                }
                if (thisFilter.getAsyncSupported() == null) {
                    thisFilter.setAsyncSupported(otherFilter.getAsyncSupported());
                }
                Map<?, ?> initParams = thisFilter.getInitParameters();
                for (Map.Entry<String, String> e : otherFilter.getInitParameters().entrySet()) {
                    if (!initParams.containsKey(e.getKey())) {
                        thisFilter.addInitParameter(e.getKey(), e.getValue());
                    }
                }
            }
        }

        // Incorporate the additional filter mappings
        for (FilterMapping mapping : other.getFilterMappings()) {
            // Mappings are compared with equals against the current list, so an equal mapping from
            // the other module is not appended twice.
            boolean exist = false;
            for (FilterMapping m : this.getFilterMappings()) {
                if (m.equals(mapping)) {
                    exist = true;
                    break;
                }
            }
            if (!exist)
                addFilterMapping(mapping);
        }

        // Incorporate the additional listeners
        for (String listener : other.listeners) {
            addListener(listener);
        }

        // Merge  servlet definitions
        for (ServletModel otherServlet : other.getServletList()) {
            // A servlet that is new here is copied into a model owned by this module. An existing
            // servlet gains init parameters, load-on-startup, enabled, async, run-as and role
            // links only where it has none.
            if (!this.servlets.containsKey(otherServlet.getName())) {
                ServletModel myServlet = new ServletModel(this, otherServlet);
                this.addServlet(myServlet);
            }
            else {
                ServletModel thisServlet = getServlet(otherServlet.getName());
                // init-parameter
                Map<?, ?> initParams = thisServlet.getInitParameters();
                for (Map.Entry<String, String> e : otherServlet.getInitParameters().entrySet()) {
                    if (!initParams.containsKey(e.getKey())) {
                        thisServlet.addInitParameter(e.getKey(), e.getValue());
                    }
                }
                // load on startup
                if (thisServlet.getLoadOnStartup() == null) {
                    thisServlet.setLoadOnStartup(otherServlet.getLoadOnStartup());
                }
                // enabled
                if (thisServlet.getEnabled() == null) {
                    thisServlet.setEnabled(otherServlet.getEnabled());
                }
                // async-supported
                if (thisServlet.getAsyncSupported() == null) {
                    thisServlet.setAsyncSupported(otherServlet.getAsyncSupported());
                }
                // run as
                if (thisServlet.getRunAsRole() == null) {
                    thisServlet.setRunAsRole(otherServlet.getRunAsRole());
                }
                // role references
                for (Map.Entry<String, String> e : otherServlet.getRoleReferences().entrySet()) {
                    if (thisServlet.getRoleLink(e.getKey()) == null) {
                        thisServlet.setRoleLink(e.getKey(), e.getValue());
                    }
                }
                // multipart
                if (thisServlet.getMultipartConfig() == null) {
                    // A missing multipart config is taken from the other servlet by reference. An
                    // existing config gains only the location and size fields it lacks.
                    thisServlet.setMultipartConfig(otherServlet.getMultipartConfig());
                }
                else {
                    MultipartConfig multipart = thisServlet.getMultipartConfig();
                    MultipartConfig otherMulti = otherServlet.getMultipartConfig();
                    if (otherMulti != null) {
                        if (multipart.getLocation() == null) {
                            multipart.setLocation(otherMulti.getLocation());
                        }
                        if (multipart.getMaxFileSize() == null) {
                            multipart.setMaxFileSize(otherMulti.getMaxFileSize());
                        }
                        if (multipart.getMaxRequestSize() == null) {
                            multipart.setMaxRequestSize(otherMulti.getMaxRequestSize());
                        }
                        if (multipart.getFileSizeThreshold() == null) {
                            multipart.setFileSizeThreshold(otherMulti.getFileSizeThreshold());
                        }
                    }
                }
            }
        }

        // Incorporate the additional servlet mappings
        Set<String> urlPatterns = Utils.newSet();
        // Patterns already taken here, by servlet mappings or by jsp property groups, block the
        // other module's servlet mappings for the same pattern. The set is built before the other
        // module's mappings are added, and it is reused below to filter cloned property groups.
        for(ServletMapping m : getServletMappings()) {
            urlPatterns.add(m.getUrlPattern());
        }
        if (this.jspConfigDescriptor != null) {
            for (JspPropertyGroupDescriptor g : this.jspConfigDescriptor.getJspPropertyGroups()) {
                urlPatterns.addAll(g.getUrlPatterns());
            }
        }
        // Example: if this module maps *.jsp through a servlet or a property group and the other
        // maps *.jsp to its own servlet, that mapping is skipped, while the other module's *.do
        // mapping is added.
        for (ServletMapping mapping : other.getServletMappings()) {
            if (!urlPatterns.contains(mapping.getUrlPattern()))
                addServletMapping(mapping.getServletName(), mapping.getUrlPattern());
        }

        // Session configuration
        if (this.sessionConfig.getSessionTimeout() <= 0)
            this.sessionConfig.setSessionTimeout(other.sessionConfig.getSessionTimeout());

        // A timeout of zero or less counts as unset and takes the other module's value. Cookie
        // settings and tracking modes are merged only when the other module is 3.0 or later: each
        // null cookie field is filled, and the other module's tracking modes are added.
        if (other.isVersion(3, 0)) {
            CookieConfig thisCF = this.sessionConfig.getCookieConfig();
            CookieConfig otherCF = other.sessionConfig.getCookieConfig();
            if (thisCF.getName() == null)
                thisCF.setName(otherCF.getName());
            if (thisCF.getDomain() == null)
                thisCF.setDomain(otherCF.getDomain());
            if (thisCF.getPath() == null)
                thisCF.setPath(otherCF.getPath());
            if (thisCF.getComment() == null)
                thisCF.setComment(otherCF.getComment());
            if (thisCF.getHttpOnly() == null)
                thisCF.setHttpOnly(otherCF.getHttpOnly());
            if (thisCF.getSecure() == null)
                thisCF.setSecure(otherCF.getSecure());
            if (thisCF.getMaxAge() == null)
                thisCF.setMaxAge(otherCF.getMaxAge());
            Set<SessionTrackingMode> otherTrackingModes = other.sessionConfig.getTrackingModes();
            if (otherTrackingModes != null) {
                for (SessionTrackingMode mode : otherTrackingModes) {
                    this.sessionConfig.addTrackingMode(mode);
                }
            }
        }

        // Add the new mime mappings
        for (Map.Entry<String, String> e : other.mimeTypes.entrySet()) {
            if (!this.mimeTypes.containsKey(e.getKey())) {
                this.mimeTypes.put(e.getKey(), e.getValue());
            }
        }

        // Add the new welcome file list
        for (String welcomeFile : other.getWelcomeFiles()) {
            // addWelcomeFile drops duplicates, so merged welcome files come after this module's
            // own and never repeat them.
            addWelcomeFile(welcomeFile);
        }

        // Add the new error page reference list
        for (ErrorPage errorPage : other.getErrorPages()) {
            // Error pages are appended without checks; since lookups return the first match, this
            // module's own pages still win.
            addErrorPage(errorPage);
        }

        // jsp-config
        JspConfigDescriptorImpl otherJspConfig = other.getJspConfigDescriptor();
        // With no jsp-config here and version 2.4 or later, a default merge builds a new
        // descriptor from the other module's taglibs and from clones of its property groups
        // without the patterns already taken, while a fragment merge adopts the other module's
        // descriptor object itself. Before 2.4 only taglibs are copied, and only when the other
        // module has some.
        if (this.jspConfigDescriptor == null) {
            if (isVersion(2, 4)) {
                if (mergeDefault) {
                    this.jspConfigDescriptor = new JspConfigDescriptorImpl();
                    if (otherJspConfig != null) {
                        for (TaglibDescriptor taglib : otherJspConfig.getTaglibs()) {
                            if (!this.jspConfigDescriptor.containsTaglib(taglib))
                                this.jspConfigDescriptor.addTagLib(taglib);
                        }
                        for (JspPropertyGroupDescriptor otherGroup : otherJspConfig.getJspPropertyGroups()) {
                            // if an url-pattern is already defined in this
                            // jsp-config, then don't add it; otherwise, add a clone of it.
                            JspPropertyGroupDescriptorImpl cloned = null;
                            try {
                                cloned = (JspPropertyGroupDescriptorImpl)((JspPropertyGroupDescriptorImpl)otherGroup).clone();
                            } catch (CloneNotSupportedException e1) {
                                e1.printStackTrace();
                                continue;
                            }
                            Iterator<String> itr = cloned.getUrlPatterns().iterator();
                            while (itr.hasNext()) {
                                String urlPattern = itr.next();
                                // Example: this module maps *.jsp, and a default group lists *.jsp
                                // and *.jspx, so the clone keeps only *.jspx. A clone left with no
                                // patterns is dropped.
                                if (urlPatterns.contains(urlPattern)) {
                                    itr.remove();
                                }
                            }
                            if (cloned.getUrlPatterns().size() != 0) {
                                this.jspConfigDescriptor.addJspPropertyGroup(cloned);
                            }
                        }
                    }
                }
                else {
                    setJspConfigDescriptor(otherJspConfig);
                }
            }
            else {
                if (otherJspConfig != null && otherJspConfig.getTaglibs().size() > 0) {
                    this.jspConfigDescriptor = new JspConfigDescriptorImpl();
                    for (TaglibDescriptor taglib : otherJspConfig.getTaglibs()) {
                        if (!this.jspConfigDescriptor.containsTaglib(taglib))
                            this.jspConfigDescriptor.addTagLib(taglib);
                    }
                }
            }
        }
        else {
            // With a jsp-config here, missing taglibs are always added. Property groups are merged
            // only for 2.4 and later: cloned and filtered for a default merge, or added as the
            // other module's own objects otherwise.
            if (otherJspConfig != null) {
                for (TaglibDescriptor taglib : otherJspConfig.getTaglibs()) {
                    if (!this.jspConfigDescriptor.containsTaglib(taglib))
                        this.jspConfigDescriptor.addTagLib(taglib);
                }
                if (isVersion(2, 4)) {
                    for (JspPropertyGroupDescriptor otherGroup : otherJspConfig.getJspPropertyGroups()) {
                        if (mergeDefault) {
                            // if an url-pattern is already defined in this
                            // jsp-config, then don't add it; otherwise, add a clone of it.
                            JspPropertyGroupDescriptorImpl cloned = null;
                            try {
                                cloned = (JspPropertyGroupDescriptorImpl)((JspPropertyGroupDescriptorImpl)otherGroup).clone();
                            } catch (CloneNotSupportedException e1) {
                                e1.printStackTrace();
                                continue;
                            }
                            Iterator<String> itr = cloned.getUrlPatterns().iterator();
                            while (itr.hasNext()) {
                                String urlPattern = itr.next();
                                if (urlPatterns.contains(urlPattern)) {
                                    itr.remove();
                                }
                            }
                            if (cloned.getUrlPatterns().size() != 0) {
                                this.jspConfigDescriptor.addJspPropertyGroup(cloned);
                            }
                        }
                        else {
                            this.jspConfigDescriptor.addJspPropertyGroup(otherGroup);
                        }
                    }
                }
            }
        }

        // Merge security constraints
        for (SecurityConstraint sc : other.getSecurityConstraints()) {
            // All of the other module's constraints are appended; constraints are never compared.
            addSecurityConstraint(sc);
        }

        // Merge login configurations
        LoginConfig otherLc = other.getLoginConfig();
        // With no login config here, the other module's object is taken as it is, even if it is
        // null. A config here that has no auth method takes all four of the other's fields,
        // including ones it had already set.
        if (loginConfig == null) {
            setLoginConfig(otherLc);
        }
        else {
            if (otherLc != null && loginConfig.getAuthMethod() == null) {
                loginConfig.setAuthMethod(otherLc.getAuthMethod());
                loginConfig.setRealmName(otherLc.getRealmName());
                loginConfig.setFormLoginPage(otherLc.getFormLoginPage());
                loginConfig.setFormErrorPage(otherLc.getFormErrorPage());
            }
        }

        // Add security role references
        for (Role role : other.getSecurityRoles()) {
            // Roles are appended without a duplicate check, so a role declared in both descriptors
            // appears twice.
            addSecurityRole(role);
        }

        // JNDI Environment Naming Context (ENC) Object References
        combineJndiEnvRefGroup(other);

        // Message destinations
        for (MessageDestination msgDest : other.getMessageDestinations()) {
            addMessageDestination(msgDest);
        }

        // Add the new locale encoding mappings
        for (Map.Entry<String, String> e : other.localeEncodings.entrySet()) {
            // Only locales new to this module are added, through addLocaleEncodingMapping, so the
            // reverse map is updated as well.
            if (!this.localeEncodings.containsKey(e.getKey())) {
                addLocaleEncodingMapping(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Named env objects new to this module are taken by reference. For a name present in both
     * modules, the other's injection targets are added to this module's object, which keeps its
     * own settings.
     */
    private void combineJndiEnvRefGroup(WebModule other) {

        EnvContext oEnv = other.env;
        for (NamedObject oObj : oEnv.getNamedObjects()) {
            NamedObject obj = this.env.getNamedObject(oObj.getName());
            if (obj == null) {
                this.env.addNamedObject(oObj);
            }
            else {
                for (InjectionInfo inj : oObj.getInjections()) {
                    obj.addInjection(inj);
                }
            }
        }

        // Callbacks of one kind are taken from the other module only when this descriptor declared
        // none of that kind itself, as recorded by preMergeFragments. The flags are computed once
        // before fragments are merged, so entries from several fragments pile up. The CallbackDesc
        // objects are shared, not copied.
        if (!postConstructSpecified) {
            if (other.callbackDefs != null) {
                for (CallbackDesc cb : other.callbackDefs) {
                    if (cb.type == 0) {
                        if (this.callbackDefs == null) {
                            this.callbackDefs = Utils.newList();
                        }
                        this.callbackDefs.add(cb);
                    }
                }
            }
        }

        if (!preDestroySpecified) {
            if (other.callbackDefs != null) {
                for (CallbackDesc cb : other.callbackDefs) {
                    if (cb.type == 1) {
                        if (this.callbackDefs == null) {
                            this.callbackDefs = Utils.newList();
                        }
                        this.callbackDefs.add(cb);
                    }
                }
            }
        }

        combineDatasource(other);
    }

    /**
     * A data source equal to one here, as decided by DataSource equality, fills each null setting
     * of the local one and adds the properties it lacks. Any other data source is added as it is.
     */
    private void combineDatasource(WebModule other) {
        for (DataSource ods : other.datasources) {
            if (this.datasources.contains(ods)) {
                DataSource ds = this.getDataSource(ods.getName());
                if (ds.getClassName() == null)
                    ds.setClassName(ods.getClassName());
                if (ds.getServerName() == null)
                    ds.setServerName(ods.getServerName());
                if (ds.getPortNumber() == null)
                    ds.setPortNumber(ods.getPortNumber());
                if (ds.getDatabaseName() == null)
                    ds.setDatabaseName(ods.getDatabaseName());
                if (ds.getUrl() == null)
                    ds.setUrl(ods.getUrl());
                if (ds.getUser() == null)
                    ds.setUser(ods.getUser());
                if (ds.getPassword() == null)
                    ds.setPassword(ods.getPassword());
                for (Map.Entry<String, String> prop : ods.getProperties().entrySet()) {
                    String name = prop.getKey();
                    String value = prop.getValue();
                    if (!ds.containProperty(name))
                    ds.addProperty(name, value);
                }
                if (ds.getLoginTimeout() == null)
                    ds.setLoginTimeout(ods.getLoginTimeout());
                if (ds.getTransactional() == null)
                    ds.setTransactional(ods.getTransactional());
                if (ds.getIsolationLevel() == null)
                    ds.setIsolationLevel(ods.getIsolationLevel());
                if (ds.getInitialPoolSize() == null)
                    ds.setInitialPoolSize(ods.getInitialPoolSize());
                if (ds.getMaxPoolSize() == null)
                    ds.setMaxPoolSize(ods.getMaxPoolSize());
                if (ds.getMinPoolSize() == null)
                    ds.setMinPoolSize(ods.getMinPoolSize());
                if (ds.getMaxIdleTime() == null)
                    ds.setMaxIdleTime(ods.getMaxIdleTime());
                if (ds.getMaxStatements() == null)
                    ds.setMaxStatements(ods.getMaxStatements());
            }
            else {
                this.addDataSource(ods);
            }
        }
    }

    //- Implementations for methods from J2EEModule ------------------------//

    @Override
    public void postRegister(Boolean registrationDone) {
        // Records the registration result, then registers each servlet and filter model with the
        // same MBean server so they appear together with the module. The flag makes later
        // addServlet and addFilter calls register at once.
        super.postRegister(registrationDone);
        this.registered = registrationDone.booleanValue();
        if (!registered)
            return;
        // Register the nested ServletModel and FilterModel together with this module.
        try {
            MBeanServer mbs = getMBeanServer();
            for (ServletModel servlet: getServletList()) {
                mbs.registerMBean(servlet, null);
            }
            for (FilterModel filter: getFilterList()) {
                mbs.registerMBean(filter, null);
            }
        }
        catch (JMException ex) {
            // ignore it
        }
    }

    /**
     * Resolves to initialize external references for dependency injection
     * and EJB timer module.
     */
    @Override
    public void resolveExternalReferences() {
        // Resolves the env references that can be resolved, then the EJBs of the embedded EJB
        // module, including each singleton session bean's depends-on entries. getEjbList goes
        // through getEJBModule, which creates that module if it does not exist yet.
        for (NamedObject ref: env.getNamedObjects()) {
            if (ref instanceof Resolveable)
                resolveExternalReference((Resolveable)ref);
        }
        for (EJBModel ejb: getEjbList()) {
            if (ejb instanceof Resolveable)
                resolveExternalReference((Resolveable)ejb);
            if (ejb instanceof SessionBeanModel &&
            ((SessionBeanModel)ejb).isSingleton()) {
                for (DependsOnDesc dep : ((SessionBeanModel)ejb).getDependsOnEjbList()) {
                    resolveExternalReference(dep);
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Clearing the flag first keeps models added from now on out of the MBean server. Each
        // unregister failure is ignored on its own, so the remaining models are still
        // unregistered.
        registered = false;
        MBeanServer mbs = getMBeanServer();
        for (ServletModel servlet: getServletList()) {
            try {
                mbs.unregisterMBean(servlet.objectName());
            }
            catch (Exception ex) {
                // ignore it
            }
        }
        for (FilterModel filter: getFilterList()) {
            try {
                mbs.unregisterMBean(filter.objectName());
            }
            catch (Exception ex) {
                // ignore it
            }
        }
    }

    //- Implementation for methods from Service Interface ------------------//

    @Override
    protected void load() throws Exception {
        // The embedded EJB module is loaded and started before the web side, so its beans exist
        // when web components are set up.
        if (this.ejbModule != null) {
            ejbModule.load();
            ejbModule.start();
        }
        
        // Without a WebService instance, nothing happens here beyond the EJB step.
        WebService service = WebService.getInstance();
        if (service != null) {
            if (!service.getWebServiceUtil().appCanStart(getServerContextRoot())) {
                System.err.println(new StringBuffer(getServerContextRoot()).append(" does ").append("not ").append("all").append("owed!"));
                System.exit(1);
            }
    
            // Persistence units are searched in WEB-INF/classes and in every library the loader
            // knows; getEntityManagerFactory asks this loader later.
            persistenceLoader = PersistenceUnitLoader.create(loader, logger);
            persistenceLoader.addPersistenceUnitRoot(new File(moduleFile, "WEB-INF/classes"));
            for (File jar: loader.getJarFiles()) {
                persistenceLoader.addPersistenceUnitRoot(jar);
            }
    
            // System applications go through the web service's admin entry points and all others
            // through the regular module entry points; unload makes the same choice.
            if (app.isSystemApplication())
                service.loadForSystemAdmin(this);
            else
                service.loadWebModule(this);
        }
    }

    /**
     * Runs in the reverse order of load: persistence units close first, then the web side is
     * unloaded, then the EJB module stops and unloads.
     */
    protected void unload() throws Exception {
        if (persistenceLoader != null) {
            persistenceLoader.close();
            persistenceLoader = null;
        }

        WebService service = WebService.getInstance();
        if (service != null) {
            if (app.isSystemApplication())
                service.unloadForSystemAdmin(this);
            else
                service.unloadWebModule(this);
        }
        
        if (this.ejbModule != null) {
            this.ejbModule.stop();
            this.ejbModule.unload();
        }
    }
    
    @Override
    protected void undeploy() throws Exception {
        // After this, getClassLoader returns null, so methods that load classes cannot run
        // anymore.
        if (this.ejbModule != null)
            this.ejbModule.undeploy();
        wsModule = null;
        loader.exit();
        loader = null;
    }

    /**
     * Load servlet needing module.
     *
     * @param file the module file
     * @param ddurl the url of deployment descriptor
     */
    public void load(File file, URL ddurl)
        throws IOException, ScanException, InvalidModuleException {

        // A logger is made from the file path when no constructor set one, as happens with
        // open(File).
        if (logger == null) {
            logger = Logger.getLogger("web." + file.getPath());
        }

        // 如果 WAR 是 jar 则检查是否必须解压，只有当文件被修改时才重新解压
        if (file.isFile()) {
            try {
                // An archive is unpacked into docroot under the module temp directory, and from
                // here on that directory is used instead of the archive. The marker file lets a
                // redeploy of an unchanged archive reuse the earlier extraction.
                File tmpdir = new File(getTempDir(), "docroot");
                if (isModified(file, tmpdir)) {
                    FileUtil.removeDir(tmpdir, true);
                    FileUtil.unpackJarFile(file, tmpdir);
                    this.createModifiedTag(file, tmpdir);
                }
                file = tmpdir;
            }
            catch (IOException ex) {
                throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", file), ex);
            }
        }

        // Created before super.load; initClassLoader later replaces it with a MainResourceLoader.
        URL baseURL = FileUtil.getFileURL(file);
        this.resources = new ResourceLoaderImpl(baseURL);
        this.tagfileManager = new TagFileManager(this);

        if (!file.exists()) {
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", uri));
        }

        // initClassLoader runs after this and reads context parameters, such as the custom loader
        // class and the prefer-WAR switch, so those parameters must be in place by then.
        super.load(file, ddurl);

        initClassLoader();

        // An embedded ejb-jar.xml creates the EJB module, with the loader just built, and feeds it
        // that descriptor.
        URL ejbJarDD = getResource(WAR_EJB_DD);
        if (FileUtil.exists(ejbJarDD)) {
            getEJBModule().loadDeploymentDescriptor(ejbJarDD);
        }

        // discover its nested components and resolve them
        if (!metadataComplete()) {
            // When the caller gave no descriptor URL, the module's standard descriptor is looked
            // up; discovery runs only when a descriptor exists. In strict mode any discovery
            // failure stops the load, otherwise it is logged and loading goes on.
            if (ddurl == null) {
                ddurl = getResource(getModuleType().getModuleDescriptor());
            }
            if (FileUtil.exists(ddurl)) {
                try {
                    discoverModule();
                } catch (Throwable ex) {                       
                    if (VMOptions.strict()) {
                        throw new InvalidModuleException("discoverModule occur Exception", ex);
                    } else {
                        //if not in strict mode, just log the exception
                        logger.error(ex.toString());
                    }
                }
            }

            // Annotation-based dependencies, callbacks, roles, servlet security and multipart
            // settings are resolved after discovery, so components found by the scan are included.
            resolveDeclaredComponents();
            resolveServletsSpecialAnnos();
        }

        // resolve callback method injection
        if (loader != null) {
            // Runs after discovery so that descriptor callbacks reach components added by
            // annotations; it also runs for metadata-complete modules.
            resolveCallbackTargets();
        }

        // Built last, once components and callbacks are known, and skipped when web services are
        // disabled.
        boolean disableWs = VMOptions.isWebServiceDisabled();
        if (!disableWs) {
            this.wsModule = new WebServiceModule(file, WebServiceModuleType.WEB, this);
            ((WebServiceModule) this.wsModule).loadWeb(this);
        }
    }

    /**
     * 检查WEB目录是否与对应的WAR文件一致
     */
    private boolean isModified(File jarFile, File dir) {
        // Returns false only when the marker file holds a non-zero time equal to the archive's
        // last-modified time. A missing, empty or unparsable marker, or a read error, counts as
        // modified. Example: a marker with 12345 and an archive time of 12345 means the extraction
        // is reused.
        File file = null;
        file = new File(dir, ".archive_lastmodified");
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                if(br != null) {
                    long lastModified = Long.valueOf(br.readLine());
                    if(lastModified != 0 && lastModified == jarFile.lastModified())
                        return false;
                }
            } catch (NumberFormatException e) {
                // an unreadable marker counts as modified
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    
    /**
     * 创建对应文件是否被改变的标记文件
     */
    private void createModifiedTag(File jarFile, File dir){
        // Writes the archive's last-modified time as decimal text for isModified to read back.
        // Failures are only printed, and the next load then extracts again.
        File file = new File(dir, ".archive_lastmodified");
        PrintWriter out = null;
        try {
            file.createNewFile();
            out = new PrintWriter(new FileWriter(file));      
            out.print(jarFile.lastModified());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out != null) out.close();
        }
    }

    /**
     * Discovers this web module by scanning classes, annotations and
     * corresponding deployment descriptors.
     */
    public void discoverModule() throws IOException {
        // initClassLoader returns at once when load(File, URL) has already built the loader. A
        // module whose version was never set from a descriptor is treated as 3.0 and as not
        // metadata complete.
        initClassLoader();
        if (majorVersion == 0) {
            // Discover this web module as Servlet 3.0
            majorVersion = 3;
            minorVersion = 0;
            metadataComplete = false;
        }
        if (moduleFile == null) return;

        // Only an unpacked directory is scanned. Fragments must be sorted and merged before the
        // ordered library list is built. Container initializers are looked up in that ordered set,
        // and their detectors must be registered before prepare and search.
        if (moduleFile.isDirectory()) {
            // JSR 315: Web Fragment Processing
            try {
                processFragments();
            } catch (ScanException e) {
                throw new RuntimeException(e);
            }
            // Example: /app/WEB-INF/lib/a.jar is recorded as a.jar, in fragment order.
            for (WebFragmentInfo wfi : fragments) {
                String name = getFileNameInWebInfLib(wfi.getJarFile());
                orderedLibs.add(name);
            }

            // JSR 315: SCI
            processServletContainerInitializers();
            searcher = new WebModuleSearcher(this, moduleFile);
            registerInternalDetectors(searcher);
            registerWebServiceDetector(searcher);
            registerContainerInitializerModuleDetector(searcher);
            searcher.prepare();
            // Searching for various annotations and deployment descriptors
            // will discover new paths or classes and the registered handlers
            // (actions) are called when visiting them
            searcher.search();
            // Runs each internal detector's discover step after the scan, in the order they were
            // registered.
            processInternalDetectors(searcher);
        }
    }

    /**
     * Registers the internal detectors for various annotations.
     */
    private void registerInternalDetectors(WebModuleSearcher searcher) {
        // processInternalDetectors fetches these back by class name, so each of these classes has
        // to be registered here exactly once.
        IWebModuleDetector defaultHandler = new GeneralWebModuleDetector();
        searcher.registerDetector(defaultHandler);
        IWebModuleDetector webCompsDetector = new WebComponentsAnnoDetector();
        searcher.registerDetector(webCompsDetector);
        IWebModuleDetector fensalorHandler = new FensalorExtendAnnotationDetector();
        searcher.registerDetector(fensalorHandler);
        IWebModuleDetector webEjbDetector = new WebEjbDetector();
        searcher.registerDetector(webEjbDetector);
    }

    /**
     * Processes(visits) the classes discovered after scanning the module.
     * 
     * @param searcher the web module searcher
     */
    private void processInternalDetectors(WebModuleSearcher searcher) {
        // The casts depend on registerInternalDetectors having registered these exact types under
        // their class names.
        GeneralWebModuleDetector defaultHandler = (GeneralWebModuleDetector) searcher.getDetector(GeneralWebModuleDetector.class.getName());
        defaultHandler.discover(this);
        WebComponentsAnnoDetector webCompsDetector = (WebComponentsAnnoDetector) searcher.getDetector(WebComponentsAnnoDetector.class.getName());
        webCompsDetector.discover(this);
        FensalorExtendAnnotationDetector fensalorHandler = (FensalorExtendAnnotationDetector) searcher.getDetector(FensalorExtendAnnotationDetector.class.getName());
        fensalorHandler.discover(this);
        WebEjbDetector webEjbDetector = (WebEjbDetector) searcher.getDetector(WebEjbDetector.class.getName());
        webEjbDetector.discover(this);
    }
    

    /**
     * Registers the web service detector for detecting interesting
     * classes of web services.
     * 
     * @param searcher the web module searcher
     */
    private void registerWebServiceDetector(WebModuleSearcher searcher) {
        //if disable web service, skip loading web service module
        boolean disableWs = VMOptions.isWebServiceDisabled();
        if (!disableWs) {
            IWebModuleDetector wsDetector = new WebServiceModuleAnnoDetector();
            searcher.registerDetector(wsDetector);
        }
    }

    /**
     * Registers the SCI detector for SCIs found in this module.
     * 
     * @param searcher the web module searcher
     */
    private void registerContainerInitializerModuleDetector(WebModuleSearcher searcher) {
        // Initializers without a detector take no part in the scan but stay in the set.
        for (ServletContainerInitializerInfo scii : containerInitializers) {
            if (scii.getDetector() != null) {
                searcher.registerDetector(scii.getDetector());
            }
        }
    }

    /**
     * Returns the SCI info set.
     */
    public Set<ServletContainerInitializerInfo> getServletContainerInitializerInfos() {
        return containerInitializers;
    }

    /**
     * Returns the path of the given file relative to the WEB-INF/lib directory.
     */
    static String getFileNameInWebInfLib(File file) {
        // Separators become slashes first so that Windows paths match. Example:
        // C:\app\WEB-INF\lib\x\a.jar gives x/a.jar.
        String webLib = "/WEB-INF/lib/";
        int len = webLib.length();
        String path = file.getPath().replace(File.separatorChar, '/');
        int pos = path.indexOf(webLib);
        return path.substring(pos + len);
    }

    // - JSR 315: Fragment Processing //

    private void processFragments() throws IOException, ScanException {
        // Collecting comes before sorting, because sorting needs every fragment keyed by name, and
        // merging follows the sorted order.
        collectFragments();
        sortFragments();
        mergeFragments();
    }

    /**
     * Reads the web-fragment.xml of every library jar or directory.
     */
    private void collectFragments() throws IOException, ScanException {
        // Counter for generated names, so each library without a <name> gets a distinct key in
        // fragmentMap: _fensalor_no_id_1, _fensalor_no_id_2 and so on in jar order.
        int fragmentNameNum = 1;
        // Every library the loader knows gets an entry, with or without a descriptor. A directory
        // library is read through its file URL and a jar through a jar URL.
        File[] libJars = loader.getJarFiles();
        for (File file : libJars) {
            URL burl = null;
            if (file.isDirectory())
                burl = FileUtil.getFileURL(file);
            else
                burl = FileUtil.getJarURL(file);
            URL url = new URL(burl, WEB_FRAGMENT_ENTRY);
            String fragName = null;
            WebModule fragment = null;
            if (FileUtil.exists(url)) {
                // The fragment is parsed by a separate instance marked as a fragment, so
                // fragment-only elements such as name and ordering are taken and main-descriptor
                // ones are skipped.
                fragment = new WebModule();
                fragment.setFragment(true);
                XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());
                fragment.readXml(in);
                in.close();
                fragName = fragment.getFragmentName();
            }
            if (fragName == null) {
                // libraries without a fragment name get a generated one
                fragName = "_fensalor_no_id_" + fragmentNameNum++;
            }
            // Two libraries with the same name, declared or generated, fail the whole scan, and
            // the message names both locations.
            if (fragmentMap.containsKey(fragName)) {
                WebFragmentInfo otherWfi = findFragmentByName(fragName);
                throw new ScanException("Duplicate fragment name \""
                    + (fragment != null ? fragment.getFragmentName() : "null") + "\" in \"" + file + "\" and \""
                    + otherWfi.getJarFile() + "\".");
            }
            WebFragmentInfo thisWfi = new WebFragmentInfo(fragName, fragment, file);
            fragmentMap.put(fragName, thisWfi);
        }
    }

    /**
     * Orders the collected fragments by absolute or relative ordering.
     */
    private void sortFragments() {
        // othersPos records where fragments not placed by the ordering go; -1 means no position
        // yet.
        int othersPos = -1;
        int allSize = fragmentMap.size();
        // Absolute ordering keeps the listed names in their order and removes them from
        // fragmentMap, so afterwards fragmentMap holds only unlisted fragments. Listed names with
        // no library are ignored. With others listed, the unlisted fragments go where others
        // appeared; without it they are left out, and an empty absolute-ordering leaves no
        // fragments. Example: A, others, B over libraries A, B, C, D gives A, C, D, B.
        if (absoluteOrdering != null) {
            int newSize = 0;
            List<WebFragmentInfo> finalFragments = Utils.newList(allSize);
            for (String item : absoluteOrdering) {
                if (item == null) {
                    // <others/>
                    othersPos = newSize;
                    continue;
                }
                if (fragmentMap.containsKey(item)) {
                    newSize++;
                    WebFragmentInfo wfi = fragmentMap.remove(item);
                    finalFragments.add(wfi);
                }
            }
            if (newSize < allSize && othersPos != -1) {
                finalFragments.addAll(othersPos, fragmentMap.values());
            }
            fragments = new LinkedHashSet<WebFragmentInfo>(finalFragments);
        }
        else {
            // Relative ordering: the fragment graph is sorted topologically, with an extra node
            // standing for others when some fragment refers to it.
            FragmentGraph g = new FragmentGraph(this);
            List<WebFragmentInfo> graphNodes = topoSort(g);
            if (g.othersExists()) {
                Set<WebFragmentInfo> allBeforeOthers = g.getBeforeOthers();
                Set<WebFragmentInfo> allAfterOthers = g.getAfterOthers();
                List<WebFragmentInfo> tempList = Utils.newList();
                // move the fragments ordered before others to the front
                Iterator<WebFragmentInfo> itr = graphNodes.iterator();
                // Fragments in the before-others set that the sort placed ahead of the others node
                // are moved to the very front, keeping their relative order.
                while (itr.hasNext()) {
                    WebFragmentInfo wfi = itr.next();
                    if (wfi == g.others)
                        break;
                    if (allBeforeOthers.contains(wfi)) {
                        itr.remove();
                        tempList.add(wfi);
                    }
                }
                if (!tempList.isEmpty()) {
                    graphNodes.addAll(0, tempList);
                    tempList.clear();
                }
                // move the fragments ordered after others to the end
                boolean metOthers = false;
                // In the same way, from the others node onward, fragments in the after-others set
                // are moved to the end, keeping their relative order.
                Iterator<WebFragmentInfo> itr1 = graphNodes.iterator();
                while (itr1.hasNext()) {
                    WebFragmentInfo wfi = itr1.next();
                    if (!metOthers) {
                        if (wfi != g.others)
                            continue;
                        metOthers = true;
                    }
                    if (allAfterOthers.contains(wfi)) {
                        itr1.remove();
                        tempList.add(wfi);
                    }
                }
                if (!tempList.isEmpty()) {
                    graphNodes.addAll(tempList);
                }
                // The others node is removed once its final index is recorded; fragments the sort
                // did not place go in at that index.
                othersPos = graphNodes.indexOf(g.others);
                graphNodes.remove(othersPos);
            }
            int graphSize = graphNodes.size();
            // Fragments the sort did not return are inserted at the others position, or at the end
            // when there is no others node. Each one goes to the same index, so they end up in
            // reverse map order: missing X then Y at index 2 gives Y, X.
            if (allSize > graphSize) {
                if (othersPos == -1)
                    othersPos = graphSize;
                Set<WebFragmentInfo> tempSet = new HashSet<WebFragmentInfo>(graphNodes);
                for (WebFragmentInfo wfi : fragmentMap.values()) {
                    if (!tempSet.contains(wfi)) {
                        graphNodes.add(othersPos, wfi);
                    }
                }
            }
            fragments = new LinkedHashSet<WebFragmentInfo>(graphNodes);
        }
    }

    private void mergeFragments() {
        // preMergeFragments must run first so that the callback flags reflect this descriptor
        // alone. Fragments are then merged in sorted order, and because existing values win,
        // earlier fragments win conflicts. Libraries without a descriptor have nothing to merge.
        preMergeFragments();
        for (WebFragmentInfo wfi : fragments) {
            if (wfi.getDescriptor() != null) {
                mergeAdditively(wfi.getDescriptor());
            }
        }
    }

    /**
     * Records whether this descriptor already declares post-construct or
     * pre-destroy callbacks.
     */
    private void preMergeFragments() {
        // Stops scanning as soon as both kinds have been seen.
        if (callbackDefs != null) {
            for (CallbackDesc cb : callbackDefs) {
                if (cb.type == 0)
                    postConstructSpecified = true;
                if (cb.type == 1)
                    preDestroySpecified = true;
                if (postConstructSpecified && preDestroySpecified)
                    break;
            }
        }
    }

    /**
     * Sorts the fragment graph topologically, throwing on circular references.
     */
    private List<WebFragmentInfo> topoSort(FragmentGraph g) {
        // The node count includes the others node when there is one. Each round takes a start
        // vertex from the graph, marks it done by setting both degrees to -1, and lowers the
        // in-degree of its downstream fragments.
        int size = fragmentMap.size();
        if (g.othersExists())
            size++;
        List<WebFragmentInfo> sortedList = Utils.newList(size);
        int i = 0;
        while (i < size) {
            WebFragmentInfo nextStart = g.findNextStartVertex();
            if (nextStart != null) {
                sortedList.add(nextStart);
                nextStart.setInDegree(-1);
                nextStart.setOutDegree(-1);
                for (WebFragmentInfo wfi : nextStart.getDownstream()) {
                    wfi.decreaseInDegree();
                }
                i++;
                continue;
            }
            // no start vertex left: strip end vertices, whatever remains is circular
            for (int j = 0; j < size; j++) {
                // When no start vertex is left, end vertices are stripped one at a time and their
                // upstream out-degrees lowered. If none can be found while stripping, the
                // fragments that still have outgoing edges are listed and the sort fails. If
                // stripping completes, the partial list is returned and sortFragments inserts the
                // remaining fragments.
                WebFragmentInfo nextEnd = g.findNextEndVertex();
                if (nextEnd == null) {
                    String errorMsg = "";
                    for (WebFragmentInfo wfi : fragmentMap.values()) {
                        if (wfi.getOutDegree() > 0)
                            errorMsg = errorMsg + "\n\t" + wfi.getName();
                    }
                    if (g.othersExists() && g.others.getOutDegree() > 0)
                        errorMsg = errorMsg + "\n\tothers";
                    throw new IllegalStateException(sm.get("WEB_FRAGMENT_CIRCULAR_REFERENCES", errorMsg));
                }
                nextEnd.setInDegree(-1);
                nextEnd.setOutDegree(-1);
                for (WebFragmentInfo wfi : nextEnd.getUpstream()) {
                    wfi.decreaseOutDegree();
                }
            }
            break;
        }
        return sortedList;
    }

    WebFragmentInfo findFragmentByName(String name) {
        return fragmentMap.get(name);
    }

    Map<String, WebFragmentInfo> getFragmentMap() {
        return fragmentMap;
    }

    LinkedHashSet<WebFragmentInfo> getFragments() {
        return fragments;
    }

    public List<String> getOrderedLibs() {
        return orderedLibs;
    }

    /**
     * Looks up the ServletContainerInitializer services in WEB-INF/classes
     * and the ordered fragments, and instantiates them with the module loader.
     */
    private void processServletContainerInitializers() {
        // The lookup loader sees only WEB-INF/classes and the ordered fragment libraries, with the
        // module loader's parent above them, so libraries left out by absolute ordering contribute
        // no initializers.
        Set<URL> urlSet = new LinkedHashSet<URL>();
        File classesDir = new File(moduleFile, "WEB-INF/classes");
        urlSet.add(FileUtil.getFileURL(classesDir));
        for (WebFragmentInfo wfi : fragments) {
            File file = wfi.getJarFile();
            URL url = null;
            if (file.isDirectory())
                url = FileUtil.getFileURL(file);
            else
                url = FileUtil.getJarURL(file);
            urlSet.add(url);
        }
        URL[] urls = new URL[0];
        ClassLoader cl = new URLClassLoader(urlSet.toArray(urls), loader.getParent());
        ServiceLoader<ServletContainerInitializer> serviceLoader =
            ServiceLoader.load(ServletContainerInitializer.class, cl);
        for (ServletContainerInitializer sci : serviceLoader) {
            try {
                // Each service class found is loaded again by name through the module loader and
                // built with its no-argument constructor, so the instance kept belongs to the
                // module loader rather than the lookup loader. Any failure is logged and that
                // initializer is skipped.
                Class<?> c = Class.forName(sci.getClass().getName(), true, loader);
                ServletContainerInitializer newSci = (ServletContainerInitializer) c.newInstance();
                ServletContainerInitializerInfo scii = new ServletContainerInitializerInfo(newSci);
                containerInitializers.add(scii);
            }
            catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    // - Tag library discovery //

    public void loadImplicitTaglibs() {
        // Library directories are searched recursively under their META-INF directory, and jars
        // for entries under META-INF/ that end in .tld. An IOException skips that library.
        for (File file : loader.getJarFiles()) {
            JarFile jar = null;
            try {
                if (file.isDirectory()) {
                    File baseDir = new File(file, "META-INF");
                    loadUnpackedTLDs(baseDir);
                }
                else {
                    URL jarURL = FileUtil.getJarURL(file);
                    jar = new JarFile(file);
                    loadPackagedTLDs(jarURL, jar);
                }
            }
            catch (IOException ex) {
                // ignore it
            }
            finally {
                if (jar != null) {
                    try {
                        jar.close();
                    }
                    catch (Exception ex) {
                        // ignore it
                    }
                }
            }
        }

        // Scans WEB-INF for TLDs, skipping classes, lib and tags, and also the directory named by
        // the fensalor.tld.notload.path context parameter.
        String notloaddir = getInitParameter("fensalor.tld.notload.path");
        // The skip value is compared with whole resource paths such as /WEB-INF/foo/, and only at
        // this top level; deeper directories are searched by loadTLDs without that check.
        Set<String> paths = getResourcePaths("/WEB-INF/");
        if (paths != null) {
            try {
                for (String path : paths) {
                    if (path.equals("/WEB-INF/classes/") || path.equals("/WEB-INF/lib/")
                        || path.equals("/WEB-INF/tags/"))
                        continue;
                    if (path.endsWith(".tld")) {
                        loadTLD(getResource(path));
                    }
                    else if (path.endsWith("/") && !path.equals(notloaddir)) {
                        loadTLDs(path);
                    }
                }
            }
            catch (MalformedURLException ex) {
                // ignore it
            }
        }
    }

    /**
     * Searches every jar in the server home's lib and lib/ext directories; a directory that cannot
     * be listed is skipped.
     */
    public void loadStandardTaglibs() {
        File libdir = Config.getFileFromHome("lib");
        loadTaglibs(libdir);
        File extdir = Config.getFileFromHome("lib/ext");
        loadTaglibs(extdir);
    }

    private void loadTaglibs(File libdir) {
        File[] libfiles = libdir.listFiles();
        if (libfiles == null)
            return;
        for (File file : libfiles) {
            JarFile jar = null;
            try {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    URL jarURL = FileUtil.getJarURL(file);
                    jar = new JarFile(file);
                    loadPackagedTLDs(jarURL, jar);
                    jar.close();
                }
            }
            catch (IOException ex) {
                // ignore it
            }
            finally {
                if (jar != null) {
                    try {
                        jar.close();
                    }
                    catch (Exception ex) {
                        // ignore it
                    }
                }
            }
        }
    }

    /**
     * Returns true if any TLD below baseDir was registered or contributed listeners.
     */
    private boolean loadUnpackedTLDs(File baseDir) throws MalformedURLException {
        boolean loaded = false;
        File[] filelist = baseDir.listFiles();
        if (filelist != null) {
            for (File file : filelist) {
                if (file.isDirectory())
                    loaded |= loadUnpackedTLDs(file);
                else if (file.getName().endsWith(".tld"))
                    loaded |= loadTLD(file.toURI().toURL());
            }
        }
        return loaded;
    }

    /**
     * Entry names are resolved against the jar URL, giving a URL into the jar for each TLD under
     * META-INF/.
     */
    private boolean loadPackagedTLDs(URL baseURL, JarFile jar) throws MalformedURLException {
        boolean loaded = false;
        Enumeration<JarEntry> en = jar.entries();
        while (en.hasMoreElements()) {
            JarEntry e = en.nextElement();
            String name = e.getName();
            if (!e.isDirectory() && name.startsWith("META-INF/") && name.endsWith(".tld")) {
                URL url = new URL(baseURL, name);
                loaded |= loadTLD(url);
            }
        }
        return loaded;
    }

    private boolean loadTLDs(String root) throws MalformedURLException {
        boolean loaded = false;
        Set<String> paths = getResourcePaths(root);
        if (paths != null) {
            for (String path : paths) {
                if (path.endsWith(".tld"))
                    loaded |= loadTLD(getResource(path));
                else if (path.endsWith("/"))
                    loaded |= loadTLDs(path);
            }
        }
        return loaded;
    }

    /**
     * Unparsable TLDs are ignored. A TLD whose URI is already mapped in jspConfig is skipped
     * entirely, listeners included, so the first location wins. Otherwise the URI is recorded in
     * both jspConfig and the descriptor, so a later populateJspConfig, which starts with
     * jspConfig.init() and copies descriptor taglibs, still sees it. A TLD without a URI only
     * contributes its listeners.
     */
    private boolean loadTLD(URL url) {
        SimplifiedTagLibraryInfo tld = null;
        try {
            tld = TagLibrary.getSimplifiedTagLibraryInfo(url);
        }
        catch (Exception ex) {
            // ignore it
        }
        if (tld == null)
            return false;

        String uri = tld.getURI();
        if (uri != null && uri.length() != 0) {
            // a taglib already registered for this uri takes precedence
            if (jspConfig.getTagLibLocation(uri) != null)
                return false;
            jspConfig.setTagLibLocation(uri, url.toString());
            if (jspConfigDescriptor == null) {
                jspConfigDescriptor = new JspConfigDescriptorImpl();
            }
            jspConfigDescriptor.addTagLib(new TaglibDescriptorImpl(uri, url.toString()));
            addListenersFromTLD(tld.getListeners());
        }
        else {
            addListenersFromTLD(tld.getListeners());
        }
        return true;
    }

    private void addListenersFromTLD(String[] listeners) {
        // Each listener is added without duplicates. When a loader exists, its class is loaded and
        // discovered for dependencies and callbacks; failures are logged for each listener
        // separately.
        for (String listener : listeners) {
            addListener(listener);
            if (loader != null) {
                try {
                    Class<?> listenerClass = loader.loadClass(listener);
                    discoverClass(listenerClass);
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            }
        }
    }

    public String getDeploymentDescriptorDirName() {
        return "WEB-INF";
    }

    /**
     * Returns a WebModuleSearcher.
     */
    public WebModuleSearcher getWebModuleSearcher() {
        return searcher;
    }

    /**
     * Reads deployment configurations from the given stream.
     */
    public void readModuleConfig(XmlReader in)
    throws IOException, ScanException {
        // The reader is closed even when parsing fails.
        try {
            in.takeStart("fensalor-web-app");
            readConfig(in);
            in.takeEnd("fensalor-web-app");
        }
        finally {
            in.close();
        }
    }

    /**
     * Does post deploy config resolution.
     */
    public void postReadDeployConfig() {
        // finish initializing classloader with context root and version
        if (getClassLoader() != null) {
            // The loader gets the server context root and an id made of the root followed directly
            // by the application version, when one is set. Example: root /shop and version v2 give
            // the id /shopv2.
            String root = getServerContextRoot();
            getClassLoader().setContextRoot(root);
            getClassLoader().setId(root + 
                                   (getApplication().getObjectVersion() !=null?getApplication().getObjectVersion():""));
        }
    }
    
    /**
     * Return true if a new ejb added to the EjbModel.
     */
    public boolean addEjb(EJBModel model) {
        // This and the next two methods delegate to getEJBModule, which creates the embedded EJB
        // module on first use.
        return getEJBModule().addEjb(model);
    }
    
    /**
     * Returns the EJB by the given name, if there is one.
     */
    public EJBModel getEjb(String name) {
        return getEJBModule().getEjb(name);
    }

    /**
     * Returns a list of the ejbs registered.
     */
    public EJBModel[] getEjbList() {
        return getEJBModule().getEjbList();
    }

    //- Other Public Methods -----------------------------------------------//

    public Logger getLogger() {
        return logger;
    }

    public long getStartupTime() {
        return startupTime;
    }

    public void setStartupTime(long suTime) {
        this.startupTime = suTime;
    }

    public long getUpTime() {
        // Milliseconds since the start time; the value only means something after setStartTime.
        return System.currentTimeMillis() - getStartTime();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long stTime) {
        this.startTime = stTime;
    }

    public String getApplicationVersion() {
        return this.getApplication().getObjectVersion();
    }

    public boolean isSip() {
        return isSip;
    }

    public void setIsSip(boolean isSip) {
        this.isSip = isSip;
    }

    public long getPageViews() {
        return pageViews.get();
    }

    public void addPageViews() {
        pageViews.incrementAndGet();
    }

    public long getPageTimes() {
        return pageTimes.get();
    }

    public void addPageTimes(long pageTimes) {
        this.pageTimes.addAndGet(pageTimes);
    }

    public long getAvgTimes() {
        // Integer mean in the units passed to addPageTimes; zero views give 0. Example: 4 views
        // and 1000 in total give 250.
        return getPageViews() == 0 ? 0 : getPageTimes() / getPageViews();
    }

    //- Private Methods (Support the search of annotation and descriptor) ----//

    /**
     * Action for each element in deployment descriptor.
     */
    abstract static class ElementAction {
        /**
         * One subclass per top-level descriptor element. readXml creates one instance per tag in
         * each parse and reuses it for repeated tags, which lets an action keep state such as a
         * seen flag.
         */
        abstract void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException;
    }

    /**
     * Reading context for this class.
     */
    private static final Map<String, Class<? extends ElementAction>> elementTypes = Utils.newMap();

    static {
        // Tags missing from this map are skipped by readXml.
        elementTypes.put("module-name", ModuleNameAction.class);
        elementTypes.put("description", DescriptionAction.class);
        elementTypes.put("display-name", DisplayNameAction.class);
        elementTypes.put("distributable", DistributableAction.class);
        elementTypes.put("context-param", ContextParamAction.class);
        elementTypes.put("filter", FilterAction.class);
        elementTypes.put("filter-mapping", FilterMappingAction.class);
        elementTypes.put("listener", ListenerAction.class);
        elementTypes.put("servlet", ServletAction.class);
        elementTypes.put("servlet-mapping", ServletMappingAction.class);
        elementTypes.put("session-config", SessionConfigAction.class);
        elementTypes.put("mime-mapping", MimeMappingAction.class);
        elementTypes.put("welcome-file-list", WelcomeFileAction.class);
        elementTypes.put("error-page", ErrorPageAction.class);
        elementTypes.put("taglib", TaglibAction.class);
        elementTypes.put("jsp-config", JspConfigAction.class);
        elementTypes.put("security-constraint", SecurityConstraintAction.class);
        elementTypes.put("login-config", LoginConfigAction.class);
        elementTypes.put("security-role", SecurityRoleAction.class);

        elementTypes.put("env-entry", EnvEntryAction.class);
        elementTypes.put("ejb-ref", EjbRefAction.class);
        elementTypes.put("ejb-local-ref", EjbLocalRefAction.class);
        elementTypes.put("service-ref", ServiceRefAction.class);
        elementTypes.put("resource-ref", ResourceRefAction.class);
        elementTypes.put("resource-env-ref", ResourceEnvRefAction.class);
        elementTypes.put("message-destination-ref", MessageDestinationRefAction.class);
        elementTypes.put("message-destination", MessageDestinationAction.class);
        elementTypes.put("persistence-context-ref", PersistenceContextRefAction.class);
        elementTypes.put("persistence-unit-ref", PersistenceUnitRefAction.class);
        elementTypes.put("post-construct", PostConstructAction.class);
        elementTypes.put("pre-destroy", PreDestroyAction.class);
        elementTypes.put("data-source", DataSourceAction.class);

        elementTypes.put("locale-encoding-mapping-list", LocaleEncodingMappingAction.class); 

        elementTypes.put("name", NameAction.class);
        elementTypes.put("absolute-ordering", AbsoluteOrderingAction.class);
        elementTypes.put("ordering", OrderingAction.class);
    }

    /**
     * Reads deployment descriptor for this module.
     */
    public void readXml(XmlReader in)
        throws IOException, ScanException {
        // Actions are cached per call, so the seen flags in SessionConfigAction and
        // JspConfigAction start fresh for each descriptor read.
        Map<String, ElementAction> actions = Utils.newMap();
        if (isFragment) {
            in.takeStart("web-fragment");
        }
        else {
            in.takeStart("web-app");
        }
        // The version must be known before any element is read, because several actions branch on
        // isVersion.
        readVersionInfo(in);
        // Version 2.5 and later need annotation support on the platform and honor
        // metadata-complete. Older descriptors are treated as complete, so no annotation scan
        // happens for them.
        if (isVersion(2, 5)) {
            if (!Utils.isAnnotationSupported) {
                throw new ScanException("Servlet 2.5 is not supported under current platform.", in.getLocator());
            }
            String full = in.peekAttribute("metadata-complete");
            metadataComplete = (full != null && full.equalsIgnoreCase("true"));
        }
        else {
            metadataComplete = true;
        }
        while(!in.atEnd()) {
            String tag = in.peekStart();
            ElementAction action = actions.get(tag);
            if (action == null) {
                Class<? extends ElementAction> actionClass = elementTypes.get(tag);
                if (actionClass == null) {
                    in.skipBranch();
                    continue;
                }
                try {
                    // Every action class has a no-argument constructor, so creating an instance is
                    // not expected to fail.
                    action = (ElementAction) actionClass.newInstance();
                }
                catch (Exception ex) {
                    throw new AssertionError();
                }
                actions.put(tag, action);
            }
            action.readXml(this, in);
        }
        if (isFragment) {
            in.takeEnd("web-fragment");
        }
        else {
            in.takeEnd("web-app");
        }
    }

    /**
     * Resolves fields, constructors and methods with injectable annotations. 
     */
    private void resolveDeclaredComponents() {
        // Skipped for metadata-complete modules or when there is no loader; otherwise every
        // servlet, filter and listener class has its dependencies and callbacks discovered.
        if (metadataComplete || loader == null) {
            return;
        }
        for (Class<?> compClass : getComponentClasses()) {
            Class<?> cls = compClass;
            discoverClass(cls);
        }
    }   

    /**
     * Resolve the special annotations for servlet.
     */
    private void resolveServletsSpecialAnnos() {
        if (metadataComplete || loader == null) {
            return;
        }
        // Servlets without a class, such as jsp-file servlets, are skipped, and a class that fails
        // to load is logged for that servlet only.
        for (ServletModel servlet : servlets.values()) {
            String servletClassName = servlet.getServletClass();
            if (servletClassName == null)
                continue;
            Class<?> servletClass;
            try {
                servletClass = loader.loadClass(servlet.getServletClass());
            }
            catch (ClassNotFoundException e) {
                logger.warning("Error load servlet class " + servlet.getServletClass(), e);
                continue;
            }
            resolveServletSpecialAnnos(servlet, servletClass);
        }
    }

    public void resolveServletSpecialAnnos(ServletModel servlet, Class<?> servletClass) {    
        // Runs in this order: declared roles first, then run-as and @ServletSecurity, then
        // multipart config.
        discoverSecurityRoles(servletClass);
        discoverServletSecurity(servlet, servletClass);
        discoverMultipartConfig(servlet, servletClass);
    }

    //- Other Private Methods ----------------------------------------------//

    private void initClassLoader() throws IOException {
        // The class loader is made only once. A custom class named by
        // fensalor.SERVLET_CLASSLOADER_CLASS must extend ServletClassLoader. Inside an application
        // it must also have a ClassLoader constructor, which gets the application loader as
        // parent.
        if (this.loader != null)
            return;

        // Create a classloader to load servlets, classes and resources;
        // a custom loader class may be given as context parameter.
        String loaderClass = getInitParameter(SERVLET_CLASSLOADER_CLASS);

        // A custom class is loaded with Class.forName, which uses this class's own defining
        // loader, not the application's. Every failure (class not found, wrong type, missing
        // constructor, instantiation error) becomes an IllegalArgumentException that names the
        // class.
        if (loaderClass != null && loaderClass.length() > 0) {
            Class<?> clazz = null;
            try {
                clazz = Class.forName(loaderClass);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("web.xml: SERVLET_CLASSLOADER_CLASS '" + loaderClass + "' not found ", e);
            }

            if (!ServletClassLoader.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException("web.xml: SERVLET_CLASSLOADER_CLASS '" + loaderClass +
                "' must extends com.fensalor.web.container.ServletClassLoader !");
            }

            if (app != null) {
                Constructor<ServletClassLoader> constructor = null;
                try {
                    constructor = (Constructor<ServletClassLoader>) clazz.getConstructor(ClassLoader.class);
                }
                catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException("web.xml: SERVLET_CLASSLOADER_CLASS '" + loaderClass + "' has NO constructor(ClassLoader) !");
                }
                try {
                    loader = constructor.newInstance(app.getClassLoader());
                }
                catch (Exception e) {
                    throw new IllegalArgumentException("web.xml: SERVLET_CLASSLOADER_CLASS '" + loaderClass + "' instantiation error !");
                }
            }
            else {
                try {
                    loader = (ServletClassLoader) clazz.newInstance();
                }
                catch (Exception e) {
                    throw new IllegalArgumentException("web.xml: SERVLET_CLASSLOADER_CLASS '" + loaderClass + "' instantiation error !");
                }
            }

        }
        else if (app != null) {
            // Without a custom class, a SIP module gets the SIP resource class loader as parent,
            // any other module inside an application gets the application loader, and a standalone
            // module uses the no-argument constructor.
            if (isSip()) {
                loader = new ServletClassLoader(SipResourceLoader.getClassLoader());
            }
            else {
                loader = new ServletClassLoader(app.getClassLoader());
            }
        }
        else {
            loader = new ServletClassLoader();
        }
        // init binds the new loader to this module and its base URL before the settings below are
        // applied to it.
        loader.init(this, baseURL);

        // whether the web container should prefer classes from the WAR
        // over those of the server parent classloader
        boolean preferWar = VMOptions.preferWar();
        // A context parameter fensalor.prefer.war.classes overrides the server-wide prefer-WAR
        // option.
        String preferWarValue = getInitParameter("fensalor.prefer.war.classes");
        // Example: a server option of true with the parameter set to false gives false; without
        // the parameter, the server option is kept.
        if (preferWarValue != null)
            preferWar = Boolean.parseBoolean(preferWarValue);

        loader.setPreferWar(preferWar);
        
        // Only modules inside an EAR read the manifest class path, and any failure there is
        // ignored.
        if (app != null && app.getModuleType() == ModuleType.EAR) {
            try {
                loadCPFromManifest(this.moduleFile, loader);
            } catch(Throwable ignore) {
            }
        }
        // Replaces the ResourceLoaderImpl set in load(File, URL); getResourceEx and the related
        // methods use it while no container is attached.
        resources = new MainResourceLoader(this, baseURL);
    }

    private void extendServletMapping() {
        String symbol = getInitParameter("special.symbol.suffix");
        if (symbol != null && symbol.length() > 0) {
            ServletMapping[] extMapping = new ServletMapping[this.servletMappings.length];
            for (int i = 0, n = this.servletMappings.length; i < n; i++) {
                ServletMapping m = this.servletMappings[i];
                String servletName = m.getServletName();
                String urlPattern = m.getUrlPattern() + symbol;
                extMapping[i] = new ServletMapping(servletName, urlPattern);
            }
            ServletMapping[] full = new ServletMapping[this.servletMappings.length + extMapping.length];
            System.arraycopy(this.servletMappings, 0, full, 0, this.servletMappings.length);
            System.arraycopy(extMapping, 0, full, this.servletMappings.length, extMapping.length);
            this.servletMappings = full;
        }
    }

    private void readVersionInfo(XmlReader in) {
        // The version attribute comes first. Example: version 3.0 gives 3.0, while a value without
        // a dot, or with non-numeric parts, falls back to 2.4.
        String version = in.peekAttribute("version");
        if (version != null) {
            int pos = version.indexOf('.');
            if (pos > 0) {
                try {
                    this.majorVersion = Integer.parseInt(version.substring(0, pos));
                    this.minorVersion = Integer.parseInt(version.substring(pos + 1));
                    return;
                }
                catch (NumberFormatException ex) {
                    // fall back to the default version
                }
            }
            majorVersion = 2;
            minorVersion = 4;
            return;
        }

        // Without a version attribute, the J2EE namespace means 2.4 and any other namespace means
        // 2.5.
        String xmlns = in.peekAttribute("xmlns");
        if (xmlns != null) {
            if (xmlns.equals("http://java.sun.com/xml/ns/j2ee")) {
                majorVersion = 2;
                minorVersion = 4;
            }
            else {
                majorVersion = 2;
                minorVersion = 5;
            }
            return;
        }

        // Without a namespace either, the doctype decides: the 2.2 public id means 2.2, any other
        // doctype means 2.3, and no doctype means 2.4.
        Doctype doctype = in.getDoctype();
        if (doctype == null) {
            majorVersion = 2;
            minorVersion = 4;
        }
        else if ("-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN".equals(doctype.getPublicID())) {
            majorVersion = 2;
            minorVersion = 2;
        }
        else {
            majorVersion = 2;
            minorVersion = 3;
        }
    }

    /**
     * Reads the web module configuration.
     */
    @Override
    public void readConfig(XmlReader in)
        throws IOException, ScanException {
        // Reads the deployment configuration in a fixed order: an optional context-root, the env
        // settings, then message destinations, service references and web service descriptions.
        // Message destinations and service references must already be declared in the descriptor,
        // otherwise a ScanException stops the read.
        in.takeStart("web");
        String context = in.peekLeaf("context-root");
        if(context != null) this.contextRoot = context;
        //get env resource ref
        env.readConfig(in);
        
        while( in.atStart("message-destination") ) {
            in.takeStart("message-destination");
            String name = in.takeLeaf("message-destination-name");
            String jndiName = in.takeLeaf("jndi-name");
            MessageDestination dest = getMessageDestination(name);
            if (dest == null) {
                throw new ScanException("Undefined message destination: " + name, in.getLocator());
            }
            dest.setJndiName(jndiName);
            in.takeEnd("message-destination");
        }

        while (in.atStart("service-ref")) {
            in.takeStart("service-ref");
            String ref_name = in.takeLeaf("service-ref-name");
            ServiceRef ref = env.getNamedObject(ref_name, ServiceRef.class);
            if( ref == null ) {
                throw new ScanException("Undefined service reference: " + ref_name, in.getLocator());
            }
            ref.readConfig(in);
            in.takeEnd("service-ref");
        }

        while (in.atStart("webservice-description")) {
            in.takeStart("webservice-description");
            String srvDescName = in.takeLeaf("webservice-description-name");
            String wsdlPublicLocation = in.takeLeaf("wsdl-publish-location");
            // A description without a publish location is not recorded, so getWSDLPublishLocation
            // returns null for it.
            if (wsdlPublicLocation != null) {
                this.serviceDescs.put(srvDescName, wsdlPublicLocation);
            }
            in.takeEnd("webservice-description");
        }
        
        in.takeEnd("web");
    }
    
    public void writeConfig(XmlWriter out)
        throws IOException {
        // Writes the context root, when one is set, and the env settings.
        out.writeStartTag("web");
        if (contextRoot != null)
            out.writeTaggedText("context-root", contextRoot);

        //write ref info
        env.writeConfig(out);
        out.writeEndTag("web");   
    }

    //- Sub classes for parsing deployment descriptor ------------------------//
    // - Action Classes for parsing descriptors //

    static final class ModuleNameAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Only the main descriptor names the module; a module-name inside a fragment is
            // skipped.
            if(web.isFragment()) {
                in.skipBranch();
            }
            else {
                web.setModuleName(in.takeLeaf("module-name"));
            }
        }
    }

    static final class DescriptionAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            web.setDescription(in.takeLeaf("description"));
        }
    }

    static final class DisplayNameAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            web.setDisplayName(in.takeLeaf("display-name"));
        }
    }

    static final class DistributableAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // The element must be empty; finding it is enough to mark the module distributable.
            in.takeEmpty("distributable");
            web.setDistributable(true);
        }
    }

    static final class ContextParamAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("context-param");
            Descriptor.skipDescription(in);
            // Name and value are trimmed, and a repeated name replaces the earlier value.
            String name = in.takeLeaf("param-name").trim();
            String value = in.takeLeaf("param-value", 2).trim();
            web.addInitParameter(name, value);
            Descriptor.skipDescription(in);
            in.takeEnd("context-param");
        }
    }

    static final class FilterAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            FilterModel filter = new FilterModel(web);
            in.takeStart("filter");
            // 2.4: description(*), display-name(*), icon(*),
            // 2.3: icon*, display-name*, description*,
            if (web.isVersion(2, 4)) {
                // From 2.4 the description group comes before the name; in 2.3 icon comes first,
                // and display-name and description follow the name.
                Descriptor desc = Descriptor.readDescriptionGroup(in);
                filter.setDescription(desc.getDescription());
                filter.setDisplayName(desc.getDisplayName());
                filter.setName(in.takeLeaf("filter-name"));
            }
            else {
                if (in.atStart("icon"))
                    in.skipBranch();
                filter.setName(in.takeLeaf("filter-name"));
                if (in.atStart("display-name"))
                    filter.setDisplayName(in.takeLeaf("display-name"));
                if (in.atStart("description"))
                    filter.setDescription(in.takeLeaf("description"));
            }
            // 2.4: filter-name, filter-class, async-supported?, (init-param)*
            if (in.atStart("filter-class"))
                filter.setFilterClass(in.takeLeaf("filter-class"));
            if (in.atStart("async-supported"))
                filter.setAsyncSupported(in.takeBoolean("async-supported"));
            // Trimmed like context parameters; repeated names reach addInitParameter in document
            // order.
            while (in.atStart("init-param")) {
                in.takeStart("init-param");
                Descriptor.skipDescription(in);
                String name = in.takeLeaf("param-name").trim();
                String value = in.takeLeaf("param-value", 2).trim();
                filter.addInitParameter(name, value);
                Descriptor.skipDescription(in);
                in.takeEnd("init-param");
            }
            in.takeEnd("filter");
            // Added only after the element has been read completely, so a parse error leaves no
            // partial filter behind.
            web.addFilter(filter);
        }
    }

    static final class FilterMappingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            List<String> patterns = Utils.newList();
            List<String> names = Utils.newList();
            String filterName;
            in.takeStart("filter-mapping");
            filterName = in.takeLeaf("filter-name");
            // The 2.5 specification allows multiple url-pattern or servlet-name
            // elements in any combination.
            do {
                // Before 2.5 the loop runs once, so only one url-pattern or servlet-name is
                // accepted; from 2.5 on, any mix of them can repeat.
                if (in.atStart("url-pattern")) {
                    String urlp = in.takeLeaf("url-pattern", 2);
                    WebModule.validateUrlPattern(urlp);
                    patterns.add(urlp);
                }
                else if (in.atStart("servlet-name")) {
                    names.add(in.takeLeaf("servlet-name"));
                }
                else {
                    throw new ScanException("url-pattern or servlet-name tag expected", in.getLocator());
                }
            }
            while (web.isVersion(2, 5) && (in.atStart("url-pattern") || in.atStart("servlet-name")));

            // Dispatcher values are ORed into a bit mask: FORWARD 1, REQUEST 2, INCLUDE 4, ERROR
            // 8, ASYNC 16. Example: REQUEST plus FORWARD gives 3, and no dispatcher element gives
            // 0.
            int dispatcher = 0;
            while (in.atStart("dispatcher")) {
                String value = in.takeLeaf("dispatcher");
                if (value.equals("FORWARD"))
                    dispatcher |= 1;
                else if (value.equals("REQUEST"))
                    dispatcher |= 2;
                else if (value.equals("INCLUDE"))
                    dispatcher |= 4;
                else if (value.equals("ERROR"))
                    dispatcher |= 8;
                else if (value.equals("ASYNC"))
                    dispatcher |= 0x10;
                else
                    throw new ScanException("Unrecognized dispatcher value, must be one of FORWARD, " +
                        "REQUEST, INCLUDE, or ERROR.", in.getLocator());
            }
            // In the event that more than one of each mapping (url-pattern or
            // servlet-name) with the same filter name, we will create multiple
            // FilterMapping objects.
            for (String pattern : patterns) {
                // All pattern mappings are added before all servlet-name mappings, whatever their
                // order inside the element.
                FilterMapping mapping = new FilterMapping();
                mapping.setFilterName(filterName);
                mapping.setUrlPattern(pattern);
                mapping.setDispatcher(dispatcher);
                web.addFilterMapping(mapping);
            }
            for (String name : names) {
                FilterMapping mapping = new FilterMapping();
                mapping.setFilterName(filterName);
                mapping.setServletName(name);
                mapping.setDispatcher(dispatcher);
                web.addFilterMapping(mapping);
            }
            in.takeEnd("filter-mapping");
        }
    }

    static final class ListenerAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // 2.4: description?, display-name?, icon?, listener-class
            // 2.3: icon?, display-name?, description?, listener-class
            in.takeStart("listener");
            // The description group is skipped; only the class name is kept, and addListener drops
            // duplicates.
            Descriptor.skipDesciptionGroup(in);
            web.addListener(in.takeLeaf("listener-class"));
            in.takeEnd("listener");
        }
    }

    static final class ServletAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            ServletModel servlet = new ServletModel(web);
            in.takeStart("servlet");
            // 2.4: description?, display-name?, icon?,
            // 2.3: icon?, display-name?, description?,
            if (web.isVersion(2, 4)) {
                // Same header order rules as FilterAction: from 2.4 the description group comes
                // first, while 2.3 puts icon first and names the servlet before its display-name
                // and description.
                Descriptor desc = Descriptor.readDescriptionGroup(in);
                servlet.setDescription(desc.getDescription());
                servlet.setDisplayName(desc.getDisplayName());
                servlet.setName(in.takeLeaf("servlet-name"));
            }
            else {
                if (in.atStart("icon"))
                    in.skipBranch();
                servlet.setName(in.takeLeaf("servlet-name"));
                if (in.atStart("display-name"))
                    servlet.setDisplayName(in.takeLeaf("display-name"));
                if (in.atStart("description"))
                    servlet.setDescription(in.takeLeaf("description"));
            }
            // 2.4: servlet-name, (servlet-class | jsp-file), init-param*,
            //      load-on-startup?, run-as?, security-role-ref?
            // 3.0: 2.4, enabled?, async-supported?, multipart-config?
            // 2.3: servlet-name, (servlet-class | jsp-file), jsp-file?,
            //      load-on-startup?, init-param*, security-role-ref?
            if (in.atStart("servlet-class")) {
                servlet.setServletClass(in.takeLeaf("servlet-class"));
            }
            else if (in.atStart("jsp-file")) {
                // A jsp-file gets a leading slash, so a.jsp becomes /a.jsp.
                String jspFile = in.takeLeaf("jsp-file");
                if (!jspFile.startsWith("/")) {
                    jspFile = "/" + jspFile;
                }
                servlet.setJspFile(jspFile);
            }
            else {
                throw new ScanException("servlet-class or jsp-file expected", in.getLocator());
            }

            while (in.atStart("init-param")) {
                in.takeStart("init-param");
                Descriptor.skipDescription(in);
                String name = in.takeLeaf("param-name").trim();
                String value = in.takeLeaf("param-value").trim();
                servlet.addInitParameter(name, value);
                Descriptor.skipDescription(in);
                in.takeEnd("init-param");
            }

            if (in.atStart("load-on-startup")) {
                // In strict mode an empty or unparsable load-on-startup becomes 0 instead of
                // failing the parse.
                if(VMOptions.strict()) {
                    //use strict mode to support <load-on-startup/> in web.xml
                    int los = 0;
                    try {
                        los = in.takeInt("load-on-startup");
                    } catch(ScanException ex) {
                        los = 0;
                    }
                    servlet.setLoadOnStartup(los);                
                } else {
                    servlet.setLoadOnStartup(in.takeInt("load-on-startup"));
                }
            }
            
            // enabled and async-supported are read only for 3.0 and later descriptors.
            if(web.isVersion(3, 0)) {
                if (in.atStart("enabled"))
                    servlet.setEnabled(in.takeBoolean("enabled"));
                if (in.atStart("async-supported"))
                    servlet.setAsyncSupported(in.takeBoolean("async-supported"));
            }

            if (in.atStart("run-as")) {
                in.takeStart("run-as");
                Descriptor.skipDescription(in);
                servlet.setRunAsRole(in.takeLeaf("role-name"));
                in.takeEnd("run-as");
            }
            // Each role reference maps a role name used in code to a declared role through
            // setRoleLink.
            while (in.atStart("security-role-ref")) {
                in.takeStart("security-role-ref");
                Descriptor.skipDescription(in);
                String name = in.takeLeaf("role-name");
                String link = in.takeLeaf("role-link");
                in.takeEnd("security-role-ref");
                servlet.setRoleLink(name, link);
            }
            if (web.isVersion(3, 0)) {
                // Location is optional, and absent size fields stay null so that mergeAdditively
                // and discoverMultipartConfig can fill them in later.
                if (in.atStart("multipart-config")) {
                    MultipartConfig multipart = new MultipartConfig();
                    in.takeStart("multipart-config");

                    String loc = in.peekLeaf("location");
                    multipart.setLocation(loc);

                    if (in.atStart("max-file-size"))
                        multipart.setMaxFileSize(in.takeLong("max-file-size"));
                    
                    if (in.atStart("max-request-size"))
                        multipart.setMaxRequestSize(in.takeLong("max-request-size"));
                 
                    if (in.atStart("file-size-threshold"))
                        multipart.setFileSizeThreshold(in.takeInt("file-size-threshold"));

                    in.takeEnd("multipart-config");
                    servlet.setMultipartConfig(multipart);
                }
            }
            in.takeEnd("servlet");
            // Added only after the whole element has been read, so a parse error leaves no partial
            // servlet behind.
            web.addServlet(servlet);
        }
    }

    static final class ServletMappingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            String name;
            String urlp;
            in.takeStart("servlet-mapping");
            name = in.takeLeaf("servlet-name");
            // At least one url-pattern is required, and each pattern becomes its own mapping
            // whatever the version.
            do {
                urlp = in.takeLeaf("url-pattern", 2);
                WebModule.validateUrlPattern(urlp);
                web.addServletMapping(name, urlp);
            }
            while(in.atStart("url-pattern"));
            in.takeEnd("servlet-mapping");
        }
    }

    static final class SessionConfigAction extends ElementAction {
        private boolean present = false;
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // A second session-config in the same descriptor is an error. The flag lives in this
            // action instance, which readXml reuses for the whole parse.
            if (present) {
                throw new ScanException("Multiple session-config element exist in the deployment descriptor", in.getLocator());
            }
            present = true;
            in.takeStart("session-config");
            // session-timeout?
            if (in.atStart("session-timeout"))
                web.sessionConfig.setSessionTimeout(in.takeInt("session-timeout"));
            // cookie-config?, tracking-mode*
            if (in.atStart("cookie-config")) {
                // Values go into the module's existing cookie config object, not into a new one.
                CookieConfig cookieConfig = web.sessionConfig.getCookieConfig();
                in.takeStart("cookie-config");
                // name?, domain?, path?, comment?, http-only?, secure?, max-age?
                cookieConfig.setName(in.peekLeaf("name"));
                cookieConfig.setDomain(in.peekLeaf("domain"));
                cookieConfig.setPath(in.peekLeaf("path"));
                cookieConfig.setComment(in.peekLeaf("comment"));
                if (in.atStart("http-only"))
                    cookieConfig.setHttpOnly(in.takeBoolean("http-only"));
                if (in.atStart("secure"))
                    cookieConfig.setSecure(in.takeBoolean("secure"));
                if (in.atStart("max-age"))
                    cookieConfig.setMaxAge(in.takeInt("max-age"));
                in.takeEnd("cookie-config");
            }
            while (in.atStart("tracking-mode")) {
                String mode = in.takeLeaf("tracking-mode");
                // Only COOKIE, URL and SSL are accepted, compared case-sensitively.
                if (!(SessionTrackingMode.COOKIE.name().equals(mode)) &&
                    !(SessionTrackingMode.URL.name().equals(mode)) &&
                    !(SessionTrackingMode.SSL.name().equals(mode))) {
                    throw new ScanException("Unrecognized tracking mode value, must be one of " +
                        SessionTrackingMode.COOKIE.name() + ", " + SessionTrackingMode.URL.name() +
                        ", or " + SessionTrackingMode.SSL.name() + ".", in.getLocator());
                }
                web.sessionConfig.addTrackingMode(SessionTrackingMode.valueOf(mode));
            }
            in.takeEnd("session-config");
        }
    }

    static final class MimeMappingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("mime-mapping");
            String extension = in.takeLeaf("extension");
            String mimeType = in.takeLeaf("mime-type");
            web.addMimeType(extension, mimeType);
            in.takeEnd("mime-mapping");
        }
    }

    static final class WelcomeFileAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("welcome-file-list");
            while (in.atStart("welcome-file")) {
                web.addWelcomeFile(in.takeLeaf("welcome-file"));
            }
            in.takeEnd("welcome-file-list");
        }
    }

    static final class ErrorPageAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            ErrorPage errorPage = new ErrorPage();
            in.takeStart("error-page");
            // error-code | exception-type	location
            if (in.atStart("error-code"))
                errorPage.setErrorCode(in.takeInt("error-code"));
            else if (in.atStart("exception-type"))
                errorPage.setExceptionType(in.takeLeaf("exception-type"));
            else
                throw new ScanException("error-code or exception-type tag expected", in.getLocator());
            // A location is required after either the error code or the exception type.
            errorPage.setLocation(in.takeLeaf("location"));
            in.takeEnd("error-page");
            web.addErrorPage(errorPage);
        }
    }

    static final class TaglibAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
        throws IOException, ScanException {
            // A top-level taglib (2.3 style) goes straight into the descriptor, which is created
            // if needed. A later jsp-config element replaces the whole descriptor, these entries
            // included.
            if (web.jspConfigDescriptor == null) {
                web.jspConfigDescriptor = new JspConfigDescriptorImpl();
            }
            in.takeStart("taglib");
            String uri = in.takeLeaf("taglib-uri");
            String loc = in.takeLeaf("taglib-location");
            web.jspConfigDescriptor.addTagLib(new TaglibDescriptorImpl(uri, loc));
            in.takeEnd("taglib");
        }
    }

    static final class JspConfigAction extends ElementAction {
        private boolean present = false;
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // A second jsp-config in the same descriptor is an error, checked the same way as
            // session-config.
            if (present) {
                throw new ScanException("Multiple jsp-config element exist in the deployment descriptor", in.getLocator());
            }
            present = true;
            JspConfigDescriptorImpl jspConfig = new JspConfigDescriptorImpl();
            in.takeStart("jsp-config");
            while (in.atStart()) {
                String tag = in.peekStart();
                if (tag.equals("taglib")) {
                    readTaglib(jspConfig, in);
                }
                else if (tag.equals("jsp-property-group")) {
                    readJspPropertyGroup(jspConfig, in);
                }
                else {
                    in.skipBranch();
                }
            }
            in.takeEnd("jsp-config");
            // Replaces any descriptor already present, including one created by a top-level taglib
            // element.
            web.setJspConfigDescriptor(jspConfig);
        }
        private void readTaglib(JspConfigDescriptorImpl jspConfig, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("taglib");
            String uri = in.takeLeaf("taglib-uri");
            String loc = in.takeLeaf("taglib-location");
            jspConfig.addTagLib(new TaglibDescriptorImpl(uri, loc));
            in.takeEnd("taglib");
        }
        private void readJspPropertyGroup(JspConfigDescriptorImpl jspConfig, XmlReader in)
            throws IOException, ScanException {
            JspPropertyGroupDescriptorImpl jspGroup = new JspPropertyGroupDescriptorImpl();
            in.takeStart("jsp-property-group");
            while (in.atStart()) {
                String tag = in.peekStart();
                if (tag.equals("url-pattern")) {
                    // Values are stored as the text read; populateJspConfig converts the flags
                    // when it builds the runtime groups.
                    String urlp = in.takeLeaf("url-pattern", 2);
                    WebModule.validateUrlPattern(urlp);
                    jspGroup.addUrlPatterns(urlp);
                }
                else if (tag.equals("el-ignored")) {
                    jspGroup.setElIgnored(in.takeLeaf("el-ignored"));
                }
                else if (tag.equals("page-encoding")) {
                    jspGroup.setPageEncoding(in.takeLeaf("page-encoding"));
                }
                else if (tag.equals("scripting-invalid")) {
                    jspGroup.setScriptingInvalid(in.takeLeaf("scripting-invalid"));
                }
                else if (tag.equals("deferred-syntax-allowed-as-literal")) {
                    jspGroup.setDeferredSyntaxAllowedAsLiteral(
                        in.takeLeaf("deferred-syntax-allowed-as-literal"));
                }
                else if (tag.equals("trim-directive-whitespaces")) {
                    jspGroup.setTrimDirectiveWhitespaces(in.takeLeaf("trim-directive-whitespaces"));
                }
                else if (tag.equals("is-xml")) {
                    jspGroup.setIsXml(in.takeLeaf("is-xml"));
                }
                else if (tag.equals("include-prelude")) {
                    jspGroup.addIncludePrelude(in.takeLeaf("include-prelude"));
                }
                else if (tag.equals("include-coda")) {
                    jspGroup.addIncludeCoda(in.takeLeaf("include-coda"));
                }
                else if (tag.equals("default-content-type")) {
                    jspGroup.setDefaultContentType(in.takeLeaf("default-content-type"));
                }
                else if (tag.equals("buffer")) {
                    jspGroup.setBuffer(in.takeLeaf("buffer"));
                }
                else if (tag.equals("error-on-undeclared-namespace")) {
                    jspGroup.setErrorOnUndeclaredNamespace(
                        in.takeLeaf("error-on-undeclared-namespace"));
                }
                else {
                    in.skipBranch();
                }
            }
            in.takeEnd("jsp-property-group");
            jspConfig.addJspPropertyGroup(jspGroup);
        }
    }

    static final class SecurityConstraintAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            SecurityConstraint sc = new SecurityConstraint();
            in.takeStart("security-constraint");
            // display-name?, web-resource-collection+, auth-constraint?, user-data-constraint?
            in.peekLeaf("display-name");
            readWebResources(sc, in);
            readAuthConstraint(sc, in);
            readUserDataConstraint(sc, in);
            in.takeEnd("security-constraint");
            web.addSecurityConstraint(sc);
        }
        /**
         * Collects every web-resource-collection in order; when there is none, the result is an
         * empty array.
         */
        private void readWebResources(SecurityConstraint sc, XmlReader in)
            throws IOException, ScanException {
            List<WebResource> tmplist = Utils.newList();
            while (in.atStart("web-resource-collection")) {
                WebResource webResource = readWebResource(in);
                tmplist.add(webResource);
            }
            WebResource[] webResources = new WebResource[tmplist.size()];
            tmplist.toArray(webResources);
            sc.setWebResources(webResources);
        }
        private WebResource readWebResource(XmlReader in)
            throws IOException, ScanException {
            WebResource webResource = new WebResource();
            List<String> tmplist = Utils.newList();
            in.takeStart("web-resource-collection");
            // web-resource-name, description?, url-pattern*, http-method*
            // , http-method-omission*
            webResource.setName(in.takeLeaf("web-resource-name"));
            Descriptor.skipDescription(in);
            while (in.atStart("url-pattern")) {
                String urlp = in.takeLeaf("url-pattern", 2);
                WebModule.validateUrlPattern(urlp);
                tmplist.add(urlp);
            }
            String[] urlPatterns = new String[tmplist.size()];
            tmplist.toArray(urlPatterns);
            webResource.setUrlPatterns(urlPatterns);
            tmplist.clear();
            while (in.atStart("http-method")) {
                String method = in.takeLeaf("http-method");
                checkHttpMethod(method, in);
                tmplist.add(method);
            }
            String[] httpMethods = new String[tmplist.size()];
            tmplist.toArray(httpMethods);
            webResource.setHttpMethods(httpMethods);
            tmplist.clear();
            if (httpMethods.length == 0) { // Servlet 3.0, cannot appear if methods exist
                // Omissions are read only when no http-method was given.
                while (in.atStart("http-method-omission")) {
                    String method = in.takeLeaf("http-method-omission");
                    checkHttpMethod(method, in);
                    tmplist.add(method);
                }
                String[] httpMethodOmissions = new String[tmplist.size()];
                tmplist.toArray(httpMethodOmissions);
                webResource.setHttpMethodOmissions(httpMethodOmissions);
                tmplist.clear();
            }
            in.takeEnd("web-resource-collection");
            return webResource;
        }
        /**
         * Accepts any non-empty name made only of letters, so names outside the listed seven also
         * pass; digits, hyphens or an empty name fail.
         */
        private static void checkHttpMethod(String method, XmlReader in) throws ScanException {
            boolean valid = true;
            if (method.length() != 0) {
                for (int i = 0; i < method.length(); i++) {
                    if (!(Character.isLetter(method.charAt(i)))) {
                        valid = false;
                        break;
                    }
                }
            }
            else {
                valid = false;
            }
            if (!valid) {
                throw new ScanException("Unrecognized HTTP method name, must be one of " +
                    "DELETE, GET, HEAD, OPTIONS, POST, PUT, TRACE.", in.getLocator());
            }
        }
        private void readAuthConstraint(SecurityConstraint sc, XmlReader in)
            throws IOException, ScanException {
            if (in.atStart("auth-constraint")) {
                List<String> tmplist = Utils.newList();
                in.takeStart("auth-constraint");
                // description?, role-name*
                Descriptor.skipDescription(in);
                // After a * role, later role names are read but not kept. Example: a, *, b gives
                // [a, *], and an auth-constraint with no role-name gives an empty array.
                boolean allRoles = false;
                while (in.atStart("role-name")) {
                    String roleName = in.takeLeaf("role-name");
                    if (!allRoles) {
                        if (roleName.equals("*")) { // All roles, no need to look further
                            allRoles = true;
                        }
                        tmplist.add(roleName);
                    }
                }
                String[] allowedRoles = new String[tmplist.size()];
                tmplist.toArray(allowedRoles);
                sc.setAllowedRoles(allowedRoles);
                in.takeEnd("auth-constraint");
            }
        }
        private void readUserDataConstraint(SecurityConstraint sc, XmlReader in)
            throws IOException, ScanException {
            if(in.atStart("user-data-constraint")) {
                in.takeStart("user-data-constraint");
                // description?, transport-guarantee
                Descriptor.skipDescription(in);
                // The value is checked case-sensitively after the element has been closed.
                String transport = in.takeLeaf("transport-guarantee");
                in.takeEnd("user-data-constraint");
                // Ensure that the transport guarantee value is valid.
                if (!transport.equals("NONE") && !transport.equals("INTEGRAL") && !transport.equals("CONFIDENTIAL")) {
                    throw new ScanException("Unrecognized transport guarantee value, must be one of " +
                        "NONE, INTEGRAL, or CONFIDENTIAL.", in.getLocator());
                }
                sc.setTransportGuarantee(transport);
            }
        }
    }

    static final class LoginConfigAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // The check is on the module, so it fires whenever a login config is already set here.
            if (web.getLoginConfig() != null) {
                throw new ScanException("Multiple login-config exist in the deployment descriptor", in.getLocator());
            }
            LoginConfig config = new LoginConfig();
            in.takeStart("login-config");
            // auth-method?, realm-name?, form-login-config?
            config.setAuthMethod(in.peekLeaf("auth-method"));
            config.setRealmName(in.peekLeaf("realm-name"));
            if (in.atStart("form-login-config")) {
                in.takeStart("form-login-config");
                // form-login-page, form-error-page
                config.setFormLoginPage(in.takeLeaf("form-login-page"));
                config.setFormErrorPage(in.takeLeaf("form-error-page"));
                in.takeEnd("form-login-config");
            }
            in.takeEnd("login-config");
            web.setLoginConfig(config);
        }
    }

    static final class SecurityRoleAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("security-role");
            String desc = null;
            // description*, role-name
            while (in.atStart("description")) {
                // Several descriptions are joined with no separator, and no description leaves the
                // value null.
                if (desc == null)
                    desc = "";
                desc += in.takeLeaf("description");
            }
            String name = in.takeLeaf("role-name");
            in.takeEnd("security-role");
            Role role = new Role(name);
            role.setDescription(desc);
            web.addSecurityRole(role);
        }
    }

    // - Action Classes for Delcaration of Resource References //

    static final class EnvEntryAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Each reference type parses its own element and then joins the env context by name.
            EnvEntry ref = new EnvEntry();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class EjbRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class EjbLocalRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Local EJB references are read into the same EjbRef type as remote ones.
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class ServiceRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            ServiceRef ref = new ServiceRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class ResourceRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            ResourceRef ref = new ResourceRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class ResourceEnvRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            ResourceEnvRef ref = new ResourceEnvRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class MessageDestinationRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            MessageDestinationRef ref = new MessageDestinationRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    // - Action Classes for Declaration of Message Destinations //

    static final class MessageDestinationAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            web.addMessageDestination(new MessageDestination(in));
        }
    }

    // - Action Classes for Resource Declarations for JPA //

    static final class PersistenceContextRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            PersistenceContextRef ref = new PersistenceContextRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    static final class PersistenceUnitRefAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            PersistenceUnitRef ref = new PersistenceUnitRef();
            ref.readXml(in);
            web.env.addNamedObject(ref);
        }
    }

    // - Action Classes for Lifecycle Callback Support //

    static final class PostConstructAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("post-construct");
            String className = in.takeLeaf("lifecycle-callback-class");
            String methodName = in.takeLeaf("lifecycle-callback-method");
            in.takeEnd("post-construct");
            // Type 0 marks post-construct and 1 marks pre-destroy, as CallbackDesc,
            // preMergeFragments and combineJndiEnvRefGroup expect.
            web.addCallbackDescriptor(className, methodName, 0);
        }
    }

    static final class PreDestroyAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("pre-destroy");
            String className = in.takeLeaf("lifecycle-callback-class");
            String methodName = in.takeLeaf("lifecycle-callback-method");
            in.takeEnd("pre-destroy");
            web.addCallbackDescriptor(className, methodName, 1);
        }
    }

    static final class DataSourceAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // The definition is kept for merging, registered with delayed binding and added to the
            // env context. A registration failure is rethrown as an IOException, which ends the
            // parse.
            DataSource datasource = new DataSource(in);
            web.addDataSource(datasource);
            datasource.setDelayBind(true);
            try {
                datasource.register();
            }
            catch(Exception e) {
                throw new IOException(e);
            }
            web.env.addNamedObject(datasource);
        }
    }

    static final class LocaleEncodingMappingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            in.takeStart("locale-encoding-mapping-list");
            while(in.atStart("locale-encoding-mapping")) {
                in.takeStart("locale-encoding-mapping");
                String locale = in.takeLeaf("locale");
                String encoding = in.takeLeaf("encoding");
                web.addLocaleEncodingMapping(locale, encoding);
                in.takeEnd("locale-encoding-mapping");
            }
            in.takeEnd("locale-encoding-mapping-list");
        }
    }

    static final class NameAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Only fragments take a name; the element is skipped in the main descriptor.
            if (web.isFragment()) {
                web.setFragmentName(in.takeLeaf("name"));
            }
            else {
                in.skipBranch();
            }
        }
    }

    static final class AbsoluteOrderingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Only the main descriptor uses absolute ordering. Its presence, even when empty,
            // creates the set and so switches sortFragments to absolute mode.
            if (web.isFragment()) {
                in.skipBranch();
                return;
            }
            if (web.absoluteOrdering == null) {
                web.absoluteOrdering = new LinkedHashSet<String>();
            }
            in.takeStart("absolute-ordering");
            while (in.atStart()) {
                String tag = in.peekStart();
                if (tag.equals("name")) {
                    String strVal = in.takeLeaf("name").trim();
                    // Blank names are dropped, and others is stored as a null entry.
                    if (strVal.length() > 0) {
                        web.addAbsoluteOrdering(strVal);
                    }
                }
                else if (tag.equals("others")) {
                    in.takeEmpty("others");
                    web.addAbsoluteOrdering(null);
                    web.setAbsoluteOrderingOthers(true);
                }
                else {
                    in.skipBranch();
                }
            }
            in.takeEnd("absolute-ordering");
        }
    }

    static final class OrderingAction extends ElementAction {
        void readXml(WebModule web, XmlReader in)
            throws IOException, ScanException {
            // Only fragments use relative ordering. after must come before before, and for others
            // a marker string is added to the set and the matching flag is set.
            if (!web.isFragment()) {
                in.skipBranch();
                return;
            }
            in.takeStart("ordering");
            if (in.atStart("after")) {
                in.takeStart("after");
                while (in.atStart()) {
                    String tag = in.peekStart();
                    if (tag.equals("name")) {
                        web.addAfterFragments(in.takeLeaf("name"));
                    }
                    else if (tag.equals("others")) {
                        in.takeEmpty("others");
                        web.addAfterFragments("<_fensalor_others>");
                        web.setAfterOthers(true);
                    }
                    else {
                        in.skipBranch();
                    }
                }
                in.takeEnd("after");
            }
            if (in.atStart("before")) {
                in.takeStart("before");
                while (in.atStart()) {
                    String tag = in.peekStart();
                    if (tag.equals("name")) {
                        web.addBeforeFragments(in.takeLeaf("name"));
                    }
                    else if (tag.equals("others")) {
                        in.takeEmpty("others");
                        web.addBeforeFragments("<_fensalor_others>");
                        web.setBeforeOthers(true);
                    }
                    else {
                        in.skipBranch();
                    }
                }
                in.takeEnd("before");
            }
            in.takeEnd("ordering");
        }
    }

    //- Private Methods for JSR 315 ----------------------------------------//

    // - JSR 315: Fragment Support //

    String getFragmentName() {
        return fragmentName;
    }

    void setFragmentName(String name) {
        fragmentName = name;
    }

    //- Private Methods for parsing deployment descriptor ------------------------//

    static void validateUrlPattern(String urlp)
        throws ScanException {
        // If the url-pattern element contains LF(#xa) or CR(#xd), throws an exception
        for (int i = 0; i < urlp.length(); i++) {
            // Only CR and LF are rejected; any other character passes this check.
            char c = urlp.charAt(i);
            if (c == '\n' || c == '\r') {
                throw new ScanException("The URL pattern '" + urlp +
                "' cannot contains CR(#xD) or LF(#xA) characters");
            }
        }
    }
    
    public Object getWebServiceModule() {
        return this.wsModule;
    }
    
    public EJBModule getEJBModule() {
        // Created once with this module's application and with the loader current at that moment,
        // so a first call before initClassLoader would give it a null loader.
        if (this.ejbModule == null) {
            this.ejbModule = new EJBModule();
            this.ejbModule.app = this.app;
            this.ejbModule.setClassLoader(this.loader);
            this.ejbModule.setWarOwner(this);        
            this.ejbModule.initVersion();
        }
        return this.ejbModule;
    }

}

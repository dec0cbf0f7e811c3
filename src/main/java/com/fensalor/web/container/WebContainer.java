package com.fensalor.web.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.CallbackTarget;
import com.fensalor.deploy.runtime.DispatcherTypeEnumUtil;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.FilterModel;
import com.fensalor.deploy.runtime.FilterRegistrationDynamicImpl;
import com.fensalor.deploy.runtime.FilterRegistrationImpl;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.LoginConfig;
import com.fensalor.deploy.runtime.ServletContainerInitializerInfo;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.ServletRegistrationDynamicImpl;
import com.fensalor.deploy.runtime.ServletRegistrationImpl;
import com.fensalor.deploy.runtime.ServletStats;
import com.fensalor.deploy.runtime.SessionCookieConfigImpl;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.security.Role;
import com.fensalor.server.VMOptions;
import com.fensalor.util.ConfigurationException;
import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarFileFactory;
import com.fensalor.util.SimpleCache;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.CachedResource;
import com.fensalor.util.resource.MimeTypeJudger;
import com.fensalor.util.resource.Resource;
import com.fensalor.util.resource.ResourceCache;
import com.fensalor.util.resource.ResourceLoader;
import com.fensalor.util.serializers.Serializer;
import com.fensalor.util.serializers.SerializerFactory;
import com.fensalor.web.container.wrapper.AttributeWrapper;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.http.util.CharChunk;
import com.fensalor.web.jsp.JspServlet;
import com.fensalor.web.jsp.runtime.JspApplicationContextImpl;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.resources.Resources;
import com.fensalor.web.session.Session;
import com.fensalor.web.session.SessionEventOption;
import com.fensalor.web.session.SessionManager;
import com.fensalor.web.session.SessionService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.message.MessageInfo;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspApplicationContext;

/**
 * The object created by the HTTP services supports the ServletContext interface.
 * 
 */
public
class WebContainer 
    implements ServletContext, GlobalSessionListener, MimeTypeJudger
{
    /**
     * Read once when the class loads; only gates the trace messages in handleEvent.
     */
    private static final boolean DEBUG = VMOptions.getDebug();
    /**
     * JVM-wide switch read once; getContext returns another application's context only when this
     * is true.
     */
    private static final boolean CROSS_CONTEXT = VMOptions.getCrossContext();

    /**
     * Path prefix of the application, "" for the root context; doProcessRequest skips
     * contextRoot.length() characters of the decoded URI to get the in-application path.
     */
    private String contextRoot;
    private WebModule webapp;
    private ResourceLoader resources;
    protected ServletClassLoader loader;
    /**
     * Values are stored wrapped in AttributeWrapper and unwrapped by getAttributeFromMap; the
     * built-in names answered by getAttribute never reach this map.
     */
    private Map<String, Object> attributes;
    private VirtualHost vhost;
    private Logger log;

    /**
     * Keyed by servlet model name, including the default file and jsp servlets; new entries are
     * created only while holding this map's lock in loadServlet.
     */
    private Map<String, ServletComponent> servlets = 
	    Utils.concurrentMap(); // Servlets,包括file,jsp等.
    
    /**
     * Servlets loaded by class name through loadInvokerServlet, keyed by the caller-given name and
     * kept apart from the declared ones; destroyServlets and destroyLoadedServlets clear both
     * maps.
     */
    private Map<String, ServletComponent> invokers = 
        Utils.concurrentMap();

    /**
     * Keyed by filter name; entries are created under this map's lock in loadFilter.
     */
    private Map<String, FilterComponent> filters = 
        Utils.concurrentMap();

    /**
     * Built in the constructor but only populated in start, after every default and security-check
     * servlet has been added to the web module.
     */
    private ServletMapper servletMapper;
    private FilterMapper filterMapper;
    /**
     * Maps a path to its JSP property group; populated from the same jsp-config groups as
     * servletMapper.
     */
    private JspPropertyGroupMapper jspMapper;
    /**
     * Populated in start after initializers have run and destroyed in stop; all permission checks
     * delegate to it.
     */
    private ConstraintMapper constraintMapper;

    /**
     * Null until loadListeners runs in start; attribute events, request events and programmatic
     * addListener calls dereference it, so they rely on start having reached that step.
     * checkReload replaces it when listeners are reloaded.
     */
    private EventBroadcaster broadcaster;
    private JspApplicationContext jspContext;

    /**
     * Seconds since the epoch of the last reload check, compared in checkReload against the
     * configured interval.
     */
    private int lastReloadCheckTime = 0;
    /**
     * Set true only as the last step of start and false as the first step of stop;
     * doProcessRequest answers 404 whenever it is false.
     */
    private volatile boolean running = false;
    /**
     * Count of requests being served, incremented and decremented only while running; stop polls
     * it to let in-flight requests finish.
     */
    private AtomicInteger processingRequest= new AtomicInteger(0);
    /**
     * Set true once a request reaches servlet mapping and reset to false at the end of start.
     */
    private boolean requestMade = false;

    /**
     * Key under which this container listens for global session events: the application's base
     * context ("/" if blank) when sessions are global, otherwise contextRoot.
     */
    private String baseContext;

    /**
     * Becomes true after loadServletContainerInitializers; addListener passes it to the
     * broadcaster as its second argument.
     */
    private volatile boolean sciLoaded = false;
    /**
     * Set by loadListeners and cleared by checkReload before listeners are rebuilt.
     */
    private volatile boolean listenersLoaded = false;
    /**
     * Set after the context-initialized event; checkContextInitialized only logs a warning when it
     * is true.
     */
    private volatile boolean contextInitialized = false;

    /**
     * Created lazily by addListenerProgrammatically; LinkedHashSet keeps insertion order and drops
     * duplicates.
     */
    private LinkedHashSet<Object> addedListenerSet = null;
    /**
     * Created on first call to getSessionCookieConfig and then reused.
     */
    private SessionCookieConfigImpl sessionCookieConfig = null;

    /**
     * Exists only when the server configuration gives a positive file cache size; while null,
     * innerGetResourceEx reads straight from the resource loader.
     */
    private ResourceCache resourceCache;

    /**
     * Created in start only if still null, so the same manager is reused when a stopped container
     * is started again.
     */
    private SessionManager sessionManager;
    /**
     * Copied from the application in each start; decides whether stop removes the global session
     * listener.
     */
    private boolean isGlobalSession;
    /**
     * Set in start when sessions are distributable and replicable or the web module is
     * distributable; start never sets it back to false.
     */
    private boolean clustered;

    /**
     * Version pair reported by getMajorVersion and getMinorVersion, independent of the
     * descriptor's own version.
     */
    public static final int SERVLET_MAJOR_VERSION = 3;
    public static final int SERVLET_MINOR_VERSION = 0;

    /**
     * Name under which start registers the FileServlet if the descriptor lacks it; servletMapper
     * uses it as the default mapping and getWelcomeFile ignores matches to it.
     */
    public static final String DEFAULT_SERVLET_NAME =
        "file";
    public static final String DEFAULT_SERVLET_CLASS_NAME =
	    "com.fensalor.web.servlet.FileServlet";

    /**
     * Name of the JSP servlet; loadJSP looks it up by this name and requires its instance to be a
     * JspServlet.
     */
    public static final String JSP_SERVLET_NAME = "jsp";
    public static final String JSP_SERVLET_CLASS_NAME = "com.fensalor.web.jsp.JspServlet";

    /**
     * The restful servlet is added only when this name is free and VMOptions enables it.
     */
    public static final String RESTFUL_SERVLET_NAME = "restful";
    public static final String RESTFUL_SERVLET_CLASS_NAME = "com.fensalor.rs.RestfulServiceServlet";
    /**
     * URL pattern that start maps to the restful servlet; the prefix below is passed as an init
     * parameter.
     */
    public static final String DEFAULT_RESTFUL_SERVLET_MAPPING = "/rest/*";
    public static final String DEFAULT_RESTFUL_SERVLET_MAPPING_PREFIX = "/rest";

    /**
     * Listener class name added to every web module in start.
     */
    private static final String JASPIC_SERVLET_AUTH_CONFIG_CONTEXT_LISTENER =
        "com.fensalor.security.jaspic.servlet.AuthConfigContextListener";

    /**
     * A servlet of this class marks the application as JSF in isJSF; otherwise the listener below
     * is removed in start.
     */
    private static final String JSF_SERVLET_CLASS = "javax.faces.webapp.FacesServlet";
    private static final String JSF_CONFIGURE_LISTENER ="com.sun.faces.config.ConfigureListener";

    /**
     * invoke throws ServletException once the response's include depth reaches this value, which
     * stops runaway recursive includes.
     */
    public static final int MAX_INCLUDE_DEPTH = 50; 

    /**
     * Returned by getEffectiveSessionTrackingModes when the session config has no modes set.
     */
    private static final Set<SessionTrackingMode> DEFAULT_SESSION_TRACKING_MODES = EnumSet
            .of(SessionTrackingMode.COOKIE, SessionTrackingMode.URL);

    /**
     * HTTP method names that httpMethodIsDisabled reports; lookups use contains, so names must
     * match the stored upper-case form.
     */
    private Set<String > disabledMethodsSet;

    /**
     * Used as a set of normalized in-application paths already seen as existing files; the value
     * is always "1".
     */
    private ConcurrentHashMap<String, String> cache304; 
    /**
     * File extensions without the dot, split from the fensalor.type304 property; an empty list
     * turns 304 handling off in isCache.
     */
    private List<String> fileType304;
    //对304处理排除的资源列表。
    private List<String> fileType304Exclude;
    /**
     * When true, doProcessRequest runs each servlet call on secondLevelThreadPool while the
     * request thread waits.
     */
    private static final boolean SECOND_LEVEL_THREAD_POOL = Boolean.getBoolean("com.fensalor.web.second.level.thread.pool.enable");
    /**
     * When true, TaskRunner prints each request's queue wait, service time and total time to
     * standard error.
     */
    private static final boolean ISDEBUG = Boolean
            .getBoolean("com.fensalor.web.second.level.thread.pool.debug");

    /**
     * Thread count of the second-level pool, 10 unless the system property says otherwise.
     */
    private static final int SECOND_LEVEL_POOL_SIZE = Integer.getInteger("com.fensalor.web.second.level.thread.pool.size",
            10);

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most
     * SECOND_LEVEL_POOL_SIZE tasks run at once and the rest wait in the queue.
     */
    private final ThreadPoolExecutor secondLevelThreadPool = new ThreadPoolExecutor(SECOND_LEVEL_POOL_SIZE,
            SECOND_LEVEL_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryImpl());

    /**
     * Holds up to 2000 request dispatchers keyed by path and dispatcher type, so repeated
     * getRequestDispatcher calls skip normalization and mapping.
     */
    private SimpleCache<DispatchMapKey, RequestDispatcherImpl> dispatchInfoCache = 
            SimpleCache.make(2000);

    /**
     * One mutable key per thread for cache lookups without allocating; since set() changes it in
     * place, getRequestDispatcher stores a duplicate instead of this object.
     */
    private ThreadLocal<DispatchMapKey> dispatchMapKeyCache = new ThreadLocal<DispatchMapKey>() {
        @Override
        protected DispatchMapKey initialValue() {
            return new DispatchMapKey();
        }
    };

    /**
     * Runs invoke on a pool thread and keeps any Exception or Error so the waiting request thread
     * can rethrow it after the latch opens.
     */
    private static class TaskRunner implements Runnable{
        private ServletRequest req;
        private ServletResponse res;
        private final long requestTime;
        private final ServletComponent servlet;
        private CountDownLatch latch;
        private Exception exception;
        private Error error;
        private final String servletName;
        private final String path;
        private final int type;
        private final WebContainer webContainer;

        /**
         * requestTime is taken at construction, so the debug output can separate time spent queued
         * from time spent in the servlet.
         */
        public TaskRunner(WebContainer container, ServletRequest request, ServletResponse response,ServletComponent component,String name, String requestPath, int dispatcher,CountDownLatch countDownLatch) {
            webContainer = container;
            req = request;
            res = response;
            servlet = component;
            servletName =name;
            path = requestPath;
            type = dispatcher;
            latch = countDownLatch;
            requestTime = System.currentTimeMillis();
        }

        /**
         * Error is checked before Exception; run catches exactly one of them, so at most one is
         * set.
         */
        public void throwExceptionIfExists() throws ServletException, IOException, Exception,Error{
            if(error != null) throw error;
            if(exception != null) throw exception;
        }

        /**
         * Meant to run once per task; the caller waits on the latch before reading exception or
         * error.
         */
        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                webContainer.invoke(servlet, servletName, path, req, res,type);
                // Printed numbers are queue wait (start minus requestTime), service time (end
                // minus start) and total; e.g. created at 1000, started at 1004, ended at 1030
                // prints 4 26 30.
                if(ISDEBUG) {
                    long end = System.currentTimeMillis();
                    System.err.println(((Request)req).getDecodedRequestURI().getString()+" "+(start - requestTime)+" "+(end-start)+" "+(end-requestTime));
                }
            } catch (Exception ex) {
                exception = ex;
            } catch (Error err) {
                error = err;
            }finally {
                // Counting down in finally releases the waiting request thread even when invoke
                // throws, so it never blocks forever on a failed task.
                latch.countDown();
            }
        }
    }

    /**
     * Cache key for dispatchers; equality and hash cover both the path and the integer dispatcher
     * type, so the same path forwarded and included gives two entries.
     */
    static class DispatchMapKey implements Cloneable {
        int dispatcherType;
        String path;

        /**
         * Standard 31-multiplier hash over dispatcherType and path, a null path contributing 0,
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + dispatcherType;
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            return result;
        }

        /**
         * Overwrites both fields in place and returns this, letting getRequestDispatcher set and
         * look up in one expression.
         */
        public DispatchMapKey set(String path, int dispatcherType) {
            this.path = path;
            this.dispatcherType = dispatcherType;
            return this;
        }

        /**
         * Requires the exact same class, then compares the type numerically and the path with
         * null-aware equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DispatchMapKey other = (DispatchMapKey) obj;
            if (dispatcherType != other.dispatcherType)
                return false;
            if (path == null) {
                if (other.path != null)
                    return false;
            } else if (!path.equals(other.path))
                return false;
            return true;
        }

        /**
         * Makes an independent key with the same values so a cached entry is not changed when the
         * thread-local key is reused.
         */
        protected DispatchMapKey duplicate() {
            DispatchMapKey key = new DispatchMapKey();
            return key.set(path, dispatcherType);
        }
    }

    /**
     * Names pool threads HTTP-SEC-Handler-1, HTTP-SEC-Handler-2 and so on, numbered across all
     * containers' pools created by separate factories only within each factory.
     */
    private static class ThreadFactoryImpl implements ThreadFactory {
        private final AtomicInteger seq = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable paramRunnable) {
            return new Thread(paramRunnable, "HTTP-SEC-Handler" + "-" + seq.incrementAndGet());
        }
    };

    /**
     * Builds the mappers and reads per-JVM and per-application settings; components are not loaded
     * until start.
     */
    public WebContainer(VirtualHost vhost, String contextRoot, WebModule webapp) {
        // Copies the VM-wide set so methods added from this application's init parameter stay
        // local to this container.
        this.disabledMethodsSet = new HashSet<String>(VMOptions.getDisabledMethodsSet());
        this.cache304 = new ConcurrentHashMap<String, String>(100); 
        this.fileType304 = Collections.emptyList();
        this.fileType304Exclude = Collections.emptyList();
        this.vhost = vhost;
        this.webapp = webapp;
        this.contextRoot = contextRoot;
	    this.loader = webapp.getClassLoader();
        this.resources = webapp.getResourceLoader();
        this.attributes = Utils.concurrentMap();
        this.servletMapper = new ServletMapper(this);
        this.filterMapper = new FilterMapper(this);
        this.jspMapper = new JspPropertyGroupMapper();
        this.constraintMapper = new ConstraintMapper(this);
        this.jspContext = new JspApplicationContextImpl(this);
        // Extensions are split on commas without trimming; e.g. -Dfensalor.type304=js,css gives
        // ["js","css"], while "js, css" gives ["js"," css"].
        String type304 = System.getProperty("fensalor.type304");
        String type304Exclude = System.getProperty("fensalor.type304.exclude");
        if(type304 != null && type304.trim().length() > 0) {
            this.fileType304 = Arrays.asList(type304.split(","));
        }
        if(type304Exclude != null && type304Exclude.trim().length() > 0) {
            // The exclusion list is compared later with the whole path, not the extension.
            this.fileType304Exclude = Arrays.asList(type304Exclude.split(","));
        }
        
        J2EEApplication app = webapp.getApplication();
        // Logger name is "web.", the application name, ".", then the context root or "/" for the
        // root; e.g. application shop at /store gives "web.shop./store".
        StringBuffer loggerName = new StringBuffer("web.");
        loggerName.append(app.getName());
        loggerName.append(".");

        if (contextRoot.length() == 0) {
            loggerName.append("/");
        } else {
            loggerName.append(contextRoot);
        }

        // Upper-cases and splits on commas with surrounding spaces; e.g. " get , Put " becomes
        // "GET , PUT" after trim and then ["GET","PUT"].
        String disabledMethods = webapp.getInitParameter("fensalor.http.disabledMethods");
        if(disabledMethods != null) {
            disabledMethodsSet.addAll(Arrays.asList(disabledMethods.trim().toUpperCase().split("\\s*,\\s*")));
        }
        
        this.log = Logger.getLogger(loggerName.toString());
        // Creation time kept as audit information for getCreateTime.
        createTime = System.currentTimeMillis(); // 审计信息
    }

    /**
     * Start the worker thread if webapp is deployed.
     */
    public void start()
            throws Exception {
        // Returns at once when already running, so repeated start calls do nothing.
        if (running)
            return;
        long starttime = System.currentTimeMillis();
        // The caller's context class loader is saved here and restored in the finally block, since
        // the steps below switch it to the application's loader.
        ClassLoader origTCL = Thread.currentThread().getContextClassLoader();
        try {
            // 类加载器已失效时重建。
            if (!loader.isValid()) {
                // A loader invalidated by an earlier stop is rebuilt before anything loads classes
                // from it.
                loader.recreate(ServletClassLoader.RELOAD_ALL);
            }
            // 资源加载器已关闭时重新加载jar。
            MainResourceLoader mainLoader = (MainResourceLoader) resources;
            // Jars closed by closeJarFiles during stop are reopened here.
            if (mainLoader.isClosed()) {
                mainLoader.reloadJars(webapp);
            }
            // With the delegate option off, the context class loader is the delegate's classes
            // loader instead of the servlet loader itself.
            if (!VMOptions.isUseDelegateClassesLoader()) {
                Thread.currentThread().setContextClassLoader(loader.getDelegate().getClassesLoader());
            } else {
                Thread.currentThread().setContextClassLoader(loader);
            }
            initSerializer();
            // Links the module to this container before the default descriptor is merged and
            // servlets are added.
            webapp.setContainer(this);
            // Default descriptor settings are merged first, so the checks below see servlets it
            // already provides.
            WebModule deflt = getServer().getDefaultDescriptor();
            if (deflt != null) {
                webapp.mergeDefault(deflt);
            }

            // 如果配置文件中未配置，则添加默认的FileServlet和JspServlet配置信息。
            if (webapp.getServlet(DEFAULT_SERVLET_NAME) == null) {
                // The default servlets are added only when no servlet of that name exists, so an
                // application's own declaration takes precedence.
                ServletModel servlet = new ServletModel(webapp, DEFAULT_SERVLET_NAME, DEFAULT_SERVLET_CLASS_NAME);
                webapp.addServlet(servlet);
            }
            if (webapp.getServlet(JSP_SERVLET_NAME) == null) {
                ServletModel jspConfig = new ServletModel(webapp, JSP_SERVLET_NAME, JSP_SERVLET_CLASS_NAME);
                webapp.addServlet(jspConfig);
            }
            if (webapp.getServlet(RESTFUL_SERVLET_NAME) == null && VMOptions.isRestfulEnabled()) {
                webapp.addInitParameter("fensalor.rs.scan", "true");
                webapp.addInitParameter("fensalor.rs.servlet.mapping.prefix", DEFAULT_RESTFUL_SERVLET_MAPPING_PREFIX);
                ServletModel restfulServlet = new ServletModel(webapp, RESTFUL_SERVLET_NAME, RESTFUL_SERVLET_CLASS_NAME);
                webapp.addServlet(restfulServlet);
                webapp.addServletMapping(RESTFUL_SERVLET_NAME, DEFAULT_RESTFUL_SERVLET_MAPPING);
            }

            // 若配置了login-config表单登录方式，则初始化SecurityCheck Servlet
            initSecurityCheckServlet();
            // JASPIC(如果启用servlet的jaspic功能，为SimpleMessageInfo后续的请求安全认证提供AuthConfigContext的修改事件监听)
            webapp.addListener(JASPIC_SERVLET_AUTH_CONFIG_CONTEXT_LISTENER);
            // Mapping is populated only after every servlet above, including the form-login check
            // servlet, has been added.
            servletMapper.setDefaultServletName(DEFAULT_SERVLET_NAME);
            servletMapper.setJspServletName(JSP_SERVLET_NAME);
            servletMapper.populate(webapp.getServletMappings(), webapp.getJspConfig().getJspPropertyGroups());
            // Fills the JSP property group mapper from the same jsp-config groups used by
            // servletMapper.
            jspMapper.populate(webapp.getJspConfig().getJspPropertyGroups());

            // 加载标准标签库和隐含标签库。
            webapp.loadStandardTaglibs();
            // Standard tag libraries load before the implicit ones.
            webapp.loadImplicitTaglibs();

     // 非jsf项目移除jsf自带的listener
            if(!isJSF()){
                // Removes the JSF configure listener unless some servlet's class is the JSF
                // servlet.
                webapp.removeListener(JSF_CONFIGURE_LISTENER);
            }
            
            // Binds the environment and prepares injection before any listener, initializer,
            // filter or servlet instance is created.
            setupEnv();
            // Builds the broadcaster, which initializers rely on when they call addListener.
            loadListeners(); //Load Listeners
            loadOthers();// 扩展性加载模块

            // Initializers run after listeners exist but before the context-initialized event, so
            // their programmatic registrations are included when the event fires.
            loadServletContainerInitializers();
            finishContextInitialization();
            // Filter mappings are read after initializers ran, so mappings added programmatically
            // take effect.
            filterMapper.populate(webapp.getAllFilterMappings());
            constraintMapper.populate(); // 注册安全约束

            // Filters are instantiated before startup servlets; load failures are logged and do
            // not abort start.
            loadFilters(); //初始化Filters
            loadStartupServlets(); // 根据配置启动servlet

            requestMade = false;
        } finally {
            // Runs even when a step above throws; in that case running stays false and requests
            // keep getting 404.
            Thread.currentThread().setContextClassLoader(origTCL);
        }

        // 确定WebContext是否为全局会话，并初始化会话管理相关的全局监听器。
        J2EEApplication app = webapp.getApplication();
        // Global session setup and the session manager run after the class-loader block, with the
        // caller's context class loader in place.
        isGlobalSession = app.isGlobalSession();

        if (isGlobalSession) {
            baseContext = app.getBaseContext();
            // A blank base context is replaced by "/" and written back to the application.
            if(baseContext==null || baseContext.trim().length() == 0){
                baseContext ="/";
                app.setBaseContext(baseContext);
            }
            // Registers for global session events under baseContext; stop removes the same
            // registration.
            vhost.addGlobalSessionListener(baseContext, this);
        } else {
            baseContext = contextRoot;
        }

        // 初始化资源缓存
        HttpServerConfig config = vhost.getServer().getServerConfig();
        // The configured size is taken as kilobytes and multiplied as a long; e.g. 512 gives
        // 524288 bytes.
        if ((config != null) && (config.getFileCacheSize() > 0)) {
            resourceCache = new ResourceCache(config.getFileCacheSize() * 1024L, this,
                    config.getCompressableMimeTypes());
        }

        // 启动会话管理器
        SessionService sessionService = SessionService.getInstance();
        // Clustered if the session service is both distributable and replicable, or if the module
        // itself is distributable.
        if((sessionService.getDistributable() && sessionService.getReplicable())
                 || webapp.getDistributable()) {
            clustered = true;
        }
        if (sessionManager == null) {
            sessionManager = sessionService.createSessionManager(this);
        }

        // The manager is started on every start, whether newly created or reused.
        sessionManager.start();

        // 输出加载应用信息
        String displayContextRoot = "".equals(contextRoot) ? "/" : contextRoot;
        log.info("Context Root [" + displayContextRoot + "]");
        long endTime = System.currentTimeMillis();
        // Startup time is measured from the beginning of start to this point, including session
        // manager startup.
        webapp.setStartTime(endTime);
        webapp.setStartupTime(endTime - starttime);
        // Set last, so doProcessRequest keeps answering 404 until every step above has finished.
        this.running = true;
    }

    /**
     * Looks up the serializer named by the VM option and falls back to the default serializer when
     * none is found under that name.
     */
    private void initSerializer() {
        Serializer serialization = SerializerFactory.getSerializer(HTTP_SESSION_SERIALIZER);
        if(null == serialization) {
            serialization = SerializerFactory.getDefaultSerializer();
        }
        this.serializer = serialization;
    }

    /**
     * Runs after listeners are loaded and before initializers, so subclasses can load extra
     * modules at that point.
     */
    protected void loadOthers() throws Exception {
        // 供子类扩展。
    }

    /**
     * Stop the worker thread.
     */
    public void stop()
            throws Exception {
        // Does nothing when not running, so stop after a failed start skips all teardown.
        if (!running)
            return;

        // Cleared first so new requests get 404 while teardown proceeds.
        running = false;

        if (sessionManager != null) {
            sessionManager.stop();
        }

        // Only registered when sessions are global, matching the registration made in start.
        if (isGlobalSession) {
            vhost.removeGlobalSessionListener(baseContext, this);
        }

        //如果存在正在执行的请求，则最多停留10s后再停止。
        int stopWaitTime = 10;
        // Polls once a second for up to ten tries while requests are still being served; an
        // interrupted sleep also counts as a try, and the loop ends early once the count reaches
        // zero.
        while (processingRequest.get() > 0 && stopWaitTime > 0) {
            try {
                Thread.sleep(1000);
                stopWaitTime--;
            } catch (InterruptedException e) {
                stopWaitTime--;
            } catch (Throwable e) {
                stopWaitTime--;
                throw e;
            }
        }

        // Servlets and filters are destroyed before the context-destroyed event, and the class
        // loader is invalidated only after that event.
        destroyServlets();

        destroyFilters();

        // 清除TagLibrary缓存的value
        TagLibrary.resetCacheForContext(webapp);

        //
        // Destroy the resource cache.
        //
        resetResourceCache();

        // Fires only if listeners were loaded in start.
        if (broadcaster != null) {
            broadcaster.fireContextDestroyedEvent(); // 无论是否使用jaspic，都应该执行contextDestrouyed操作。
        }

        // An environment cleanup failure is logged so the remaining teardown still runs.
        try {
            cleanEnv();
        } catch (Exception e) {
            log.error("cleanEnv exception", e);
        }

        constraintMapper.destroy();
        webapp.setContainer(null);
        // Invalidated here so the next start recreates the loader.
        loader.invalidate();

        // Releases file handles on the archive and the module's jars.
        closeJarFiles();

        // Cleared so getSerializer returns null until the next start.
        serializer = null;
    }

    /**
     * For a .jar, .war or .ear path, tries the archive's jar URL first and, if that did not close
     * anything, its plain file URL; then closes the module's jars in all cases where a path
     * exists.
     */
    private void closeJarFiles() {
        //关闭classes目录及lib目录下jar文件占用的文件句柄
        String modulepath = webapp.getApplication().getPath();
        if(modulepath != null) {
            if(modulepath.endsWith(".jar") ||
                    modulepath.endsWith(".war") ||
                        modulepath.endsWith(".ear")) {
                URL url = FileUtil.getJarURL(new File(modulepath));
                boolean closed = JarFileFactory.getFactory().closeJarFile(url);
                if(!closed) {
                    try {
                        url = new File(modulepath).toURI().toURL();
                        JarFileFactory.getFactory().closeJarFile(url);
                    }catch(MalformedURLException ex) {
                    }
                }
            }
            ((MainResourceLoader)webapp.getResourceLoader()).closeJars(webapp);
        }
    }

    private void cleanEnv()
        throws Exception {
        // Removes the bindings made by setupEnv.
        EnvContext envctx = webapp.getEnvContext();

        envctx.removeBind();
    }

    private void setupEnv()
        throws Exception {

        // Injections are prepared with the servlet loader before bindings are made; any failure is
        // wrapped in ConfigurationException with a localized message.
        try {
            EnvContext envctx = webapp.getEnvContext();
            envctx.initializeInjections(webapp, loader);
            envctx.initBind();
        } catch (Exception ex) {
            throw new ConfigurationException(Resources._T("ERR_ENV_INIT_FAILED"), ex);
        }
    }

    /**
     * Return the parent server container.
     */
    public HttpServer getServer() {
        // The server of the virtual host this context belongs to.
        return vhost.getServer();
    }

    public VirtualHost getVirtualHost() {
        return vhost;
    }

    public String getBaseContext() {
        return baseContext;
    }

    /**
     * Return the context path of the web application.
     */
    public String getContextRoot() {
	    // Same value as getContextPath.
	    return contextRoot;
    }

    public String getContextPath(){
        return contextRoot;
    }

    /**
     * Return the servlet class loader of the web application.
     */
    public ClassLoader getClassLoader() {
	    // The servlet class loader, which start may recreate and stop invalidates.
	    return loader;
    }

    public File getTempDir() {
        //获取当前上下文的临时目录
        return webapp.getTempDir();
    }

    public WebModule getWebModule() {
        return webapp;
    }

    public EnvContext getEnvContext() {
        return webapp.getEnvContext();
    }

    public JspApplicationContext getJspApplicationContext() {
        return jspContext;
    }

    public int getMajorVersion() {
        return SERVLET_MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return SERVLET_MINOR_VERSION;
    }

    public String getServletContextName() {
        return webapp.getDisplayName();
    }

    /**
     * Return The logger of the container.
     */
    public Logger getLogger() {
        return log;
    }

    /**
     * Return the statistics of the container.
     */
    public WebModuleStats getStats()
    {
	    return (WebModuleStats)webapp.getStats();
    }

    /**
     * Return the timeout of http session object.
     */
    public int getSessionTimeout() {
        // The module stores minutes; e.g. 30 returns 1800 seconds.
        return webapp.getSessionTimeout() * 60;
    }

    /**
     * 获得检查servlet最后被重新加载的时间间隔
     *
     */
    public int getServletReloadCheckInterval() {
        // Returns -1 when the server has no configuration, which checkReload treats as reload
        // checking turned off.
        int reloadCheckInterval = -1;
        HttpServerConfig config =
        vhost.getServer().getServerConfig();
        if( config!=null ){
            reloadCheckInterval = config.getServletReloadCheckInterval();
        }
        return reloadCheckInterval;
    }

    /**
     * Return the context given the specified uri of a resource.
     */
    public ServletContext getContext(String uri) {
        // Only absolute URIs are looked up; a relative or null URI gives null.
        if (uri == null || !uri.startsWith("/")) {
            return null;
        }

        WebContainer context = vhost.findContext(CharChunk.wrap(uri));
        if (context == null) {
            return null;
        }

        // A URI inside this application always returns this; a different application is returned
        // only when cross-context access is on.
        if (context == this) {
            return context;
        } else {
            if(this.getCrossContext()) { //只有允许跨域访问才返回不同域的ServletContext.
                return context;
            }else {
                return null;
            }
        }
    }

    @Override
    public String getMimeType(String file) {
        // Uses the text after the last dot; e.g. "a/b.tar.gz" looks up "gz", and a name with no
        // dot returns null.
        int pos = file.lastIndexOf('.');
        
        if (pos != -1) {
            String extension = file.substring(pos+1);
            return webapp.getMimeType(extension);
        }
        return null;
    }

    /**
     * Return reference to the resource cache.
     */
    public ResourceCache getResourceCache() {
        // Null when caching is off or after stop reset it.
        return resourceCache;
    }

    /**
     * reset the resource cache.
     */
    private void resetResourceCache() {
        // Empties the cache and drops the reference, so innerGetResourceEx reads without cache
        // afterwards.
        ResourceCache cache = getResourceCache();
        if(cache != null) {
            cache.reset();
            resourceCache = null;
        }
    }

    /**
     * Return the names of all resources which name with the  given path.
     */
    public Set<String> getResourcePaths(String path) {
        // Delegates to the resource loader without normalizing the path.
        return resources.getResourcePaths(path);
    }

    /**
     * Return resource with the given path.
     */
    private Resource innerGetResourceEx(String path, boolean nocache)
        throws MalformedURLException {
        // All resources follow "/" simulates the pattern to match.
        if (!path.startsWith("/"))
            path = "/" + path;

        //启用缓存时，无论资源是否存在都放入资源缓存。
        ResourceCache cache;
        // With caching on, both existing and missing resources are stored, so repeated lookups of
        // a missing path also come from the cache.
        if(!nocache && ((cache = getResourceCache()) != null)) {
            String fullpath = path;
            // The lookup key is the path after a leading "/" was added.
            CachedResource cached_res = cache.retrieve(path);
            if(cached_res != null) { //当前存在
                return cached_res;
            }

            // 缓存当前的资源，无论此资源是否存在。
            Resource res = resources.getResource(path);
            // If the cache declines to store the resource, the fresh uncached resource is
            // returned.
            cached_res = cache.store(fullpath, res);//以原始的path为key。
            if(cached_res != null) {
                return cached_res;
            }else {
                return res;
            }
        } else //没有缓存
            return resources.getResource(path);
    }

    /**
     * 从文件系统中获取资源，可以通过配置,防止过度解析资源.
     *
     * @param nocache
     *            是否禁用缓存。
     */
    public Resource getResourceEx(String path, boolean nocache)
            throws MalformedURLException {
        // 配置了特殊符号后缀时，若资源不存在且路径以该后缀结尾，
        // 则去掉路径末尾的后缀再次查询。
        String symbol = getInitParameter("special.symbol.suffix");
        // With a configured suffix, a missing path ending in it is retried after cutting one
        // suffix each time; e.g. suffix "~" and "/a.jsp~~" tries "/a.jsp~" and then "/a.jsp",
        // returning the last result even if still missing.
        if (symbol != null && symbol.length() > 0) {
            Resource res = null;
            while (((res = innerGetResourceEx(path, nocache)) == null || !res.exists()) && path.endsWith(symbol)) {
                path = path.substring(0, path.length() - symbol.length());
            }
            return res;
        } else {
            return innerGetResourceEx(path, nocache);
        }
    }

    /**
     * Return the URL to the resource that corresponds to the given path.
     */
    @Override
    public URL getResource(String path)
        throws MalformedURLException {
        //资源路径不可能是相对路径。
        if (path != null && path.startsWith("/")) {
            //防止目录向上翻转，例如“/../../classes中的内容”
            path = FileUtil.normalize(path);

            // Reads without the cache so the returned URL reflects the current resource state.
            Resource res = getResourceEx(path, true); //不使用缓存
            if(res.exists()) {
                return res.getURL();
            }else
                return null;
        } else {
            // A null or relative path is rejected with MalformedURLException rather than null.
            throw new MalformedURLException("path " + path + " does not start with \"/\".");
        }
    }

    /**
     * Return the input stream of a resource which  corresponds to the specified path.
     */
    @Override
    public InputStream getResourceAsStream(String path) {

        try {
            if (path == null) {
                return null;
	        }

            //防止目录向上翻转，例如“/../../classes中的内容”
            path = FileUtil.normalize(path);

            // Uses the cache, and turns a MalformedURLException or an IOException from opening the
            // stream into null.
            Resource res = getResourceEx(path, false);
            return res.getInputStream();
        } catch (MalformedURLException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Return the real path for a specified parameter.
     */
    @Override
    public String getRealPath(String path) {
        try {
            if (path == null) {
                return null;
            }

            //防止目录向上翻转，例如“/../../classes中的内容”
            path = FileUtil.normalize(path);

            // Reads without cache; null when the resource is not backed by a file.
            Resource res = getResourceEx(path, true);
            File file = res.getFile();
            if (file == null) {
                return null;
            }
            // Keeps a trailing separator; e.g. "/img/" returns the absolute directory path plus
            // File.separator.
            return file.getAbsolutePath().concat((path != null) &&
                (path.endsWith("/") || path.endsWith("\\")) ? File.separator : "");
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Return the init parameter value with the given name.
     */
    @Override
    public String getInitParameter(String name) {
        // Reads the module's parameters, which setInitParameter adds to.
        return webapp.getInitParameter(name);
    }

    /**
     * Return an enumeration of init parameter name.
     */
    @SuppressWarnings("unchecked")
    public Enumeration<String> getInitParameterNames() {
        return webapp.getInitParameterNames();
    }

    /**
     * Log a message to the servlet context file.
     */
    @Override
    public void log(String msg) {
        // Plain messages go to info; the exception variants below log at notice level.
        log.info(msg);
    }

    /**
     * Log an exception to the servlet context file.
     */
    public void log(Exception exception, String msg) {
        log.notice(msg, exception);
    }

    /**
     * Log an error with stack trace to the servlet context file.
     */
    @Override
    public void log(String msg, Throwable throwable) {
        log.notice(msg, throwable);
    }

    /**
     * Return the information like container name and version.
     */
    @Override
    public String getServerInfo() {
        return HttpServer.SERVER_NAME;
    }

    /**
     * Return the value of the attribute with the given name.
     */
    @Override
    public Object getAttribute(String name) {
        // These names are answered from the module, the loader or contextRoot and shadow any
        // attribute stored under the same name.
        if (name.equals("javax.servlet.tmpdir")) {    // Servlet 2.3
            return webapp.getTempDir();
        } else if (name.equals("javax.servlet.context.tempdir")) {    // Servlet 3.0
            return webapp.getTempDir();
        } else if (name.equals("javax.servlet.context.orderedLibs")) {
            return webapp.getOrderedLibs();
        } else if (name.equals("com.fensalor.servlet.context_root")) {
            return contextRoot;
        } else if (name.equals("com.fensalor.servlet.document_base")) {
            return webapp.getDocumentBase();
        } else if (name.equals("com.fensalor.servlet.class_loader")) {
            return loader;
        } else if (name.equals("com.fensalor.servlet.webapp")) {
            return webapp;
        }
        // Any other name comes from the attribute map.
        return getAttributeFromMap(name);
    }

    /**
     * Returns an attribute set by the application, without the built-in names above.
     */
    public Object getAttributeFromMap(String name) {
        // Missing names give null; the stored wrapper is unwrapped before returning.
        AttributeWrapper wrapper = (AttributeWrapper) attributes.get(name);
        return wrapper == null ? null : wrapper.getObject();
    }

    /**
     * Return an enumeration of attribute name.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Enumeration<String> getAttributeNames() {
        // Lists only the stored attributes, not the built-in names that getAttribute answers.
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Set the context.
     */
    @Override
    public void setAttribute(String name, Object value) {
        // A null value acts as removal, and the removed event fires only if the name existed.
        if (value == null) {
            Object oldValue = attributes.remove(name);
            if (oldValue != null) {
                AttributeWrapper wrapper = (AttributeWrapper) oldValue;

                try {
                    oldValue = wrapper.getObject();
                } catch (Exception ex) {
                    log.error(ex.toString());
                }
                broadcaster.fireContextAttributeRemovedEvent(name, oldValue);
            }
        } else {
            // Every value is wrapped before storing; put returns the old wrapper, which decides
            // between the added and replaced events.
            Object oldValue = attributes.put(name, new AttributeWrapper(value));
            if (oldValue == null) {
                broadcaster.fireContextAttributeAddedEvent(name, value);
            } else {
                if(oldValue != null) {
                    AttributeWrapper wrapper = (AttributeWrapper) oldValue;
                    try {
                        oldValue = wrapper.getObject();
                    } catch (Exception ex) {
                        log.error(ex.toString());
                    }
                }
                // The replaced event gets the old unwrapped value, or the wrapper itself if
                // unwrapping threw.
                broadcaster.fireContextAttributeReplacedEvent(name, oldValue);
            }
        }
    }

    /**
     * Remove the attribute value with the given name.
     */
    @Override
    public void removeAttribute(String name) {
        // Fires the removed event only for an existing name, with the unwrapped old value or the
        // wrapper if unwrapping failed.
        Object oldValue = attributes.remove(name);
        if (oldValue != null) {
            AttributeWrapper wrapper = (AttributeWrapper) oldValue;
            try {
                oldValue = wrapper.getObject();
            } catch (Exception ex) {
                log.error(ex.toString());
            }
            broadcaster.fireContextAttributeRemovedEvent(name, oldValue);
        }
    }

    /**
     * Return the error page location for a specified HTTP protocol status.
     */
    public String getErrorPageLocation(int status) {
        // Error page lookups are answered entirely by the web module.
        return webapp.getErrorPageLocation(status);
    }

    /**
     * Return the error page location of a specified exception.
     */
    public String getErrorPageLocation(Throwable exception) {
        return webapp.getErrorPageLocation(exception);
    }

    /**
     * Return the charset from a locale.
     */
    public String getCharsetFromLocale(Locale locale)
    {
        return webapp.getCharsetFromLocale(locale);
    }

    /**
     * Return the servlet object with the given name.
     */
    @Deprecated
    public Servlet getServlet(String name) {
	    // Always returns null, whatever the name.
	    return null;
    }

    /**
     * Return the enumeration of servlet object.
     */
    @Deprecated
    public Enumeration getServlets() {
        // Always an empty enumeration.
        return EmptyEnumerator.EMPTY;
    }

    /**
     * Return the enumeration of all servlet names.
     */
    @Deprecated
    public Enumeration getServletNames() {
        return EmptyEnumerator.EMPTY;
    }

    /**
     * True once any request reached servlet mapping since the last start.
     */
    public boolean isRequestMade() {
        return requestMade;
    }

    public void processRequest(HttpProtocol http)
        throws IOException {
        // The in-flight count that stop waits on is raised only when the container is running at
        // entry.
        if(running) //成功部署的时候
            processingRequest.incrementAndGet();

        //
        // Collect statistics about web page view.
        //
        webapp.addPageViews();

        // Service time for statistics wraps the whole of doProcessRequest, including early 404 and
        // 403 answers.
        long st = System.currentTimeMillis();
        doProcessRequest(http);
        long et = System.currentTimeMillis();
        webapp.addPageTimes(et - st);

        // Decremented only if running at this point, matching the increment at entry when the
        // state has not changed.
        if(running) {
            //初始启动的时候，不需要减这里。
            processingRequest.decrementAndGet();
        }
    }

    /**
     * Exact-case lookup in the upper-cased set.
     */
    public boolean httpMethodIsDisabled(String methodName) {
        return disabledMethodsSet.contains(methodName);
    }

    /**
     * Read-only view; changes go through the constructor's sources only.
     */
    public Set<String> getDisabledMethodsSet() {
        return Collections.unmodifiableSet(this.disabledMethodsSet);
    }
 // Module级别的文件缓存304设置
    
    public boolean isCache(String url) {
        // With no extensions configured, no path is treated as cacheable.
        if(fileType304.isEmpty())
            return false;
        // Exclusions match the whole path exactly.
        if(fileType304Exclude.contains(url)) // 排除类型列表中的直接返回false
            return false;
        // The extension is the text after the last dot; e.g. "/js/app.js" gives "js", and a path
        // without a dot uses the whole path.
        int typeflag = url.lastIndexOf(".");
        String filetype = url.substring(typeflag+1);
        if(fileType304.contains(filetype)) {
            return true;
        }else {
            return false;
        }
        
    }
    
    /**
     * Checks run in a fixed order: running state, host rules, protected folders, 304 shortcut,
     * empty-path redirect, servlet mapping and then invocation.
     */
    private void doProcessRequest(HttpProtocol http)
        throws IOException {

        Request request = http.request;
        Response response = http.response;

        //
        // Return 404 when the server state is not running.
        //
        if (!running) {
            // Requests arriving before start completes or after stop begins get 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        //
        // Return 403 when the client host is denied.
        //
        J2EEApplication app = webapp.getApplication();
        // Host filtering applies only when the application enables it; a client is refused if it
        // is not on the allow list or is on the deny list.
        if (app.isCheckHost()) {
            String clientHostId = request.getRemoteAddr();

            if (!app.isAllowHost(clientHostId) || app.isDenyHost(clientHostId)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        //
        // Find the matching servlet.
        //
        requestMade = true;
        request.setContext(this);
        // The session id is removed from the URI before the path is read for mapping.
        http.removeSessionIdFromURI();

        CharChunk pathChunk = request.getDecodedRequestURI().getCharChunk();
        // Moves the chunk past the context root; e.g. URI "/shop/WEB-INF/web.xml" with root
        // "/shop" becomes "/WEB-INF/web.xml", which the case-insensitive check below rejects with
        // 404.
        pathChunk.setOffset(pathChunk.getStart() + contextRoot.length()); // path 为 path本身除去applicationPath部分

        // WEB-INF和META-INF下的资源不可直接访问。
        if (pathChunk.startsWithIgnoreCase("/WEB-INF", 0) || pathChunk.startsWithIgnoreCase("/META-INF", 0)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        /*
         * 请求的文件类型支持304缓存且带有If-Modified-Since头时，
         * 已记录过的路径直接返回304，否则若该路径对应存在的文件资源则记录该路径。
         */
        String tmpPath = pathChunk.toString();
        // The first conditional request for an existing file only records its path and is served
        // normally; later conditional requests for that path get 304 at once, without comparing
        // modification times.
        if((isCache(tmpPath)) && request.getHeader("If-Modified-Since") != null) {
            String cacheKey = FileUtil.normalize(tmpPath);
            if (cacheKey != null) {
                if(cache304.containsKey(cacheKey)) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    response.close();
                    return;
                }
                Resource cacheRes = getResourceEx(cacheKey, true);
                if (cacheRes != null && cacheRes.exists() && !cacheRes.isCollection()) {
                    this.cache304.put(cacheKey,"1");
                }
            }
        }

        // Send a redirect if path is empty when in an included context.
        // Servlet Spec 9.4: None of the include method of the
        // RequestDispatcher interface will cause the RequestDispatcher
        // to be redirected
        //
        if (pathChunk.equals("") && !response.isIncluded()) {
            // An empty in-application path redirects to the URL with a slash added, keeping the
            // query; e.g. "/shop?q=1" goes to "/shop/?q=1".
            StringBuffer buf = new StringBuffer(request.getRequestURL());
            buf.append('/');
            
            if ( request.getQueryString() != null ){
                buf.append('?')
                    .append(request.getQueryString());
            }

            response.sendRedirect(buf.toString());
            return;
        }

        //
        // Return 404 when the mapped servlet is not found
        // or not enabled.
        //
        String path = request.getDecodedRequestURI().toString();
        // Mapping uses the full decoded URI; an unmapped path or a servlet that is unknown or
        // disabled ends in 404.
        ServletComponent servlet= null;

        ServletMapper.MapResult result = servletMapper.map(path);
        if(result != null) {
            try {
                // Any Throwable while loading the servlet is logged and sent as an error response.
                servlet = loadServlet(result.servletName);
            } catch (Throwable ex) {
                log.error(Resources._T("ERR_LOAD_SERVLET_FAILED", result.servletName, ex.getMessage()));
                response.sendError(ex);
                return;
            }
        }

        if(servlet == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return ;
        }

        // Servlet path, path info and name from the mapping are set before request listeners and
        // filters see the request.
        request.setServletPath(result.servletPath);
        request.setPathInfo(result.pathInfo);
        request.setServletName(result.servletName);

        try {
            //调用ServletRequestListener的requestInitialized方法
            broadcaster.fireRequestInitializedEvent(request);

            // 路径以“/”结尾时，以servletPath加pathInfo作为调用路径。
            String tmmPath = path.endsWith("/") ? result.servletPath+(result.pathInfo==null?"":result.pathInfo) : path;
            // Dispatcher type 2 selects request-level filters and the pre- and post-request steps
            // in invoke; for a path ending in "/", servletPath plus pathInfo is the filter-mapping
            // path instead of the raw URI.
            if(SECOND_LEVEL_THREAD_POOL) {
                TaskRunner task = new TaskRunner(this,request,response,servlet,result.servletName,tmmPath,2,new CountDownLatch(1));
                secondLevelThreadPool.execute(task);
                // The request thread blocks until the task ends, then rethrows whatever it caught
                // so the handlers below apply as in the direct call.
                task.latch.await();
                task.throwExceptionIfExists();
            }else {
                invoke(servlet, result.servletName, tmmPath, request, response, 2);
            }
        } catch (ServletException ex) {
            // Reports the root cause when the ServletException carries one.
            Throwable x = ex.getRootCause() != null? ex.getRootCause() : ex;
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), x);
            response.sendError(x);
        } catch (IOException ex) {
            // If the response already has an error, the IOException propagates to the caller
            // instead of sending another error.
            if (response.hasError()) {
                throw ex;
            }
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), ex);
            response.sendError(ex);
        } catch (Exception ex) {
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), ex);
            response.sendError(ex);
        } catch (Error ex) {
            // Errors are logged and sent as a response, then rethrown.
            log.error(Resources._T("ERR_EXEC_SERVLET_FAILED"), ex);
            response.sendError(ex);
            throw ex;
        } finally {//调用ServletRequestListener的requestDestroyed事件
            // For a request that started async processing, requestDestroyed fires here only when
            // the VM option allows multiple request events.
            if(true==request.isAsyncStarted() && false == VMOptions.isSendMultiRequestEventInAsyncServlet() ){
                //异步请求此处不触发requestDestroyed事件。
            }else {
                broadcaster.fireRequestDestroyedEvent(request);
            }
            
        }
    }

    private String getWelcomeFile(String path)
        throws IOException {

        // Adds a trailing slash so names join cleanly; e.g. "/docs" and "index.html" give
        // "/docs/index.html".
        if (!path.endsWith("/")) {
            path = path.concat("/");
        }

        // Returns the first welcome file in configured order that qualifies, or null if none does.
        for (String filename : getWebModule().getWelcomeFiles()) {
            filename = path.concat(filename);

            //
            // Try to find a resource first.
            //
            Resource res = getResourceEx(filename, true);

            // An existing non-directory resource qualifies directly.
            if (res.exists() && !res.isCollection()) {
                return filename;
            }

            //
            // Try to find a servlet mapping.
            //
            String servletName = getMappedServletName(filename);
            // A missing file still qualifies if it maps to a servlet other than the default file
            // or jsp servlet.
            if (servletName != null &&
                !servletName.equalsIgnoreCase(DEFAULT_SERVLET_NAME) &&
                !servletName.equalsIgnoreCase(JSP_SERVLET_NAME)) {
                return filename;
            }
        }
        return null;
    }

    /**
     * Invoke a servlet with the given name.
     *
     * <p>For normal request and forward requests, the servlet path of
     * the request is replaced by the specified servlet path.
     *
     * <p>For included requests, the path of the inclusion is set to the
     * given servlet path, and the original path of inclusion is stored in
     * internal attributes so that it is restored after this call is finished.
     *
     * @param className     The name of the servlet class.
     * @param servletPath   The new servlet path of the request. If set to
     *                      null, it has no effects
     * @param pathInfo      The new path info of the request.
     * @param reload        Whether to force reloading the servlet.
     */
    public void invoke(String name, String className,
                       ServletRequest req, ServletResponse res,
                       String servletPath, String pathInfo, boolean reload)
            throws ServletException, IOException {
        //
        // Save the original servlet path of the inclusion in case this
        // is an included request.
        //
        Request request = Request.getRealRequest(req);
        Response response = Response.getRealResponse(res);

        // Loads or reuses the invoker servlet under name, recreating it when reload is true.
        ServletComponent servlet = loadInvokerServlet(name, className, reload);
        if(servlet == null)
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", className));

        //
        // Invoke the servlet.
        //
        if (!response.isIncluded()) {
            // A forward is refused once the response is committed.
            if(response.isCommitted())
                throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));

            // A null servletPath leaves the request's paths and include attributes untouched.
            if(servletPath != null) {
                request.setServletPath(servletPath);
                request.setPathInfo(pathInfo);

                request.removeAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
                request.removeAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
            }

            // Dispatcher 0 makes the inner invoke skip the filter chain and keep the request's
            // dispatcher type.
            invoke(servlet, null, null, req, res, 0);
        } else {
            // Depth check comes first, before any include attribute is changed.
            if (response.getIncludeDepth() >= MAX_INCLUDE_DEPTH) {
	            throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));
            }

            // The caller's include attributes are saved and restored in finally, so nested
            // includes each see their own values and the outer ones return afterwards.
            String origContextPath = (String)request.getAttribute(RequestDispatcher.INCLUDE_CONTEXT_PATH);
            String origServletPath = (String)request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
            String origPathInfo = (String)request.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);

            request.setAttribute(RequestDispatcher.INCLUDE_CONTEXT_PATH, getContextRoot());
            if (servletPath != null) {
                request.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, servletPath);
                request.setAttribute(RequestDispatcher.INCLUDE_PATH_INFO, pathInfo);
            }

            try {
                invoke(servlet, null, null, req, res, 0);
            } finally {
                request.setAttribute(RequestDispatcher.INCLUDE_CONTEXT_PATH, origContextPath);
                request.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, origServletPath);
                request.setAttribute(RequestDispatcher.INCLUDE_PATH_INFO, origPathInfo);
            }
        }
    }

    /**
     * Return the request dispatcher which receives a forwarded request
     * from the container of the caller. The given path should always
     * starts with "/" and are relative to the current context root.
     */
    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return getRequestDispatcher(path, 0);
    }

    public RequestDispatcher getRequestDispatcher(String path, int dispatcher) {
        // Null path throws NullPointerException and a relative path throws
        // IllegalArgumentException, before the cache is consulted.
        if (path == null) {
            throw new NullPointerException();
        }
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("Path \"" + path + "\" does not start with a \'/\' character");
        }

        RequestDispatcherImpl dispatcherImpl = null;
        // The cache is checked with the raw path, before normalization or stripping of fragment
        // and query.
        DispatchMapKey dispatchMapKey = dispatchMapKeyCache.get();
        dispatcherImpl = dispatchInfoCache.get(dispatchMapKey.set(path, dispatcher));
        if (dispatcherImpl != null) {
            return dispatcherImpl;
        }

        // Example: "/a/b.jsp;v=1?x=1#top" drops "#top", takes query "x=1", keeps "/a/b.jsp;v=1"
        // for the request URI and maps "/a/b.jsp".
        path = FileUtil.normalize(path);
        String file = path;
        // 去掉#号后面的内容
        int pos = file.indexOf('#');
        if (pos != -1) {
            file = file.substring(0, pos);
        }
        pos = file.indexOf('?');
        String queryString = null;
        if (pos != -1) {
            queryString = file.substring(pos + 1);
            file = file.substring(0, pos);
        }

        // Path parameters stay in the dispatcher's request URI but not in the path used for
        // mapping.
        String fileIncludePathParamters = file;
        pos = file.indexOf(";");
        if (pos != -1) {
            file = file.substring(0, pos);
        }

        ServletMapper.MapResult result = servletMapper.map(file);
        // Unmapped paths return null and are not cached, so each such call maps again.
        if(result == null)
            return null;

        // Request URI seen by the target: context root followed by the path with its parameters.
        String requestURI = contextRoot+fileIncludePathParamters;
        dispatcherImpl = new RequestDispatcherImpl(this, dispatcher, file, requestURI,
                queryString, result.servletName, result.servletPath, result.pathInfo);
        // Stores a copy of the thread-local key, since that key is reused by the next lookup on
        // this thread.
        dispatchInfoCache.put(dispatchMapKey.duplicate(), dispatcherImpl);
        return dispatcherImpl;
    }

    /**
     * Creates a NamedDispatcher based on th specified servlet name.
     */
    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        // Null name throws; an undeclared servlet name gives null instead of a dispatcher.
        if (name == null) {
            throw new NullPointerException();
	} else if (webapp.getServlet(name) == null) {
            return null;
        }
	    return new NamedDispatcherImpl(this, name);
    }

    /**
     * Invoke the first filter object in the chain. The request
     * and response object could be changed during the invocation.
     * A dispatcher of 0 bypasses the filter chain.
     */
    void invoke(ServletComponent servlet, String name, String path,
                ServletRequest req, ServletResponse res, int dispatcher)
            throws ServletException, IOException {
        // The real request and response are used for bookkeeping, while the passed objects, which
        // may be wrappers, reach filters and the servlet.
        Request request = Request.getRealRequest(req);
        Response response = Response.getRealResponse(res);

        // Perform filter list
        FilterChainImpl chain = null;
        // Any non-zero dispatcher builds a filter chain from the servlet name, path and dispatcher
        // type; 0 calls the servlet directly.
        if (dispatcher != 0) {
            chain = filterMapper.map(name, path, dispatcher);
        }

        // These three values are restored after the call so the caller's view is unchanged after
        // an include or forward.
        WebContainer origContext = request.getContext();
        String origServletName = request.getServletName();
        DispatcherType origDispType = request.getDispatcherType();

        // The system property is read on every call; when it is set, the request keeps its current
        // context and servlet name.
        if (!Boolean.getBoolean("fensalor.include.useParentContext.enabled")) {
            //如果设置了该属性，则不进行context替换
            request.setContext(this);
            request.setServletName(name);
        }

        if (dispatcher != 0) {
            request.setDispatcherType(DispatcherTypeEnumUtil.int2Enum(dispatcher));
        }

        Throwable exception = null;
        long startTime = System.currentTimeMillis();

        // Exceptions are collected instead of thrown, so postRequest, InvocationContext.leave and
        // the restoring steps below always run.
        ServletInvocation inv = new ServletInvocation(this, servlet, request, response);

        try {

            InvocationContext.enter(inv);

            // Pre- and post-request steps run only for dispatcher 2, the value doProcessRequest
            // passes.
            if (dispatcher == 2) {
                inv.preRequest();
            }

            // With JASPIC message info present, the request and response stored in it replace the
            // passed ones.
            if (request.getAttribute("JASPIC_MESSAGE_INFO") != null) {
                MessageInfo messageInfo = (MessageInfo) request.getAttribute("JASPIC_MESSAGE_INFO");
                req = (HttpServletRequest) messageInfo.getRequestMessage();
                res = (HttpServletResponse) messageInfo.getResponseMessage();
            }

            if (chain != null) {
                chain.performFilter(req, res);
            } else { // Invoke the filter matching the servlet
                // servlet对象如果不支持异步，则禁用异步支持。 
                if ( !servlet.getModel().isAsyncSupported() ) {
                    // Only on the direct servlet path: async support is turned off when the
                    // servlet model does not allow it.
                    request.disableAsyncSupport();
                }
                servlet.service(req, res);
            }
        } catch (Throwable ex) {
            exception = ex;
        }

        // postRequest and then leave may each replace or clear the collected exception.
        if (dispatcher == 2) {
            exception = inv.postRequest(exception);
        }

        exception = InvocationContext.leave(exception);

        // Context and servlet name are restored unconditionally, undoing the change made only when
        // the property was unset.
        request.setContext(origContext);
        request.setServletName(origServletName);

        if (dispatcher != 0) {
            request.setDispatcherType(origDispType);
        }

        //
        // Update statistics about the service time.
        //
        long serviceTime = System.currentTimeMillis() - startTime;
        // Service time is recorded whether or not the call failed.
        ServletStats stats = servlet.getStats();
        stats.addServiceTime(serviceTime);

        // PreInvokeException is only logged; ServletException, IOException and Error are rethrown
        // as they are, and anything else is wrapped in a ServletException.
        if (exception != null) {
            if (exception instanceof PreInvokeException) {
                if (exception.getMessage() != null) {
                    log.error(exception.getMessage());
                }
            } else if (exception instanceof ServletException) {
                throw (ServletException) exception;
            } else if (exception instanceof IOException) {
                throw (IOException) exception;
            } else if (exception instanceof Error) {
                throw (Error) exception;
            } else {
                throw new ServletException(exception);
            }
        }
    }

    /**
     * Check whether any filters or servlets need to be reloaded.
     */
    public boolean checkReload(boolean force) {
        // Works in whole seconds since the epoch, stored in an int.
        int currentTime = (int)(System.currentTimeMillis()/1000);

        //
        // Avoid entering synchronized block frequently if the reload time
        // check interval is not reached.
        //
        int servletReloadCheckInterval = -1;
        // Without force, a negative interval disables checks, and a check within the interval
        // returns false without locking; e.g. interval 5, last check 100 and now 103 skips.
        if(!force) { 
            servletReloadCheckInterval = getServletReloadCheckInterval();
            if (servletReloadCheckInterval < 0 || currentTime - lastReloadCheckTime < servletReloadCheckInterval) {
                return false;
            }
        }

        // Checks whether the loader has changed.
        synchronized (this) {
            //
            // Update the last reload check time after enter synchronized block.
            //
            lastReloadCheckTime = currentTime;

            // 检查是否需要更新对应类加载器
            int rst = loader.shouldReload();
            // When only JSPs changed, only the JSP class loader is recreated and loaded servlets
            // stay.
            if (rst == ServletClassLoader.RELOAD_ONLY_JSP) {
                log.debug("Recreate jsp class loader");
                webapp.recreateClassLoader(rst);
                return true;
            } else if (rst == ServletClassLoader.RELOAD_ALL) {
                // A full reload recreates the loader and then destroys just the servlets and
                // filters whose class loader is no longer valid.
                log.debug("Recreate servlet class loader");
                webapp.recreateClassLoader(rst);
                destroyLoadedServlets();
                destroyLoadedFilters();
                // 重新初始化依赖注入.
                try {
                    // Injection failures are logged so the reload continues.
                    webapp.getEnvContext().initializeInjections(webapp, loader);
                } catch (Exception ex) {
                    log.error("Error to initialize dependency injection.", ex);
                }

                // With listener reload on, the old listeners get the destroyed event and the whole
                // listener, initializer and mapping phase of start runs again; otherwise only the
                // jars are reloaded.
                if (VMOptions.isReloadListener()) {
                    broadcaster.fireContextDestroyedEvent();
                    // 重新初始化Listener等相关初始化.
                    ((MainResourceLoader) webapp.getResourceLoader()).reloadJars(webapp);
                    // Flags are cleared so addListener calls from rerun initializers behave as in
                    // the first start.
                    sciLoaded = false;
                    listenersLoaded = false;
                    contextInitialized = false;
                    loadListeners();
                    loadServletContainerInitializers();
                    finishContextInitialization();
                    filterMapper.populate(webapp.getAllFilterMappings());
                    try {
                    constraintMapper.populate(); // 注册安全约束
                    }catch(Exception e) {
                        log.error(e.getMessage(),e);
                    }

                } else {
                    ((MainResourceLoader) webapp.getResourceLoader()).reloadJars(webapp);
                }
                // Rebuilds destroyed filters and startup servlets; returns true either way after a
                // full reload.
                loadFilters();
                loadStartupServlets();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fires the event before setting the flag, so registration calls made from contextInitialized
     * listeners do not log the already-initialized warning.
     */
    private void finishContextInitialization() {
        broadcaster.fireContextInitializedEvent();
        contextInitialized = true;
    }

    /**
     * Load a servlet object with the given name.
     *
     * @param name     The name of the servlet.
     */
    public ServletComponent loadServlet(String name)
        throws ServletException {

        ServletModel model = webapp.getServlet(name);

        // Unknown or disabled servlets give null, which doProcessRequest turns into 404.
        if (model == null || !model.isEnabled()) {
            return null;
        }

        // A model with a JSP file goes through the JSP servlet, which decides whether the page
        // needs reloading.
        if (model.getJspFile() != null) {
            return loadJSP(model);
        } else {
            return loadServlet(model, false);
        }
    }

    /**
     * Double-checked loading: a lock-free read returns a live servlet, otherwise the servlets lock
     * ensures one thread creates it; forceReload skips the lock-free read and destroys the live
     * instance first.
     */
    private ServletComponent loadServlet(ServletModel model, boolean forceReload)
        throws ServletException {

        //
        // Find the servlet and return it if already loaded.
        //
        checkReload(forceReload);

        if (!forceReload) {
            ServletComponent servlet = servlets.get(model.getName());
            if (servlet != null && !servlet.isDestroyed()) {
                // checkAvailable runs on every reuse of a cached servlet.
                servlet.checkAvailable();
                return servlet;
            }
        }

        //
        // Only one thread creates and initializes the servlet instance.
        //
        synchronized (servlets) {
            ServletComponent servlet = servlets.get(model.getName());
            if (servlet != null && !servlet.isDestroyed()) {
                if (forceReload) {
                    servlet.destroy();
                } else {
                    servlet.checkAvailable();
                    return servlet;
                }
            }

            // The new component is put in the map before init, and an init failure propagates as a
            // ServletException to the caller.
            servlet = new ServletComponent(this, model);
            servlets.put(model.getName(), servlet);
            servlet.init();
            return servlet;
        }
    }

    public void addServletMapping(String servletName, String... urlPatterns) {
        servletMapper.addMapping(servletName, urlPatterns);
    }

    public void addServletMapping(String servletName, boolean cleanCache, String... urlPatterns) {
        servletMapper.addMapping(servletName, cleanCache, urlPatterns);
    }

    public boolean alreadyMappedToDifferentServlet(String servletName, String urlPattern) {
        return servletMapper.alreadyMappedToDifferentServlet(servletName, urlPattern);
    }

    public void removeServletMapping(String servletName, String urlPattern) {
        servletMapper.removeMapping(servletName, urlPattern);
    }

    public List<String> getServletMappings(String servletName) {
        return servletMapper.getMappings(servletName);
    }

    private ServletComponent loadJSP(ServletModel model)
        throws ServletException {

        JspServlet jspServlet = null;

        ServletComponent jspConfig = loadServlet(JSP_SERVLET_NAME);
        if (jspConfig != null) {
            Servlet servlet = jspConfig.getComponent();
            if (servlet instanceof JspServlet) {
                jspServlet = (JspServlet)servlet;
            }
        }

        if (jspServlet == null) {
            throw new ServletException(Resources._T("ERR_JSP_NOT_CONFIGURED"));
        }

        // loadPage reports whether the page changed, which becomes forceReload.
        boolean shouldReload = jspServlet.loadPage(model);
        return loadServlet(model, shouldReload);
    }

    public JspPropertyGroup getJspPropertyGroup(String path) {
        return jspMapper.map(path);
    }

    /**
     * Null when no mapping matches the path.
     */
    public String getMappedServletName(String path) {
        ServletMapper.MapResult result = servletMapper.map(path);
        return result == null ? null : result.servletName;
    }

    /**
     * Loads the invoker servlet.
     *
     * @param name The name of the servlet.
     * @param className Invoked servlet class.
     */
    public ServletComponent loadInvokerServlet(String name, String className,
                                               boolean forceReload)
            throws ServletException {
        //
        // Find the servlet and return it if already loaded.
        //
        checkReload(forceReload);

        // Same double-checked pattern as loadServlet, keyed by the given name; the class name only
        // matters when a new instance is created.
        if (!forceReload) {
            ServletComponent servlet = invokers.get(name);
            if (servlet != null && !servlet.isDestroyed()) {
                servlet.checkAvailable();
                return servlet;
            }
        }

        //
        // Only one thread creates and initializes the servlet instance.
        //
        synchronized (invokers) {
            ServletComponent servlet = invokers.get(name);
            if (servlet != null && !servlet.isDestroyed()) {
                if(forceReload) {
                    servlet.destroy();
                }else {
                    servlet.checkAvailable();
                    return servlet;
                }
            }

            // A fresh model is built from the class name each time a new instance is needed.
            ServletModel model = new ServletModel(webapp, name, className);
            servlet = new ServletComponent(this, model);
            invokers.put(name, servlet);
            servlet.init();
            return servlet;
        }
    }

    private void loadStartupServlets() {
        //
        // Collect all the servlets whose load-on-startup value is a
        // non-negative integer. All servlets will be sorted in their
        // ascending loading order.
        //
        SortedMap<Integer, List<String>> sorted = Utils.newSortedMap();

        // Only servlets with a non-negative load-on-startup are collected; e.g. values 2, 0, 2, -1
        // and none load the 0 first, then both 2s in descriptor order, and skip the rest until
        // first request.
        for (ServletModel next : webapp.getServletList()) {
            Integer loadOnStartup = next.getLoadOnStartup();
            if (loadOnStartup != null && loadOnStartup >= 0) {
                List<String> list = sorted.get(loadOnStartup);
                if (list == null) {
                    list = Utils.newList();
                    sorted.put(loadOnStartup, list);
                }
                list.add(next.getName());
            }
        }

        //
        // Loading the servlets one by one in the above order.
        //
        for (List<String> list : sorted.values()) {
            for (String name : list) {
                // A failing servlet is logged as a warning and the remaining ones still load.
                try {
                    loadServlet(name);
                } catch (ServletException ex) {
                    log.warning(Resources._T("ERR_LOAD_STARTUP_SERVLET_FAILED", name), ex);
                }
            }
        }
    }

    /**
     * Destroys only components from an invalidated reloadable loader, in both maps.
     */
    private void destroyLoadedServlets() {
        destroyLoadedComponents(servlets.values());
        destroyLoadedComponents(invokers.values());
    }

    /**
     * Destroys and removes every servlet and invoker, used by stop.
     */
    private void destroyServlets() {
        destroyComponents(servlets.values());
        destroyComponents(invokers.values());
    }

    /**
     * Load a filter instance with the given name.
     */
    FilterComponent loadFilter(String name) throws ServletException {
	    FilterModel model = webapp.getFilter(name);

        if (model == null) {
            return null;
        }

        // Unknown filters return null before the reload check; there is no enabled check for
        // filters.
        checkReload(false);

	    // Lock-free reuse of a live filter; otherwise creation happens under the filters lock,
	    // rechecking in case another thread created it meanwhile.
	    FilterComponent filter = filters.get(name);
	    if (filter != null && !filter.isDestroyed()) {
            filter.checkAvailable();
	        return filter;
	    }

	    //
	    // Only one thread creates and initializes the filter instance.
	    //
        synchronized (filters) {
            filter = filters.get(name);
    	    if (filter == null || filter.isDestroyed()) {
    	        filter = new FilterComponent(this, model);
    	        filters.put(name, filter);
    	        filter.init();
    	    }
	    }

	    return filter;
    }

    private void loadFilters() {
        //
        // Load all filter objects and initialize their instances.
        //
        for (FilterModel model : webapp.getFilterList()) {
            String name = model.getName();
            // A failing filter is logged as a warning and the rest still load.
            try {
                loadFilter(name);
            } catch (ServletException ex) {
                log.warning(Resources._T("ERR_LOAD_FILTER_FAILED", name), ex);
            }
        }
    }

    private void destroyFilters()
        {
        //
        // Destroy all filter objects and clear the cache data of
        // the filter mapper.
        //
        destroyComponents(filters.values());
        // Cached chains are reset so they are rebuilt without the destroyed filters.
        filterMapper.resetCache();
    }

    /**
     * Used by checkReload; destroys only filters whose class loader was invalidated, then resets
     * cached chains.
     */
    private void destroyLoadedFilters() {
        destroyLoadedComponents(filters.values());
        filterMapper.resetCache();
    }

    /**
     * Destroy all the web components.
     */
    private void destroyComponents(Collection<? extends WebComponent> components) {
        Iterator<? extends WebComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            WebComponent comp = iterator.next();
            comp.destroy();
            // Removing through the iterator deletes the entry from the map that supplied the
            // values view.
            iterator.remove();
        }
    }

    private void destroyLoadedComponents(Collection<? extends WebComponent<?>> components) {
        Iterator<? extends WebComponent<?>> iterator = components.iterator();
        while (iterator.hasNext()) {
            WebComponent<?> comp = iterator.next();
            ClassLoader cl = comp.getComponentClass().getClassLoader();
            // Components whose class came from any other loader, such as a parent loader, stay
            // loaded.
            if ((cl instanceof ReloadableClassLoader) && !((ReloadableClassLoader)cl).isValid()) {
                comp.destroy();
                iterator.remove();
            }
        }
    }

    /**
     * Descriptor and scan-registered initializers run first, in the module's order, then those
     * added through addServletContainerInitializer in registration order.
     */
    private void loadServletContainerInitializers() {
        // 先将scan或者编码注册的ServletContainerInitializer加载运行
        for (ServletContainerInitializerInfo scii : webapp.getServletContainerInitializerInfos()) {
            ServletContainerInitializer sci = scii.getInitializer();

            try {
                Set<Class<?>> clses = null;

                if (scii.getDetector() != null) {
                    clses = scii.getDetector().getSatisfactoryClasses();

                    // An empty set of detected classes is passed to onStartup as null.
                    if (clses != null && clses.isEmpty()) {
                        clses = null;
                    }
                }

                // Only ServletException is caught and logged; other exceptions propagate out of
                // start.
                sci.onStartup(clses, this);
            } catch (ServletException ex) {
                log.warning("Cannot startup ServletContainerInitializer '" + sci.getClass().getName() + "'.", ex);
            }
        }
        // 再将编程方式添加的ServletContainerInitializer运行
        for(Map.Entry<ServletContainerInitializer, Set<Class<?>>> entry : initializers.entrySet()) {
            try{
                entry.getKey().onStartup(entry.getValue(), this);
            }catch(ServletException e) {
                log.warning("Cannot startup ServletContainerInitializer '" + entry.getKey().getClass().getName() + "'.", e);
            }
        }

        // Set after every initializer ran, so later addListener calls pass true to the
        // broadcaster.
        sciLoaded = true;
    }

    public void invokeCallbackMethods(Object component, int type)
        throws Throwable {

        Class componentClass = component.getClass();
        // Classes without a callback target are skipped; otherwise every callback whose type
        // matches is invoked in the target's order.
        CallbackTarget target = webapp.getCallbackTarget(componentClass);

        if (target != null) {
            for (Callback cb : target.getCallbacks()) {
                if (cb.type == type) {
                    try {
                        Method method =
                            getCallbackMethod(componentClass, cb.method);
                        method.invoke(component);
                    } catch (InvocationTargetException ex) {
                        // The method's own exception is thrown instead of the reflective wrapper.
                        throw ex.getTargetException();
                    }
                }
            }
        }
    }

    private Method getCallbackMethod(Class componentClass, Method declMethod)
	    throws NoSuchMethodException {
        // When the component's class declares the method, it is used as it is.
        if (componentClass == declMethod.getDeclaringClass())
            return declMethod;

        // The callback method to be invoked is a super-class method that
        // is a private or protected instance method.

        Class methodDeclClass = declMethod.getDeclaringClass();

        Class declClass = componentClass;
        // Walks superclasses comparing class names, so a superclass loaded by a different loader
        // with the same name still matches.
        while ((declClass != null) &&
               !declClass.getName().equals(methodDeclClass.getName())) {
            declClass = declClass.getSuperclass();
        }

        // No superclass with that name means the method cannot be found.
        if (declClass == null){
            throw new NoSuchMethodException(declMethod.getName());
        }

        if (declClass == methodDeclClass) {
            return declMethod;
        }
        // For a same-named class from another loader, the no-argument method is looked up there
        // and made accessible, since private or protected methods would otherwise fail to invoke.
        Method method = declClass.getDeclaredMethod(declMethod.getName());
        method.setAccessible(true);
        return method;
    }

    /**
     * Load all the listeners.
     */
    private void loadListeners() {
        //
        // Get all listener objects.
        //
        broadcaster = new EventBroadcaster(this, webapp.getListeners());
        // A new broadcaster replaces any previous one, so checkReload's rerun starts from the
        // module's current listener list.
        listenersLoaded = true;
    }

    public boolean isContextInitialized() {
        return contextInitialized;
    }

    /**
     * Only logs a warning; registration after initialization still proceeds.
     */
    public void checkContextInitialized() {
        if (isContextInitialized()) {
            log.warning("The ServletContext has already been initialized.");
        }
    }

    public EventBroadcaster getEventBroadcaster() {
        return broadcaster;
    }

    private void initSecurityCheckServlet() {
        LoginConfig config = webapp.getLoginConfig();
        if (config == null) {
            return;
        }

        String method = config.getAuthMethod();

        if (method != null && method.equalsIgnoreCase("FORM")) {
            String loginURL = config.getFormLoginPage();
            // The check URL sits in the login page's directory; e.g. "/auth/login.jsp" gives
            // "/auth/j_security_check".
            String checkURL = loginURL.substring(0, loginURL.lastIndexOf('/') + 1) + "j_security_check";

            webapp.addServlet(SECURITY_CHECK_SERVLET_NAME, SecurityCheckServlet.class.getName());
            webapp.addServletMapping(SECURITY_CHECK_SERVLET_NAME, checkURL);
        }
    }

    private static final String SECURITY_CHECK_SERVLET_NAME = "com.fensalor.servlet.SecurityCheck";

    public boolean checkResourcePermission(HttpServletRequest req) {
        return constraintMapper.checkResourcePermission(req);
    }

    public boolean checkUserDataPermission(HttpServletRequest req) {
        return constraintMapper.checkUserDataPermission(req);
    }

    public boolean checkRoleRefPermission(String servletName, String roleName, Principal principal) {
        return constraintMapper.checkRoleRefPermission(servletName, roleName, principal);
    }

    /**
     * True only between a completed start and the beginning of stop.
     */
    public boolean isValid() {
        return running;
    }

    public void addListener(String className) {
        Class<? extends EventListener> listenerClass;

        try {
            // Any failure to load the class, including linkage errors, becomes
            // IllegalArgumentException.
            listenerClass = (Class<? extends EventListener>) loader.loadClass(className);
        } catch (Throwable ex) {
            throw new IllegalArgumentException(ex);
        }

        addListener(listenerClass);
    }

    /**
     * A listener class already declared in the module is skipped with a warning.
     */
    public void addListener(Class<? extends EventListener> listenerClass) {
        if (checkListenerExistence(listenerClass.getName())) {
            return;
        }

        checkContextInitialized();
        // The second argument tells the broadcaster whether initializers have already run.
        if (!sciLoaded) {
            broadcaster.addListener(listenerClass, false);
        } else {
            broadcaster.addListener(listenerClass, true);
        }
    }

    /**
     * Instance form of addListener; the duplicate check uses the instance's class name.
     */
    public <T extends EventListener> void addListener(T t) {
        String listenerName = t.getClass().getName();
        if (checkListenerExistence(listenerName)) {
            return;
        }

        checkContextInitialized();
        if (!sciLoaded) {
            broadcaster.addListener(t, false, true);
        } else {
            broadcaster.addListener(t, true, true);
        }
    }

    /**
     * Checks only the module's declared listeners by class name.
     */
    private boolean checkListenerExistence(String listenerName) {
        if (webapp.hasListener(listenerName)) {
            log.warning("Listener " + listenerName + " already exists");
            return true;
        }
        return false;
    }

    public LinkedHashSet<Object> getAddedListenerSet() {
        return addedListenerSet;
    }

    public void clearAddedListenerSet() {
        addedListenerSet = null;
    }

    /**
     * Creates the set on first use; adding the same object twice keeps one entry.
     */
    private void addListenerProgrammatically(Object listener) {
        if (addedListenerSet == null) {
            addedListenerSet = new LinkedHashSet<Object>();
        }
        addedListenerSet.add(listener);
    }

    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        Class servletClass;
        try {
            servletClass = (Class) loader.loadClass(className);
        } catch (Throwable ex) {
            throw new IllegalArgumentException(ex);
        }
        return addServlet(servletName, servletClass);
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        ServletModel model = innerAddServlet(servletName, servletClass);
        // Null means a servlet with that name already has a class.
        if (model == null) {
            return null;
        }
        return new ServletRegistrationDynamicImpl(model, this);
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        Class<? extends Servlet> servletClass = servlet.getClass();
        ServletModel model = innerAddServlet(servletName, servletClass);
        if (model == null) {
            return null;
        }
        // The given instance is attached to the model so it is used instead of creating one from
        // the class.
        model.setInstance(servlet);
        return new ServletRegistrationDynamicImpl(model, this);
    }

    private ServletModel innerAddServlet(String servletName, Class<? extends Servlet> servletClass) {
        checkContextInitialized();

        String className = servletClass.getName();

        ServletModel model = webapp.getServlet(servletName);
        boolean toBeAdded = true;

        // An existing model without a class gets this class and is not added again; a model with a
        // class makes the call return null.
        if (model != null) {
            if (model.getServletClass() != null) {
                return null;
            }
            model.setServletClass(className);
            toBeAdded = false;
        } else {
            model = new ServletModel(webapp, servletName, className);
        }

        // Annotation settings from the class are applied to the model before it is added.
        webapp.resolveServletSpecialAnnos(model, servletClass);

        if (toBeAdded) {
            webapp.addServlet(model);
        }

        return model;
    }

    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        Class filterClass;
        try {
            filterClass = (Class) loader.loadClass(className);
        } catch (Throwable ex) {
            throw new IllegalArgumentException(ex);
        }
        return addFilter(filterName, filterClass);
    }

    /**
     * Same rules as addServlet: null when the name already has a filter class.
     */
    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        FilterModel model = innerAddFilter(filterName, filterClass);
        if (model == null) {
            return null;
        }
        return new FilterRegistrationDynamicImpl(model, this);
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        Class<? extends Filter> filterClass = filter.getClass();
        FilterModel model = innerAddFilter(filterName, filterClass);
        if (model == null) {
            return null;
        }
        // The given instance is attached to the model so it is used instead of creating one.
        model.setInstance(filter); 

        return new FilterRegistrationDynamicImpl(model, this);
    }

    private FilterModel innerAddFilter(String filterName, Class<? extends Filter> filterClass) {
        checkContextInitialized();
        String className = filterClass.getName();

        FilterModel model = webapp.getFilter(filterName);
        boolean toBeAdded = true;

        if (model != null) {
            // Unlike servlets, no annotations are resolved for filters.
            if (model.getFilterClass() != null) {
                return null;
            }
            model.setFilterClass(className);
            toBeAdded = false;
        } else {
            model = new FilterModel(webapp, filterName, className);
        }

        if (toBeAdded) {
            webapp.addFilter(model);
        }

        return model;
    }

    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        String listenerName = clazz.getName();

        try {
            T listener;
            J2EEApplication application = getWebModule().getApplication();

            // With CDI support the instance comes from a CDI managed bean; otherwise it is created
            // by the no-argument constructor and resources are injected into it.
            if (application.isSupportCDI()) {
                CDIInjectionContext<T> cdiInjectionContext = CDIService.createManagedBean(getWebModule(), clazz);
                listener = cdiInjectionContext.getInstance();
            } else {
                listener = clazz.newInstance();
                // create instance
                if (!(listener instanceof EventListener)) {
                    throw new IllegalArgumentException("Unable to create listener of type: " + listenerName
                            + ", it MUST implement one or more of the following interfaces: ServletContextListener, ServletContextAttributeListener, ServletRequestListener, ServletRequestAttributeListener, HttpSessionListener, HttpSessionAttributeListener, HttpSessionBindingListener, or HttpSessionActivationListener.");
                }
                // inject resource
                webapp.getEnvContext().injectResources(listener, this);
            }

            // call PostConstruct
            invokeCallbackMethods(listener, 0);

            return listener;
        } catch (Throwable ex) {
            // Every failure, including the type check and callbacks, is wrapped in a
            // ServletException.
            throw new ServletException(Resources._T("ERR_EVENT_LISTENER_INIT_FAILED"), ex);
        }
    }

   
    /**
     * Same creation path as createListener, without the listener type check.
     */
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        try {
            T servlet;
            J2EEApplication application = getWebModule().getApplication();

            if (application.isSupportCDI()) {
                CDIInjectionContext<T> cdiInjectionContext = CDIService.createManagedBean(getWebModule(), clazz);
                servlet = cdiInjectionContext.getInstance();
            } else {
                servlet = clazz.newInstance();
                // inject resource
                webapp.getEnvContext().injectResources(servlet, this);
            }

            // call PostConstruct
            invokeCallbackMethods(servlet, 0);

            return servlet;
        } catch (Throwable ex) {
            throw new ServletException("Error occurred when create servlet from class " + clazz.getName(), ex);
        }
    }

    /**
     * Same creation path as createServlet, for filters.
     */
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        try {
            T filter;
            J2EEApplication application = getWebModule().getApplication();

            if (application.isSupportCDI()) {
                CDIInjectionContext<T> cdiInjectionContext = CDIService.createManagedBean(getWebModule(), clazz);
                filter = cdiInjectionContext.getInstance();
            } else {
                filter = clazz.newInstance();
                // inject resource
                webapp.getEnvContext().injectResources(filter, this);
            }

            // call PostConstruct
            invokeCallbackMethods(filter, 0);

            return filter;
        } catch (Throwable ex) {
            throw new ServletException("Error occurred when create filter from class " + clazz.getName(), ex);
        }
    }

    public void declareRoles(String... roleNames) {
        checkContextInitialized();

        // 参数roleNames如果存在任一元素是null或空字符串，则抛出IllegalArgumentException
        for (String roleName : roleNames) {
            // Every name is validated before any is added, so one blank name means no role is
            // added.
            if (roleName == null || roleName.trim().length() == 0) {
                throw new IllegalArgumentException("Any of the argument roleNames is null or the empty string");
            }
        }

        // 添加至securityRoles集合
        for (String roleName : roleNames) {
            Role role = new Role(roleName);
            webapp.addSecurityRole(role);
        }
    }

    public String getVirtualServerName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Replaces the module's tracking modes; a warning is logged if the context was already
     * initialized.
     */
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        checkContextInitialized();
        webapp.getSessionConfig().setTrackingModes(sessionTrackingModes);
    }

    /**
     * Created once and cached; later calls return the same object.
     */
    public SessionCookieConfig getSessionCookieConfig() {
        if (sessionCookieConfig == null) {
            sessionCookieConfig = new SessionCookieConfigImpl(webapp.getSessionConfig().getCookieConfig(), this);
        }
        return sessionCookieConfig;
    }

    /**
     * Falls back to COOKIE and URL when no modes are configured.
     */
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        Set<SessionTrackingMode> modes = webapp.getSessionConfig().getTrackingModes();
        if (modes == null) {
            modes = getDefaultSessionTrackingModes();
        }
        return modes;
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return DEFAULT_SESSION_TRACKING_MODES;
    }

    public int getEffectiveMajorVersion() {
        return webapp.getMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        return webapp.getMinorVersion();
    }

    public FilterRegistration getFilterRegistration(String filterName) {
        FilterModel filterModel = webapp.getFilter(filterName);
        if (filterModel == null) {
            return null;
        }
        return new FilterRegistrationImpl(filterModel, this);
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        Map<String, FilterRegistrationImpl> filterRegs = Utils.newMap();
        for (FilterModel filter : webapp.getFilterList()) {
            filterRegs.put(filter.getName(), new FilterRegistrationImpl(filter, this));
        }
        return filterRegs;
    }

    public ServletRegistration getServletRegistration(String servletName) {
        ServletModel servletModel = webapp.getServlet(servletName);
        if (servletModel == null) {
            return null;
        }
        return new ServletRegistrationImpl(servletModel, this);
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        Map<String, ServletRegistrationImpl> servletRegs = Utils.newMap();
        for (ServletModel servlet : webapp.getServletList()) {
            servletRegs.put(servlet.getName(), new ServletRegistrationImpl(servlet, this));
        }
        return servletRegs;
    }

    public JspConfigDescriptor getJspConfigDescriptor() {
        return webapp.getJspConfigDescriptor();
    }

    public boolean setInitParameter(String name, String value) {
        String oldValue = webapp.getInitParameter(name);
        // Returns false without overwriting when the name already exists.
        if (oldValue != null) {
            return false;
        }
        webapp.addInitParameter(name, value);
        return true;
    }

    /**
     * Determines whether this application is a JSF(JavaServer Faces) application or not
     * @return boolean .
     */
    private boolean isJSF(){
        // True as soon as any servlet's class name is exactly the JSF servlet class.
        for (ServletModel sm : webapp.getServletList()) {
            String servletClassName = sm.getComponentClass();
            if (servletClassName != null && servletClassName.equals(JSF_SERVLET_CLASS)) {
                return true;
            }
        }
        return false;
    }

  //////////////////////////////////////////////////////////////
    // Global session event handling code
    //////////////////////////////////////////////////////////////

    /**
     * Gets the session manager set in this WebContainer object
     * @return SessionManager
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Verify whether the J2EE application of this web container is
     * using global session or not
     * @return boolean global session is active or not
     */
    public boolean isGlobalSession() {
        return isGlobalSession;
    }

    /**
     * Verify whether this web container is running on ClusterMode
     * i.e. distributable + replicable or not
     * @return boolean running on cluster mode
     */
    public boolean isClustered() {
        return clustered;
    }

    /**
     * Overrides the value computed in start.
     */
    public void setClustered(boolean result) {
        this.clustered = result;
    }


    /**
     * Handle an incoming GlobalSessionEvent according to its type.
     * @param event  The GlobalSessionEvent containing the information
     */
    @Override
    public void handleEvent(GlobalSessionEvent event) {
        // Every event must carry an id; a null id throws IllegalStateException before the type is
        // examined.
        String id = event.getId();
        if (id == null) {
            throw new IllegalStateException("Global event session id MUST NOT be null");
        }

        Session session;
        switch (event.getType()) {
            // CREATING makes an empty session object for the id; the other types require an
            // existing session and throw IllegalStateException if it is not found in this context.
            case CREATING:
                if (DEBUG)
                    log.trace("Received GLOBAL CREATING event " + id + " for app " + webapp.getApplication().getName());
                //Create session object to fill with attributes.
                sessionManager.createSessionObject(id);
                break;
            case CREATED:
                if (DEBUG)
                    log.trace("Received GLOBAL CREATED event " + id + " for app " + webapp.getApplication().getName());
                session = sessionManager.getSession(id);
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
                session.fireCreatedEvent(new SessionEventOption(true, false, false));
                break;
            case DESTROYING:
                if (DEBUG)
                    log.trace("Received GLOBAL DESTROYING event " + id + " for app " + webapp.getApplication().getName());
                session = sessionManager.getSession(id);
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
                // DESTROYING destroys the local session, while DESTROYED only fires the destroyed
                // event.
                session.destroy();
                break;
            case DESTROYED:
                if (DEBUG)
                    log.trace("Received GLOBAL DESTROYED " + id + " for app " + webapp.getApplication().getName());
                session = sessionManager.getSession(id);
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
                session.fireDestroyedEvent(new SessionEventOption(true, false, false));
                break;
            case ATTRIBUTE_CHANGED:
                if (DEBUG)
                    log.trace("Received GLOBAL CHANGED " + id + " for app " + webapp.getApplication().getName()
                            .concat(" ").concat(event.getName()).concat(" ").concat(event.getValue().toString()));

                session = sessionManager.getSession(id);
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
                // Applies the attribute change carried by the event to the local copy of the
                // session.
                session.setAttributeValue(event.getName(), event.getValue());
                break;
            case ACCESS:
                if (DEBUG)
                    log.trace("Received GLOBAL ACCESS " + id + " for app " + webapp.getApplication().getName());
                session = sessionManager.getSession(id);
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
               // Touches the session by beginning and ending an access at once.
               session.access();
               session.endAccess();
                break;
            case ID_CHANGED:
                if (DEBUG)
                    log.trace("Received GLOBAL ID CHANGED with old ID " + id + ", new ID is: " + event.getNewID() + " for App " + webapp.getApplication().getName());
                session = sessionManager.getSession(id);
                String newID = event.getNewID();
                if (session == null) {
                    throw new IllegalStateException("Global session " + id + " not found in " + contextRoot);
                }
                // The new id must be non-empty; the ID-changed event fires only when
                // changeSessionId reports success.
                if (newID == null || newID.isEmpty()) {
                    throw new IllegalArgumentException("New Session ID is empty or null");
                }
                if(sessionManager.changeSessionId(session)){
                    session.fireIDChangedEvent(newID, id, new SessionEventOption(true, false, false));
                }
                break;
            // Any other event type throws IllegalArgumentException.
            default: throw new IllegalArgumentException("Global session event cannot be recognized: " + event.getType());
        }
    }

    /**
     * Null unless the session manager also implements ClusterSessionListener.
     */
    public ClusterSessionListener getClusterSessionListener() {
        if (sessionManager instanceof ClusterSessionListener) {
            return (ClusterSessionListener) sessionManager;
        }
        return null;
    }

    /**
     * Always reports contextRoot, even when start registered this listener under a different
     * baseContext.
     */
    @Override
    public String getListeningContext() {
        return contextRoot;
    }

    /**
     * The same JVM-wide value for every container.
     */
    public boolean getCrossContext() {
        return CROSS_CONTEXT;
    }

     
     /**
      * Serializer name read once from VM options; initSerializer looks it up in each start.
      */
     private static final String HTTP_SESSION_SERIALIZER = VMOptions.getHttpSessionSerializer();
     /**
      * Set in start and cleared at the end of stop.
      */
     private Serializer serializer;

     public Serializer getSerializer() {
         return serializer;
     }

     // 审计信息
     private long createTime;
     /**
      * Time this container object was constructed, not the time of the last start.
      */
     public long getCreateTime() {
         return createTime;
     }

     /**
      * LinkedHashMap keeps registration order for loadServletContainerInitializers; registering
      * the same initializer again replaces its class set.
      */
     private Map<ServletContainerInitializer,Set<Class<?>>> initializers = new LinkedHashMap<ServletContainerInitializer,Set<Class<?>>>();

     /**
      * Must be called before start or a full reload for the initializer to run, since initializers
      * only run inside those phases.
      */
     public void addServletContainerInitializer(ServletContainerInitializer sci, Set<Class<?>> classes) {
         initializers.put(sci, classes);
     }
}

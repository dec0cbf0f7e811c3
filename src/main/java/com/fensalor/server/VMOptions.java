/*
 * Maps server tuning switches to JVM system properties and serves them through static getters.
 * Most getters return values cached in the nested Holder class. The JVM initializes Holder on the
 * first read of any of its fields, so properties set after that point are seen only after reload()
 * re-reads them. reload() also clears the lazily built prefer-war package arrays, which are
 * derived from comma-separated package lists. A smaller group of getters calls System.getProperty
 * on every call, and a few public fields near the end are read once when VMOptions itself is
 * initialized. getAllVMOptions gathers a snapshot of many keys into a Properties object, mixing
 * raw property text with effective parsed values.
 */
package com.fensalor.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

// 列出apusic相关优化启用的参数 数据格式以properities形式存在
public class VMOptions {
    

    // 非内部启动的是否启用安全检查 
    private static String STRICT = "fensalor.strict"; 
    
    // 记录clientIp
    private static String isLogClientIP = "fensalor.log.clientIP";
    
    /**
     * Key read into Holder.REDIRECT_PROXY with default false and exposed by redirectProxy().
     */
    private static String redirectProxy = "fensalor.redirect.proxy"; 
    
    // 是否修正scheme 
    private static String fixScheme = "fensalor.fixscheme";
    
    // jvmRoute, 用于集群Cookie JSESSIONID
    private static String jvmRoute = "com.fensalor.jvm.route";
    
    // JSP编译时，是否对空的表单参数重新赋值
    private static String jspParam = "fensalor.jsp.param.null.as.string";
    
    // war包优先的类加载机制
    private static String preferWar = "fensalor.prefer.war.classes";
    
    // war包优先时包含的包名列表，以逗号分隔
    private static String preferWarInclude = "fensalor.prefer.war.classes.include";
    
    // 上个参数配合支持
    private static String preferWarExclude = "fensalor.prefer.war.classes.exclude";
    
    // 套接字IOport是否执行端口反向查找
    private static String enableLookups = "fensalor.enableLookups";
    
    /**
     * Key read into Holder.USING_JBOSS_EJB3_JNDI_RULE; it stays off unless the property text is
     * true in some letter case.
     */
    private static String usingJbossEjb3JndiRule = "fensalor.usingJbossEjb3JndiRule";
    
    // 模块发现时使用的字符集
    private static String moduleDiscoveryCharset = "fensalor.moduleDiscovery.charset";
    
    // http请求头的最大行数
    private static String httpRequestMaxHeaderLine = "fensalor.http.request.maxHeaderLine"; 
    
    /**
     * Key behind isModifiedMap(), default false; getAllVMOptions also copies its raw text.
     */
    private static String modifiedMap = "fensalor.http.request.modifiedMap"; 
    
    // javac编译源版本
    private static String compilerSourceVM = "fensalor.jdt.compilerSourceVM"; 
    
    // AJP字符集编码
    private static String ajpEncoding = "fensalor.ajp.encoding"; 	
    
    // javac编译目标版本
    private static String compilerTargetVM = "fensalor.jdt.compilerTargetVM"; 
    
    // 是否禁用cookie
    private static String disabledCookie = "fensalor.cookie.disabled"; 
    
    // http请求中是否禁用重复的sessionid
    private static String disabledRepeatedSessionID = "fensalor.cookie.disabledRepeatedSessionID"; 
    
    // 资源查找是否遵循标准ClassLoader规范
    private static String getResourceComplyWithStandardClassLoader="fensalor.getResource.comply.with.standard.ClassLoader";

    /**
     * Public so other code can name the key; Holder reads it with default true, so the
     * optimization stays on when the property is unset and turns off for any present value other
     * than true.
     */
    public static String COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE_PARAM = "fensalor.component.invocation.naming.local.optimize";

    // session是否支持不可序列化的对象
    public static String SESSION_SUPPORT_NON_SERIALIZABLE_OBJECT = "fensalor.session.support.non.serializable.object";

    // 是否启用版本控制
    public static String WEB_VERSIONCONTROL = "fensalor.web.versionControl";

    /**
     * Public key read into Holder.CHANGE_SESSIONID with default false; getAllVMOptions reports the
     * parsed boolean rather than the raw text.
     */
    public static String CHANGE_SESSIONID_PARAM = "com.fensalor.SessionCustomize.changeSessionId";

    // 是否禁用superResolveClass
    public static String SUPERRESOLVECLASS_DISABLED_PARAM = "com.fensalor.openjdk.superResolveClass.disabled";

    /**
     * Starts at 2048 and is overwritten with whatever default the most recent caller passed to
     * blockingQueueSize(int). getAllVMOptions feeds it back in, so when the property is unset the
     * reported size is that last caller default.
     */
    private static int blockingQueueSize = 2048;

    /**
     * Key behind isCorbaUseHostName(), default false.
     */
    private static String corbaUseHostName = "fensalor.corba.useHostName";
    
    // webService服务启用
    private static String enabledWebService = "fensalor.webservice.enabled";
    
    // restful服务启用
    private static String enabledRestful = "fensalor.restful.enabled";
    
    // 最终输出将被编码为 URL 路径的一部分
    private static String forcedEncodeURL = "fensalor.cookie.forcedEncodeURL";
    
    /**
     * Key behind isUseMutualAuthPort(), default false.
     */
    private static String useMutualAuthPort = "fensalor.transportGuarantee.useMutualAuthPort";
    
    // http状态码是否404 还是403
    private static String forbiddenToNotFound = "fensalor.http.status.forbiddenToNotFound";
	
    // 是否重新加载所有监听器
    private static String reloadListener = "fensalor.web.listener.reload";
    
    // AsyncServlet是否多次触发请求事件 
    private static String sendMultiRequestEventInAsyncServlet = "fensalor.async.servlet.multi.request.event";
	
    // http输出header或者内容时是否自解决分包发送
    private static String doChunkedItself = "fensalor.http.doChunkedItself";
    
    // 是否不使用分块传输
    private static String noChunked = "fensalor.http.noChuncked";
    
    // 是否使用旧的连接池实现
    private static String useOldCP = "fensalor.connector.useOldCP";

    /**
     * Stays null until Holder's static block or Holder.reload assigns it, so httpMethodIsDisabled
     * and getDisabledMethodsSet need Holder to have been initialized by some earlier Holder read.
     * Afterwards it holds upper-case method names or the immutable empty set.
     */
    private static Set<String> disabledMethodsSet = null;

    /**
     * Allowed HTTP methods, upper case; a method outside this set counts as disabled. It is
     * replaced only when the allow-list property is present and non-blank.
     */
    private static Set<String> httpMethodsList = new HashSet<>(
            Arrays.asList("GET", "POST", "PUT", "DELETE", "OPTIONS", "TRACE", "HEAD"));

    /**
     * Key for Holder.DEPEND_ON_HEADER, one of the switches that defaults to true.
     */
    private static String dependOnHeader_p = "fensalor.request.charset.dependonheader";
    
    /**
     * Key without the fensalor prefix; Holder.USE_CONTEXT_ROOT defaults to true.
     */
    private static String useContextRoot_p = "cookie.useContextRoot";
    
    /**
     * Key for Holder.CONNECT_ANY_TIME, default false.
     */
    private static String connectAnyTime_p = "fensalor.connect.anytime";
    
    // 容器中日志体系是否采用阻塞队列策略
    private static String blockingQueue_p = "fensalor.log.blocking.queue";
    
    // 阻塞队列大小
    private static String blockingQueue_size = "fensalor.log.blocking.queueSize";
    
    // 是否允许app端进行持久化初始化
    private static String persistenceLoad_p = "com.fensalor.persistence.load";
    
    // http输出时是否采用系统定义的字符集编码
    private static String useDefaultEncoding_p = "fensalor.httpwriter.useDefaultEncoding";
    
    /**
     * Key behind isUseDelegateClassesLoader(), default false.
     */
    private static String classesloaderDelegate_p = "fensalor.classesloader.useDelegate";
    
    // httpmethod 配置指定协议类型不被处理
    private static String disabledMethodsList_p = "fensalor.http.disabledMethods";
    
    // 允许处理的http方法列表
    private static String allowMethodsList_p = "fensalor.http.allowMethods";
    
    // 与useDefaultEncoding_p为同一参数
    private static String isDefaultEncoding_p = "fensalor.httpwriter.useDefaultEncoding";
    
    // 是否继承上下文
    private static String isInheritContext = "com.fensalor.invocation.InheritContext";
    
    /**
     * Read live on each getModuleHandler() call, with no default, so the getter returns null when
     * unset.
     */
    private static String moduleHandler = "com.fensalor.web.moduleHandler";
    
    /**
     * Standard persistence provider property name, read live by getPersistenceProvider() and
     * returned as null when unset.
     */
    private static String persistenceProvider = "javax.persistence.spi.PersistenceProvider";
    
    // 已过期
    private static String timePoolSize = "com.fensalor.timerpool.size";
	
    /**
     * Key behind isAllowLinking(), default false.
     */
    private static String allowLinking = "fensalor.allowLinking";
    
    // http 在构造connector时采用哪种形式
    private static String webIoType = "fensalor.web.io.type";
    
    /**
     * Known values of the web IO type property. Holder.WEB_IO_TYPE falls back to the nio value
     * when the property is unset, but the property text is returned unchecked, so comparing it
     * with these constants is left to callers.
     */
    public static String WEB_IO_TYPE_NB = "nb";
	
    public static String WEB_IO_TYPE_BIO = "bio";
	
    public static String WEB_IO_TYPE_NIO = "nio";
    
    // errorPage 是否隐藏服务器信息
    private static String hideServerInfo = "com.fensalor.errorPage.hideServerInfo";
    
    // 命名服务中的关键类
    private static String namingFactoryInit = "java.naming.factory.initial";
    
    /**
     * Read as a three-state Boolean: null when unset, otherwise true only for the text true in any
     * letter case.
     */
    private static String isSameRMOverrideValue = "com.fensalor.transaction.isSameRMOverrideValue";
    
    // jdbc内联事务是否会自动提交
    private static String jdbcTxAutoCompleteDecision = "jdbc.tx.auto.complete.decision";
    
    // 是否强制解除jca连接的关联
    private static String jcaForceDissociateConnections = "fensalor.jca.force.dissociateConnections";
    
    // 是否强制不匹配已有连接
    private static final String JCA_FORCE_NO_MATCH_CONNECTION_PARAM = "fensalor.jca.force.no.match.connection";
    
    /**
     * Response header switches; each defaults to false, and only the text true in some letter case
     * turns one on.
     */
    private static String HTTPHEADER_SERVER = "fensalor.http.header.server.enabled";
    
    private static String HTTPHEADER_XPOWERBY = "fensalor.http.header.x-Powered-By.enabled";
    
    private static String HTTPHEADER_KEEPALIVE = "fensalor.http.header.keep-alive.enabled";
    // 是否启用AcceptRanges的分片属性
    private static String HTTPHEADER_ACCEPTRanges = "fensalor.http.header.accept-Ranges.enabled";
    
    
    
    /**
     * Key behind isHttpStaticSpeedup(), default false.
     */
    private static String httpStaticSpeedup = "fensalor.http.static.speedup";
    
    // 类加载器资源缓存大小
    private static String classLoaderResourceCacheSizeName = "fensalor.classloader.resource.cache.size";
    
    // 类加载器资源缓存检查间隔
    private static String classLoaderResourceCacheCheckIntervalName = "fensalor.classloader.resource.cache.check.interval";
    
    /**
     * Set only through setEmbedServerMode; no system property feeds it and reload leaves it as it
     * is.
     */
    private static boolean embedServerMode = false;
    
    // JMS停止连接无回复时是否设置超时
    private static String setTimeoutForJMSStopConnectionNoReply = "fensalor.setTimeout.for.jms.stopConnection.noReply";
    
    // 线程池实现类
    private static String threadPoolImpl = "com.fensalor.ThreadPoolImpl";
	 
    /**
     * One of the few boolean switches that defaults to true; any present value other than true
     * turns output swallowing off.
     */
    private static String swallowOutput = "com.fensalor.log.swallowOutput";

    /**
     * Pool size key, default 500 when unset or not a parseable integer.
     */
    private static final String PAGE_CONTEXT_POOL_SIZE_PARAM = "com.fensalor.web.jsp.page.context.pool.size";

    /**
     * Raw buffer size key; getHttpOutBufferSize raises anything below 3072 to 3072.
     */
    private static final String HTTP_OUT_BUFFER_SIZE_PARAM = "fensalor.http.out.buffer.size";

    /**
     * Per-write threshold key; zero or a negative value means no limit, see
     * getHttpPerWriteThresold.
     */
    private static final String HTTP_PER_WRITE_THRESOLD_PARAM = "fensalor.http.per.write.thresold";

    private static final String HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY_PARAM = "fensalor.http.static.seperate.write.head.and.body";

    /**
     * Algorithm and provider are read as plain strings with no default, so null means the property
     * is unset.
     */
    private static final String UUID_SECURE_RANDOM_ALGORITHM_PARAM = "fensalor.uuid.secure.random.algorithm";

    private static final String UUID_SECURE_RANDOM_PROVIDER_PARAM = "fensalor.uuid.secure.random.provider";
    // 是否启用预压缩
    private static final String HTTP_ENABLE_PRE_COMPRESSION_PARAM = "fensalor.http.enable.pre.compression";
    // 自定义header的个数
    private static final String HTTP_HEADER_CUSTOMSIZE = "fensalor.http.header.customSize";

    /**
     * Serializer name key; Holder falls back to "jdk" when unset.
     */
    private static final String HTTP_SESSION_SERIALIZER = "fensalor.http.session.serializer";
	 
    /**
     * Holder reads this with default true.
     */
    private static final String HTTP_SESSION_STAY = "fensalor.http.session.stay.until.request.complete";
    // servlet类加载器找不到类时的缓存阈值
    public static final String SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD_PARAM = "fensalor.servlet.class.loader.not.found.cache.threshold";

    /**
     * Slow-write detection switch, default false; its count and byte floor below default to 5 and
     * 500.
     */
    public static final String SLOW_WRITE_DETECT_ENABLE_PARAM = "fensalor.http.slow.write.detect.enable";

    public static final String SLOW_WRITE_DETECT_CONTINUE_COUNT_PARAM = "fensalor.http.slow.write.continue.count";

    public static final String SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN_PARAM = "fensalor.http.slow.write.per.write.bytes.min";
    // include时是否允许addHeader
    public static final String HTTP_INCLUDE_ADDHEADER_ENABLED = "fensalor.http.include.addheader.enabled";
    // forward后是否关闭
    public static final String WEBCONTAINER_CLOSE_AFTER_FORWARD_PARAM = "fensalor.webcontainer.close.after.forward";
	// 是否清理部署目录
    private static String clearDeployDirectory = "fensalor.clear.deploydirectory";
    
    /**
     * Lazy holder: the JVM runs these initializers when a Holder field is first read, not when
     * VMOptions loads, so each value reflects the system properties at that first read. Holder is
     * private, so it is reached only from VMOptions code, which means the outer keys, including
     * those declared further down the file, are already assigned. The fields are plain mutable
     * statics that reload overwrites in place.
     */
    private static class Holder{
    	/**
    	 * The VMOptions prefix is needed because this Holder field has the same name as the outer
    	 * key; without it the name would resolve to the Holder field itself.
    	 */
    	public static boolean HTTP_INCLUDE_ADDHEADER_ENABLED = getBool(VMOptions.HTTP_INCLUDE_ADDHEADER_ENABLED,false);
    	
    	static public boolean HTTPHEADER_SERVER = getBool(VMOptions.HTTPHEADER_SERVER, false);
    	
    	static public boolean HTTPHEADER_XPOWERBY = getBool(VMOptions.HTTPHEADER_XPOWERBY, false);
    	
    	static public boolean HTTPHEADER_KEEPALIVE = getBool(VMOptions.HTTPHEADER_KEEPALIVE, false);
    	
    	static public boolean HTTPHEADER_ACCEPTRanges = getBool(VMOptions.HTTPHEADER_ACCEPTRanges, false);
    			
        static public boolean SWALLOW_OUTPUT = getBool(swallowOutput,true);
    	
        /**
         * Qualified for the same reason: Holder.STRICT shadows the outer STRICT key.
         */
        static public boolean STRICT = getBool(VMOptions.STRICT, false);

        static public boolean JSP_NULL_PARAM = getBool(jspParam, false);
        
        static public boolean CONNECT_ANY_TIME = getBool(connectAnyTime_p, false);

        static public boolean LOG_CLIENT_IP = getBool(isLogClientIP,false);
        
        /**
         * Defaults to true, so header-driven behavior stays on unless the property is set to
         * something other than true.
         */
        static public boolean DEPEND_ON_HEADER = getBool(dependOnHeader_p,true);
        
        static public boolean REDIRECT_PROXY = getBool(redirectProxy,false);
        
        static public boolean ENABLE_LOOKUPS = getBool(enableLookups, false);
        
        static public boolean WEB_VERSION_CONTROL = getBool(WEB_VERSIONCONTROL, false);
        
        /**
         * Defaults to true.
         */
        static public boolean DISABLED_REPEATED_SESSIONID = getBool(disabledRepeatedSessionID, true);
        
        /**
         * Boxed and nullable; callers must treat null as "property unset" rather than as false.
         */
        static public Boolean SAME_RM_OVERRIDE = getBoolObject(isSameRMOverrideValue);
        
        /**
         * Raw text or null; no parsing happens here.
         */
        static public String JDBC_TX_AUTO_COMPLETE_DECISION = System.getProperty(jdbcTxAutoCompleteDecision);
        
        static public boolean JCA_FORCE_DISSOCIATE_CONNECTIONS = getBool(jcaForceDissociateConnections, false);
        
        static public boolean JCA_FORCE_NO_MATCH_CONNECTION = getBool(JCA_FORCE_NO_MATCH_CONNECTION_PARAM, false);

        private static boolean HTTP_STATIC_SPEEDUP = getBool(httpStaticSpeedup, false);

        /**
         * Integer.getInteger decodes the text, so 0x2800 is accepted and equals 10240; it falls
         * back to 10240 when the property is missing or not a number.
         */
        private static Integer classLoaderResourceCacheSize = Integer.getInteger(classLoaderResourceCacheSizeName, 10240);

        /**
         * Default 60, under the same parsing rules.
         */
        private static Integer classLoaderResourceCacheCheckInterval = Integer.getInteger(classLoaderResourceCacheCheckIntervalName, 60);

        /**
         * Returned as given, without checking against the three WEB_IO_TYPE constants.
         */
        public static String WEB_IO_TYPE =  System.getProperty(webIoType, WEB_IO_TYPE_NIO);

        public static boolean ALLOWLINKING =  getBool(allowLinking,false);

        public static boolean INHERIT_CONTEXT = getBool(isInheritContext, false);

        public static boolean USE_CONTEXT_ROOT = getBool(useContextRoot_p, true);

        public static boolean PREFER_WAR = getBool(preferWar, false);

        public static boolean BLOCKING_QUEUE = getBool(blockingQueue_p, false);
        
        public static boolean USING_JBOSS_EJB3_JNDI_RULE = getBool(usingJbossEjb3JndiRule, false);
        
        public static String MODULE_DISCOVERY_CHARSET = System.getProperty(moduleDiscoveryCharset);

        /**
         * No default is passed, so this stays null when the property is unset or unparseable.
         */
        public static Integer REQUEST_HTTP_MAX_HEADER_LINE = Integer.getInteger(httpRequestMaxHeaderLine);
        
        public static boolean PERSISTENCE_LOAD = getBool(persistenceLoad_p, true);

        public static String COMPILER_SOURCE_VM = System.getProperty(compilerSourceVM);

        public static String COMPILER_TARGET_VM = System.getProperty(compilerTargetVM);

        public static boolean USE_DEFAULT_ENCODING = getBool(isDefaultEncoding_p, false);

        public static boolean USE_DELEGATE_CLASSES_LOADER = getBool(classesloaderDelegate_p, false);

        /**
         * Declared as Boolean but filled from the primitive getBool, so it is never null.
         */
        public static Boolean DISABLED_COOKIE = getBool(disabledCookie, false);

        public static String AJP_ENCODING = System.getProperty(ajpEncoding);

        public static boolean MODIFIED_MAP = getBool(modifiedMap, false);

        public static boolean CORBA_USE_HOST_NAME = getBool(corbaUseHostName, false); 
        
        /**
         * Inverted: when the property is unset, or set to anything but true, this is true and web
         * services count as disabled. Example: fensalor.webservice.enabled=TRUE gives false here.
         */
        public static boolean WEB_SERVICE_DISABLED = !getBool(enabledWebService, false);
        
        public static boolean RESTFUL_ENABLED = getBool(enabledRestful, false);

        public static boolean FORCED_ENCODE_URL = getBool(forcedEncodeURL, false);
        
        public static boolean FORBIDDEN_TO_NOT_FOUND = getBool(forbiddenToNotFound, false);

        public static boolean RELOAD_LISTENER = getBool(reloadListener, false);
        
        public static boolean SEND_MULTI_REQUEST_EVENT_IN_ASYNC_SERVLET = getBool(sendMultiRequestEventInAsyncServlet, false);

        public static boolean DO_CHUNKED_ITSELF = getBool(doChunkedItself, false);
        
        public static boolean NO_CHUNKED = getBool(noChunked, false);

        public static boolean USE_MUTUAL_AUTH_PORT = getBool(useMutualAuthPort, false);
        
        /**
         * Defaults to true.
         */
        public static boolean RESOURCE_COMPLY_WITH_STANDARD_CLASSLOADER=getBool(getResourceComplyWithStandardClassLoader,true);
        
        public static boolean COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE = getBool(COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE_PARAM,true);
        
        public static boolean SET_TIMEOUT_FOR_JMS_STOP_CONNECTION_NOREPLY = getBool(setTimeoutForJMSStopConnectionNoReply, false);
        
        public static boolean CHANGE_SESSIONID = getBool(CHANGE_SESSIONID_PARAM, false);

        /**
         * Defaults to true, so superResolveClass counts as disabled unless the property holds
         * something other than true.
         */
        public static boolean SUPERRESOLVECLASS_DISABLED = getBool(SUPERRESOLVECLASS_DISABLED_PARAM, true);

        public static boolean HIDE_SERVER_INFO = getBool(hideServerInfo, false);

        /**
         * KEY_ENABLE_BACKUP_JSP_COMPILER is declared further down in VMOptions; it already holds
         * its value here because Holder is only reached after VMOptions has been initialized.
         */
        public static boolean JSP_BACKUP_COMPILER_ENABLED = getBool(KEY_ENABLE_BACKUP_JSP_COMPILER, false);

        public static String THREAD_POOL_IMPL = System.getProperty(threadPoolImpl);
        
        public static boolean USE_OLD_CP = getBool(useOldCP, false);
		
        /**
         * allowBackSlash, DEBUG_PARAM and CROSS_CONTEXT_STRING are also declared later in the
         * outer class and are assigned by then for the same reason.
         */
        public static boolean ALLOW_BACKSLASH = getBool(allowBackSlash, false);

        public static boolean DEBUG = getBool(DEBUG_PARAM, false);

        public static boolean CROSS_CONTEXT = getBool(CROSS_CONTEXT_STRING, false);

        /**
         * A default is supplied, so unboxing the Integer result into an int never meets null.
         */
        public static int PAGE_CONTEXT_POOL_SIZE = Integer.getInteger(PAGE_CONTEXT_POOL_SIZE_PARAM, 500);

        /**
         * 8192 by default; the getter applies a 3072 floor on top.
         */
        public static int HTTP_OUT_BUFFER_SIZE = Integer.getInteger(HTTP_OUT_BUFFER_SIZE_PARAM, 8 * 1024);
        
        /**
         * 16384 by default; the getter turns zero or a negative value into Integer.MAX_VALUE.
         */
        public static int HTTP_PER_WRITE_THRESOLD = Integer.getInteger(HTTP_PER_WRITE_THRESOLD_PARAM, 16 * 1024);
        
        public static boolean HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY = getBool(HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY_PARAM, false);
        
        public static String UUID_SECURE_RANDOM_ALGORITHM = System.getProperty(UUID_SECURE_RANDOM_ALGORITHM_PARAM);
        
        public static String UUID_SECURE_RANDOM_PROVIDER = System.getProperty(UUID_SECURE_RANDOM_PROVIDER_PARAM);
        
        public static boolean ENABLE_PRE_COMPRESSION = getBool(HTTP_ENABLE_PRE_COMPRESSION_PARAM, false);
        
        /**
         * Filled by the static block below and replaced by a new map on reload;
         * getHttpCustomHeaders hands out this map itself.
         */
        public static Map<String, String> HTTP_CUSTOM_HEADER = new HashMap<String, String>();
        
        /**
         * Qualified because the Holder field shadows the outer key; defaults to "jdk".
         */
        public static String HTTP_SESSION_SERIALIZER = System.getProperty(VMOptions.HTTP_SESSION_SERIALIZER, "jdk");
        
        public static boolean HTTP_SESSION_STAY = getBool(VMOptions.HTTP_SESSION_STAY, true);

        /**
         * Default 5 for the class loader not-found cache threshold.
         */
        public static int SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD = Integer.getInteger(SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD_PARAM, 5);

        public static boolean SLOW_WRITE_DETECT_ENABLE = getBool(SLOW_WRITE_DETECT_ENABLE_PARAM, false);

        /**
         * Slow-write count defaults to 5.
         */
        public static int SLOW_WRITE_DETECT_CONTINUE_COUNT = Integer.getInteger(SLOW_WRITE_DETECT_CONTINUE_COUNT_PARAM, 5);

        /**
         * Minimum bytes per write for slow-write detection, default 500.
         */
        public static int SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN = Integer.getInteger(SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN_PARAM, 500);

        /**
         * Defaults to true.
         */
        public static boolean WEBCONTAINER_CLOSE_AFTER_FORWARD = getBool(WEBCONTAINER_CLOSE_AFTER_FORWARD_PARAM, true);

        public static boolean CLEAR_DEPLOY_DIRECTORY = getBool(clearDeployDirectory, false);

        static{
        	// Number of custom headers, 0 when unset, in which case nothing is read. Entries are
        	// numbered from 1, so a size of 2 reads name.1/value.1 and then name.2/value.2.
        	int headerSize = Integer.getInteger(HTTP_HEADER_CUSTOMSIZE,0);
        	for(int i = 0;i<headerSize;i++) {
        		String name = System.getProperty("fensalor.http.header.name." + (i + 1));
        		String value = System.getProperty("fensalor.http.header.value." + (i + 1));
        		// A pair is kept only when both name and value are set, and a later entry with the
        		// same name replaces an earlier one in the map. Example: size 3 with name.2
        		// missing yields headers 1 and 3.
        		if(name != null && value != null) {
        			HTTP_CUSTOM_HEADER.put(name, value);
        		}
        	}
 
            String disabledMethods = System.getProperty(disabledMethodsList_p);
            String allowMethods = System.getProperty(allowMethodsList_p);

            // Only a non-blank allow-list replaces the default seven methods; the text is trimmed,
            // upper-cased and split on commas, so get,post becomes {GET, POST}.
            if((allowMethods != null) && !(allowMethods.trim().length()<=0)){
                httpMethodsList = new HashSet<>(
                        Arrays.asList(allowMethods.trim().toUpperCase().split(",")));
            }
            
            // The disabled list is trimmed, upper-cased and split on commas with the whitespace
            // around them removed, so "put , delete" becomes {PUT, DELETE}. An unset property
            // gives the immutable empty set, so disabledMethodsSet is non-null once this block has
            // run.
            if(disabledMethods != null){
                disabledMethodsSet = new HashSet<>(
                        Arrays.asList(disabledMethods.trim().toUpperCase().split("\\s*,\\s*")));
            }else{
                disabledMethodsSet = Collections.emptySet();
            }
        }

        /**
         * Re-reads the properties into the existing Holder fields, so the getters see new values
         * without a class reload. If Holder has not been initialized yet, calling this first runs
         * its static initializers, and then the same properties are read a second time.
         */
        public static void reload() {
        	HTTPHEADER_SERVER = getBool(VMOptions.HTTPHEADER_SERVER, false);
        	
        	HTTPHEADER_XPOWERBY = getBool(VMOptions.HTTPHEADER_XPOWERBY, false);
        	
        	HTTPHEADER_KEEPALIVE = getBool(VMOptions.HTTPHEADER_KEEPALIVE, false);
        	
        	HTTPHEADER_ACCEPTRanges = getBool(VMOptions.HTTPHEADER_ACCEPTRanges, false);
        			
            SWALLOW_OUTPUT = getBool(swallowOutput,true);
        	
            STRICT = getBool(VMOptions.STRICT, false);

            JSP_NULL_PARAM = getBool(jspParam, false);
            
            CONNECT_ANY_TIME = getBool(connectAnyTime_p, false);

            LOG_CLIENT_IP = getBool(isLogClientIP,false);
            
            DEPEND_ON_HEADER = getBool(dependOnHeader_p,true);
            
            REDIRECT_PROXY = getBool(redirectProxy,false);
            
            ENABLE_LOOKUPS = getBool(enableLookups, false);
            
            WEB_VERSION_CONTROL = getBool(WEB_VERSIONCONTROL, false);
            
            DISABLED_REPEATED_SESSIONID = getBool(disabledRepeatedSessionID, true);
            
            SAME_RM_OVERRIDE = getBoolObject(isSameRMOverrideValue);
            
            JDBC_TX_AUTO_COMPLETE_DECISION = System.getProperty(jdbcTxAutoCompleteDecision);
            
            JCA_FORCE_DISSOCIATE_CONNECTIONS = getBool(jcaForceDissociateConnections, false);
            
            JCA_FORCE_NO_MATCH_CONNECTION = getBool(JCA_FORCE_NO_MATCH_CONNECTION_PARAM, false);

            HTTP_STATIC_SPEEDUP = getBool(httpStaticSpeedup, false);

            classLoaderResourceCacheSize = Integer.getInteger(classLoaderResourceCacheSizeName, 10240);

            classLoaderResourceCacheCheckInterval = Integer.getInteger(classLoaderResourceCacheCheckIntervalName, 60);

            WEB_IO_TYPE =  System.getProperty(webIoType, WEB_IO_TYPE_NIO);

            INHERIT_CONTEXT = getBool(isInheritContext, false);

            USE_CONTEXT_ROOT = getBool(useContextRoot_p, true);

            PREFER_WAR = getBool(preferWar, false);

            BLOCKING_QUEUE = getBool(blockingQueue_p, false);
            
            USING_JBOSS_EJB3_JNDI_RULE = getBool(usingJbossEjb3JndiRule, false);
            
            MODULE_DISCOVERY_CHARSET = System.getProperty(moduleDiscoveryCharset);

            REQUEST_HTTP_MAX_HEADER_LINE = Integer.getInteger(httpRequestMaxHeaderLine);
            
            PERSISTENCE_LOAD = getBool(persistenceLoad_p, true);

            COMPILER_SOURCE_VM = System.getProperty(compilerSourceVM);

            COMPILER_TARGET_VM = System.getProperty(compilerTargetVM);

            USE_DEFAULT_ENCODING = getBool(isDefaultEncoding_p, false);

            USE_DELEGATE_CLASSES_LOADER = getBool(classesloaderDelegate_p, false);

            DISABLED_COOKIE = getBool(disabledCookie, false);

            AJP_ENCODING = System.getProperty(ajpEncoding);

            MODIFIED_MAP = getBool(modifiedMap, false);

            CORBA_USE_HOST_NAME = getBool(corbaUseHostName, false);
            
            WEB_SERVICE_DISABLED = !getBool(enabledWebService, false);

            FORCED_ENCODE_URL = getBool(forcedEncodeURL, false);
            
            FORBIDDEN_TO_NOT_FOUND = getBool(forbiddenToNotFound, false);

            RELOAD_LISTENER = getBool(reloadListener, false);
            
            SEND_MULTI_REQUEST_EVENT_IN_ASYNC_SERVLET = getBool(sendMultiRequestEventInAsyncServlet, false);

            DO_CHUNKED_ITSELF = getBool(doChunkedItself, false);

            NO_CHUNKED = getBool(noChunked, false);

            USE_MUTUAL_AUTH_PORT = getBool(useMutualAuthPort, false);
            
            RESOURCE_COMPLY_WITH_STANDARD_CLASSLOADER=getBool(getResourceComplyWithStandardClassLoader,true);
            
            COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE = getBool(COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE_PARAM,true);

            SET_TIMEOUT_FOR_JMS_STOP_CONNECTION_NOREPLY = getBool(setTimeoutForJMSStopConnectionNoReply, false);

            CHANGE_SESSIONID = getBool(CHANGE_SESSIONID_PARAM, false);

            SUPERRESOLVECLASS_DISABLED = getBool(SUPERRESOLVECLASS_DISABLED_PARAM, true);

            HIDE_SERVER_INFO = getBool(hideServerInfo, false);

            JSP_BACKUP_COMPILER_ENABLED = getBool(KEY_ENABLE_BACKUP_JSP_COMPILER, false);

            THREAD_POOL_IMPL = System.getProperty(threadPoolImpl);
            
            USE_OLD_CP = getBool(useOldCP, false);

            ALLOW_BACKSLASH = getBool(allowBackSlash, false);

            DEBUG = getBool(DEBUG_PARAM, false);

            CROSS_CONTEXT = getBool(CROSS_CONTEXT_STRING, false);

            PAGE_CONTEXT_POOL_SIZE = Integer.getInteger(PAGE_CONTEXT_POOL_SIZE_PARAM, 500);

            HTTP_OUT_BUFFER_SIZE = Integer.getInteger(HTTP_OUT_BUFFER_SIZE_PARAM, 8 * 1024);

            HTTP_PER_WRITE_THRESOLD = Integer.getInteger(HTTP_PER_WRITE_THRESOLD_PARAM, 16 * 1024);

            HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY = getBool(HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY_PARAM, false);
			
            UUID_SECURE_RANDOM_ALGORITHM = System.getProperty(UUID_SECURE_RANDOM_ALGORITHM_PARAM);
        
            UUID_SECURE_RANDOM_PROVIDER = System.getProperty(UUID_SECURE_RANDOM_PROVIDER_PARAM);
        
            ENABLE_PRE_COMPRESSION = getBool(HTTP_ENABLE_PRE_COMPRESSION_PARAM, false);
            
            // A fresh map is assigned before refilling, so entries from earlier settings do not
            // survive, while a reference obtained earlier from getHttpCustomHeaders still shows
            // the old contents.
            HTTP_CUSTOM_HEADER = new HashMap<String, String>();
        
            HTTP_SESSION_SERIALIZER = System.getProperty(VMOptions.HTTP_SESSION_SERIALIZER, "jdk");
            
            HTTP_SESSION_STAY = getBool(VMOptions.HTTP_SESSION_STAY, true);
            
            SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD = Integer.getInteger(SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD_PARAM, 5);

            CLEAR_DEPLOY_DIRECTORY = getBool(clearDeployDirectory, false);
            
            // Uses the same numbered-pair rules as the static block.
            int headerSize = Integer.getInteger(HTTP_HEADER_CUSTOMSIZE,0);
        	for(int i = 0;i<headerSize;i++) {
        		String name = System.getProperty("fensalor.http.header.name." + (i + 1));
        		String value = System.getProperty("fensalor.http.header.value." + (i + 1));
        		if(name != null && value != null) {
        			HTTP_CUSTOM_HEADER.put(name, value);
        		}
        	}
            String disabledMethods = System.getProperty(disabledMethodsList_p);
            String allowMethods = System.getProperty(allowMethodsList_p);

            // When the allow-list property is now absent or blank, httpMethodsList keeps whatever
            // it held before this call.
            if((allowMethods != null) && !(allowMethods.trim().length()<=0)){
                httpMethodsList = new HashSet<>(
                        Arrays.asList(allowMethods.trim().toUpperCase().split(",")));
            }
            
            // The disabled set is rebuilt on every reload and becomes the empty set when the
            // property is unset.
            if(disabledMethods != null){
                disabledMethodsSet = new HashSet<>(
                        Arrays.asList(disabledMethods.trim().toUpperCase().split("\\s*,\\s*")));
            }else{
                disabledMethodsSet = Collections.emptySet();
            }
        }
    }

    /**
     * Cached in Holder; off unless the property reads true.
     */
    public static boolean strict() {
    	return Holder.STRICT;
    }

    @Deprecated
    public static boolean jspNullParam() {
        return Holder.JSP_NULL_PARAM;
    }
    
    /**
     * Cached; true by default.
     */
    public static boolean isSwallowOutput() {
    	return Holder.SWALLOW_OUTPUT;
    }
    
    public static boolean connectAnyTime() {
        return Holder.CONNECT_ANY_TIME;
    }
    public static boolean isLogClientIP() {
        return Holder.LOG_CLIENT_IP;
    }
    
    /**
     * Cached; true by default.
     */
    public static boolean dependOnHeader() {
        return Holder.DEPEND_ON_HEADER;
    }
    
    public static boolean redirectProxy() {
        return Holder.REDIRECT_PROXY;
    }

    public static boolean canIncludeAddHeader() {
        return Holder.HTTP_INCLUDE_ADDHEADER_ENABLED;
    }

    /**
     * Unlike most getters this one reads the property on each call through Boolean.getBoolean,
     * which is true only for the text true in any letter case.
     */
    @Deprecated
    public static boolean fixScheme() {
        return Boolean.getBoolean(fixScheme);
    }

    public static boolean enableLookups() {
        return Holder.ENABLE_LOOKUPS;
    }

    /**
     * Cached, default false.
     */
    public static boolean isVersionControl() {
        return Holder.WEB_VERSION_CONTROL;
    }

    /**
     * Cached, default true.
     */
    public static boolean isDisabledRepeatedSessionID(){
        return Holder.DISABLED_REPEATED_SESSIONID;
    }
    
    /**
     * Returns the value last given to setEmbedServerMode, false until then.
     */
    public static boolean isEmbedServerMode(){
        return embedServerMode;
    }

    public static void setEmbedServerMode(boolean embedServerMode){
        VMOptions.embedServerMode = embedServerMode;
    }

    /**
     * May return null, meaning the override property is unset.
     */
    public static Boolean isSameRMOverrideValue() {
        return Holder.SAME_RM_OVERRIDE;
    }

    public static String getJdbcTxAutoCompleteDecision() {
        return Holder.JDBC_TX_AUTO_COMPLETE_DECISION;
    }
    
    public static boolean getJcaForceDissociateConnections(){
        return Holder.JCA_FORCE_DISSOCIATE_CONNECTIONS;
    }

    public static boolean isHttpStaticSpeedup(){
        return Holder.HTTP_STATIC_SPEEDUP;
    }

    /**
     * Boxed but never null, because Holder passes a default to Integer.getInteger.
     */
    public static Integer getClassLoaderResourceCacheSize() { 
        return Holder.classLoaderResourceCacheSize;
    }

    public static Integer getClassLoaderResourceCacheCheckInterval() {
        return Holder.classLoaderResourceCacheCheckInterval;
    }

    /**
     * Read live on every call and null when unset.
     */
    public static String getNamingFactoryInit() {
        return System.getProperty(namingFactoryInit);
    }
    /**
     * Defaults to the nio value.
     */
    public static String getWebIoType() {
        return Holder.WEB_IO_TYPE;
    }

    /**
     * Defaults to true.
     */
    public static boolean isWebContainerCloseAfterForward(){return Holder.WEBCONTAINER_CLOSE_AFTER_FORWARD;}

    /**
     * Read live with default 5, not cached in Holder.
     */
    @Deprecated
    public static int getTimePoolSize(){
        return Integer.getInteger(timePoolSize,5);
    }
    
    @Deprecated
    public static String getPersistenceProvider() {
        return System.getProperty(persistenceProvider);
    }
    
    @Deprecated
    public static String getModuleHandler() {
        return System.getProperty(moduleHandler);
    }
    
    @Deprecated
    public static boolean isInheritContext() {
        return Holder.INHERIT_CONTEXT;
    }

    public static boolean isAllowLinking(){
        return Holder.ALLOWLINKING;
    }

    /**
     * Cached, default true.
     */
    public static boolean useContextRoot() {
        return Holder.USE_CONTEXT_ROOT;
    }

    /**
     * Read live, so a change made through setRouteName is seen at once.
     */
    public static String getRouteName() {
        return System.getProperty(jvmRoute);
    }

    /**
     * Passing null removes the property instead of storing a value; System.setProperty itself
     * would throw on a null value.
     */
    public static void setRouteName(String s) {
        if(null == s) {
            System.clearProperty(jvmRoute);
        } else {
            System.setProperty(jvmRoute, s);
        }
    }

    public static boolean preferWar() {
        return Holder.PREFER_WAR;
    }


    /**
     * Orders longer strings first, for example com.a.b before com.a, so a prefix check over the
     * resulting array meets the most specific package first.
     */
    private static class StringLenComparator implements Comparator<String>{

        @Override
        public int compare(String o1, String o2) {
            if(o1.length() > o2.length()){
                return -1;
            }else if(o1.length() < o2.length()){
                return 1;
            }else{
                // Equal lengths fall back to natural order, so two distinct names never compare as
                // 0 and both stay in the TreeSet; only identical names collapse.
                return o1.compareTo(o2);
            }
        }
    }

    /**
     * 按长度降序排列的包名
     */
    private static String[] preferWarIncludeSet = null;

    /**
     * Built on first call and then reused until refreshPreferWarIncludeList or reload clears it;
     * an unset property yields an empty, non-null array, which is cached too.
     */
    public static String[] preferWarInclude() {

        if(preferWarIncludeSet == null){
            preferWarIncludeSet = getPreferWarPackageSet(System.getProperty(preferWarInclude), false);
        }

        return preferWarIncludeSet;
    }

    /**
     * 资源路径形式（点号替换为斜杠）的包名
     */
    private static String[] preferWarResourceIncludeSet = null;

    /**
     * Same include property in slash form, cached separately from the dotted array.
     */
    public static String[] preferWarResourceInclude() {

        if(preferWarResourceIncludeSet == null){
            preferWarResourceIncludeSet = getPreferWarPackageSet(System.getProperty(preferWarInclude), true);
        }

        return preferWarResourceIncludeSet;
    }

    private static String[] preferWarExcludeSet = null;

    /**
     * Exclude list in dotted form, cached on first call like the include list.
     */
    public static String[] preferWarExclude() {
        if(preferWarExcludeSet == null){
            preferWarExcludeSet = getPreferWarPackageSet(System.getProperty(preferWarExclude), false);
        }
        return preferWarExcludeSet;
    }

    /**
     * 资源路径形式（点号替换为斜杠）的包名
     */
    private static String[] preferWarResourceExcludeSet = null;

    /**
     * Exclude list in slash form, with the same caching and clearing rules.
     */
    public static String[] preferWarResourceExclude() {
        if(preferWarResourceExcludeSet == null){
            preferWarResourceExcludeSet = getPreferWarPackageSet(System.getProperty(preferWarExclude), true);
        }
        return preferWarResourceExcludeSet;
    }

    /**
     * Both forms are cleared together, so the dotted and slash arrays are rebuilt from the same
     * property value.
     */
    public static void refreshPreferWarExcludeList(){
        preferWarExcludeSet = null;
        preferWarResourceExcludeSet = null;
    }

    public static void refreshPreferWarIncludeList(){
        preferWarIncludeSet = null;
        preferWarResourceIncludeSet = null;
    }

    /**
     * 按长度降序排列的包名
     * @param pkgsStr 逗号分隔的包名，空白会被去掉
     * @param resource 是否转换为资源路径形式
     * @return
     */
    private static String[] getPreferWarPackageSet(String pkgsStr, boolean resource){
        // The length-first comparator gives the descending-length order and drops exact
        // duplicates.
        TreeSet<String> pkgSet = new TreeSet<>(new StringLenComparator());

        if(pkgsStr != null){

            // All whitespace is removed, not just at the ends, so " com.x , org.y " becomes
            // "com.x,org.y".
            pkgsStr = pkgsStr.replaceAll("\\s","");

            // In resource form dots become slashes: com.x,org.y.z turns into com/x,org/y/z, which
            // sorts to the array [org/y/z, com/x].
            if(resource){
                pkgsStr = pkgsStr.replaceAll("\\.", "/");
            }

            // A property that is empty or only whitespace leaves the set empty, so the method
            // returns an empty array.
            if(pkgsStr.length() > 0){
                String[] pkgs = pkgsStr.split(",");
                for(String p : pkgs){
                    pkgSet.add(p);
                }
            }
        }

        // The array is sized to the set, so it has no trailing nulls.
        String[] pkgArr = new String[pkgSet.size()];
        return pkgSet.toArray(pkgArr);
    }

    /*===========log begin====================*/

    public static boolean blockingQueue (){
        return Holder.BLOCKING_QUEUE;
    }

    /**
     * Records the caller's default in the static field, then returns the property value, or that
     * default when the property is unset or unparseable. Example: with no property set,
     * blockingQueueSize(4096) returns 4096 and makes later getAllVMOptions calls report 4096.
     */
    public static int  blockingQueueSize(int defaultSize){
        blockingQueueSize = defaultSize;
        return Integer.getInteger(blockingQueue_size,defaultSize);
    }
    /*===============log end ===================*/
    
    public static boolean usingJbossEjb3JndiRule() {
        return Holder.USING_JBOSS_EJB3_JNDI_RULE;
    }
    
    /**
     * Null when the property is unset.
     */
    public static String getModuleDiscoveryCharset(){
        return Holder.MODULE_DISCOVERY_CHARSET;
    }
    
    /*=== webcontainer configuration ===*/

    public static Integer getRequestHttpMaxHeaderLine(){
        // May be null; there is no default line limit here.
        return Holder.REQUEST_HTTP_MAX_HEADER_LINE;
    }
    
    /*================ persistence ================*/
    
    public static boolean isPersistenceLoad() {
        // Defaults to true.
        return Holder.PERSISTENCE_LOAD;
    }
    
    
    /*================ jdt ====================== */

    public static String getCompilerSourceVM() {
        // Raw text, or null when unset.
        return Holder.COMPILER_SOURCE_VM;
    }

    public static String getCompilerTargetVM() {
        return Holder.COMPILER_TARGET_VM;
    }
    
     
    /*===================encoding ============================*/
    
    public static boolean isUseDefaultEncoding () {
        // Reads the same key as useDefaultEncoding_p, default false.
        return Holder.USE_DEFAULT_ENCODING;
    }
        
    public static boolean isUseDelegateClassesLoader () {
        return Holder.USE_DELEGATE_CLASSES_LOADER;
    }
    
    /*============http method disabled =====================*/
    
    public static boolean httpMethodIsDisabled(String methodName){
        // A method is refused if it is listed as disabled or is missing from the allowed set.
        // Lookups are case-sensitive against upper-case sets, so callers must pass upper-case
        // names: with the defaults, PATCH and get are both reported disabled while GET is not. A
        // null name is reported disabled too.
        return disabledMethodsSet.contains(methodName) 
        		|| !httpMethodsList.contains(methodName);
    }

    public static Set<String> getDisabledMethodsSet() {
        // Read-only view of the current set; reload assigns a new set, so a view taken earlier
        // keeps showing the old contents.
        return Collections.unmodifiableSet(disabledMethodsSet);
    }

    /*=================cookie ==================*/
    public static Boolean isDisabledCookie () {
        // Never null despite the Boolean return type.
        return Holder.DISABLED_COOKIE;
    }
    
    public static String getAjpEncoding() {
        return Holder.AJP_ENCODING;
    }
    
    public static boolean isModifiedMap() {
        return Holder.MODIFIED_MAP;
    }
    
    public static boolean isCorbaUseHostName(){
        return Holder.CORBA_USE_HOST_NAME;
    }
    
    public static boolean isWebServiceDisabled() {
        // True unless the enable property is set to true.
        return Holder.WEB_SERVICE_DISABLED;
    }
    
    public static boolean isRestfulEnabled() {
        return Holder.RESTFUL_ENABLED;
    }
    
    public static boolean isForcedEncodeURL() {
        return Holder.FORCED_ENCODE_URL;
    }
    
    public static boolean isForbiddenToNotFound(){
        return Holder.FORBIDDEN_TO_NOT_FOUND;
    }

    public static boolean isReloadListener(){
        return Holder.RELOAD_LISTENER;
    }
    
    public static boolean isSendMultiRequestEventInAsyncServlet(){
        return Holder.SEND_MULTI_REQUEST_EVENT_IN_ASYNC_SERVLET;
    }
    
    public static boolean isDoChunkedItself () {
        return Holder.DO_CHUNKED_ITSELF;
    }

    public static boolean isNoChunked () {
        return Holder.NO_CHUNKED;
    }

    public static boolean isUseMutualAuthPort(){
        return Holder.USE_MUTUAL_AUTH_PORT;
    }

    /**
     * Cached, default true.
     */
    public static boolean getResourceComplyWithStandardClassLoader(){
        return Holder.RESOURCE_COMPLY_WITH_STANDARD_CLASSLOADER;
    }
    
    public static boolean componentInvocationNamingLocalOptimize() {
        return Holder.COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE;
    }

    /**
     * Read live on each call, default false.
     */
    public static boolean sessionSupportNonSerializableObject() {
        return getBool(SESSION_SUPPORT_NON_SERIALIZABLE_OBJECT, false);
    }

    public static boolean isSetTimeoutForJMSStopConnectionNoReply() {
        return Holder.SET_TIMEOUT_FOR_JMS_STOP_CONNECTION_NOREPLY;
    }

    public static boolean isSessionCustomizeChangeSessionId() {
        return Holder.CHANGE_SESSIONID;
    }

    public static boolean isSuperResolveClassDisabled() {
        return Holder.SUPERRESOLVECLASS_DISABLED;
    }
    public static boolean isHideServerInfo() {
        return Holder.HIDE_SERVER_INFO;
    }
    
    public static boolean isHttpHeaderServerEnabled() {
        return Holder.HTTPHEADER_SERVER;
    }
    
    public static boolean isHttpHeaderKeepAliveEnabled() {
        return Holder.HTTPHEADER_KEEPALIVE;
    }
    
    public static boolean isHttpHeaderXPowerByEnabled() {
        return Holder.HTTPHEADER_XPOWERBY;
    }
    
    public static boolean isHttpHeaderAcceptRangesEnabled() {
        return Holder.HTTPHEADER_ACCEPTRanges;
    }
    
    public static boolean isJCAForceNoMatchConnection() {
        return Holder.JCA_FORCE_NO_MATCH_CONNECTION;
    }

    /**
     * Public key declared here but read by Holder at initialization and on reload.
     */
    public static String KEY_ENABLE_BACKUP_JSP_COMPILER = "com.fensalor.web.jsp.compiler.JspCompiler.enable_backup_compiler";

    public static boolean isJspBackupCompilerEnabled() {
        return Holder.JSP_BACKUP_COMPILER_ENABLED;
    }

    /**
     * Null when the property is unset.
     */
    public static String getThreadPoolImpl(){
        return Holder.THREAD_POOL_IMPL;
    }
    
    /**
     * These keys are declared after their use in Holder; they are assigned during VMOptions
     * initialization, which happens before Holder is first reached.
     */
    private static String allowBackSlash = "com.fensalor.uri.allowBackSlash";
    private static String DEBUG_PARAM = "fensalor.debug";
    private static String CROSS_CONTEXT_STRING = "fensalor.web.crosscontext";
    public static boolean useOldCP() {
        return Holder.USE_OLD_CP;
    }
    
    public static boolean isAllowBackSLASH() {
        return Holder.ALLOW_BACKSLASH;
    }
	
    public static boolean getDebug() {
        return Holder.DEBUG;
    }
    public static boolean getCrossContext() {
        return Holder.CROSS_CONTEXT;
    }

    public static int getPageContextPoolSize() {
        return Holder.PAGE_CONTEXT_POOL_SIZE;
    }

    /**
     * Enforces a 3072-byte floor: a configured 1024 yields 3072, while the default 8192 passes
     * through unchanged.
     */
    public static int getHttpOutBufferSize() {
        return Holder.HTTP_OUT_BUFFER_SIZE < 3 * 1024 ? 3 * 1024 :  Holder.HTTP_OUT_BUFFER_SIZE;
    }

    /**
     * Zero or a negative value means no threshold: 0 yields Integer.MAX_VALUE (2147483647), while
     * the default 16384 is returned as is.
     */
    public static int getHttpPerWriteThresold() {
        return Holder.HTTP_PER_WRITE_THRESOLD <= 0 ? Integer.MAX_VALUE : Holder.HTTP_PER_WRITE_THRESOLD;
    }

    public static boolean isHttpSeperateWriteHeadAndBody() {
        return Holder.HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY;
    }
    
    public static String getUuidSecureRandomAlgorithm() {
        return Holder.UUID_SECURE_RANDOM_ALGORITHM;
    }
    
    public static String getUuidSecureRandomProvider() {
        return Holder.UUID_SECURE_RANDOM_PROVIDER;
    }
    
    public static boolean isEnablePreCompression() {
        return Holder.ENABLE_PRE_COMPRESSION;
    }
    
    /**
     * Returns the HashMap held by Holder, not a copy, so changes made by a caller affect later
     * readers until reload replaces the map.
     */
    public static Map<String,String> getHttpCustomHeaders(){
    	return Holder.HTTP_CUSTOM_HEADER;
    }
    
    /**
     * Defaults to true.
     */
    public static boolean doesHttpSessionStay() {
   	 	return Holder.HTTP_SESSION_STAY;
    }
    
    /**
     * Only the text true in any letter case yields true; any other present value, including an
     * empty string or yes, yields false rather than the default. Example: with default true, an
     * unset key gives true but a value of 1 gives false.
     */
    private static boolean getBool(String name,boolean defaultValue){
        String value = System.getProperty(name);
        if(value == null)
            return defaultValue;
        return value.equalsIgnoreCase("true");
    }
    /**
     * Three-state variant: null when the property is unset, otherwise Boolean.valueOf, which also
     * accepts true in any letter case.
     */
    private static Boolean getBoolObject(String name) {
        String tmp = System.getProperty(name);
        if(tmp != null) {
            return Boolean.valueOf(tmp);
        }
        return null;
    }

    /**
     * Account lockout and password settings, each read live by its getter rather than cached.
     */
    private static String isLockOutEnable = "fensalor.security.LockoutEnable";
    private static String isCheckPasswordComplexity = "fensalor.security.CheckPasswordComplexity";
    private static String minLengthOfPassword = "fensalor.security.MinLengthOfPassword";
    private static String lockoutThreshold = "fensalor.security.LockoutThreshold";
    private static String lockoutDuration = "fensalor.security.LockoutDuration";
    private static String lockoutResetDuration = "fensalor.security.LockoutResetDuration";

    /**
     * Defaults to true, so lockout is on unless the property holds something other than true.
     */
    public static boolean isLockoutEnable() {
        return getBool(isLockOutEnable, true);
    }

    public static boolean isCheckPasswordComplexity() {
        return getBool(isCheckPasswordComplexity, true);
    }

    /**
     * Default minimum length 8; Integer.getInteger also falls back to it for unparseable text.
     */
    public static int minLengthOfPassword() {
        return Integer.getInteger(minLengthOfPassword, 8);
    }
    
    /**
     * Default threshold 5.
     */
    public static int lockoutThreshold() {
        return Integer.getInteger(lockoutThreshold, 5);
    }
    
    /**
     * Default duration 30.
     */
    public static int lockoutDuration() {
        return Integer.getInteger(lockoutDuration, 30);
    }
    
    /**
     * Default reset duration 5.
     */
    public static int lockoutResetDuration() {
        return Integer.getInteger(lockoutResetDuration, 5);
    }
    
    /**
     * Fixed login status labels; no property changes them.
     */
    public final static String LOGIN_SUCCESSFUL_STATUS = "Successful_Login";
    public final static String LOGIN_FAIL_STATUS = "Failed_Login";
    public final static String LOGIN_OUT_STATUS = "Loginout";
    
    /**
     * Fixed relative path; no property changes it.
     */
    public static String getLoginAuditFileName() {
        return "logs/LoginAudit.log";
    }

    /**
     * Public key; getReplicateSessionOnRequest reads it live with default true.
     */
    public static String REPLICATE_SESSION_ON_REQUEST = "fensalor.cluster.web.replicateSessionOnRequest";

    public static boolean getReplicateSessionOnRequest() {
        return getBool(REPLICATE_SESSION_ON_REQUEST, true);
    }

    /**
     * Turns an unset property into an empty string, so that Properties.setProperty, which rejects
     * null values, can store it.
     */
    private static String getSystemPro(String key){
        return System.getProperty(key) == null ? "" : System.getProperty(key);
    }

    /**
     * Defaults to "jdk".
     */
    public static String getHttpSessionSerializer() {
        return Holder.HTTP_SESSION_SERIALIZER;
    }

    public static int getServletClassLoaderNotFoundCacheThresold(){
        return Holder.SERVLET_CLASS_LOADER_NOT_FOUND_CACHE_THRESHOLD;
    }

    public static boolean isSlowWriteDetectEnable(){
        return Holder.SLOW_WRITE_DETECT_ENABLE;
    }

    public static int getSlowWriteDetectContinueCount() {
        return Holder.SLOW_WRITE_DETECT_CONTINUE_COUNT;
    }

    public static int getSlowWriteDetectPerWriteBytesMin() {
        return Holder.SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN;
    }

    /**
     * Re-reads Holder's values, then drops both pairs of cached prefer-war arrays so they are
     * rebuilt from the current properties on next use. The X-Frame-Options, session hijack and
     * session-id-from-URL fields below are not part of this path.
     */
    public static void reload() {
        Holder.reload();
        refreshPreferWarExcludeList();
        refreshPreferWarIncludeList();
    }

    // X-Frame-Options 响应头
    public static String xframeoptionsEnable = "fensalor.http.header.X-Frame-Options.Enable";
    
    public static String xframeoptions = "fensalor.http.header.X-Frame-Options.value";
    
    /**
     * Read once when VMOptions initializes; reload does not re-read it, so a later property change
     * is not seen by isHeaderXFrameOptionsEnable.
     */
    public static boolean xfoEnable = getBool(xframeoptionsEnable, false);
    
    // Deny,SAMEORIGIN,ALLOW-FROM uri
    public static String xframeoptionsValue = System.getProperty(xframeoptions,"SAMEORIGIN");
    
    public static boolean isHeaderXFrameOptionsEnable() {
    	return xfoEnable;
    }
    
    /**
     * Defaults to SAMEORIGIN and is returned as given, without checking it against the header's
     * allowed forms.
     */
    public static String getHeaderXFrameOptions(){
    	return xframeoptionsValue;
    }

    public static String sessionHijackStr = "fensalor.session.hijackFromRefer.enable";
    /**
     * Read once at VMOptions initialization, default false.
     */
    public static boolean sessionHijack = getBool(sessionHijackStr, false);
    
    public static boolean isProtectSessionHijack() {
    	return sessionHijack;
    }

    /**
     * The key is written inline rather than as a named constant; it is read once, default false.
     */
    public static boolean sessionIdFromURLDisable = getBool("fensalor.http.sessionIDFromURL.disabled", false);

    public static boolean isSessionIdFromURLDisable(){
        return sessionIdFromURLDisable;
    }

    /**
     * Builds a new Properties snapshot on each call. Most entries hold the raw property text, with
     * unset keys stored as empty strings, while some hold the effective value from a getter: for
     * example, WEB_VERSIONCONTROL reads "false" when unset, and the buffer size entry shows the
     * 3072 floor applied. Calling those getters initializes Holder if nothing has done so yet.
     */
    public static Properties getAllVMOptions(){
        Properties pro = new Properties();
        pro.setProperty(STRICT, getSystemPro(STRICT));
        pro.setProperty(isLogClientIP, getSystemPro(isLogClientIP));
        pro.setProperty(redirectProxy, getSystemPro(redirectProxy));
        pro.setProperty(fixScheme, getSystemPro(fixScheme));
        pro.setProperty(jvmRoute, getSystemPro(jvmRoute));
        pro.setProperty(jspParam, getSystemPro(jspParam));
        pro.setProperty(preferWar, getSystemPro(preferWar));
        pro.setProperty(preferWarInclude, getSystemPro(preferWarInclude));
        pro.setProperty(preferWarExclude, getSystemPro(preferWarExclude));
        pro.setProperty(enableLookups, getSystemPro(enableLookups));
        pro.setProperty(usingJbossEjb3JndiRule, getSystemPro(usingJbossEjb3JndiRule));
        pro.setProperty(moduleDiscoveryCharset, getSystemPro(moduleDiscoveryCharset));
        pro.setProperty(httpRequestMaxHeaderLine, getSystemPro(httpRequestMaxHeaderLine));
        pro.setProperty(modifiedMap, getSystemPro(modifiedMap));
        pro.setProperty(compilerSourceVM, getSystemPro(compilerSourceVM));
        pro.setProperty(ajpEncoding, getSystemPro(ajpEncoding));
        pro.setProperty(compilerTargetVM, getSystemPro(compilerTargetVM));
        pro.setProperty(disabledCookie, getSystemPro(disabledCookie));
        pro.setProperty(disabledRepeatedSessionID, getSystemPro(disabledRepeatedSessionID));
        pro.setProperty(forcedEncodeURL, getSystemPro(forcedEncodeURL));
        pro.setProperty(corbaUseHostName, getSystemPro(corbaUseHostName));
        pro.setProperty(enabledWebService, getSystemPro(enabledWebService));
        // Unlike its neighbours, this entry stores the parsed boolean, so it reads false rather
        // than empty when the property is unset.
        pro.setProperty(enabledRestful, String.valueOf(getBool(enabledRestful, false)));
        pro.setProperty(useMutualAuthPort, getSystemPro(useMutualAuthPort));
        pro.setProperty(forbiddenToNotFound, getSystemPro(forbiddenToNotFound));
        pro.setProperty(reloadListener, getSystemPro(reloadListener));
        pro.setProperty(sendMultiRequestEventInAsyncServlet, getSystemPro(sendMultiRequestEventInAsyncServlet));
        pro.setProperty(doChunkedItself, getSystemPro(doChunkedItself));
        pro.setProperty(dependOnHeader_p, getSystemPro(dependOnHeader_p));
        pro.setProperty(useContextRoot_p, getSystemPro(useContextRoot_p));
        pro.setProperty(connectAnyTime_p, getSystemPro(connectAnyTime_p));
        pro.setProperty(blockingQueue_p, getSystemPro(blockingQueue_p));
        // Passes the stored blockingQueueSize back in, which leaves the field unchanged and
        // reports the property value, or else the last caller default (2048 if no caller has
        // supplied one).
        pro.setProperty(blockingQueue_size, Integer.toString(blockingQueueSize(blockingQueueSize)));
        pro.setProperty(persistenceLoad_p, getSystemPro(persistenceLoad_p));
        pro.setProperty(useDefaultEncoding_p, getSystemPro(useDefaultEncoding_p));
        pro.setProperty(classesloaderDelegate_p, getSystemPro(classesloaderDelegate_p));
        pro.setProperty(disabledMethodsList_p, getSystemPro(disabledMethodsList_p));
        pro.setProperty(isLockOutEnable, getSystemPro(isLockOutEnable));
        pro.setProperty(isCheckPasswordComplexity, getSystemPro(isCheckPasswordComplexity));
        pro.setProperty(minLengthOfPassword, getSystemPro(minLengthOfPassword));
        pro.setProperty(lockoutThreshold, getSystemPro(lockoutThreshold));
        pro.setProperty(lockoutDuration, getSystemPro(lockoutDuration));
        pro.setProperty(lockoutResetDuration, getSystemPro(lockoutResetDuration));
        pro.setProperty(isInheritContext, getSystemPro(isInheritContext));
        pro.setProperty(moduleHandler, getSystemPro(moduleHandler));
        pro.setProperty(persistenceProvider, getSystemPro(persistenceProvider));
        pro.setProperty(timePoolSize, getSystemPro(timePoolSize));
        pro.setProperty(webIoType, getSystemPro(webIoType));
        pro.setProperty(allowLinking, getSystemPro(allowLinking));
        pro.setProperty(namingFactoryInit, getSystemPro(namingFactoryInit));
        pro.setProperty(isSameRMOverrideValue, getSystemPro(isSameRMOverrideValue));
        pro.setProperty(jdbcTxAutoCompleteDecision, getSystemPro(jdbcTxAutoCompleteDecision));
        pro.setProperty(httpStaticSpeedup, getSystemPro(httpStaticSpeedup));
        pro.setProperty(getResourceComplyWithStandardClassLoader, getSystemPro(getResourceComplyWithStandardClassLoader));
        pro.setProperty(COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE_PARAM, getSystemPro(COMPONENT_INVOCATION_NAMING_LOCAL_OPTIMIZE_PARAM));
        pro.setProperty(SESSION_SUPPORT_NON_SERIALIZABLE_OBJECT, getSystemPro(SESSION_SUPPORT_NON_SERIALIZABLE_OBJECT));
        pro.setProperty(setTimeoutForJMSStopConnectionNoReply, getSystemPro(setTimeoutForJMSStopConnectionNoReply));
        pro.setProperty(KEY_ENABLE_BACKUP_JSP_COMPILER, getSystemPro(KEY_ENABLE_BACKUP_JSP_COMPILER));
        // From here several entries use effective values from Holder-backed getters instead of raw
        // text.
        pro.setProperty(WEB_VERSIONCONTROL, Boolean.toString(isVersionControl()));
        pro.setProperty(CHANGE_SESSIONID_PARAM, Boolean.toString(isSessionCustomizeChangeSessionId()));
        pro.setProperty(SUPERRESOLVECLASS_DISABLED_PARAM, Boolean.toString(isSuperResolveClassDisabled()));
        pro.setProperty(useOldCP, Boolean.toString(useOldCP()));
        pro.setProperty(hideServerInfo, Boolean.toString(isHideServerInfo()));
        pro.setProperty(PAGE_CONTEXT_POOL_SIZE_PARAM, Integer.toString(getPageContextPoolSize()));
        pro.setProperty(allowBackSlash, Boolean.toString(isAllowBackSLASH()));
        pro.setProperty(HTTPHEADER_KEEPALIVE, getSystemPro(HTTPHEADER_KEEPALIVE));
        pro.setProperty(HTTPHEADER_SERVER, getSystemPro(HTTPHEADER_SERVER));
        pro.setProperty(HTTPHEADER_XPOWERBY, getSystemPro(HTTPHEADER_XPOWERBY));
        pro.setProperty(HTTPHEADER_ACCEPTRanges, getSystemPro(HTTPHEADER_ACCEPTRanges));
        // Reports the value after the 3072 floor, so a configured 1024 appears as 3072.
        pro.setProperty(HTTP_OUT_BUFFER_SIZE_PARAM, Integer.toString(getHttpOutBufferSize()));
        pro.setProperty(HTTP_STATIC_SEPERATE_WRITE_HEAD_AND_BODY_PARAM, Boolean.toString(isHttpSeperateWriteHeadAndBody()));
        pro.setProperty(UUID_SECURE_RANDOM_ALGORITHM_PARAM, getSystemPro(UUID_SECURE_RANDOM_ALGORITHM_PARAM));
        pro.setProperty(UUID_SECURE_RANDOM_PROVIDER_PARAM, getSystemPro(UUID_SECURE_RANDOM_PROVIDER_PARAM));
        pro.setProperty(HTTP_ENABLE_PRE_COMPRESSION_PARAM, Boolean.toString(isEnablePreCompression()));
        pro.setProperty(JCA_FORCE_NO_MATCH_CONNECTION_PARAM, Boolean.toString(isJCAForceNoMatchConnection()));
        pro.setProperty(HTTP_SESSION_SERIALIZER, getSystemPro(HTTP_SESSION_SERIALIZER));
        return pro;
    }
}

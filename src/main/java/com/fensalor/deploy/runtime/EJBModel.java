/*
 * Models one enterprise bean: its client views, JNDI names, interceptors, callbacks and
 * configuration. It is filled from ejb-jar elements by readXml_1 (bean class and views) and
 * readXml_2 (all other elements, in any order), and from server configuration by readConfig_1 and
 * readConfig_2, which writeConfig_1 and writeConfig_2 mirror. Transaction, permission and
 * exclusion lookups scan the module's method lists and rank the entries with EJBMethod.match.
 * Names of generated classes derive from implPrefix, and the remote business adapter and proxy
 * classes are generated lazily into the module class loader under the object's lock.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.generator.EJBProxyGenerator;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.interceptor.InvocationContext;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
 * The model of one enterprise bean, read from the ejb-jar descriptor, its annotations and the
 * server configuration. It is registered as an MBean below its module.
 */
public abstract class EJBModel extends J2EEManagedObject implements EJBModelMBean {
    /** Prefix of the global names under which portable java:global names are bound. */
    static final String GLOBAL_PREFIX = "__fensalor__jee6__java__global/";

    // descriptor information, also set by EJBAnnotationProcessor and EJBModule
    String name;
    String displayName;
    String description;
    Class<?> ejbClass;
    /**
     * Component views, each loaded from the home, remote, local-home or local element; null when
     * the element is absent.
     */
    Class<?> home, remote, localHome, local;
    /**
     * Null until the first business interface is added. addClass then creates the array and
     * ignores a class that is already present by identity.
     */
    Class<?>[] bizRemote, bizLocal;
    /**
     * Set by a local-bean element; when true, isLocalBean reports a no-interface view whatever
     * other views exist.
     */
    boolean localBeanPresent;
    /**
     * Holds mapped-name from the descriptor or jndi-name from the configuration, whichever is read
     * later. An empty string counts as unset in getJndiName.
     */
    String jndiName;
    /**
     * The role from run-as; null after use-caller-identity or when no security-identity was read.
     */
    String runAsRole;
    Method timeoutMethod;
    boolean excludeDefaultInterceptors;
    /**
     * Owning module: the MBean parent, and the source of the version, class loader, interceptor
     * definitions and method-level descriptor lists.
     */
    final EJBModule module;

    private String serviceEndpoint;
    private Object webServiceContext;
    private String localJndiName;
    private String bizRemoteJndiName;
    private String bizLocalJndiName;
    private boolean clusterAware;
    private String homeLoadBalancePolicy;
    private String objectLoadBalancePolicy;
    private CSISecMechanisms securityMechanisms;

    private final EnvContext env = new EnvContext();
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<String, String> roleRefs = new LinkedHashMap<String, String>();
    private final List<Timer> timers = Utils.newList();
    /**
     * Starts empty so the interceptor loops work for a bean without interceptors. Utils.addToList
     * replaces the array as entries are added.
     */
    private Interceptor[] interceptors = new Interceptor[0];
    /**
     * One InterceptedMethod per bean method, created on first use by interceptedMethod; insertion
     * order is kept.
     */
    private final Map<Method, InterceptedMethod> methodInterceptors = new LinkedHashMap<Method, InterceptedMethod>();
    private String[] defaultInterceptorOrder;
    private boolean discovered;
    private int uniqueID;
    private Container container;
    /**
     * Cached generated classes, filled by the synchronized getters below.
     */
    private Class<?> bizRemoteAdapterClass;
    private Class<?> bizRemoteProxyClass;

    protected EJBModel(EJBModule module) {
        this.module = module;
    }

    // ----- J2EE management -----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public abstract String getJ2eeType();

    /**
     * "Session", "Entity", "MessageDriven" or "ManagedBean".
     */
    public abstract String getType();

    @Override
    public ObjectName getParent() {
        // Returning the module name places the bean's MBean under its module.
        return module.objectName();
    }

    public Stats getStats() {
        // Null until a container has been set.
        return (container == null) ? null : container.getStats();
    }

    // ----- general information -----

    public EJBModule getModule() {
        return module;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getEjbClass() {
        return ejbClass;
    }

    public int getMajorVersion() {
        return module.getMajorVersion();
    }

    public int getMinorVersion() {
        return module.getMinorVersion();
    }

    public boolean isSession() {
        return this instanceof SessionBeanModel;
    }

    public boolean isEntity() {
        return this instanceof EntityBeanModel;
    }

    public boolean isMessageDriven() {
        return this instanceof MessageDrivenBeanModel;
    }

    public boolean isBeanManagedTx() {
        return false;
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int id) {
        this.uniqueID = id;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public EnvContext getEnvContext() {
        return env;
    }

    public String getRunAsRole() {
        return runAsRole;
    }

    public Map<String, String> getRoleReferences() {
        return roleRefs;
    }

    public String getRoleLink(String roleName) {
        return roleRefs.get(roleName);
    }

    public Method getTimeoutMethod() {
        return timeoutMethod;
    }

    public List<Timer> getTimers() {
        return timers;
    }

    public CSISecMechanisms getSecurityMechanisms() {
        return securityMechanisms;
    }

    // ----- client views -----

    public Class<?> getHome() {
        return home;
    }

    public Class<?> getRemote() {
        return remote;
    }

    public Class<?> getLocalHome() {
        return localHome;
    }

    public Class<?> getLocal() {
        return local;
    }

    /** Null when the bean has no remote business interface. */
    public Class<?>[] getBusinessRemote() {
        return bizRemote;
    }

    /** Null when the bean has no local business interface. */
    public Class<?>[] getBusinessLocal() {
        return bizLocal;
    }

    public boolean isRemote() {
        return home != null || bizRemote != null;
    }

    /**
     * A no-interface view: declared by @LocalBean or local-bean, or a 3.1 session bean that
     * declares no other view.
     */
    public boolean isLocalBean() {
        if (localBeanPresent)
            return true;
        // Example: a 3.1 session bean with only a business-local interface has bizLocal set and is
        // not a no-interface view. With no views at all and no @WebService annotation, it is one.
        // A major version above 3 also qualifies.
        return isSession() && (getMajorVersion() > 3 || (getMajorVersion() == 3 && getMinorVersion() >= 1))
            && home == null && localHome == null && bizRemote == null && bizLocal == null
            && !isWebServiceEJB();
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public boolean isWebServiceEJB() {
        // The annotation test runs only for session beans with a loaded class. A service-endpoint
        // alone is enough for any bean kind.
        return serviceEndpoint != null
            || (isSession() && ejbClass != null && ejbClass.isAnnotationPresent(javax.jws.WebService.class));
    }

    public Object getWebServiceContext() {
        return webServiceContext;
    }

    public void setWebServiceContext(Object context) {
        this.webServiceContext = context;
    }

    public boolean isClusterAware() {
        return clusterAware;
    }

    public String getHomeLoadBalancePolicy() {
        return homeLoadBalancePolicy;
    }

    public String getObjectLoadBalancePolicy() {
        return objectLoadBalancePolicy;
    }

    // ----- JNDI names -----

    /** The remote home name: the configured or mapped name, else the bean name. */
    public String getJndiName() {
        // Example: bean "Cart" with no mapping, or with an empty one, yields "Cart".
        return (jndiName != null && jndiName.length() > 0) ? jndiName : name;
    }

    public String getLocalJndiName() {
        // Without a configured local name, "Cart" becomes "local/Cart".
        return (localJndiName != null) ? localJndiName : "local/" + getJndiName();
    }

    /**
     * Next to a home the business view is bound beside it (kind "business" in CosNaming): a name
     * under the home would need the home to be a context.
     */
    public String getBusinessRemoteJndiName() {
        if (bizRemoteJndiName != null)
            return bizRemoteJndiName;
        // Example: with a home, "Cart" gives "Cart.business"; without a home, the business view
        // takes "Cart" itself.
        return (home != null) ? getJndiName() + ".business" : getJndiName();
    }

    public String getBusinessLocalJndiName() {
        if (bizLocalJndiName != null)
            return bizLocalJndiName;
        // Likewise "local/Cart.business" beside a local home, else "local/Cart".
        return (localHome != null) ? getLocalJndiName() + ".business" : getLocalJndiName();
    }

    public String getLocalBeanGlobalJndiName() {
        // Builds fresh portable names on each call. Example: app "shop", module "orders", bean
        // class com.x.CartBean, bean "Cart" gives GLOBAL_PREFIX +
        // "shop/orders/Cart!com.x.CartBean". The bean class must be loaded.
        return GLOBAL_PREFIX + populateDefaultPortableJndiNames().globalName + "!" + ejbClass.getName();
    }

    /**
     * The portable names: java:global/[app/]module/bean, java:app/module/bean and
     * java:module/bean (the application part only inside an EAR).
     */
    public PortableJndiNames populateDefaultPortableJndiNames() {
        PortableJndiNames names = new PortableJndiNames();
        // An empty or missing module name falls back to the readable module name.
        String moduleName = module.getModuleName();
        if (moduleName == null || moduleName.length() == 0)
            moduleName = module.getModuleReadableName();   // a standalone module: its file's name
        J2EEApplication app = module.getApplication();
        // The application part appears only when the owning application is an EAR.
        String appName = (app != null && app.getModuleType() == ModuleType.EAR) ? app.getApplicationName() : null;
        // The fields hold the name suffixes: moduleName gets the java:module part "Cart", appName
        // the java:app part "orders/Cart", and globalName "shop/orders/Cart" inside an EAR or
        // "orders/Cart" otherwise.
        names.moduleName = name;
        names.appName = moduleName + "/" + name;
        names.globalName = (appName != null ? appName + "/" : "") + moduleName + "/" + name;
        return names;
    }

    /** Unique name of the container: application, module URI and bean name. */
    public String getContainerName() {
        J2EEApplication app = module.getApplication();
        // Combines application name, module URI and bean name with "#". Without an application the
        // result starts with "#".
        return (app != null ? app.getName() : "") + "#" + module.getURI() + "#" + name;
    }

    /** Readable container name, also the security policy context: app/module/bean. */
    public String getHumanContainerName() {
        J2EEApplication app = module.getApplication();
        String moduleName = module.getModuleName();
        if (moduleName == null || moduleName.length() == 0)
            moduleName = module.getModuleReadableName();   // a standalone module: its file's name
        // Example: "shop/orders/Cart", or "orders/Cart" for a module without an application.
        return (app != null ? app.getName() + "/" : "") + moduleName + "/" + name;
    }

    // ----- generated classes -----

    private String implPrefix() {
        // Characters of the bean name that are not valid in Java identifiers become '_'. Example:
        // class com.x.CartBean with bean "my-cart" gives "com.x.CartBean_my_cart_".
        StringBuilder buf = new StringBuilder(ejbClass.getName()).append('_');
        for (char c : name.toCharArray())
            buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
        return buf.append('_').toString();
    }

    /**
     * Each generated class name is the prefix plus a fixed suffix, e.g.
     * "com.x.CartBean_my_cart_RemoteHomeImpl".
     */
    public String getRemoteHomeImpl() { return implPrefix() + "RemoteHomeImpl"; }
    public String getRemoteObjectImpl() { return implPrefix() + "RemoteObjectImpl"; }
    public String getLocalHomeImpl() { return implPrefix() + "LocalHomeImpl"; }
    public String getLocalObjectImpl() { return implPrefix() + "LocalObjectImpl"; }
    public String getBusinessRemoteObjectImpl() { return implPrefix() + "BizRemoteImpl"; }
    public String getBusinessLocalObjectImpl() { return implPrefix() + "BizLocalImpl"; }
    public String getLocalBeanImpl() { return implPrefix() + "LocalBeanImpl"; }
    public String getWebServiceBeanImpl() { return implPrefix() + "WSBeanImpl"; }

    /** Class name of the client proxy of the remote business view. */
    public String getRemoteInterfaceProxy() {
        return implPrefix() + "BizRemoteProxy";
    }

    /**
     * The remote business adapter interface, generated into the module loader on first use.
     */
    public synchronized Class<?> getBusinessRemoteAdapterClass() {
        // Null while the bean has no remote business interface. A class the loader already finds
        // is reused; otherwise bytes are generated and added. The lock keeps concurrent callers
        // from generating the class twice.
        if (bizRemoteAdapterClass == null && bizRemote != null) {
            String adapterName = implPrefix() + "BizRemoteAdapter";
            DynamicClassLoader loader = module.getClassLoader();
            try {
                bizRemoteAdapterClass = loader.loadClass(adapterName);
            } catch (ClassNotFoundException ex) {
                bizRemoteAdapterClass = loader.addClass(adapterName,
                    EJBProxyGenerator.generateAdapter(adapterName, bizRemote));
            }
        }
        return bizRemoteAdapterClass;
    }

    /**
     * The client proxy class of the remote business view; null without one.
     */
    public synchronized Class<?> getBusinessRemoteProxyClass() {
        if (bizRemoteProxyClass == null && bizRemote != null) {
            // The adapter must exist first: the proxy is generated against it and carries the
            // container name.
            Class<?> adapter = getBusinessRemoteAdapterClass();
            String proxyName = getRemoteInterfaceProxy();
            DynamicClassLoader loader = module.getClassLoader();
            try {
                bizRemoteProxyClass = loader.loadClass(proxyName);
            } catch (ClassNotFoundException ex) {
                bizRemoteProxyClass = loader.addClass(proxyName,
                    EJBProxyGenerator.generateProxy(proxyName, adapter, bizRemote, getContainerName()));
            }
        }
        return bizRemoteProxyClass;
    }

    // ----- method transactions and permissions -----

    public MethodTran findMethodTransaction(Method method, int intf) {
        // Walks the module's container transactions and keeps the most specific match. The strict
        // comparison lets the earliest entry win a tie, and entries that name another bean score
        // -1. Example: a "*" entry scores 0 and a "buy" entry 1, so "buy" is chosen for method
        // buy. Returns null when nothing matches.
        MethodTran best = null;
        int bestLevel = -1;
        for (MethodTran tran : module.getContainerTransactions()) {
            int level = tran.getMethod().match(name, method, intf);
            if (level > bestLevel) {
                bestLevel = level;
                best = tran;
            }
        }
        return best;
    }

    /**
     * The roles of the most specific permissions matching the method; null when none matches or
     * one of them is unchecked.
     */
    public String[] findMethodPermissions(Method method, int intf) {
        // First pass: find the highest match level among all permissions.
        int bestLevel = -1;
        for (MethodPerm perm : module.getMethodPermissions())
            bestLevel = Math.max(bestLevel, perm.getMethod().match(name, method, intf));
        if (bestLevel == -1)
            return null;
        String[] roles = new String[0];
        // Second pass: merge the roles of every permission at that level, without duplicates and
        // in first-seen order. Example: two level-1 entries with {user} and {user, clerk} give
        // {user, clerk}. Permissions at the best level with empty role lists yield an empty array.
        for (MethodPerm perm : module.getMethodPermissions()) {
            if (perm.getMethod().match(name, method, intf) != bestLevel)
                continue;
            if (perm.getAllowedRoles() == null)
                return null;
            for (String role : perm.getAllowedRoles()) {
                boolean found = false;
                for (String r : roles)
                    found |= r.equals(role);
                if (!found)
                    roles = Utils.addToList(roles, role);
            }
        }
        return roles;
    }

    public boolean isMethodUncallable(Method method, int intf) {
        // Any matching exclude-list entry counts, however general it is.
        for (EJBMethod m : module.getExcludeList()) {
            if (m.match(name, method, intf) != -1)
                return true;
        }
        return false;
    }

    // ----- interceptors -----

    /** All interceptors of the bean, at every level. */
    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    public Map<Method, InterceptedMethod> getMethodInterceptors() {
        return methodInterceptors;
    }

    public String[] getDefaultInterceptorOrder() {
        return defaultInterceptorOrder;
    }

    public void setDefaultInterceptorOrder(String[] order) {
        this.defaultInterceptorOrder = order;
    }

    public boolean isExcludeDefaultInterceptors() {
        return excludeDefaultInterceptors;
    }

    public void setExcludeDefaultInterceptors(boolean exclude) {
        this.excludeDefaultInterceptors = exclude;
    }

    /**
     * Lookup uses the class name plus the level, so one class can be registered once per level.
     * Any level other than default or class is tested as method level.
     */
    private Interceptor findInterceptor(String className, int level) {
        for (Interceptor it : interceptors) {
            if (it.getInterceptorClass().getName().equals(className)
                && (level == Interceptor.DEFAULT_LEVEL ? it.isDefaultLevel()
                    : level == Interceptor.CLASS_LEVEL ? it.isClassLevel() : it.isMethodLevel()))
                return it;
        }
        return null;
    }

    private Interceptor addInterceptor(Interceptor interceptor, int level) {
        // Returns the stored entry in both branches, so callers always bind the instance that sits
        // in the interceptors array.
        Interceptor it = findInterceptor(interceptor.getInterceptorClass().getName(), level);
        if (it == null) {
            it = interceptor.withLevel(level);
            interceptors = Utils.addToList(interceptors, it);
        } else if (it.getCallbacks() != interceptor.getCallbacks()) {
            // the same class bound again: keep one interceptor with the callbacks of both
            for (Callback cb : interceptor.getCallbacks())
                it.addCallback(cb, false);
        }
        return it;
    }

    public Interceptor getClassInterceptor(String className) {
        return findInterceptor(className, Interceptor.CLASS_LEVEL);
    }

    public void addClassInterceptor(Class<?> interceptorClass) {
        addInterceptor(new Interceptor(interceptorClass, Interceptor.CLASS_LEVEL), Interceptor.CLASS_LEVEL);
    }

    public void addClassInterceptor(Interceptor interceptor) {
        addInterceptor(interceptor, Interceptor.CLASS_LEVEL);
    }

    public void addDefaultInterceptor(Interceptor interceptor) {
        addInterceptor(interceptor, Interceptor.DEFAULT_LEVEL);
    }

    /**
     * Creates the method's entry on first use and hands every call's exclusion bits to
     * addExclusion.
     */
    private InterceptedMethod interceptedMethod(Method method, int exclusion) {
        InterceptedMethod im = methodInterceptors.get(method);
        if (im == null) {
            im = new InterceptedMethod(method);
            methodInterceptors.put(method, im);
        }
        im.addExclusion(exclusion);
        return im;
    }

    /**
     * Binds an interceptor class to a method; a null class only records the exclusions (bit 1
     * default, bit 2 class interceptors).
     */
    public void addMethodInterceptor(Class<?> interceptorClass, Method method, int exclusion) {
        // The method-level entry also lands in the bean-wide interceptors array, which is why
        // getInterceptors covers all levels.
        InterceptedMethod im = interceptedMethod(method, exclusion);
        if (interceptorClass != null)
            im.addInterceptor(addInterceptor(new Interceptor(interceptorClass, Interceptor.METHOD_LEVEL),
                                             Interceptor.METHOD_LEVEL));
    }

    public void addMethodInterceptor(Interceptor interceptor, Method method, int exclusion) {
        InterceptedMethod im = interceptedMethod(method, exclusion);
        im.addInterceptor(addInterceptor(interceptor, Interceptor.METHOD_LEVEL));
    }

    /**
     * Sets the interceptor order of a method; the module interceptors it names are bound to the
     * method as well.
     */
    public void setMethodInterceptorOrder(Method method, int exclusion, String[] order) {
        // Every name becomes part of the order; only names the module defines as interceptors are
        // also bound to the method.
        InterceptedMethod im = interceptedMethod(method, exclusion);
        im.setInterceptorOrder(order);
        for (String className : order) {
            Interceptor it = module.getInterceptor(className);
            if (it != null)
                im.addInterceptor(addInterceptor(it, Interceptor.METHOD_LEVEL));
        }
    }

    /**
     * True when an around-invoke callback applies to the method.
     */
    public boolean isMethodIntercepted(Method method) {
        // Method-level entries are skipped in the first loop because they apply only through their
        // InterceptedMethod, which the second loop checks. Default entries are skipped when the
        // method excludes defaults. Class entries are skipped when it excludes class interceptors,
        // except the bean class's own entry.
        InterceptedMethod im = methodInterceptors.get(method);
        for (Interceptor it : interceptors) {
            if (it.isMethodLevel())
                continue;
            if (im != null && ((it.isDefaultLevel() && im.isExcludeDefaultInterceptors())
                               || (it.isClassLevel() && it.getInterceptorClass() != ejbClass
                                   && im.isExcludeClassInterceptors())))
                continue;
            if (hasAroundInvoke(it))
                return true;
        }
        if (im != null) {
            for (Interceptor it : im.getInterceptors()) {
                if (hasAroundInvoke(it))
                    return true;
            }
        }
        return false;
    }

    private static boolean hasAroundInvoke(Interceptor it) {
        for (Callback cb : it.getCallbacks()) {
            // Type 4 is what readXml_2 assigns to around-invoke; around-timeout (5) does not
            // count.
            if (cb.type == 4)
                return true;
        }
        return false;
    }

    /** The interceptor holding the callbacks declared on the bean class itself. */
    Interceptor getBeanInterceptor() {
        // Only a class-level entry whose class is the bean class object itself is reused;
        // otherwise a new class-level entry for the bean class is appended.
        Interceptor it = findInterceptor(ejbClass.getName(), Interceptor.CLASS_LEVEL);
        if (it == null || it.getInterceptorClass() != ejbClass) {
            it = new Interceptor(ejbClass, Interceptor.CLASS_LEVEL);
            interceptors = Utils.addToList(interceptors, it);
        }
        return it;
    }

    // ----- annotations -----

    /**
     * The bean-defining annotation of the class (Stateless, Stateful, Singleton, MessageDriven
     * or ManagedBean), or null.
     */
    public static Class<?> checkEjbTypeByAnnotation(Class<?> ejbClass) {
        // The order decides which type wins when several annotations are present: the first one
        // found in this list is returned.
        Class<?>[] types = {
            Annotations.StatelessClass, Annotations.StatefulClass, Annotations.SingletonClass,
            Annotations.MessageDrivenClass, Annotations.ManagedBeanClass
        };
        for (Class<?> type : types) {
            if (Utils.isAnnotationPresent(ejbClass, type.asSubclass(java.lang.annotation.Annotation.class)))
                return type;
        }
        return null;
    }

    public void discoverEJB(Class<?> ejbClass) {
        // A new processor works on this model for each call.
        new EJBAnnotationProcessor(this).discoverEJB(ejbClass);
    }

    // ----- descriptor -----

    public abstract void readXml(XmlReader in) throws IOException, ScanException;

    public abstract void readConfig(XmlReader in) throws IOException, ScanException;

    public abstract void writeConfig(XmlWriter out) throws IOException;

    private Class<?> loadClass(String className, XmlReader in) throws ScanException {
        // Uses the module loader, or the thread context loader when the module has none. The false
        // argument keeps static initializers from running while the descriptor is read. The name
        // is trimmed, so whitespace around descriptor text is accepted.
        ClassLoader loader = module.getClassLoader();
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className.trim(), false, loader);
        } catch (ClassNotFoundException ex) {
            throw new ScanException("Class not found: " + className, in.getLocator());
        } catch (LinkageError ex) {
            // A linkage failure while loading is reported like a missing class, with the reader
            // position.
            throw new ScanException("Cannot load class " + className + ": " + ex, in.getLocator());
        }
    }

    /**
     * A null list becomes a one-element array; a class already present by identity returns the
     * list unchanged.
     */
    private Class<?>[] addClass(Class<?>[] list, Class<?> c) {
        if (list == null)
            return new Class<?>[] { c };
        for (Class<?> x : list) {
            if (x == c)
                return list;
        }
        return Utils.addToList(list, c);
    }

    /**
     * Reads the client views and the bean class: mapped-name, home, remote, local-home, local,
     * business-local, business-remote, local-bean, service-endpoint and ejb-class.
     */
    protected void readXml_1(XmlReader in) throws IOException, ScanException {
        // Optional elements are peeked in their schema order, and an absent one yields null and
        // leaves its field unchanged.
        String s = in.peekLeaf("mapped-name");
        if (s != null)
            jndiName = s;
        if ((s = in.peekLeaf("home")) != null) home = loadClass(s, in);
        if ((s = in.peekLeaf("remote")) != null) remote = loadClass(s, in);
        if ((s = in.peekLeaf("local-home")) != null) localHome = loadClass(s, in);
        if ((s = in.peekLeaf("local")) != null) local = loadClass(s, in);
        while (in.atStart("business-local"))
            bizLocal = addClass(bizLocal, loadClass(in.takeLeaf("business-local"), in));
        while (in.atStart("business-remote"))
            bizRemote = addClass(bizRemote, loadClass(in.takeLeaf("business-remote"), in));
        if (in.atStart("local-bean")) {
            in.takeEmpty("local-bean");
            localBeanPresent = true;
        }
        if ((s = in.peekLeaf("service-endpoint")) != null)
            serviceEndpoint = s;
        if ((s = in.peekLeaf("ejb-class")) != null)
            ejbClass = loadClass(s, in);
        // A class set before this call also satisfies the check when ejb-class is absent.
        if (ejbClass == null)
            throw new ScanException("ejb-class missing for EJB " + name, in.getLocator());
    }

    /**
     * Reads the timeout-method element, if there is one, to the bean method it names.
     */
    protected void readTimeoutMethod(XmlReader in) throws IOException, ScanException {
        // The named method is resolved against the bean class, so readXml_1 must have loaded
        // ejbClass first.
        if (!in.atStart("timeout-method"))
            return;
        in.takeStart("timeout-method");
        EJBMethod m = new EJBMethod();
        m.readNamedMethod(in);
        in.takeEnd("timeout-method");
        timeoutMethod = findMethod(ejbClass, m, in);
    }

    protected void readTimers(XmlReader in) throws IOException, ScanException {
        while (in.atStart("timer")) {
            Timer timer = new Timer();
            timer.readXml(in);
            timers.add(timer);
        }
    }

    /**
     * Walks from the class up through every superclass, Object included, and returns the first
     * declared method whose match level is above 0. A method-name of "*" scores 0 and is never
     * accepted.
     */
    private static Method findMethod(Class<?> clazz, EJBMethod m, XmlReader in) throws ScanException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (m.match(method, 0) > 0)
                    return method;
            }
        }
        throw new ScanException("Method not found: " + m.getName(), in.getLocator());
    }

    /**
     * Reads the rest of a bean element in any order: session synchronization methods,
     * around-invoke and around-timeout, environment references, lifecycle callbacks,
     * security-role-ref and security-identity, and what a subclass takes in readOtherXml.
     * Unknown elements are skipped.
     */
    protected void readXml_2(XmlReader in) throws IOException, ScanException {
        // Loops while a start element follows, so it ends at the closing tag of the bean element.
        // Each branch consumes the whole element it handles.
        while (in.atStart()) {
            String tag = in.peekStart();
            if (tag.equals("env-entry")) {
                EnvEntry ref = new EnvEntry();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("ejb-ref") || tag.equals("ejb-local-ref")) {
                EjbRef ref = new EjbRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("service-ref")) {
                ServiceRef ref = new ServiceRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("resource-ref")) {
                ResourceRef ref = new ResourceRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("resource-env-ref")) {
                ResourceEnvRef ref = new ResourceEnvRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("message-destination-ref")) {
                MessageDestinationRef ref = new MessageDestinationRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("persistence-context-ref")) {
                PersistenceContextRef ref = new PersistenceContextRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("persistence-unit-ref")) {
                PersistenceUnitRef ref = new PersistenceUnitRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (tag.equals("data-source")) {
                DataSource ds = new DataSource(in);
                // The data source is marked for delayed binding before it is registered. A failure
                // to register aborts reading as an IOException.
                ds.setDelayBind(true);
                try {
                    ds.register();
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
                env.addNamedObject(ds);
            } else if (tag.equals("around-invoke") || tag.equals("around-timeout")) {
                in.takeStart(tag);
                String className = in.peekLeaf("class");
                String methodName = in.takeLeaf("method-name");
                in.takeEnd(tag);
                // The class element is optional; without it, the method is looked up on the bean
                // class.
                addBeanCallback(tag.equals("around-invoke") ? 4 : 5, className, methodName, in);
            } else if (tag.equals("post-construct") || tag.equals("pre-destroy")
                       || tag.equals("post-activate") || tag.equals("pre-passivate")) {
                in.takeStart(tag);
                String className = in.peekLeaf("lifecycle-callback-class");
                String methodName = in.takeLeaf("lifecycle-callback-method");
                in.takeEnd(tag);
                // Callback types: post-construct 0, pre-destroy 1, post-activate 2, pre-passivate
                // 3.
                int type = tag.equals("post-construct") ? 0 : tag.equals("pre-destroy") ? 1
                         : tag.equals("post-activate") ? 2 : 3;
                addBeanCallback(type, className, methodName, in);
            } else if (tag.equals("security-role-ref")) {
                in.takeStart(tag);
                Descriptor.skipDescription(in);
                String roleName = in.takeLeaf("role-name");
                String link = in.peekLeaf("role-link");
                in.takeEnd(tag);
                // Without role-link the role maps to itself, e.g. "mgr" to "mgr".
                roleRefs.put(roleName, (link != null) ? link : roleName);
            } else if (tag.equals("security-identity")) {
                in.takeStart(tag);
                Descriptor.skipDescription(in);
                // A later security-identity element overwrites the earlier choice; one with
                // neither child leaves runAsRole unchanged.
                if (in.atStart("run-as")) {
                    in.takeStart("run-as");
                    Descriptor.skipDescription(in);
                    runAsRole = in.takeLeaf("role-name");
                    in.takeEnd("run-as");
                } else if (in.atStart("use-caller-identity")) {
                    in.takeEmpty("use-caller-identity");
                    runAsRole = null;
                }
                in.takeEnd(tag);
            } else if (!readOtherXml(in, tag)) {
                // Elements that no branch and no subclass hook claims are skipped whole.
                in.skipBranch();
            }
        }
    }

    /**
     * Lets a subclass read an element of its own kind of bean; returns false when it did not.
     */
    protected boolean readOtherXml(XmlReader in, String tag) throws IOException, ScanException {
        return false;
    }

    private void addBeanCallback(int type, String className, String methodName, XmlReader in)
        throws ScanException {
        // Around methods (types 4 and 5) must take one InvocationContext parameter; lifecycle
        // methods must take none. The search climbs superclasses until it finds one.
        Class<?> declClass = (className != null) ? loadClass(className, in) : ejbClass;
        Method method = null;
        for (Class<?> c = declClass; c != null && method == null; c = c.getSuperclass()) {
            try {
                method = (type >= 4) ? c.getDeclaredMethod(methodName, InvocationContext.class)
                                     : c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }
        if (method == null)
            throw new ScanException("Method not found: " + methodName, in.getLocator());
        // Every descriptor callback is attached to the bean-class interceptor, whatever class
        // declares the method.
        getBeanInterceptor().addCallback(type, method, true);
    }

    /**
     * Reads the first part of the bean configuration: JNDI names and the environment mapping.
     */
    protected void readConfig_1(XmlReader in) throws IOException, ScanException {
        String s;
        // A jndi-name here replaces a mapped-name value already stored in jndiName.
        if ((s = in.peekLeaf("jndi-name")) != null) jndiName = s;
        if ((s = in.peekLeaf("local-jndi-name")) != null) localJndiName = s;
        if ((s = in.peekLeaf("business-remote-jndi-name")) != null) bizRemoteJndiName = s;
        if ((s = in.peekLeaf("business-local-jndi-name")) != null) bizLocalJndiName = s;
        env.readConfig(in);
    }

    /**
     * Writes the ejb-name attribute and the part readConfig_1 reads.
     */
    protected void writeConfig_1(XmlWriter out) throws IOException {
        // Only explicitly set names are written, so names that the getters derive stay derived on
        // the next read. A mapped-name from the descriptor is written as jndi-name.
        out.writeAttribute("ejb-name", name);
        if (jndiName != null) out.writeTaggedText("jndi-name", jndiName);
        if (localJndiName != null) out.writeTaggedText("local-jndi-name", localJndiName);
        if (bizRemoteJndiName != null) out.writeTaggedText("business-remote-jndi-name", bizRemoteJndiName);
        if (bizLocalJndiName != null) out.writeTaggedText("business-local-jndi-name", bizLocalJndiName);
        env.writeConfig(out);
    }

    /**
     * Reads the last part of the bean configuration: properties, clustering and the IOR security
     * configuration.
     */
    protected void readConfig_2(XmlReader in) throws IOException, ScanException {
        // A repeated property name overwrites its value but keeps its first position in the map.
        while (in.atStart("property")) {
            in.takeStart("property");
            String pname = in.takeAttribute("name");
            String pvalue = in.takeAttribute("value");
            in.takeEnd("property");
            properties.put(pname, pvalue);
        }
        // The presence of the cluster element alone enables clustering; both policies are optional
        // attributes.
        if (in.atStart("cluster")) {
            in.takeStart("cluster");
            clusterAware = true;
            homeLoadBalancePolicy = in.peekAttribute("home-load-balance-policy");
            objectLoadBalancePolicy = in.peekAttribute("object-load-balance-policy");
            in.takeEnd("cluster");
        }
        if (in.atStart("ior-security-config")) {
            securityMechanisms = new CSISecMechanisms();
            securityMechanisms.readConfig(in);
        }
    }

    protected void writeConfig_2(XmlWriter out) throws IOException {
        // Writes in the same order readConfig_2 reads: properties, cluster, then the IOR security
        // configuration.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            out.writeStartTag("property");
            out.writeAttribute("name", e.getKey());
            out.writeAttribute("value", e.getValue());
            out.writeEndTag("property");
        }
        if (clusterAware) {
            out.writeStartTag("cluster");
            if (homeLoadBalancePolicy != null)
                out.writeAttribute("home-load-balance-policy", homeLoadBalancePolicy);
            if (objectLoadBalancePolicy != null)
                out.writeAttribute("object-load-balance-policy", objectLoadBalancePolicy);
            out.writeEndTag("cluster");
        }
        if (securityMechanisms != null)
            securityMechanisms.writeConfig(out);
    }
}

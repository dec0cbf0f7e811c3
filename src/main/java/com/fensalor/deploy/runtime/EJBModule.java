/*
 * Models one EJB module: it parses the ejb-jar deployment descriptor, can find beans by scanning
 * class bytes for EJB annotations, and keeps the resulting beans, interceptors, relations,
 * security roles, method permissions, transactions, exclude list and application exceptions.
 * load(File, URL) picks the class loader before handing off to the superclass load, because
 * descriptor parsing loads interceptor and bean classes through that loader. readXml runs
 * annotation discovery before it reads enterprise-beans, so descriptor entries can merge into
 * beans already discovered. readConfig and writeConfig carry the server-specific settings such as
 * JNDI names, relationship mappings and the CMP resource. Lifecycle calls are forwarded to the
 * EJBService singleton when one exists, and URI, name and context come from the owning WebModule
 * when the module sits inside a WAR.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPException;
import com.fensalor.ejb.persistence.CMPExceptionListener;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.security.Role;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FileVisitor;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModule;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.interceptor.InvocationContext;
import javax.management.JMException;

/**
 * EJB module.
 */

public class EJBModule extends J2EEModule implements EJBModuleMBean,
                                         EJBModelContainer {
    /// EJB version
    private int majorVersion;
    /**
     * A majorVersion of 0 means no version has been read or defaulted yet; initVersion and
     * discoverModule test for that value before they fill in 3.1.
     */
    private int minorVersion;

	/**
	 * Forces EJB major version 3 and adopts the application's class loader, leaving minorVersion
	 * and metadataComplete as they are. app must already be set, since it is dereferenced without
	 * a check.
	 */
	public void initiazlieDynamic(){
		majorVersion = 3;
		loader = app.getClassLoader();
	}

    /// If true, do not load annotations
    private boolean metadataComplete = true;

    /// Class loader associated with this module
    private DynamicClassLoader loader = null;

    /// All enterprise beans contained in this module
    private EJBModel[] ejbs = new EJBModel[0];

    /**
     * Interceptors declared in the descriptor's interceptors section, plus any that
     * readInterceptorClasses found through annotations; getInterceptor looks them up by class
     * name.
     */
    private Interceptor[] interceptors = new Interceptor[0];

    /**
     * Interceptors bound with ejb-name "*"; readInterceptorBindings copies them into every bean
     * that does not exclude default interceptors.
     */
    private Interceptor[] defaultInterceptors = new Interceptor[0];

    /// All EJB relations contained in this module, used for only EJB 1.x/2.x
    private EJBRelation[] relations = new EJBRelation[0];

    /// The global JNDI name for the CMP resource
    private String cmpResourceJndiName = null;

    /// The logical representation of the persistence manager
    private PersistenceManagerFactory pmf = null;

    /// Security roles of this module
    private Role[] securityRoles = new Role[0];

    /// Method transactions.
    private MethodTran[] methodTrans = new MethodTran[0];

    /// Method permissions belong to this module
    private MethodPerm[] methodPerms = new MethodPerm[0];

    /// The exclude-list of this module
    private EJBMethod[] excludeList = new EJBMethod[0];

    /**
     * Maps an exception class name to its rollback flag. It is filled only from EJB 3+
     * descriptors, and isApplicationException consults it before any annotation.
     */
    private Map<String, Boolean> applicationExceptions = new HashMap<String, Boolean>();

    /// Descriptions of the web service that is published by this module.
    private Map<String, String> serviceDescs = Utils.newMap();

    /// The WebModule that owns this EJBModule
    private WebModule warOwner = null;

    /// The associated web service module
    private WebServiceModule wsModule;

    ////////////////////////////////////////////////////////////////////////
    // Public constructors and methods
    ////////////////////////////////////////////////////////////////////////

    public EJBModule() {}

    /**
     * Construct an instance of this class with the specified parent and uri.
     *
     * @param uri Module URI
     * @param altdd Alternate deployment descriptor URI
     */
    public EJBModule(J2EEApplication app, String uri, String altdd) {
        super(app, uri, altdd);
    }

    /**
     * Loads a stand-alone module with no application and no alternate descriptor URL. load
     * therefore creates a fresh DynamicClassLoader and skips the manifest class-path step, which
     * runs only for EAR applications.
     */
    public static EJBModule open(File file) throws IOException,
                                                    ScanException,
                                                    InvalidModuleException {
        EJBModule module = new EJBModule();
        module.load(file, null);
        return module;
    }

    ////////////////////////////////////////////////////////////////////////
    // J2EEServer
    ////////////////////////////////////////////////////////////////////////
    public String getJ2eeType() {
        return "EJBModule";
    }

    ////////////////////////////////////////////////////////////////////////
    // J2EEModule
    ////////////////////////////////////////////////////////////////////////

    public ModuleType getModuleType() {
        return ModuleType.EJB;
    }

    ////////////////////////////////////////////////////////////////////////
    // EJBModuleMBean
    ////////////////////////////////////////////////////////////////////////

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Defaults to EJB 3.1 only while no version is set (major 0); a version already read from a
     * descriptor is kept.
     */
    void initVersion() {
        if (majorVersion == 0) {
            majorVersion = 3;
            minorVersion = 1;
        }
    }

    /**
     * @return true if the module should only deployed on EJB specification.
     */
    public boolean metadataComplete() {
        return metadataComplete;
    }

    public DynamicClassLoader getClassLoader() {
        return loader;
    }

    public EJBModel[] getEjbList() {
        return ejbs;
    }

    /**
     * Linear search by bean name; returns null when nothing matches. name must be non-null because
     * equals is called on it.
     */
    public EJBModel getEjb(String name) {
        for (EJBModel ejb : ejbs)
            if (name.equals(ejb.getName()))
                return ejb;
        return null;
    }

    /**
     * Returns false and changes nothing when a bean with the same name is already registered, so
     * the first model added under a name wins.
     */
    public boolean addEjb(EJBModel model) {
        for (int i = 0; i < ejbs.length; i++) {
            if (model.getName().equals(ejbs[i].getName()))
                return false;
        }

        // A message-driven bean whose activation config has a "destination" property also
        // registers a MessageDestination of that name, so readConfig can later attach a JNDI name
        // to it.
        if (model.isMessageDriven()) {
            MessageDrivenBeanModel mdb = (MessageDrivenBeanModel)model;
            String dest = mdb.getActivationConfigProperties()
                                     .get("destination");
            if (dest != null) {
                MessageDestination md = new MessageDestination();
                md.setName(dest);
                addMessageDestination(md);
            }
        }
        // Utils.addToList's result replaces the array field, so callers holding an earlier
        // getEjbList result do not see the new bean through that reference.
        ejbs = Utils.addToList(ejbs, model);
        return true;
    }

    /**
     * Returns MBean object names in the same order as getEjbList, one per bean.
     */
    public String[] getEjbs() {
        String[] retval = new String[this.ejbs.length];
        for (int i=0; i<retval.length; i++) {
            retval[i] = ejbs[i].getObjectName();
        }
        return retval;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    void addInterceptor(Interceptor interceptor) {
        interceptors = Utils.addToList(interceptors, interceptor);
    }

    /**
     * Matches on Class.getName, so className must be the binary name (a nested class uses '$').
     * Returns null when no declared or discovered interceptor has that class.
     */
    public Interceptor getInterceptor(String className) {
        for (Interceptor interceptor : interceptors) {
            if (interceptor.getInterceptorClass().getName().equals(className))
                return interceptor;
        }

        return null;
    }

    public Interceptor[] getDefaultInterceptors() {
        return defaultInterceptors;
    }

    void addDefaultInterceptor(Interceptor interceptor) {
        defaultInterceptors = Utils.addToList(defaultInterceptors, interceptor);
    }

    public EJBRelation[] getRelations() {
        return relations;
    }

    public EJBRelation getRelation(String name) {
        for (EJBRelation relation : relations) {
            if (name.equals(relation.getName()))
                return relation;
        }
        return null;
    }

    public String getCMPResourceJndiName() {
        return cmpResourceJndiName;
    }

    /**
     * Same as the two-argument form, resolving classes through this module's DynamicClassLoader.
     */
    public void populateAbstractSchemas(CMPExceptionListener listener)
                                    throws ClassNotFoundException,
                                          CMPException {
        populateAbstractSchemas(listener, this.getClassLoader());
    }

    /**
     * Builds abstract schemas for container-managed entity beans in three passes: CMP fields for
     * every CMP entity, then CMR fields, then join info for each relation. Non-entity beans are
     * skipped and bean-managed entities get a null schema.
     */
    public void populateAbstractSchemas(CMPExceptionListener listener, ClassLoader cl)
                throws ClassNotFoundException, CMPException {
        // Without a listener, the first description error is rethrown, so the whole population
        // stops at that point.
        if (listener == null) {
            listener = new CMPExceptionListener() {
                public void descriptionErrorOccurred(CMPException x)
                                                throws CMPException {
                    throw x;
                }
            };
        }

        // First pass: each CMP entity gets a fresh schema with its CMP fields, replacing any
        // schema from an earlier call.
        for (EJBModel ejb : ejbs) {
            if (!(ejb instanceof EntityBeanModel))
                continue;
            EntityBeanModel entity = (EntityBeanModel)ejb;
            if (entity.isCMP()) {
                AbstractSchema schema = new AbstractSchema(entity);
                schema.populateCMPFields(listener, cl);
                entity.setAbstractSchema(schema);
            } else {
                entity.setAbstractSchema(null);
            }
        }

        // Second pass: CMR fields are filled only after the first loop has given every CMP entity
        // its schema, so getAbstractSchema is non-null here for CMP entities.
        for (EJBModel ejb : ejbs) {
            if (!(ejb instanceof EntityBeanModel))
                continue;
            EntityBeanModel entity = (EntityBeanModel)ejb;
            if (entity.isCMP()) {
                AbstractSchema schema = entity.getAbstractSchema();
                schema.populateCMRFields(listener, cl);
            }
        }

        // Third pass: relations that need joins get a new CMRJoin, and the others have their join
        // info cleared, so repeated calls do not leave stale joins.
        for (EJBRelation relation : relations) {
            if (relation.needJoins()) {
                CMRJoin join = new CMRJoin(relation);
                relation.setJoinInfo(join);
            } else {
                relation.setJoinInfo(null);
            }
        }
    }

    public void populateRuntimeAbstractSchemas()
                throws ClassNotFoundException, NoSuchFieldException, CMPException {
        populateRuntimeAbstractSchemas(this.getClassLoader());
    }

    /**
     * Rebuilds all schemas with the rethrowing listener (null is passed), then adds runtime
     * information to each CMP schema. Any description error therefore surfaces as a CMPException
     * before the runtime step begins.
     */
    public void populateRuntimeAbstractSchemas(ClassLoader cl)
                throws ClassNotFoundException, NoSuchFieldException, CMPException {
        populateAbstractSchemas(null, cl);
        for (EJBModel ejb : ejbs) {
            if (!(ejb instanceof EntityBeanModel))
                continue;
            EntityBeanModel entity = (EntityBeanModel)ejb;
            if (entity.isCMP()) {
                AbstractSchema schema = entity.getAbstractSchema();
                schema.populateRuntimeInformation(cl);
            }
        }
    }

    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf) {
        this.pmf = pmf;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return pmf;
    }

    public Role[] getSecurityRoles() {
        return securityRoles;
    }

    public Role getSecurityRole(String name) {
        for (Role role : securityRoles) {
            if (name.equals(role.getName()))
                return role;
        }
        return null;
    }

    /**
     * A name already present is ignored, so duplicate security-role entries leave a single Role.
     */
    void addSecurityRole(String name) {
        for (Role role : securityRoles)
            if (name.equals(role.getName()))
                return;
        securityRoles = Utils.addToList(securityRoles, new Role(name));
    }

    public MethodTran[] getContainerTransactions() {
        return methodTrans;
    }

    /**
     * Keeps one entry per method: a later transaction for a method equal to an existing one
     * overwrites it in place, and its position in the array does not change.
     */
    void addContainerTransaction(MethodTran tran) {
        for (int i=0; i<methodTrans.length; i++) {
            if (methodTrans[i].getMethod().equals(tran.getMethod())) {
                methodTrans[i] = tran;
                return;
            }
        }
        methodTrans = Utils.addToList(methodTrans, tran);
    }

    public MethodPerm[] getMethodPermissions() {
        return methodPerms;
    }

    /**
     * A permission for a method already listed is merged by adding its allowed roles to the
     * existing entry; the new MethodPerm object itself is dropped.
     */
    void addMethodPermission(MethodPerm perm) {
        MethodPerm mp;
        for (int i=0; i<methodPerms.length; i++) {
            if (methodPerms[i].getMethod().equals(perm.getMethod())) {
                mp = methodPerms[i];
                mp.addAllowedRoles(perm.getAllowedRoles());
                return;
            }
        }
        methodPerms = Utils.addToList(methodPerms, perm);
    }

    public EJBMethod[] getExcludeList() {
        return excludeList;
    }

    /**
     * Skips a method that is already equal to an entry in the list, so the list holds no
     * duplicates.
     */
    void addExcludeList(EJBMethod method) {
        for (EJBMethod m: excludeList) {
            if (m.equals(method))
                return;
        }
        excludeList = Utils.addToList(excludeList, method);
    }

    /**
     * Walks clazz and then each superclass, returning the first descriptor entry found. For
     * example, with "a.BaseEx" mapped to true and a.SubEx extending it, a.SubEx yields TRUE. When
     * no class in the chain is listed, the ApplicationException annotation on clazz decides the
     * rollback value; null means the class is not an application exception.
     */
    public Boolean isApplicationException(Class clazz) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            Boolean rb = applicationExceptions.get(c.getName());
            if (rb != null)
                return rb;
        }

        // see if it uses our annotation
        if (Utils.isAnnotationPresent(clazz, Annotations.ApplicationExceptionClass)) {
            return Utils.getAnnotation(clazz, Annotations.ApplicationExceptionClass)
                        .rollback();
        }
        return null;
    }

    /**
     * After the module's own registration succeeds, each bean is registered as an MBean. A
     * JMException ends the loop silently, so beans after the failing one stay unregistered.
     */
    @Override
    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);
        if (registrationDone) {
            try {
                for (EJBModel ejb : ejbs) {
                    getMBeanServer().registerMBean(ejb, null);
                }
            } catch (JMException ex) {
            }
        }
    }

    /**
     * Unregisters each bean's MBean. The first JMException ends the loop without reporting,
     * leaving the remaining beans registered.
     */
    @Override
    public void destroy() {
        try {
            for (EJBModel ejb : ejbs)
                (getMBeanServer()).unregisterMBean(ejb.objectName());
        } catch (JMException ex) {
        }
    }

    /**
     * load, unload, start and stop all hand this module to the EJBService singleton and do nothing
     * when no service instance exists.
     */
    protected void load() throws Exception {
        EJBService service = EJBService.getInstance();
        if (service != null)
            service.loadEJBModule(this);
    }

    protected void unload() throws Exception {
        EJBService service = EJBService.getInstance();
        if (service != null)
            service.unloadEJBModule(this);
    }

    protected void start() throws Exception {
        EJBService service = EJBService.getInstance();
        if (service != null)
            service.startEJBModule(this);
    }

    protected void stop() throws Exception {
        EJBService service = EJBService.getInstance();
        if (service != null)
            service.stopEJBModule(this);
    }

    /**
     * Clears the web service module after the service has undeployed the beans, so nothing keeps
     * the WebServiceModule reachable from this module.
     */
    @Override
    protected void undeploy() throws Exception {
        EJBService service = EJBService.getInstance();
        if (service != null)
            service.undeployEJBModule(this);

        wsModule = null;
    }

    /*
     * Called when attempting to load this module.
     */
    protected void load(File file, URL ddurl)
                            throws IOException, ScanException,
                                              InvalidModuleException {
        // Inside an application the module shares the application's class loader; a stand-alone
        // module gets its own. The loader must be ready before super.load, because descriptor
        // parsing loads classes through it.
        if (app != null) {
            this.loader = app.getClassLoader();
        } else {
            this.loader = new DynamicClassLoader();
        }
        // The module file is added to the loader's search path, so classes inside it can be
        // resolved during parsing and discovery.
        loader.addFile(file);

        // Only for EAR applications are manifest Class-Path entries added. Any failure there,
        // including errors, is swallowed so that deployment continues.
        if (app != null && app.getModuleType() == ModuleType.EAR) {
            try {
                loadCPFromManifest(file, loader);
            } catch (Throwable ignore) {
                // ignore!
            }
        }

        // Web service setup below runs only after this call returns, since it needs the beans that
        // the superclass load has set up.
        super.load(file, ddurl);

        // Web service processing runs after the descriptors are loaded and is skipped when the
        // "fensalor.disable.webservice" system property is true.
        boolean disableWs = Boolean.getBoolean("fensalor.disable.webservice");
        // When enabled, a WebServiceModule is built over the same file and handed this module so
        // it can find bean-backed endpoints.
        if (!disableWs) {
            wsModule = new WebServiceModule(file, WebServiceModuleType.EJB, this);
            wsModule.loadEjb(this);
        }
    }

    /**
     * Scans every class in the module file for EJB annotations and registers a model for each bean
     * it finds. With no version known yet, it assumes EJB 3.1 and turns metadataComplete off,
     * which readInterceptor and readInterceptorClasses use to allow annotation processing.
     */
    public void discoverModule() throws IOException {
        if (this.majorVersion == 0) {
            this.majorVersion = 3;
            this.minorVersion = 1;
            this.metadataComplete = false;
        }

        // The visitor answers false after every entry and handles each class itself as a side
        // effect; any failure while reading or loading a class is swallowed, so one bad class does
        // not stop the scan.
        FileUtil.browseFile(moduleFile, new FileVisitor(){
            public boolean accept(File file, String filename) {
                if (filename.endsWith(".class")) {
                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(file);
                        if (maybeEjbClass(input) == true) {
                            // Turns a relative path into a class name: "com/x/Foo.class" becomes
                            // "com.x.Foo", where 6 is the length of ".class".
                            String classname = filename.replace('/', '.')
                                            .substring(0, filename.length() - 6);
                            EJBModel model = discoverEJB(classname);
                            if (model != null)
                                addEjb(model);
                        }
                    } catch (Throwable ex) {
                        // ignore
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch(Exception ex) {}
                        }
                    }
                }
                // maybeEjbClass already closes the stream; the finally block above closes it
                // again, covering exceptions thrown before that call returns.
                return false;
            }

            public boolean accept(JarFile jar, JarEntry entry) {
                String entryname = entry.getName();
                if (entryname.endsWith(".class")) {
                    try {
                        InputStream input = jar.getInputStream(entry);
                        if (maybeEjbClass(input) == true) {
                            // Same conversion for jar entries, but the suffix is cut before
                            // slashes are replaced. Both orders give the same result because
                            // ".class" contains no '/'.
                            String classname = entryname.substring(0, entryname.length() - 6)
                                                        .replace('/', '.');
                            EJBModel model = discoverEJB(classname);
                            if (model != null)
                                addEjb(model);
                        }
                    } catch (Throwable ex) {}
                }
                return false;
            }
        });
    }

    /**
     * Loads the class through the module loader. Any failure is logged through the application's
     * logger and gives null, so discovery moves on to the next class; getApplication must
     * therefore be non-null when loading fails.
     */
    private EJBModel discoverEJB(String className) throws ClassNotFoundException {
        try {
            Class<?> ejbClass = loader.loadClass(className);
            return discoverEJB(ejbClass);
        } catch (Throwable t) {
            getApplication().getLogger().error(sm.get("EJB_DISCOVER_ERROR", className), t);
            return null;
        }
    }

    /**
     * Returns null for a class with no bean-defining annotation. Otherwise it returns a new model
     * marked as discovered, which lets readEjbs accept a descriptor entry of the same name instead
     * of treating it as a duplicate.
     */
    EJBModel discoverEJB(Class ejbClass) {
        Class<?> ejbTypeAnno = EJBModel.checkEjbTypeByAnnotation(ejbClass);
        if (ejbTypeAnno == null)
            return null;

        EJBModel model = null;
        // Stateless, Stateful and Singleton all produce a SessionBeanModel, and the annotation
        // alone decides the session type.
        if (ejbTypeAnno == Annotations.StatelessClass
            || ejbTypeAnno == Annotations.StatefulClass
            || ejbTypeAnno == Annotations.SingletonClass) {
            model = new SessionBeanModel(this);
            SessionType stype;
            if (ejbTypeAnno == Annotations.StatelessClass)
                stype = SessionType.Stateless;
            else if (ejbTypeAnno == Annotations.StatefulClass)
                stype = SessionType.Stateful;
            else
                stype = SessionType.Singleton;
            ((SessionBeanModel)model).sessionType = stype;
        } else if(ejbTypeAnno == Annotations.MessageDrivenClass) {
            model = new MessageDrivenBeanModel(this);
        }
        else if (ejbTypeAnno == Annotations.ManagedBeanClass) {
            model = new ManagedBeanModel(this);
        }
        // A recognized annotation without a matching branch here leaves model null, so nothing is
        // discovered or marked for that class.
        if (model != null) {
            model.discoverEJB(ejbClass);
            model.setDiscovered(true);
        }
        return model;
    }

    /**
     * Fragments of annotation type descriptors as they appear in class-file constant pools.
     * maybeEjbClass chains them so that shared prefixes ("Ljavax/", "ejb/", "S", "tate") are
     * matched only once.
     */
    private final static byte[] EJB_PREFIX = "ejb/".getBytes();
    private final static byte[] S_PREFIX = "S".getBytes();
    private final static byte[] STATE_PREFIX = "tate".getBytes();
    private final static byte[] STATELESS = "less;".getBytes();
    private final static byte[] STATEFUL = "ful;".getBytes();
    private final static byte[] SINGLETON = "ingleton;".getBytes();

    private final static byte[] MESSAGEDRIVEN = "MessageDriven;".getBytes();
    private final static byte[] JAVAX_PREFIX = "Ljavax/".getBytes();

    private final static byte[] MANAGEDBEAN = "annotation/ManagedBean;".getBytes();

    /**
     * Reports whether FileUtil.searchFile finds a class whose bytes look like they carry a bean
     * annotation; an unreadable class counts as no match.
     */
    public static boolean maybeEjbModule(File file) {
        return FileUtil.searchFile(file, new FileVisitor() {
            public boolean accept(File file, String filename) {
                if (filename.endsWith(".class")) {
                    try {
                        FileInputStream input = new FileInputStream(file);
                        return maybeEjbClass(input);
                    } catch (IOException ex) {
                        return false;
                    }
                }
                return false;
            }

            public boolean accept(JarFile jar, JarEntry entry) {
                if (entry.getName().endsWith(".class")) {
                    try {
                        InputStream input = jar.getInputStream(entry);
                        return maybeEjbClass(input);
                    } catch (IOException ex) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Scans the class bytes for the descriptor of an EJB or ManagedBean
     * annotation. The stream is closed on return.
     */
    public static boolean maybeEjbClass(InputStream input) throws IOException {
        // state holds the current byte (or -1 at end of stream), match is the fragment being
        // compared and pos is how many of its bytes have matched. Buffering keeps the
        // byte-at-a-time reads cheap, and closing the buffered stream also closes the caller's
        // stream.
        int state, pos = 0;
        input = new BufferedInputStream(input);
        byte[] match = JAVAX_PREFIX;
        try {
            state = input.read();
            while (true) {
                // A fully matched fragment acts as a branch point: the next byte chooses the
                // following fragment. For "Ljavax/ejb/Stateless;" the chain is JAVAX_PREFIX, then
                // 'e' gives EJB_PREFIX, 'S' gives S_PREFIX, 't' gives STATE_PREFIX, 'l' gives
                // STATELESS; when that one completes, the final else returns true.
                if (pos == match.length) {
                    // on a mismatch here the current byte is matched again from the start
                    if (match == JAVAX_PREFIX) {
                        if (state == 'a') {
                            match = MANAGEDBEAN;
                            pos = 0;
                        } else if (state == 'e') {
                            match = EJB_PREFIX;
                            pos = 0;
                        } else {
                            pos = 0;
                            match = JAVAX_PREFIX;
                        }
                    } else if (match == EJB_PREFIX) {
                        if (state == 'S') {
                            match = S_PREFIX;
                            pos = 0;
                        } else if (state == 'M') {
                            match = MESSAGEDRIVEN;
                            pos = 0;
                        } else {
                            pos = 0;
                            match = JAVAX_PREFIX;
                        }
                    } else if (match == S_PREFIX) {
                        if (state == 't') {
                            match = STATE_PREFIX;
                            pos = 0;
                        } else if (state == 'i') {
                            match = SINGLETON;
                            pos = 0;
                        } else {
                            pos = 0;
                            match = JAVAX_PREFIX;
                        }
                    } else if (match == STATE_PREFIX){
                        if (state == 'l') {
                            match = STATELESS;
                            pos = 0;
                        } else if (state == 'f') {
                            match = STATEFUL;
                            pos = 0;
                        } else {
                            pos = 0;
                            match = JAVAX_PREFIX;
                        }
                    } else {
                        // Any fully matched fragment other than the four branch fragments is a
                        // complete descriptor (Stateless, Stateful, Singleton, MessageDriven or
                        // ManagedBean), so the class is reported as a likely bean.
                        return true;
                    }
                } else {
                    // End of stream is detected only while comparing bytes. At a branch point,
                    // state -1 falls into a reset and is then caught here on the next turn of the
                    // loop.
                    if (state == -1)
                        return false;
                    if (state == match[pos]) {
                        pos++;
                        state = input.read();
                    } else {
                        // At pos 0 the byte cannot begin a match, so the next byte is read. With
                        // pos > 0 the same byte is compared again against "Ljavax/" from its
                        // start; in "LLjavax/", for example, the second 'L' still starts a match.
                        if (pos == 0)
                            state = input.read();
                        else
                            pos = 0;
                        match = JAVAX_PREFIX;
                    }
                }
            }
        } finally {
            input.close();
        }
    }

    /**
     * Elements are consumed in the descriptor schema's order, and every optional section is
     * checked with atStart first. Annotation discovery, when it runs, happens before
     * enterprise-beans are read, so descriptor entries refine the discovered models.
     */
    public void readXml(XmlReader in) throws ScanException, IOException {
        in.takeStart("ejb-jar");

        readVersionInfo(in);

        // For EJB 3+, metadata-complete counts as true only when the attribute is exactly "true";
        // when it is absent, annotations are processed. Modules owned by a WAR skip discovery
        // here.
        if (majorVersion >= 3) {
            if (Utils.isAnnotationSupported == false) {
                throw new ScanException("EJB 3.0 is not supported under current platform.",
                                        in.getLocator());
            }

            String full = in.peekAttribute("metadata-complete");
            this.metadataComplete = (full != null && full.equals("true"));
            if (!metadataComplete && warOwner == null) {
                discoverModule();
            }
        } else
            metadataComplete = true;

        // peekLeaf leaves module-name optional, and the value becomes the module name unless a WAR
        // owner supplies one.
        moduleName = in.peekLeaf("module-name");
        Descriptor desc = Descriptor.readDescriptionGroup(in);
        description = desc.getDescription();
        displayName = desc.getDisplayName();

        // Read enterprise-beans
        readEjbs(in);

        // Read interceptors
        readInterceptors(in);

        // Read EJB relations if any
        readRelations(in);

        // Read assembly-descriptor if any
        if (in.atStart("assembly-descriptor")) {
            in.takeStart("assembly-descriptor");

            // Read security roles
            readSecurityRoles(in);

            // Read method permissions if any
            readMethodPerms(in);

            // Read container transactions if any
            readMethodTrans(in);

            // Read interceptor bindings if any
            readInterceptorBindings(in);

            // Read message destinations if any
            readMessageDestinations(in);

            // Read exclude-list if any, this must appear after the method
            // permission and container transaction.
            readExcludeList(in);

            // Read application exceptions if any
            readApplicationExceptions(in);

            in.takeEnd("assembly-descriptor");
        }

        // Discard ejb-client-jar if any
        if (in.atStart("ejb-client-jar"))
            in.skipBranch();

        // Any other element still left before the closing tag makes takeEnd fail, so an unexpected
        // element order is rejected.
        in.takeEnd("ejb-jar");
    }

    /**
     * The version attribute takes priority, then xmlns, then the DOCTYPE. For example, "3.1" gives
     * 3.1, while "3", "3.a" or "x.y" fall back to 2.1; with "3.a", majorVersion is briefly 3
     * before being overwritten.
     */
    private void readVersionInfo(XmlReader in) {
        String version = in.peekAttribute("version");
        if (version != null) {
            // pos > 0 requires at least one digit before the dot; a leading dot or no dot at all
            // goes straight to the 2.1 fallback.
            int pos = version.indexOf('.');
            if (pos > 0) {
                try {
                    majorVersion = Integer.parseInt(version.substring(0, pos));
                    minorVersion = Integer.parseInt(version.substring(pos + 1));
                    return;
                } catch (NumberFormatException ex) {
                }
            }
            majorVersion = 2;
            minorVersion = 1;
            return;
        }

        // The J2EE namespace means 2.1, and any other namespace is taken as 3.0.
        String xmlns = in.peekAttribute("xmlns");
        if (xmlns != null) {
            if (xmlns.equals("http://java.sun.com/xml/ns/j2ee")) {
                majorVersion = 2;
                minorVersion = 1;
            } else {
                majorVersion = 3;
                minorVersion = 0;
            }
            return;
        }

        // Only the EJB 1.1 DOCTYPE public ID gives 1.1; any other DOCTYPE, or none, gives 2.0.
        Doctype doctype = in.getDoctype();
        if (doctype != null &&
            "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN".equals(
            doctype.getPublicID())) {
            majorVersion = 1;
            minorVersion = 1;
        } else {
            majorVersion = 2;
            minorVersion = 0;
        }
    }

    /// Parse enterprise-beans
    private void readEjbs(XmlReader in) throws IOException, ScanException {
        // Reads bean elements until the first element that is not session, entity or
        // message-driven, then expects the enterprise-beans end tag.
        if (in.atStart("enterprise-beans")) {
            in.takeStart("enterprise-beans");

            // Read descriptors of the enterprise beans if any
            while (in.atStart()) {
                String ejbType = in.peekStart();
                if (!ejbType.equals("session") && !ejbType.equals("entity")
                    && !ejbType.equals("message-driven")) {
                        break;
                }

                in.takeStart();
                Descriptor desc = Descriptor.readDescriptionGroup(in);
                String ejbName = in.takeLeaf("ejb-name");

                // A name already registered is an error only if that bean came from the descriptor
                // itself; an annotation-discovered bean is reused, and the descriptor's settings
                // are read into it.
                EJBModel ejb = getEjb(ejbName);
                if (ejb != null) {
                    if (!ejb.isDiscovered()) {
                        throw new ScanException("Duplicate EJB found: " + ejbName, in.getLocator());
                    }
                } else {
                    // Create a new EJB instance
                    if (ejbType.equals("session"))
                        ejb = new SessionBeanModel(this);
                    else if (ejbType.equals("entity"))
                        ejb = new EntityBeanModel(this);
                    else
                        ejb = new MessageDrivenBeanModel(this);
                    // The name must be set before addEjb, which rejects duplicates by name.
                    ejb.name = ejbName;
                    addEjb(ejb);
                }

                // Description and display name from the descriptor overwrite whatever discovery
                // set on a reused model.
                ejb.description = desc.getDescription();
                ejb.displayName = desc.getDisplayName();
                ejb.readXml(in);
                in.takeEnd();
            }
            in.takeEnd("enterprise-beans");
        }
    }

    private void readInterceptors(XmlReader in) throws IOException, ScanException {
        // Interceptors are read only for EJB 3+; in older descriptors the element is left unread,
        // and the enclosing takeEnd would then reject it.
        if (majorVersion >= 3 && in.atStart("interceptors")) {
            in.takeStart("interceptors");

            Descriptor.skipDescription(in);

            while (in.atStart("interceptor")) {
                readInterceptor(in);
            }

            in.takeEnd("interceptors");
        }
    }

    /**
     * The interceptor class must load through the module loader, or parsing fails with a
     * ScanException. When annotations are allowed, its annotated callbacks and dependencies are
     * collected before the descriptor's entries are added.
     */
    private void readInterceptor(XmlReader in) throws IOException, ScanException {
        in.takeStart("interceptor");

        Descriptor.skipDescription(in);

        String interceptorClassName = in.takeLeaf("interceptor-class");
        Class interceptorClass;
        try {
            interceptorClass = loader.loadClass(interceptorClassName);
        } catch (ClassNotFoundException ex) {
            throw new ScanException("Class not found: " + interceptorClassName,
                                    in.getLocator());
        }
        Interceptor interceptor = new Interceptor(interceptorClass, Interceptor.DEFAULT_LEVEL);
        if (!metadataComplete) {
            EnvAnnotationProcessor.discoverCallbacks(interceptor);
            EnvAnnotationProcessor.discoverDependencies(
                interceptorClass, interceptor.getEnvContext(true), this);
        }
        // Env references and callback elements may appear in any order; the loop stops at the
        // first element that neither reader consumes.
        while (in.atStart() && (readInterceptorEnvRef(in, interceptor) ||
                                readInterceptorCallbackMethod(in, interceptor)));
        addInterceptor(interceptor);
        in.takeEnd("interceptor");
    }

    private boolean readInterceptorEnvRef(XmlReader in, Interceptor interceptor)
                                throws IOException, ScanException {
        if (in.atStart("env-entry")) {
            EnvEntry ref = new EnvEntry();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("ejb-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("ejb-local-ref")) {
            // ejb-local-ref is read into the same EjbRef type as ejb-ref.
            EjbRef ref = new EjbRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("resource-ref")) {
            ResourceRef ref = new ResourceRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("resource-env-ref")) {
            ResourceEnvRef ref = new ResourceEnvRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("service-ref")) {
            ServiceRef ref = new ServiceRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else if (in.atStart("message-destination-ref")) {
            MessageDestinationRef ref = new MessageDestinationRef();
            ref.readXml(in);
            interceptor.addEnvRef(ref);
        } else
            return false;
        return true;
    }

    /**
     * Type codes passed to addCallback: around-invoke 4, around-timeout 5, post-construct 0,
     * pre-destroy 1, post-activate 2, pre-passivate 3. Returns false without consuming anything
     * when the current element is none of these.
     */
    private boolean readInterceptorCallbackMethod(XmlReader in, Interceptor interceptor)
                               throws IOException, ScanException {
        String className, methodName;
        int type;
        // callback type codes as used by Interceptor.addCallback
        if (in.atStart("around-invoke")) {
            in.takeStart("around-invoke");
            // The class element is optional (peekLeaf). When it is absent, the method is looked up
            // on the interceptor class itself.
            className = in.peekLeaf("class");
            methodName = in.takeLeaf("method-name");
            type = 4;
            in.takeEnd("around-invoke");
        } else if (in.atStart("around-timeout")) {
            in.takeStart("around-timeout");
            className = in.peekLeaf("class");
            methodName = in.takeLeaf("method-name");
            type = 5;
            in.takeEnd("around-timeout");
        } else if (in.atStart("post-construct")) {
            in.takeStart("post-construct");
            className = in.peekLeaf("lifecycle-callback-class");
            methodName = in.takeLeaf("lifecycle-callback-method");
            type = 0;
            in.takeEnd("post-construct");
        } else if (in.atStart("pre-destroy")) {
            in.takeStart("pre-destroy");
            className = in.peekLeaf("lifecycle-callback-class");
            methodName = in.takeLeaf("lifecycle-callback-method");
            type = 1;
            in.takeEnd("pre-destroy");
        } else if (in.atStart("post-activate")) {
            in.takeStart("post-activate");
            className = in.peekLeaf("lifecycle-callback-class");
            methodName = in.takeLeaf("lifecycle-callback-method");
            type = 2;
            in.takeEnd("post-activate");
        } else if (in.atStart("pre-passivate")) {
            in.takeStart("pre-passivate");
            className = in.peekLeaf("lifecycle-callback-class");
            methodName = in.takeLeaf("lifecycle-callback-method");
            type = 3;
            in.takeEnd("pre-passivate");
        } else
            return false;

        Class declClass;
        if (className != null) {
            try {
                declClass = loader.loadClass(className);
            } catch (ClassNotFoundException ex) {
                throw new ScanException("Class not found: " + className, in.getLocator());
            }
        } else {
            declClass = interceptor.getInterceptorClass();
        }
        Method method;
        try {
            // Every callback kind is looked up as a method declared directly on the class with a
            // single InvocationContext parameter; getDeclaredMethod does not find inherited
            // methods.
            method = declClass.getDeclaredMethod(methodName, InvocationContext.class);
        } catch (NoSuchMethodException ex) {
            throw new ScanException("Method not found: " + methodName, in.getLocator());
        }
        // The false argument is passed for every callback read from the descriptor.
        interceptor.addCallback(type, method, false);
        return true;
    }

    /// Parse EJB relations
    private void readRelations(XmlReader in) throws IOException, ScanException {
        // Each EJBRelation constructor consumes one ejb-relation element from the reader.
        if (in.atStart("relationships")) {
            in.takeStart("relationships");
            Descriptor.skipDescription(in);
            while (in.atStart("ejb-relation"))
                relations = Utils.addToList(relations, new EJBRelation(this, in));
            in.takeEnd("relationships");
        }
    }

    private void readSecurityRoles(XmlReader in) throws IOException, ScanException {
        while (in.atStart("security-role")) {
            in.takeStart("security-role");
            String desc = Descriptor.readDescription(in);
            String name = in.takeLeaf("role-name");
            in.takeEnd("security-role");

            Role role = new Role(name);
            role.setDescription(desc);
            // addSecurityRole creates its own Role from the name and ignores a name already
            // present, so a repeated security-role keeps a single entry.
            addSecurityRole(name);
        }
    }

    private void readMethodPerms(XmlReader in) throws IOException, ScanException {
        while (in.atStart("method-permission")) {
            String[] roles = null;

            in.takeStart("method-permission");
            Descriptor.skipDescription(in);

            // unchecked is stored as a null role array, which differs from a role-name list that
            // is present but empty and gives a zero-length array.
            if (in.atStart("unchecked")) {
                in.takeEmpty("unchecked");
                roles = null;
            } else {
                List<String> v = Utils.newList();
                while (in.atStart("role-name"))
                    v.add(in.takeLeaf("role-name"));
                roles = v.toArray(new String[v.size()]);
            }

            // Every method element in the block gets the same roles; permissions for the same
            // method across blocks are merged by addMethodPermission.
            while (in.atStart("method")) {
                EJBMethod method = new EJBMethod(in);
                addMethodPermission(new MethodPerm(method, roles));
            }

            in.takeEnd("method-permission");
        }
    }

    /**
     * Each container-transaction block applies one attribute to all of its methods; a later block
     * naming an equal method replaces the earlier setting.
     */
    private void readMethodTrans(XmlReader in) throws IOException, ScanException {
        while( in.atStart("container-transaction")) {
            List<EJBMethod> methods = Utils.newList();

            in.takeStart("container-transaction");
            Descriptor.skipDescription(in);

            while (in.atStart("method")) {
                EJBMethod method = new EJBMethod(in);
                methods.add(method);
            }

            // The attribute is matched without regard to case, so "required" and "Required" both
            // give 3. Any other value fails the parse.
            String s = in.takeLeaf("trans-attribute");

            // transaction attribute codes as used by MethodTran
            int txAttr;
            if (s.equalsIgnoreCase("NotSupported"))
                txAttr = 0;
            else if (s.equalsIgnoreCase("Supports"))
                txAttr = 2;
            else if (s.equalsIgnoreCase("Required"))
                txAttr = 3;
            else if (s.equalsIgnoreCase("RequiresNew"))
                txAttr = 4;
            else if (s.equalsIgnoreCase("Mandatory"))
                txAttr = 5;
            else if (s.equalsIgnoreCase("Never"))
                txAttr = 6;
            else {
                throw new ScanException(sm.get("INVALID_TX_ATTR"), in.getLocator());
            }

            // The attribute is applied only after the whole method list and trans-attribute have
            // been read.
            for (EJBMethod method : methods)
                addContainerTransaction(new MethodTran(method, txAttr));
            in.takeEnd("container-transaction");
        }
    }

    /**
     * Merges module-wide settings into each bean after all bindings are read. readXml calls this
     * only from inside assembly-descriptor, so without that element no default interceptors are
     * copied into beans.
     */
    private void readInterceptorBindings(XmlReader in) throws IOException, ScanException {
        if (majorVersion >= 3) {
            while (in.atStart("interceptor-binding")) {
                in.takeStart("interceptor-binding");
                readInterceptorBinding(in);
                in.takeEnd("interceptor-binding");
            }

            // 12.4.2 Combining Metadata Annotations and the Interceptors Deployment Descriptor
            // When exclude-default-interceptors are not specified, add default interceptors

            // 12.4.3 Combining Class Interceptor Annotations and the Interceptors Deployment Descriptor
            // Build class interceptor order and add class interceptors from its container if there are not existed.

            for (EJBModel ejb : ejbs) {
                // Default interceptors are copied in the order they were bound with "*", unless
                // the bean excludes defaults.
                if (!ejb.isExcludeDefaultInterceptors()) // doesn't exclude default interceptors
                    for (Interceptor it : getDefaultInterceptors())
                        ejb.addDefaultInterceptor(it);

                // Classes named in a bean's interceptor-order but not yet bound to it are added
                // from the module's declared interceptors; names with no declared interceptor are
                // skipped here.
                String[] order = ejb.getDefaultInterceptorOrder();
                if (order != null) {
                    for (String interceptorClassName : order) {
                        if (ejb.getClassInterceptor(interceptorClassName) == null) {
                            Interceptor it = getInterceptor(interceptorClassName);
                            if (it != null)
                                ejb.addClassInterceptor(it);
                        }
                    }
                }
            }
        }
    }

    /**
     * exclusion is a bit set: 1 excludes default interceptors and 2 excludes class interceptors,
     * so both together give 3.
     */
    private void readInterceptorBinding(XmlReader in) throws IOException, ScanException {
        List<Interceptor> interceptors = null;
        List<Interceptor> interceptorOrder = null;
        // exclusion flags: 1 excludes default interceptors, 2 excludes class interceptors
        int exclusion = 0;
        EJBMethod ejbMethod = null;

        // "*" means the binding applies at module level; any other value must name a bean already
        // read, or the parse fails.
        String ejbName = in.takeLeaf("ejb-name");

        // Read interceptor order, it will neglect interceptor class if there has interceptor order
        if (in.atStart("interceptor-order")) {
            // When interceptor-order is present, interceptors stays null, so the order branch
            // below is taken. Otherwise readInterceptorClasses returns a list that may be empty
            // but is never null.
            in.takeStart("interceptor-order");
            interceptorOrder = readInterceptorClasses(in);
            in.takeEnd("interceptor-order");
        } else {
            interceptors = readInterceptorClasses(in);
        }

        // Each flag is set only when its element is present and reads as true.
        if (in.atStart("exclude-default-interceptors")
            && in.takeBoolean("exclude-default-interceptors")) {
            exclusion |= 1;
        }

        if (in.atStart("exclude-class-interceptors")
            && in.takeBoolean("exclude-class-interceptors")) {
            exclusion |= 2;
        }

        // A method element narrows the binding to that bean method; readNamedMethod reads it
        // without the bean name, which is taken from ejb-name above.
        if (in.atStart("method")) {
            ejbMethod = new EJBMethod();
            in.takeStart("method");
            ejbMethod.readNamedMethod(in);
            in.takeEnd("method");
        }

        // There is no interceptor order, apply the interceptor class
        if (interceptors != null) {
            // A "*" binding adds its classes to the module defaults, and exclusion flags and
            // method elements are not applied in this case.
            if (ejbName.equals("*")) { // apply to all enterprise bean classes in the deployment descriptor
                for (Interceptor interceptor : interceptors)
                    addDefaultInterceptor(interceptor);
            } else {
                EJBModel ejb = getEjb(ejbName);
                if (ejb == null) {
                    throw new ScanException("EJB not found: " + ejbName, in.getLocator());
                }

                // A method binding must resolve to at least one bean class method, and each
                // resolved overload gets each interceptor with the exclusion bits.
                if (ejbMethod != null && !ejbMethod.isDefault()) {
                    Method[] methods = ejbMethod.getEjbMethods(ejb.getEjbClass());

                    if (methods == null || methods.length == 0) {
                        throw new ScanException("EJB method not found: " + ejbMethod.getName(),
                                                in.getLocator());
                    }

                    if (!interceptors.isEmpty()) { // exclude interceptors, add interceptor to the method based interceptors
                        for (Interceptor interceptor : interceptors)
                            for (Method method : methods)
                                ejb.addMethodInterceptor(interceptor, method, exclusion);
                    } else if (exclusion != 0) { // exclude interceptors without applying interceptor class
                        for (Method method : methods)
                            ejb.addMethodInterceptor((Class)null, method, exclusion);
                    }
                    // ignore interceptors empty and no exclusion situation.
                } else {
                    // At class level only the default-exclusion bit is applied here, and the
                    // classes are then added as class interceptors.
                    if ((exclusion & 1) != 0)
                        ejb.setExcludeDefaultInterceptors(true);
                    for (Interceptor interceptor : interceptors)
                        ejb.addClassInterceptor(interceptor);
                }
            }
        } else if (interceptorOrder != null) {
            if (ejbName.equals("*")) { // apply to all enterprise bean classes in the deployment descriptor
                for (Interceptor interceptor : interceptorOrder)
                    addDefaultInterceptor(interceptor);
            } else {
                EJBModel ejb = getEjb(ejbName);
                if (ejb == null) {
                    throw new ScanException("EJB not found: " + ejbName, in.getLocator());
                }

                // Orders are stored as interceptor class names, in the order the descriptor lists
                // them.
                String[] order = new String[interceptorOrder.size()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = interceptorOrder.get(i).getInterceptorClass().getName();
                }

                if (ejbMethod != null && !ejbMethod.isDefault()) {
                    Method[] methods = ejbMethod.getEjbMethods(ejb.getEjbClass());

                    if (methods == null || methods.length == 0) {
                        throw new ScanException("EJB method not found: " + ejbMethod.getName(),
                                                in.getLocator());
                    }

                    for (Method method : methods)
                        ejb.setMethodInterceptorOrder(method, exclusion, order);
                } else { // default interceptor order, it can't exclude interceptors
                    // Stored as the bean's default order. readInterceptorBindings later uses it to
                    // add any listed class interceptors the bean does not yet have.
                    ejb.setDefaultInterceptorOrder(order);
                }
            }
        }
    }

    /**
     * Resolves each interceptor-class element to an Interceptor, preferring one already declared.
     * An unknown class fails the parse unless annotations are allowed and the class carries
     * callback annotations.
     */
    private List<Interceptor> readInterceptorClasses(XmlReader in) throws IOException, ScanException {
        List<Interceptor> interceptors = Utils.newList();
        while (in.atStart("interceptor-class")) {
            String className = in.takeLeaf("interceptor-class");

            Interceptor interceptor = getInterceptor(className);
            // A class found this way is registered as a module interceptor, so later bindings that
            // name it reuse the same instance.
            if (interceptor == null && !metadataComplete) {
                try {
                    Class interceptorClass = loader.loadClass(className);
                    interceptor = new Interceptor(interceptorClass, Interceptor.DEFAULT_LEVEL);
                    if (EnvAnnotationProcessor.discoverCallbacks(interceptor)) {
                        EnvAnnotationProcessor.discoverDependencies(
                             interceptorClass, interceptor.getEnvContext(true), this);
                        addInterceptor(interceptor);
                    } else {
                        interceptor = null;
                    }
                } catch (ClassNotFoundException ex) {
                    throw new ScanException("Interceptor class not found: " + className,
                                            in.getLocator());
                }
            }

            // Under metadata-complete, any class not declared in the interceptors section ends up
            // here and fails the parse.
            if (interceptor == null) {
                throw new ScanException("Undefined interceptor class : " + className,
                                        in.getLocator());
            } else {
                interceptors.add(interceptor);
            }
        }
        return interceptors;
    }

    /**
     * Each MessageDestination constructor consumes one message-destination element.
     */
    private void readMessageDestinations(XmlReader in) throws IOException, ScanException {
        while (in.atStart("message-destination"))
            addMessageDestination(new MessageDestination(in));
    }

    /**
     * Matching methods are added through addExcludeList, which drops duplicates.
     */
    private void readExcludeList(XmlReader in) throws IOException, ScanException {
        if (in.atStart("exclude-list")) {
            in.takeStart("exclude-list");
            Descriptor.skipDescription(in);

            while (in.atStart("method"))
                addExcludeList(new EJBMethod(in));
            in.takeEnd("exclude-list");
        }
    }

    /**
     * Only EJB 3+ descriptors are read; rollback counts as true only for "true" in any case, and a
     * missing or other value stores false. A repeated exception class keeps the last value.
     */
    private void readApplicationExceptions(XmlReader in) throws IOException, ScanException {
        if (majorVersion >= 3) {
            while (in.atStart("application-exception")) {
                in.takeStart("application-exception");
                String className = in.takeLeaf("exception-class");
                String rb = in.peekLeaf("rollback");
                in.takeEnd("application-exception");
                if (rb != null && rb.equalsIgnoreCase("true")) {
                    applicationExceptions.put(className, true);
                } else {
                    applicationExceptions.put(className, false);
                }
            }
        }
    }

    /**
     * Reads the server-specific configuration in a fixed order: bean entries in any mix, then
     * relationship mappings, message destination JNDI names, the CMP resource and web service
     * descriptions. Each referenced bean, relation or destination must already exist from the
     * descriptor.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        in.takeStart("ejb");

        // Loops over bean entries until the next element is not entity, session or message-driven.
        // Each entry must name an existing bean of the matching kind, or parsing fails.
        while (true) {
            if (in.atStart("entity")) {
                in.takeStart("entity");
                String name = in.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null) {
                    throw new ScanException(sm.get("EJB_NOT_FOUND", name, getURI()),
                                            in.getLocator());
                } else if (!ejb.isEntity()) {
                    throw new ScanException(sm.get("EJB_NOT_ENTITY", name),
                                            in.getLocator());
                }

                ejb.readConfig(in);
                in.takeEnd("entity");
            } else if(in.atStart("session")) {
                in.takeStart("session");
                String name = in.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null) {
                    throw new ScanException(sm.get(
                        "EJB_NOT_FOUND", name, getURI()), in.getLocator());
                } else if (!ejb.isSession()) {
                    throw new ScanException(sm.get(
                        "EJB_NOT_SESSION", name), in.getLocator());
                }

                ejb.readConfig(in);
                in.takeEnd("session");
            } else if (in.atStart("message-driven")) {
                // takeStart() without a name is used here, but atStart has already confirmed the
                // element is message-driven.
                in.takeStart();
                String name = in.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null) {
                    throw new ScanException(sm.get("EJB_NOT_FOUND", name, getURI()),
                                            in.getLocator());
                } else if (!ejb.isMessageDriven()) {
                    throw new ScanException(sm.get("EJB_NOT_MESSAGE_DRIVEN", name),
                                            in.getLocator());
                }

                ejb.readConfig(in);
                in.takeEnd("message-driven");
            } else {
                break;
            }
        }

        // Relation names must match ejb-relation names read from the descriptor.
        while (in.atStart("relationship-mapping")) {
            in.takeStart("relationship-mapping");
            String name = in.takeLeaf("ejb-relation-name");
            EJBRelation relation = getRelation(name);
            if (relation == null) {
                throw new ScanException(sm.get("RELATION_NOT_FOUND", name, uri),
                                        in.getLocator());
            }
            relation.readConfig(in);
            in.takeEnd("relationship-mapping");
        }

        // Only destinations that are already registered can be configured, either from the
        // descriptor or from a message-driven bean's activation config.
        while (in.atStart("message-destination")) {
            in.takeStart("message-destination");
            String name = in.takeLeaf("message-destination-name");
            String jndiName = in.takeLeaf("jndi-name");
            in.takeEnd("message-destination");
            MessageDestination dest = getMessageDestination(name);
            if (dest == null) {
                throw new ScanException("Undefined message destination: " + name,
                                        in.getLocator());
            }
            dest.setJndiName(jndiName);
        }

        // A later cmp-resource element is not read, since only one is consumed before web service
        // descriptions.
        if (in.atStart("cmp-resource")) {
            in.takeStart();
            cmpResourceJndiName = in.takeLeaf("jndi-name");
            in.takeEnd();
        }

        // parse web service description
        while (in.atStart("webservice-description")) {
            in.takeStart("webservice-description");
            String srvDescName = in.takeLeaf("webservice-description-name");
            String wsdlPublicLocation = in.takeLeaf("wsdl-publish-location");
            // Descriptions without a publish location are not stored, so getWSDLPublishLocation
            // returns null for them.
            if (wsdlPublicLocation != null)
                serviceDescs.put(srvDescName, wsdlPublicLocation);
            in.takeEnd("webservice-description");
        }

        in.takeEnd("ejb");
    }

    /**
     * Writes bean, relation, message destination and CMP resource sections in the same order
     * readConfig reads them, so its output can be read back.
     */
    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("ejb");
        for (EJBModel ejb : ejbs)
            ejb.writeConfig(out);
        for (EJBRelation relation : relations)
            relation.writeConfig(out);
        for (MessageDestination dest : getMessageDestinations()) {
            out.writeStartTag("message-destination");
            out.writeTaggedText("message-destination-name", dest.getName());
            out.writeTaggedText("jndi-name", dest.getJndiName());
            out.writeEndTag("message-destination");
        }
        if (cmpResourceJndiName != null) {
            out.writeStartTag("cmp-resource");
            out.writeTaggedText("jndi-name", cmpResourceJndiName);
            out.writeEndTag("cmp-resource");
        }
        out.writeEndTag("ejb");
    }

    /**
     * Resolves each bean's resolvable env references, the bean itself when it is resolvable, and,
     * for singleton session beans, each depends-on target.
     */
    protected void resolveExternalReferences() {
        for (EJBModel ejb : ejbs) {
            for (NamedObject ref : ejb.getEnvContext().getNamedObjects()) {
                if (ref instanceof Resolveable)
                    resolveExternalReference((Resolveable)ref);
            }
            if (ejb instanceof Resolveable)
                resolveExternalReference((Resolveable)ejb);
            if (ejb instanceof SessionBeanModel &&
                ((SessionBeanModel)ejb).isSingleton()) {
                for (DependsOnDesc dep : ((SessionBeanModel)ejb).getDependsOnEjbList())
                    resolveExternalReference(dep);
            }
        }
    }

    /**
     * Returns null for a description that had no publish location in the configuration.
     */
    public String getWSDLPublishLocation(String srvDescName) {
        return serviceDescs.get(srvDescName);
    }

    /**
     * Expects the configuration wrapped in a fensalor-ejb-jar root element, and closes the reader
     * even when parsing fails.
     */
    public void readModuleConfig(XmlReader in) throws IOException, ScanException {
        try {
            in.takeStart("fensalor-ejb-jar");
            readConfig(in);
            in.takeEnd("fensalor-ejb-jar");
        } finally {
            in.close();
        }
    }

    void setClassLoader(DynamicClassLoader loader) {
        this.loader = loader;
    }

    public WebModule getWarOwner() {
        return warOwner;
    }

    /**
     * Setting an owner makes getModuleContext, getURI and getModuleName follow the WebModule, and
     * it stops readXml from running annotation discovery.
     */
    void setWarOwner(WebModule owner) {
        this.warOwner = owner;
    }

    /**
     * An EJB module packaged in a WAR shares the web module's context instead of having its own.
     */
    public ModuleContext getModuleContext() {
        if (warOwner != null)
            return warOwner.getModuleContext();
        else
            return super.getModuleContext();
    }

    /**
     * When owned by a WAR, the module reports the WAR's URI, so messages that include getURI name
     * the web module.
     */
    public String getURI() {
        if (warOwner != null)
            return warOwner.getURI();
        return super.getURI();
    }

    /**
     * The WAR owner's name takes priority over any module-name read from this module's descriptor.
     */
    public String getModuleName() {
        if (warOwner != null)
            return warOwner.getModuleName();
        return moduleName;
    }
}

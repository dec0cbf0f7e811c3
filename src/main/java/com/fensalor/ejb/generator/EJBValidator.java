/*
 * Checks an EJB model's bean class, client-view interfaces and primary key class against the EJB
 * rules, and builds the method descriptor table that later generation uses for each client view.
 * verify() first sets the bean-kind flags, then initializes each configured view in turn: EJB 3
 * remote and local business interfaces, the no-interface local bean, then the EJB 2.1 remote and
 * local homes. Each init method overwrites the shared view fields and the methodTable and
 * methodFieldNames arrays, so each view's interface checks run right after its own init, before
 * the next view replaces them. Problems go to env.error or env.warning instead of being thrown, so
 * one pass can report many faults.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.Annotations;
import com.fensalor.deploy.runtime.AsyncMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.ManagedBeanModel;
import com.fensalor.deploy.runtime.RemoveMethod;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.container.EJBLocalObjectProxy;
import com.fensalor.ejb.container.EJBObjectAdapter;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Init;
import javax.ejb.SessionBean;

/**
 * The context information for EJB generation.
 */
abstract class EJBValidator extends EJBGenerator {
    /**
     * Bean-kind flags, set once at the start of verify() from the model and read by every later
     * init and check method.
     */
    protected boolean isEntity;
    protected boolean isStatelessSession;
    protected boolean isStatefulSession;
    protected boolean isSingletonSession;
    protected boolean isManagedBean;
    /**
     * Bean implementation class from the model; all EJB-method lookups, such as getMethod and
     * getDeclaredMethods, run against it.
     */
    protected Class   ejbClass;
    /**
     * Loaded only for entity beans. It stays null if the class can't be loaded, and then the
     * primary key checks in verify() are skipped.
     */
    protected Class   primKeyClass;

    /**
     * View flags describe only the view initialized most recently, because each init method resets
     * all of them.
     */
    protected boolean isEjb3View;
    protected boolean isLocal;
    protected boolean isLocalBean; // EJB 3.0 Local bean
    protected boolean isWebServiceBean; // EJB 3.0 Web service endpoint bean
    protected Class   baseHomeClass; // base home interface class
    protected Class   homeClass;     // home interface class
    protected Class   baseCompClass; // base remote interface class
    protected Class   compClass;     // component interface class
    protected String  methodTableDeclaringClass; // class defining the method table
    /**
     * Reset to null at the start of each init method. It stays null when initRemote or initLocal
     * returns early, which is why verify() checks it before running the interface checks.
     */
    protected MethodDesc[] methodTable; // full method descriptor table
    /**
     * Same length and order as methodTable. Entry i is "$method_" plus the method name plus "_"
     * plus i, so overloaded methods still get distinct names.
     */
    protected String[]     methodFieldNames; // method field name table

    /**
     * Both stay false for session and managed beans. isCMP20 decides whether the bean class must
     * be abstract in checkEJBClass.
     */
    protected boolean isCMP, isCMP20;
    /**
     * Set only for CMP entities. checkEJBClass and checkPrimaryKeyClass read its fields only when
     * isCMP20 or isCMP holds.
     */
    protected AbstractSchema schema;

    EJBValidator(Environment env, EJBModel model) {
        super(env, model);
    }

    /**
     * Runs the whole validation in a fixed order: kind flags, then view initialization with
     * per-view checks, then bean class and primary key class checks. Later steps read flags such
     * as isStatefulSession and isEntity, so the kind block must come first.
     */
    @Override
    void verify() {
        ejbClass = model.getEjbClass();

        if (model.isEntity()) {
            EntityBeanModel entity = (EntityBeanModel)model;
            isEntity = true;
            isStatelessSession = false;
            isStatefulSession = false;
            isSingletonSession = false;

            // If the primary key class can't be loaded, an error is recorded and primKeyClass
            // stays null, so the primary key checks at the end are skipped.
            String primKeyClassName = entity.getPrimaryKeyClass();
            try {
                primKeyClass = env.loadClass(primKeyClassName);
            } catch (ClassNotFoundException ex) {
                env.error(sm.get("CLASS_NOT_FOUND", primKeyClassName));
            }

            if (entity.isCMP()) {
                isCMP = true;
                isCMP20 = entity.isCMP20();
                schema = entity.getAbstractSchema();
                assert schema != null;
            }
        } else if (model.isSession()) {
            SessionBeanModel session = (SessionBeanModel)model;
            isEntity = false;
            // Taken from the model as reported. This code does not require exactly one of the
            // three session flags to be true.
            isStatelessSession = session.isStateless();
            isStatefulSession = session.isStateful();
            isSingletonSession = session.isSingleton();
        } else if (model instanceof ManagedBeanModel) {
            isEntity = false;
            isStatelessSession = false;
            isStatefulSession = false;
            isSingletonSession = false;
            isManagedBean = true;
        } else {
            assert false;
        }

        //
        // Initialization
        //

        if (model.isSession()) {
            // Business interface checks use checkBusinessInterfaceMethods. The EJB 2.1 home views
            // below use checkInterfaceMethods, which also enforces create, find and remove rules.
            if (model.getBusinessRemote() != null) {
                initRemoteBusiness();
                if (methodTable != null) {
                    checkBusinessInterfaceMethods(methodTable);
                }
            }
            if (model.getBusinessLocal() != null) {
                initLocalBusiness();
                if (methodTable != null) {
                    checkBusinessInterfaceMethods(methodTable);
                }
            }
            if (model.isLocalBean()) {
                initLocalBean();
                if (methodTable != null) {
                }
            }
        } else if (model instanceof ManagedBeanModel) {
            // A managed bean gets only the no-interface view. It skips the home views' create and
            // find rules, and below it also skips checkEJBClass.
            initLocalBean();
        }

        // Home views are checked independently of the business views above. A session bean with
        // both keeps only the last table built in methodTable.
        if (model.getHome() != null) {
            initRemote();
            if (methodTable != null) {
                checkInterfaceMethods(methodTable);
            }
        }
        if (model.getLocalHome() != null) {
            initLocal();
            if (methodTable != null) {
                checkInterfaceMethods(methodTable);
            }
        }

        //
        // Verification
        //

        if (!(model instanceof ManagedBeanModel)) { // Managed beans skip the EJB class checks
            checkEJBClass();
        }

        if (isEntity && primKeyClass != null) {
            checkPrimaryKeyClass();
        }
    }

    /**
     * Initialize EJB 3.0 remote client view related fields.
     */
    void initRemoteBusiness() {
        // The component base class is the container adapter rather than a user interface, and
        // there is no home, so home and compClass are cleared.
        isEjb3View = true;
        isLocal = false;
        isWebServiceBean = false;
        isLocalBean = false;
        methodTable = null;
        baseHomeClass = null;
        homeClass = null;
        baseCompClass = EJBObjectAdapter.class;
        compClass = null;

        Class[] interfaces = model.getBusinessRemote();
        // Each interface is checked separately. An interface extending EJBObject is reported, but
        // it still goes into the method table.
        for (Class c: interfaces) {
            if (EJBObject.class.isAssignableFrom(c)) {
                env.error(c.getName() + ": A business interface should not " +
                          "implements javax.ejb.EJBObject");
            }
        }

        methodTableDeclaringClass = model.getBusinessRemoteObjectImpl();
        initMethodTable(interfaces);
    }

    /**
     * Initialize EJB 3.0 local client view related fields.
     */
    void initLocalBusiness() {
        // Mirrors initRemoteBusiness for the local side. isLocal switches the descriptor type to
        // LOCAL inside initMethodTable.
        isEjb3View = true;
        isLocal = true;
        isWebServiceBean = false;
        isLocalBean = false;
        methodTable = null;
        baseHomeClass = null;
        homeClass = null;
        baseCompClass = EJBLocalObjectProxy.class;
        compClass = null;

        Class[] interfaces = model.getBusinessLocal();
        for (Class c: interfaces) {
            if (EJBLocalObject.class.isAssignableFrom(c)) {
                env.error(c.getName() + ": A business interface should not " +
                          "implements javax.ejb.EJBLocalObject");
            }
        }

        methodTableDeclaringClass = model.getBusinessLocalObjectImpl();
        initMethodTable(interfaces);
    }

    private void initMethodTable(Class[] interfaces) {
        List<MethodDesc> tab = Utils.newList();
        // The view bits combine BUSINESS_INTF with LOCAL or REMOTE. Every descriptor built in the
        // loop keeps these bits, even when CREATE or REMOVE replaces BUSINESS.
        int type = MethodDesc.BUSINESS_INTF | (isLocal ? MethodDesc.LOCAL : MethodDesc.REMOTE);
        for (Method method: getInterfaceMethods(interfaces)) {
            MethodDesc md = new MethodDesc(method, null, type | MethodDesc.BUSINESS);
            // May be null when the bean class has no public method with that name and those exact
            // parameter types. Both the @Init test and the remove lookup below must cope with
            // that.
            Method ejbMethod = getEjbMethod(md);
            md.setEjbMethod(ejbMethod);
            if (isStatefulSession) {
                // @Init is checked before @Remove
                if (Utils.isAnnotationPresent(method, Annotations.InitClass) ||
                    (ejbMethod != null &&
                     Utils.isAnnotationPresent(ejbMethod, Annotations.InitClass))) {
                    md = new MethodDesc(method, ejbMethod,
                                        type | MethodDesc.CREATE);
                } else {
                    // The model lookup is passed the bean method, not the interface method, so
                    // remove methods are matched on the implementation class.
                    RemoveMethod remove = ((SessionBeanModel)model).
                                             getRemoveMethod(ejbMethod, 0);
                    if (remove != null) {
                        int retain = remove.isRetainIfException() ?
                                          MethodDesc.RETAIN_IF_EXCEPTION : 0;
                        md = new MethodDesc(
                            method, ejbMethod,
                            type | MethodDesc.REMOVE | retain);
                    }
                }
            }
            if (model.isSession()) {
                // Async marking uses md.getMethod(), so it still applies to a descriptor that was
                // just replaced by a CREATE or REMOVE one.
                AsyncMethod asyncMethod = (((SessionBeanModel)model).findAsyncMethod(md.getMethod()));
                if (asyncMethod != null) {
                    md.setAsync(true);
                }
            }
            tab.add(md);
        }

        methodTable = new MethodDesc[tab.size()];
        tab.toArray(methodTable);

        methodFieldNames = new String[methodTable.length];
        // Names follow table order. For example, a table of foo then bar gives $method_foo_0 and
        // $method_bar_1.
        for (int i = 0; i < methodTable.length; i++)
            methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
    }

    /**
     * Initialize EJB 3.0 local-bean view
     */
    void initLocalBean() {
        // Unlike the business views, this leaves baseHomeClass, homeClass and baseCompClass as the
        // previous init left them. Only compClass and methodTable are cleared.
        isEjb3View = true;
        isLocal = true;
        isWebServiceBean = false;
        isLocalBean = true;
        methodTable = null;
        compClass = null;

        methodTableDeclaringClass = model.getLocalBeanImpl();
        initMethodTable(model.getEjbClass());
    }

    /**
     * Initialize EJB 3.0 web service view
     */
    void initWebServiceBean() {
        // Same shape as initLocalBean but takes its declaring class from the web service
        // implementation name. isLocal is also set to true here.
        isEjb3View = true;
        isWebServiceBean = true;
        isLocal = true;
        isLocalBean = false;
        methodTable = null;
        compClass = null;

        methodTableDeclaringClass = model.getWebServiceBeanImpl();
        initMethodTable(model.getEjbClass());
    }

    /**
     * Builds the no-interface view table from every public method of the bean class, including
     * inherited ones, except those that also exist on Object. For example, toString() and
     * equals(Object) are dropped, while a bean's own process(String) is kept.
     */
    private void initMethodTable(Class ejbClass) {
        // Methods also declared by Object are skipped
        List<MethodDesc> tab = Utils.newList();
        int type = MethodDesc.BUSINESS_LOCAL_BEAN;
        for (Method method: ejbClass.getMethods()) {
            try {
                // Object.getMethod succeeds only when Object has a public method with the same
                // name and parameter types. A success means the method is skipped.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        return Object.class.
                            getMethod(method.getName(), method.getParameterTypes());
                    }
                });
            } catch (PrivilegedActionException ex) { // Not a method of Object
                MethodDesc md = new MethodDesc(method, null, type | MethodDesc.BUSINESS);
                Method ejbMethod = getEjbMethod(md);
                md.setEjbMethod(ejbMethod);
                if (isStatefulSession) {
                    // @Init is checked before @Remove
                    if (Utils.isAnnotationPresent(method, Annotations.InitClass)) {
                        md = new MethodDesc(method, ejbMethod,
                                            type | MethodDesc.CREATE);
                    } else {
                        RemoveMethod remove = ((SessionBeanModel)model).
                                                 getRemoveMethod(ejbMethod, 0);
                        if (remove != null) {
                            int retain = remove.isRetainIfException() ?
                                              MethodDesc.RETAIN_IF_EXCEPTION : 0;
                            md = new MethodDesc(
                                method, ejbMethod,
                                type | MethodDesc.REMOVE | retain);
                        }
                    }
                } 
                if (model.isSession()) {
                    AsyncMethod asyncMethod = (((SessionBeanModel)model).findAsyncMethod(md.getMethod()));
                    if (asyncMethod != null) {
                        md.setAsync(true);
                    }
                }
                tab.add(md);
            }
        }

        methodTable = new MethodDesc[tab.size()];
        tab.toArray(methodTable);

        methodFieldNames = new String[methodTable.length];
        for (int i = 0; i < methodTable.length; i++)
            methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
    }

    /**
     * Initialize EJB 2.1 remote client view related fields.
     */
    void initRemote() {
        // EJB 2.1 remote view: the home must extend EJBHome and the component must extend
        // EJBObject. Those base classes let initMethodTable() tell container-defined STANDARD
        // methods apart from user ones.
        isEjb3View = false;
        isLocal = false;
        isWebServiceBean = false;
        isLocalBean = false;
        methodTable = null;
        baseHomeClass = EJBHome.class;
        homeClass = model.getHome();
        baseCompClass = EJBObject.class;
        compClass = model.getRemote();

        if (!EJBHome.class.isAssignableFrom(homeClass)) {
            env.error(sm.get("ejbc.007", homeClass.getName(),
                             EJBHome.class.getName()));
        }

        // A session bean with no declared remote interface takes the return type of the first
        // method named create found on the home.
        if ((compClass == null) && model.isSession()) {
            for (Method method: homeClass.getMethods()) {
                if (method.getName().equals("create")) {
                    compClass = method.getReturnType();
                    break;
                }
            }
        }
        if (compClass == null) {
            env.error("For an EJB 2.1 remote client view, a single remote " +
                      "interface must be specified for EJB " + model.getName());
        } else if (!EJBObject.class.isAssignableFrom(compClass)) {
            env.error(sm.get("ejbc.008", compClass.getName(),
                             EJBObject.class.getName()));
        }

        // The table can't be built without both interfaces. Returning leaves methodTable null, and
        // verify() then skips checkInterfaceMethods.
        if (homeClass == null || compClass == null) {
            return;
        }

        methodTableDeclaringClass = model.getRemoteObjectImpl();
        initMethodTable();
    }

    /**
     * Initialize EJB 2.1 local client view related fields.
     */
    void initLocal() {
        isEjb3View = false;
        isLocal = true;
        isWebServiceBean = false;
        isLocalBean = false;
        methodTable = null;
        baseHomeClass = EJBLocalHome.class;
        // As in initRemote, but with the local base types EJBLocalHome and EJBLocalObject and the
        // model's local interface names.
        homeClass = model.getLocalHome();
        baseCompClass = EJBLocalObject.class;
        compClass = model.getLocal();

        if (!EJBLocalHome.class.isAssignableFrom(homeClass)) {
            env.error(sm.get("ejbc.007", homeClass.getName(),
                             EJBLocalHome.class.getName()));
        }

        if ((compClass == null) && model.isSession()) {
            for (Method method: homeClass.getMethods()) {
                if (method.getName().equals("create")) {
                    compClass = method.getReturnType();
                    break;
                }
            }
        }
        if (compClass == null) {
            env.error("For an EJB 2.1 local client view, a single local " +
                      "interface must be specified for EJB " + model.getName());
        } else if (!EJBLocalObject.class.isAssignableFrom(compClass)) {
            env.error(sm.get("ejbc.008", compClass.getName(),
                             EJBLocalObject.class.getName()));
        }

        if (homeClass == null || compClass == null) {
            return;
        }

        methodTableDeclaringClass = model.getLocalObjectImpl();
        initMethodTable();
    }

    /**
     * Builds the EJB 2.1 table in two passes: home methods first, then component methods. Both
     * sets share one numbering for methodFieldNames. Each descriptor gets its bean method through
     * getEjbMethod, which follows the EJB 2.1 naming rules for non-EJB-3 session beans.
     */
    private void initMethodTable() {
        assert (homeClass != null) && (compClass != null);

        List<MethodDesc> tab = Utils.newList();
        int type = isLocal ? MethodDesc.LOCAL_HOME : MethodDesc.HOME;
        for (Method method: getClassMethods(homeClass)) {
            String name = method.getName();
            MethodDesc md = null;
            // Checked before the base-home test, so any home method whose name begins with create
            // is CREATE, for example createWithName(String).
            if (name.startsWith("create")) {
                md = new MethodDesc(method, null, type | MethodDesc.CREATE);
            } else if (method.getDeclaringClass() == baseHomeClass) {
                md = new MethodDesc(method, null, type | MethodDesc.STANDARD);
            } else if (isEntity) {
                if (name.startsWith("find")) {
                    md = new MethodDesc(method, null,
                                        type | MethodDesc.FIND);
                } else {
                    md = new MethodDesc(method, null,
                                        type | MethodDesc.BUSINESS);
                }
            } // Ignore null md
            // For session beans, home methods that are neither create nor base-home methods are
            // dropped without any error.
            if (md != null) {
                md.setEjbMethod(getEjbMethod(md));
                tab.add(md);
            }
        }

        type = isLocal ? MethodDesc.LOCAL : MethodDesc.REMOTE;
        for (Method method: getClassMethods(compClass)) {
            String name = method.getName();
            MethodDesc md;
            // Tested before the base-class test, so the no-argument remove() inherited from
            // EJBObject or EJBLocalObject becomes REMOVE rather than STANDARD. remove with
            // parameters falls through to the later branches.
            if (name.equals("remove") && method.getParameterTypes().length == 0) {
                md = new MethodDesc(method, null, type | MethodDesc.REMOVE);
            } else if (method.getDeclaringClass() == baseCompClass) {
                md = new MethodDesc(method, null, type | MethodDesc.STANDARD);
            } else {
                md = new MethodDesc(method, null,
                                    type | MethodDesc.BUSINESS);
            }
            md.setEjbMethod(getEjbMethod(md));
            tab.add(md);
        }

        methodTable = new MethodDesc[tab.size()];
        tab.toArray(methodTable);

        methodFieldNames = new String[methodTable.length];
        for (int i = 0; i < methodTable.length; i++)
            methodFieldNames[i] = "$method_" + methodTable[i].getName() + "_" + i;
    }

    /**
     * Get corresponding methods in the EJB class.
     */
    private Method getEjbMethod(MethodDesc md) {
        // STANDARD methods are served by the container and never map to a bean method.
        if (md.isStandard()) {
            return null;
        }

        Method method = md.getMethod();
        if (method == null) {
            return null;
        }

        Method ejbMethod = null;
        try {
            // EJB 3 session beans map by plain name, with @Init and @Remove used for the create
            // and remove descriptors of non-stateless, non-singleton beans. Everything else
            // follows EJB 2.1 prefixes: ejbHome for home business methods, no prefix for business
            // methods, and "ejb" for create, find and remove, as in create to ejbCreate.
            if (model.isSession() && model.getMajorVersion() >= 3) {
                if(isStatelessSession || isSingletonSession) { //Stateless and singleton views are equivalent for the implicit no-interface local view 
                    // For stateless and singleton beans only business descriptors get a bean
                    // method. Create and remove descriptors are left with null.
                    if (md.isBusiness()) {
                        ejbMethod = findEjbMethod(ejbClass, method, null);
                    }
                } else { // EJB 3.0 session bean
                    if (md.isBusinessInterface()) {
                        ejbMethod = findEjbMethod(ejbClass, method, null);
                    } else if (md.isCreate()) {
                        ejbMethod = findInitMethod(ejbClass, method);
                    } else if (md.isRemove()) {
                        ejbMethod = findRemoveMethod(ejbClass);
                    } else {
                        ejbMethod = findEjbMethod(ejbClass, method, null);
                    }
                }
            } else { // EJB 2.1 session/entity bean or other beans
                if (md.isHomeBusiness()) {
                    ejbMethod = findEjbMethod(ejbClass, method, "ejbHome");
                } else if (md.isBusiness()) {
                    ejbMethod = findEjbMethod(ejbClass, method, null);
                } else {
                    ejbMethod = findEjbMethod(ejbClass, method, "ejb");
                }
            }
        } catch (NoSuchMethodException ex) {
            // ignore
        }

        return ejbMethod;
    }

    /**
     * Find @Init method in the EJB session bean class.
     */
    private Method findInitMethod(Class<?> ejbClass, Method createMethod) {
        // Find declared @Init method in the EJB 3.0 class
        for (Method method: ejbClass.getDeclaredMethods()) {
            Init init = Utils.getAnnotation(method, Annotations.InitClass);
            if (init != null &&
                method.getReturnType() == void.class &&
                Arrays.equals(method.getParameterTypes(),
                              createMethod.getParameterTypes())) {
                String specifiedName = init.value();
                if (specifiedName.length() == 0 ||
                    specifiedName.equals(createMethod.getName())) {
                    return method;
                }
            }
        }

        // If no @Init method matches, it falls back to the EJB 2.1 ejbCreate-style method. If that
        // is missing too, the result is null.
        try {
            // Find ejbCreateXX method in the EJB 2.1 class
            return findEjbMethod(ejbClass, createMethod, "ejb");
        } catch (NoSuchMethodException ex) {
            // ignore
        }
        return null;
    }

    /**
     * Find @Remove method in the EJB session bean class.
     */
    private Method findRemoveMethod(Class<?> ejbClass)
        throws NoSuchMethodException
    {
        // A bean implementing SessionBean always answers with its ejbRemove method, without
        // looking for remove methods listed by the model.
        if (SessionBean.class.isAssignableFrom(ejbClass)) {
            return ejbClass.getMethod("ejbRemove");
        }

        // Find declared remove method in the EJB 3.0 class
        SessionBeanModel session = (SessionBeanModel)model;
        // Returns the first declared void, no-argument method that the model lists as a remove
        // method. If there are several, declaration order decides.
        for (Method method: ejbClass.getDeclaredMethods()) {
            if (method.getReturnType() == void.class &&
                method.getParameterTypes().length == 0 &&
                session.getRemoveMethod(method, 0) != null) {
                return method;
            }
        }

        // Find ejbRemove method in the EJB 2.1 class
        try {
            return ejbClass.getMethod("ejbRemove");
        } catch (NoSuchMethodException ex) {
            // ignore
        }
        return null;
    }

    /**
     * Map an interface method to an EJB method.
     */
    private Method findEjbMethod(Class<?> ejbClass, Method method, String prefix)
        throws NoSuchMethodException
    {
        String name = method.getName();
        if (prefix != null) {
            name = prefix + Utils.capitalize(name);
        }
        return ejbClass.getMethod(name, method.getParameterTypes());
    }

    /**
     * Check interface methods
     */
    private void checkInterfaceMethods(MethodDesc[] methodTable) {
        assert methodTable != null;
        for (MethodDesc md: methodTable) {
            Method m = md.getMethod();
            String name = m.getName();
            Class[] paramTypes = m.getParameterTypes();
            Class returnType = m.getReturnType();

            if (!md.isLocal()) {
                boolean hasRemoteException = false;
                for (Class exceptType: m.getExceptionTypes()) {
                    // The test passes when a declared exception is RemoteException or a supertype
                    // of it. A method declaring IOException or Exception satisfies it.
                    if (exceptType.isAssignableFrom(RemoteException.class)) {
                        hasRemoteException = true;
                        break;
                    }
                }
                if (!hasRemoteException) {
                    env.error(sm.get("ejbc.025", m.getDeclaringClass().getName(), m.getName()));
                }
            }

            if (md.isCreate()) {
                if (returnType != compClass) {
                    env.error(sm.get("ejbc.001",homeClass.getName(), "create", compClass.getName()));
                }
                // A stateless session home may have only create() with no parameters.
                // create(String) or createSpecial() on a stateless home is reported.
                if (isStatelessSession &&
                    (!name.equals("create") || paramTypes.length != 0)) {
                    env.error(sm.get("ejbc.014"));
                }

                // Entity creates need a pair of bean methods: ejbCreateX returning the primary key
                // class and ejbPostCreateX returning void, with the same parameters.
                if (isEntity) {
                    checkEJBMethod(m, "ejb" + Utils.capitalize(name), primKeyClass);
                    checkEJBMethod(m, "ejbPost" + Utils.capitalize(name), void.class);
                } else {
                    if(model.getMajorVersion() < 3) {
                        checkEJBMethod(m, "ejb" + Utils.capitalize(name), void.class);
                    } else {
                        // EJB 3 stateful beans must have resolved an @Init or ejbCreate method for
                        // each create method, as found by getEjbMethod.
                        if(!isStatelessSession && md.getEjbMethod() == null) {
                            env.error("No Init method find in EJB class " + ejbClass.getName() + 
                                        " for create method " + m.getName());
                        }
                    }
                }
            } else if (md.isRemove()) {
                if (!isStatelessSession && !isEntity &&
                    model.getMajorVersion() >= 3 && md.getEjbMethod() == null) {
                    env.error("No Remove method find in EJB class " + ejbClass.getName());
                }
            } else if (md.isFindByPrimaryKey()) {
                assert isEntity;
                if (returnType != compClass) {
                    env.error(sm.get("ejbc.001",homeClass.getName(), "findByPrimaryKey", compClass.getName()));
                }

                // The single parameter is compared after Utils.getWrapperClass, so a primitive
                // parameter is matched through that class against the primary key class. The
                // key-type comparison is skipped when primKeyClass is null.
                if ((paramTypes.length != 1) ||
                    ((primKeyClass != null) && (primKeyClass != Utils.getWrapperClass(paramTypes[0]))))
                {
                    env.error(sm.get("ejbc.003",homeClass.getName(), "findByPrimaryKey", primKeyClass.getName()));
                }

                // Only bean-managed entities implement finders in the bean class. CMP finders have
                // no ejbFind method to check.
                if (!this.isCMP) {
                    checkEJBMethod(m, "ejbFindByPrimaryKey", primKeyClass);
                }
            } else if (md.isFind()) {
                assert isEntity;
                // A finder may return one component object, an Enumeration or a Collection. Other
                // return types are reported.
                if (returnType != compClass &&
                    returnType != Enumeration.class &&
                    returnType != Collection.class) {
                    env.error(sm.get("ejbc.002",homeClass.getName(), name, compClass.getName()));
                }

                if (!this.isCMP) {
                    // For a single-object finder, the bean method returns the primary key class.
                    // For a multi-object finder, it returns the same collection type as the home
                    // method.
                    if (returnType == compClass) {
                        checkEJBMethod(m, "ejb" + Utils.capitalize(name), primKeyClass);
                    } else {
                        checkEJBMethod(m, "ejb" + Utils.capitalize(name), returnType);
                    }
                }
            } else if (md.isHomeBusiness()) {
                assert isEntity;
                checkEJBMethod(m, "ejbHome" + Utils.capitalize(name), returnType);
            } else if (md.isBusiness()) {
                checkEJBMethod(m, name, returnType);
            }
        }
    }


    /**
     * Checks that each business method whose declaring interface the bean class does not implement
     * has a public bean method with the same name, parameters and return type. When the bean
     * implements the interface, the method is skipped. The create and remove flags are computed,
     * but nothing reads them.
     */
    private void checkBusinessInterfaceMethods(MethodDesc[] methodTable) {
        boolean foundInitMethod = false;
        boolean foundRemoveMethod = false;
        for (MethodDesc md: methodTable) {
            if (md.isCreate()) {
                foundInitMethod = true;
            }

            if (md.isRemove()) {
                foundRemoveMethod = true;
            }

            if (!md.getMethod().getDeclaringClass().isAssignableFrom
                    (ejbClass)) {
                Method m = md.getMethod();
                checkEJBMethod(m, m.getName(), m.getReturnType());
            }
        }
    }

    /**
     * Check that the EJB class has a method matching the interface method.
     */
    private void checkEJBMethod(Method specMethod, String ejbMethodName, Class returnType) {
        Method ejbMethod;
        try {
            ejbMethod = ejbClass.getMethod(ejbMethodName, specMethod.getParameterTypes());
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.006",
                             new Object[]{ejbMethodName, ejbClass.getName(), specMethod.getName(),
                                          specMethod.getDeclaringClass().getName()}));
            return;
        }

        if (returnType != null && returnType != ejbMethod.getReturnType()) {
            env.error(sm.get("ejbc.005",
                             new Object[]{ejbMethodName, ejbClass.getName(), getTypeName(returnType)}));
        }

        Class[] ejbThrows = ejbMethod.getExceptionTypes();
        Class[] specThrows = specMethod.getExceptionTypes();
        for (Class exceptType: ejbThrows) {
            // Only the exact RemoteException class gives a warning. A subclass of it is handled as
            // an ordinary checked exception below.
            if (exceptType == RemoteException.class) {
                env.warning(sm.get("ejbc.009", ejbMethod.getName(), ejbClass.getName()));
            } else if (!RuntimeException.class.isAssignableFrom(exceptType) &&
                       !Error.class.isAssignableFrom(exceptType)) {
                // Checked exceptions must be declared by the interface method
                boolean declared = false;
                for (Class specExceptType: specThrows) {
                    // A checked exception passes if any declared interface exception is the same
                    // class or a supertype of it. For example, a bean throwing
                    // FileNotFoundException passes when the interface declares IOException.
                    if (specExceptType.isAssignableFrom(exceptType)) {
                        declared = true;
                        break;
                    }
                }
                if (!declared) {
                    env.error(sm.get("ejbc.010",
                                     new Object[]{ejbMethod.getName(), ejbClass.getName(), exceptType.getName(),
                                                  specMethod.getName(), specMethod.getDeclaringClass().getName()}));
                }
            }
        }
    }

    /**
     * Check the EJB class.
     */
    private void checkEJBClass() {
        assert ejbClass != null;

        String ejbClassName = ejbClass.getName();
        int mod = ejbClass.getModifiers();
        if (!Modifier.isPublic(mod)) {
            env.error(sm.get("ejbc.011", ejbClassName));
        }

        if (isCMP20) {
            if (!Modifier.isAbstract(mod)) {
                env.error(sm.get("ejbc.013", ejbClassName));
            }
        } else {
            if (Modifier.isAbstract(mod)) {
                env.error(sm.get("ejbc.012", ejbClassName));
            }
        }

        try {
            // getConstructor finds only public constructors, so a bean with only a non-public
            // no-argument constructor is reported.
            ejbClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.004", ejbClassName));
        }

        if(model.getMajorVersion() < 3) {
            if (isEntity) {
                if (!(EntityBean.class.isAssignableFrom(ejbClass)))
                    env.error(sm.get("ejbc.016",ejbClassName,
                                     EntityBean.class.getName()));
            } else {
                if (!(SessionBean.class.isAssignableFrom(ejbClass)))
                    env.error(sm.get("ejbc.016",ejbClassName,
                                     SessionBean.class.getName()));
            }
        }

        if (isCMP20) {
            // Check ejbSelectXXX and ejbQuery method in EJB 2.0 CMP bean
            for (Method m: getClassMethods(ejbClass)) {
                // ejbSelect methods and the ejbQuery method are left for the container to
                // implement. Each must be public, abstract, non-void and declare FinderException
                // itself, because a subclass of it fails the == test.
                if (m.getName().startsWith("ejbSelect") || isEjbQueryMethod(m)) {
                    // MUST be public and abstract
                    mod = m.getModifiers();
                    if (!Modifier.isPublic(mod) || !Modifier.isAbstract(mod)) {
                        env.error(sm.get("ejbc.021", m.getName(), ejbClassName));
                    }
                    // MUST have a return type
                    if (m.getReturnType() == void.class) {
                        env.error(sm.get("ejbc.022", m.getName(), ejbClassName));
                    }
                    // MUST throws FinderException
                    boolean hasFinderException = false;
                    for (Class exceptType: m.getExceptionTypes()) {
                        if (exceptType == FinderException.class) {
                            hasFinderException = true;
                            break;
                        }
                    }
                    if (!hasFinderException) {
                        env.error(sm.get("ejbc.023", m.getName(), ejbClassName));
                    }
                } else if(Modifier.isAbstract(m.getModifiers())){
                    //Check if the abstract method is get/set method of cmpFields
                    boolean isAccessor = false;
                    for(CMPField cmpField : schema.cmpFields) {
                        if((cmpField.getter != null && m.equals(cmpField.getter)) || 
                           (cmpField.setter != null && m.equals(cmpField.setter))) {
                            isAccessor = true;
                            break;
                        }
                    }
                    if(!isAccessor) {
                        for(CMRField cmrField : schema.cmrFields) {
                            if((cmrField.getter != null && m.equals(cmrField.getter)) || 
                               (cmrField.setter != null && m.equals(cmrField.setter))) {
                                isAccessor = true;
                                break;
                            }
                        }
                    }
                    if(!isAccessor) {
                        env.error(sm.get("ejbc.024", m.getName(), ejbClassName));
                    }
                }
            }
        }
    }

    /**
     * Matches exactly the signature Collection ejbQuery(String, boolean, Class[], Object[]). Any
     * other ejbQuery overload is treated as an ordinary method.
     */
    private boolean isEjbQueryMethod(Method m) {
        Class[] paramTypes = m.getParameterTypes();
        return (m.getName().equals("ejbQuery") &&
                (paramTypes.length == 4) &&
                (paramTypes[0] == String.class) &&
                (paramTypes[1] == boolean.class) &&
                (paramTypes[2] == Class[].class) &&
                (paramTypes[3] == Object[].class) &&
                (m.getReturnType() == Collection.class));
    }

    /**
     * Check EJB primary key class.
     */
    private void checkPrimaryKeyClass() {
        assert primKeyClass != null;

        String primKeyClassName = primKeyClass.getName();
        int mod = primKeyClass.getModifiers();
        if (!Modifier.isPublic(mod) || Modifier.isAbstract(mod)) {
            env.error(sm.get("ejbc.017", primKeyClassName));
        }

        if (isCMP && schema.pkey.isCompound) {
            try {
                primKeyClass.getConstructor();
            } catch (NoSuchMethodException ex) {
                env.error(sm.get("ejbc.018", primKeyClassName));
            }
        } else {
            try {
                primKeyClass.getDeclaredMethod("equals", Object.class);
            } catch (NoSuchMethodException ex) {
                env.error(sm.get("ejbc.019", primKeyClassName, "equals"));
            }

            try {
                primKeyClass.getDeclaredMethod("hashCode");
            } catch (NoSuchMethodException ex) {
                env.error(sm.get("ejbc.019", primKeyClassName, "hashCode"));
            }
        }
    }


    /**
     * Builds source-style names for messages. For String[][], the recursion gives
     * "java.lang.String[][]" instead of Class.getName's "[[Ljava.lang.String;".
     */
    protected static String getTypeName(Class type) {
        if (type.isArray()) {
            return getTypeName(type.getComponentType()) + "[]";
        } else {
            return type.getName();
        }
    }

    /**
     * Returns the list of public methods for a Class.
     */
    protected static Method[] getClassMethods(Class c) {
        Method[] allMethods = c.getMethods();
        Method[] noDupsMethods = new Method[allMethods.length];
        int count = 0;
        for (int i = 0; i < allMethods.length; i++) {
            boolean dup = false;
            for (int j = 0; j < count; j++) {
                if (isSameMethod(allMethods[i], noDupsMethods[j])) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                noDupsMethods[count++] = allMethods[i];
            }
        }

        if (count != noDupsMethods.length) {
            Method[] tmp = new Method[count];
            System.arraycopy(noDupsMethods, 0, tmp, 0, count);
            noDupsMethods = tmp;
        }
        return noDupsMethods;
    }

    /**
     * Returns the list of methods of the specified interfaces.
     */
    protected static Method[] getInterfaceMethods(Class[] interfaces) {
        // Construct a list of distinct methods from interfaces
        List<Method> allMethods = Utils.newList();
        for (Class c: interfaces) {
            for (Method method: c.getMethods()) {
                boolean foundDup = false;
                for (Method noDup: allMethods) {
                    if (isSameMethod(method, noDup)) {
                        foundDup = true;
                        break;
                    }
                }
                if (!foundDup) {
                    allMethods.add(method);
                }
            }
        }
        return allMethods.toArray(new Method[allMethods.size()]);
    }

    /**
     * Returns whether two methods are duplicates.
     */
    protected static boolean isSameMethod(Method m1, Method m2) {
        if (!m1.getName().equals(m2.getName())) {
            return false;
        }
        if (!Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes())) {
            return false;
        }
        return true;
    }
}

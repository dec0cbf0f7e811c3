/*
 * Reads EJB and Java EE annotations from a bean class and records what they declare in an EJBModel
 * and in its module: bean name and type, business interfaces, session or message-driven settings,
 * interceptors, timeout method, transaction attributes, security roles, permissions and run-as
 * role. discoverEJB sets the order of these steps. The bean type is read first because it sets the
 * name that every later EJBMethod is built with. Business interfaces are read before session
 * settings so that @Asynchronous can be found on them. Managed beans skip the timeout,
 * transaction, security, service and persistence steps. Validation failures are thrown as
 * IllegalArgumentException.
 */
package com.fensalor.deploy.runtime;

import static com.fensalor.deploy.runtime.Annotations.*;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.AccessTimeout;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.DependsOn;
import javax.ejb.LocalBean;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.MessageDriven;
import javax.ejb.Remove;
import javax.ejb.Startup;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Fills one model per instance; the inherited environment processor is built on that model's
 * environment context.
 */
final class EJBAnnotationProcessor extends EnvAnnotationProcessor
{
    /**
     * The model being filled; the session and message-driven steps cast it to SessionBeanModel or
     * MessageDrivenBeanModel, so it must be of the matching subtype.
     */
    private EJBModel ejb;
    /**
     * In this class only discoverEJB writes to it, logging the message of any exception caught
     * there.
     */
    protected Logger log;

    EJBAnnotationProcessor(EJBModel ejb)
    {
        super(ejb.getEnvContext());
        this.ejb = ejb;
        this.log = Logger.getLogger("Annotation");
    }

    /**
     * Entry point for one bean class; steps run in a fixed order and each writes its findings into
     * ejb or its module.
     */
    void discoverEJB(Class<?> ejbClass)
    {
        // Must run first: it sets ejb.name and ejb.ejbClass, and the EJBMethod descriptors built
        // by later steps take the name from ejb.getName().
        discoverBeanType(ejbClass);
        if (ejb.isSession()) {
            // Runs before discoverSessionBean, which reads ejb.bizRemote and ejb.bizLocal to find
            // @Asynchronous on the business interfaces.
            discoverBusinessInterfaces(ejbClass);
            discoverSessionBean(ejbClass);
        } else if (ejb.isMessageDriven()) {
            discoverMessageDrivenBean(ejbClass);
        }
        // Steps from here on run inside the try; the bean type, interface, session and
        // message-driven steps above it throw without being logged.
        try {
            discoverInterceptors(ejbClass);

            // A ManagedBeanModel only gets interceptors, EJB references and resource references.
            if (!(ejb instanceof ManagedBeanModel)) {
                discoverTimeoutMethod(ejbClass);
                discoverTransactionAttributes(ejbClass);
                discoverSecurityRoles(ejbClass);
                discoverMethodPermissions(ejbClass);
                discoverRunAsRole(ejbClass);
            }
            discoverEJBReferences(ejbClass);
            if (!(ejb instanceof ManagedBeanModel)) {
                discoverServiceReferences(ejbClass);
            }
            discoverResourceReferences(ejbClass);
            if (!(ejb instanceof ManagedBeanModel)) {
                discoverPersistenceContextReferences(ejbClass);
                discoverPersistenceUnitReferences(ejbClass);
            }
        } catch (IllegalArgumentException e) {
            log.info(e.getMessage());
            throw e;
        } catch (Exception e) {
            log.info(e.getMessage());
        }

    }

    /**
     * Checks the annotations in the order Stateless, Stateful, Singleton, MessageDriven,
     * ManagedBean, and takes name and mappedName from the first one present. ManagedBean has no
     * mappedName, so jndiName stays null for it.
     */
    void discoverBeanType(Class<?> ejbClass)
    {
        String name = null, jndiName = null;
        if (Utils.isAnnotationPresent(ejbClass, StatelessClass)) {
            Stateless stateless = Utils.getAnnotation(ejbClass, StatelessClass);
            name = stateless.name();
            jndiName = stateless.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, StatefulClass)) {
            Stateful stateful = Utils.getAnnotation(ejbClass, StatefulClass);
            name = stateful.name();
            jndiName = stateful.mappedName();
        }else if(Utils.isAnnotationPresent(ejbClass, SingletonClass)){
            javax.ejb.Singleton singleton = Utils.getAnnotation(ejbClass, SingletonClass);
            name = singleton.name();
            jndiName = singleton.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, MessageDrivenClass)) {
            MessageDriven messageDriven = Utils.getAnnotation(ejbClass,MessageDrivenClass);
            name = messageDriven.name();
            jndiName = messageDriven.mappedName();
        } else if (Utils.isAnnotationPresent(ejbClass, ManagedBeanClass)) {
            ManagedBean managedBean = Utils.getAnnotation(ejbClass, ManagedBeanClass);
            name = managedBean.value();
        }

        // An empty or missing annotation name falls back to a name already on the model, else to
        // the simple class name. For "a.b.OrderBean", lastIndexOf('.') is 3 and substring(4) gives
        // "OrderBean"; a class in the default package has no dot, so -1 + 1 = 0 keeps the whole
        // name.
        if ((name == null || name.length() == 0)) {
            if (ejb.name != null) {
                name = ejb.name;
            } else {
                name = ejbClass.getName();
                name = name.substring(name.lastIndexOf('.') + 1);
            }
        }
        ejb.ejbClass = ejbClass;
        ejb.name = name;
        // jndiName is always overwritten, so a class with none of these annotations leaves it
        // null.
        ejb.jndiName = jndiName;
    }

    /**
     * Precondition: ejb is a SessionBeanModel, else the cast throws ClassCastException. A
     * sessionType set before this call is kept; otherwise it comes from the first of Stateless,
     * Stateful or Singleton present.
     */
    void discoverSessionBean(Class<?> ejbClass)
    {
        SessionBeanModel session = (SessionBeanModel)ejb;

        if (session.sessionType == null) {
            if (Utils.isAnnotationPresent(ejbClass, StatelessClass)) {
                session.sessionType = SessionType.Stateless;
            } else if (Utils.isAnnotationPresent(ejbClass, StatefulClass)) {
                session.sessionType = SessionType.Stateful;
            }else if(Utils.isAnnotationPresent(ejbClass, SingletonClass)){
                session.sessionType = SessionType.Singleton;
            }
        }

        // isBMT is true only for @TransactionManagement(BEAN); no annotation or CONTAINER gives
        // false.
        TransactionManagement tm =
            Utils.getAnnotation(ejbClass, TransactionManagementClass);
        if (tm != null) {
            session.isBMT = (tm.value() == TransactionManagementType.BEAN);
        } else {
            session.isBMT = false;
        }
        // A @StatefulTimeout is stored whatever the session type; without it the model's timeout
        // is left untouched.
        StatefulTimeout sft = ejbClass.getAnnotation(javax.ejb.StatefulTimeout.class);
        if(sft!=null){
            session.setStatefulTimeout(new Timeout(sft.value(),sft.unit()));
        }

        // isBMC follows the same rule as isBMT: true only for @ConcurrencyManagement(BEAN).
        ConcurrencyManagement cm = ejbClass.getAnnotation(javax.ejb.ConcurrencyManagement.class);
        if(cm != null){
            session.isBMC = (cm.value() == javax.ejb.ConcurrencyManagementType.BEAN);
        }else{
            session.isBMC = false;
        }

        // initOnStartup is reset on every call, so it reflects only the presence of @Startup.
        Startup st = Utils.getAnnotation(ejbClass, Startup.class);
        if(st != null){
            session.initOnStartup = true;
        }else{
            session.initOnStartup = false;
        }

        // The whole array of bean names from @DependsOn is handed over in one call.
        DependsOn dep = Utils.getAnnotation(ejbClass, DependsOn.class);
        if(dep != null){
            session.addDependsOn(dep.value());
        }

        //discover @Asynchronous
        discoverAsyncMethod(ejbClass);

        // discover @AccessTimeout @Lock
        discoverConcurrentMethod(ejbClass);

        // getMethods returns public methods, inherited ones included, so @Remove, @Asynchronous,
        // @Lock and @AccessTimeout on a public superclass method are found too.
        for (Method method : ejbClass.getMethods()) {
            Remove remove = Utils.getAnnotation(method, RemoveClass);
            if (remove != null) {
                // retainIfException is copied from the annotation onto the recorded remove method.
                EJBMethod beanMethod = new EJBMethod(ejb.getName(), 0, method);
                RemoveMethod removeMethod = new RemoveMethod(beanMethod);
                removeMethod.setRetainIfException(remove.retainIfException());
                session.addRemoveMethod(removeMethod);
            }
            //discover @Asynchronous
            discoverAsyncMethod(method);

            // discover @AccessTimeout @Lock
            discoverConcurrentMethod(method);
        }
        // Business interfaces are scanned for @Asynchronous only, on the interface type and on
        // each of its methods; @Lock and @AccessTimeout are not read here.
        if(ejb.bizRemote != null && ejb.bizRemote.length > 0){
            for(Class cls:ejb.bizRemote){
                discoverAsyncMethod(cls);
                for(Method method : cls.getMethods()){
                    discoverAsyncMethod(method);
                }
            }
        }

        if(ejb.bizLocal != null && ejb.bizLocal.length > 0){
            for(Class cls:ejb.bizLocal){
                discoverAsyncMethod(cls);
                for(Method method : cls.getMethods()){
                    discoverAsyncMethod(method);
                }
            }
        }
    }

    private void discoverAsyncMethod(AnnotatedElement ae){
        Asynchronous async = ae.getAnnotation(Asynchronous.class);
        if(async == null){
            return;
        }
        SessionBeanModel session = (SessionBeanModel)ejb;
        EJBMethod cmMethod = new EJBMethod(ejb.getName(), 0, (ae instanceof Method) ? (Method)ae : null);
        AsyncMethod am = new AsyncMethod(cmMethod);
        session.addAsyncMethod(am);
    }

    private void discoverConcurrentMethod(AnnotatedElement ae){
        AccessTimeout acct = ae.getAnnotation(AccessTimeout.class);
        Lock lck = ae.getAnnotation(Lock.class);
        if(acct == null && lck == null){
            return;
        }
        SessionBeanModel session = (SessionBeanModel)ejb;
        EJBMethod cmMethod = new EJBMethod(ejb.getName(), 0, (ae instanceof Method) ? (Method)ae : null);
        ConcurrentMethod cm = new ConcurrentMethod(cmMethod);

        if(acct != null){
            cm.setAccessTimeout(new Timeout(acct.value(),acct.unit()));
        }

        // Only READ sets the read-lock flag to true; WRITE sets false, and without @Lock the flag
        // is never set here.
        if(lck != null){
            cm.setReadLock(lck.value().equals(LockType.READ));
        }

        session.addConcurrentMethod(cm);
    }


    /**
     * Precondition: ejb is a MessageDrivenBeanModel. The listener interface comes from
     * messageListenerInterface, or, when that is Object.class or null, from the one implemented
     * interface that is not Serializable, Externalizable or in a javax.ejb package.
     */
    void discoverMessageDrivenBean(Class<?> ejbClass)
    {
        MessageDrivenBeanModel mdb = (MessageDrivenBeanModel)ejb;

        MessageDriven describ =
        Utils.getAnnotation(ejbClass, MessageDrivenClass);
        if (describ != null) {
            Class listenerClass = describ.messageListenerInterface();
            if (listenerClass == null || listenerClass == Object.class) {
                listenerClass = null;
                // Example: a class implementing MessageListener and Serializable yields
                // MessageListener; one implementing two such eligible interfaces throws unless the
                // attribute names one.
                for (Class c: ejbClass.getInterfaces()) {
                    if (c != Serializable.class &&
                    c != Externalizable.class &&
                    !c.getName().startsWith("javax.ejb")) {
                        if (listenerClass == null) {
                            listenerClass = c;
                        } else {
                            throw new IllegalArgumentException(
                            ejbClass.getName()+": "+
                            "Must use messageListenerInterface attribute " +
                            "to specify the message listener interface " +
                            "if more than one interface implemented by " +
                            "EJB class");
                        }
                    }
                }
            }
            // With no listener interface found, messagingType keeps whatever value it had.
            if (listenerClass != null) {
                mdb.messagingType = listenerClass.getName();
            }
            ActivationConfigProperty[] config = describ.activationConfig();
            Map<String, String> properties = new HashMap<String, String>();
            // A propertyName given twice keeps the last value, as HashMap.put replaces it; the map
            // replaces any earlier property map.
            for (ActivationConfigProperty property: config) {
                properties.put(property.propertyName(),property.propertyValue());
            }
            mdb.activationConfigProperties = properties;
            String mappedName = describ.mappedName();
            // Only a non-empty mappedName becomes the destination.
            if (mappedName != null && mappedName.length() != 0) {
                mdb.destination = mappedName;
            }
        }
        TransactionManagement tm = Utils.getAnnotation(ejbClass, TransactionManagementClass);
        if (tm != null) {
            mdb.isBMT = (tm.value() == TransactionManagementType.BEAN);
        } else {
            mdb.isBMT = false;
        }
    }

    void discoverBusinessInterfaces(Class<?> ejbClass)
    {
        Class[] remoteIntfs = null;
        Class[] localIntfs = null;
        boolean defaultIsRemote = false;
        boolean defaultIsLocal = false;
        boolean remotePresent = false;
        boolean localPresent = false;

        if (Utils.isAnnotationPresent(ejbClass, RemoteClass)) {
            remoteIntfs = Utils.getAnnotation(ejbClass, RemoteClass).value();
            if (remoteIntfs.length == 0)
                defaultIsRemote = true;
            else
                remotePresent = true;
        }
        if (Utils.isAnnotationPresent(ejbClass, LocalClass)) {
            localIntfs = Utils.getAnnotation(ejbClass, LocalClass).value();
            if (localIntfs.length == 0)
                defaultIsLocal = true;
            else
                localPresent = true;
        }
        if (defaultIsRemote && defaultIsLocal) {
            throw new IllegalArgumentException(
                ejbClass.getName()+": "+
                "An EJB class cannot be annotated with both " +
                "@Remote and @Local");
        }

        // Empty arrays let Utils.addToList and the length checks below work without null checks.
        if (remoteIntfs == null) {
            remoteIntfs = new Class[0];
        }
        if (localIntfs == null) {
            localIntfs = new Class[0];
        }

        // Serializable, Externalizable and javax.ejb interfaces are never business interfaces.
        for (Class intf : ejbClass.getInterfaces()) {
            if (intf!=Serializable.class &&
                intf!=Externalizable.class &&
                !intf.getName().startsWith("javax.ejb")) {

                if (Utils.isAnnotationPresent(intf, RemoteClass) &&
                    Utils.isAnnotationPresent(intf, LocalClass)) {
                    throw new IllegalArgumentException(
                        ejbClass.getName()+": "+
                        "The same business interface '"+intf.getName()+
                        "'  cannot be both a local and a remote business " +
                        "interface of the bean ");
                }

                // The first matching rule wins. Example: class @Remote(A.class) implementing B
                // annotated @Local and plain C gives remote [A], local [B]; C is dropped because
                // remotePresent blocks the default rule.
                if (defaultIsRemote) {
                    remoteIntfs = Utils.addToList(remoteIntfs,intf);
                } else if (defaultIsLocal) {
                    localIntfs = Utils.addToList(localIntfs,intf);
                } else if (!remotePresent &&
                    Utils.isAnnotationPresent(intf, RemoteClass)) {
                    remoteIntfs = Utils.addToList(remoteIntfs,intf);
                } else if (!localPresent &&
                    Utils.isAnnotationPresent(intf, LocalClass)) {
                    localIntfs = Utils.addToList(localIntfs,intf);
                } else if (!remotePresent && !localPresent) {
                    // default business interface
                    localIntfs = Utils.addToList(localIntfs,intf);
                }
            }
        }

        // Fields are set only when non-empty, so an empty result leaves any earlier value on the
        // model.
        if(remoteIntfs != null && remoteIntfs.length != 0)
            ejb.bizRemote = remoteIntfs;
        if(localIntfs != null && localIntfs.length != 0 )
            ejb.bizLocal = localIntfs;
        // localBeanPresent is only ever set to true here, never cleared.
        if(Utils.isAnnotationPresent(ejbClass, LocalBean.class)){
            ejb.localBeanPresent = true;
        }

        // The component interface is the return type of the first method named "create" that
        // getMethods returns; the order of that array is not fixed, so overloads with different
        // return types give no set choice.
        if (Utils.isAnnotationPresent(ejbClass, RemoteHomeClass)) {
            ejb.home =
                Utils.getAnnotation(ejbClass, RemoteHomeClass).value();
            for (Method method : ejb.home.getMethods()) {
                if (method.getName().equals("create")) {
                    ejb.remote = method.getReturnType();
                    break;
                }
            }
        }
        if (Utils.isAnnotationPresent(ejbClass, LocalHomeClass)) {
            ejb.localHome =
                Utils.getAnnotation(ejbClass, LocalHomeClass).value();
            for (Method method : ejb.localHome.getMethods()) {
                if (method.getName().equals("create")) {
                    ejb.local = method.getReturnType();
                    break;
                }
            }
        }
    }

    void discoverTransactionAttributes(Class<?> ejbClass)
    {
        TransactionAttribute txAttr =
            Utils.getAnnotation(ejbClass, TransactionAttributeClass);
        if (txAttr != null) {
            EJBMethod methodDesc = new EJBMethod(ejb.getName(), 0, null);
            MethodTran methodTran = new MethodTran(methodDesc,
                convertTxAttr(txAttr.value()));
            ejb.getModule().addContainerTransaction(methodTran);
        }

        for (Method method : ejbClass.getMethods()) {
            discoverMethodTransactionAttribute(method, ejb);
        }

        for (Method method : ejbClass.getDeclaredMethods()) {
            if (Utils.isAnnotationPresent(method, PostConstructClass) ||
                Utils.isAnnotationPresent(method, PreDestroyClass)) {
                discoverMethodTxAttrForLifecycleCallback(method, ejb);
            }
        }
    }

    private static void discoverMethodTransactionAttribute(
        Method method, EJBModel ejb)
    {
        TransactionAttribute txAttr =
            Utils.getAnnotation(method, TransactionAttributeClass);
        if (txAttr != null) {
            addContainerTransaction(method, ejb, txAttr);
        }
    }

    /**
     * Only REQUIRED, REQUIRES_NEW and NOT_SUPPORTED are accepted on a lifecycle callback; any
     * other attribute throws.
     */
    private static void discoverMethodTxAttrForLifecycleCallback(
        Method method, EJBModel ejb)
    {
        TransactionAttribute txAttr =
            Utils.getAnnotation(method, TransactionAttributeClass);
        if (txAttr != null) {
            if(TransactionAttributeType.REQUIRED.equals(txAttr.value()) ||
                TransactionAttributeType.REQUIRES_NEW.equals(txAttr.value()) ||
                  TransactionAttributeType.NOT_SUPPORTED.equals(txAttr.value())){
                  addContainerTransaction(method, ejb, txAttr);
                }
            else {
                throw new IllegalArgumentException(
                        method+": A PostConstruct or PreDestroy method of a Singleton with container-managed transactions can only have transaction attribute REQUIRED, REQUIRES_NEW, or NOT_SUPPORTED");
            }
        }
    }


    /**
     * Builds the per-method descriptor and adds it to the module's container transactions with the
     * converted code.
     */
    private static void addContainerTransaction(
        Method method, EJBModel ejb, TransactionAttribute txAttr)
    {
        EJBMethod methodDesc = new EJBMethod(ejb.getName(), 0, method);
        MethodTran methodTran = new MethodTran(methodDesc,
            convertTxAttr(txAttr.value()));
        ejb.getModule().addContainerTransaction(methodTran);
    }

    // maps the annotation's transaction type to the descriptor's numeric code
    private static int convertTxAttr(TransactionAttributeType type)
    {
        // Example: REQUIRES_NEW returns 4; any value not listed, null included, falls through to
        // 3, the same code as REQUIRED.
        if (type == TransactionAttributeType.MANDATORY) {
            return 5;
        } else if (type == TransactionAttributeType.REQUIRED) {
            return 3;
        } else if (type == TransactionAttributeType.REQUIRES_NEW) {
            return 4;
        } else if (type == TransactionAttributeType.SUPPORTS) {
            return 2;
        } else if (type == TransactionAttributeType.NOT_SUPPORTED) {
            return 0;
        } else if (type == TransactionAttributeType.NEVER) {
            return 6;
        } else {
            return 3;
        }
    }

    /**
     * Collects class-level interceptors, then method-level ones, then scans interceptor and bean
     * classes for callbacks.
     */
    void discoverInterceptors(Class<?> ejbClass)
    {
        // excludeDefaultInterceptors is only ever set to true here.
        if (Utils.isAnnotationPresent(ejbClass,
            ExcludeDefaultInterceptorsClass)) {
            ejb.excludeDefaultInterceptors = true;
        }
        // Walks from the bean class up through each superclass, so the bean's own @Interceptors
        // are added before those of its ancestors.
        for (Class<?> c = ejbClass; c!=null; c=c.getSuperclass()) {
            if (Utils.isAnnotationPresent(c, InterceptorsClass)) {
                for (Class interceptorClass :
                    Utils.getAnnotation(c,InterceptorsClass).value()) {
                	ejb.addClassInterceptor(interceptorClass);
                }
            }
        }

        // Example: a method with both exclusion annotations and no @Interceptors gets exclusion 3
        // and one entry with a null interceptor class; a method with neither and no @Interceptors
        // adds nothing.
        for (Method method : ejbClass.getMethods()) {
            Class[] interceptorClasses = null;
            // bit 1: exclude default interceptors, bit 2: exclude class interceptors
            int exclusion = 0;
            if (Utils.isAnnotationPresent(method,ExcludeDefaultInterceptorsClass)) {
                exclusion |= 1;
            }
            if (Utils.isAnnotationPresent(method,ExcludeClassInterceptorsClass)) {
                exclusion |= 2;
            }
            if (Utils.isAnnotationPresent(method, InterceptorsClass)) {
                interceptorClasses =
                    Utils.getAnnotation(method, InterceptorsClass).value();
            }
            if (interceptorClasses == null ||
                interceptorClasses.length == 0) {
                if (exclusion != 0) {
                    ejb.addMethodInterceptor((Class)null, method, exclusion);
                }
            } else {
                // Every listed interceptor on the method carries the same exclusion value.
                for (Class interceptorClass : interceptorClasses) {
                	ejb.addMethodInterceptor(interceptorClass, method, exclusion);
                }
            }
        }

        // References of an interceptor class are scanned only when discoverCallbacks reports true
        // for it.
        for (Interceptor interceptor : ejb.getInterceptors()) {
            if (discoverCallbacks(interceptor)) {
                discoverEJBReferences(interceptor.getInterceptorClass());
                discoverServiceReferences(interceptor.getInterceptorClass());
                discoverResourceReferences(interceptor.getInterceptorClass());
            }
        }

        //discover AroundInvoke for beanclass
        Interceptor interceptor =
            new Interceptor(ejbClass, Interceptor.CLASS_LEVEL);
        // The bean class is added as its own class-level interceptor only when it has callbacks of
        // its own.
        if (discoverCallbacks(interceptor,ejb)) {
            ejb.addClassInterceptor(interceptor);
        }
    }

    void discoverTimeoutMethod(Class<?> ejbClass)
    {
        boolean isStateful =
            Utils.isAnnotationPresent(ejbClass, StatefulClass);
        boolean isTimedObject =
            TimedObject.class.isAssignableFrom(ejbClass);
        Method timeoutMethod = null;
        for (Method method : ejbClass.getDeclaredMethods()) {
            if (Utils.isAnnotationPresent(method, TimeoutClass)) {
                // Any @Timeout on a class annotated @Stateful throws before the signature is
                // checked.
                if (isStateful) {
                    throw new IllegalArgumentException(
                        ejbClass.getName() + ": "+
                        "A stateful session bean cannot have a timeout method.");
                }
                int modifiers = method.getModifiers();
                Class returnType = method.getReturnType();
                Class[] paramTypes = method.getParameterTypes();
                // Example: public void expire(javax.ejb.Timer t) passes; a static method, a
                // non-void return or a second parameter throws.
                if (!Modifier.isPublic(modifiers) ||
                Modifier.isStatic(modifiers) ||
                Modifier.isAbstract(modifiers) ||
                returnType != Void.TYPE ||
                paramTypes.length != 1 ||
                paramTypes[0] != javax.ejb.Timer.class) {
                    throw new IllegalArgumentException(
                        method.toString()+": "+
                        "The Timeout callback method must have the signature: " +
                        "public void " + method.getName() + "(javax.ejb.Timer)");
                }
                if (timeoutMethod != null) {
                    throw new IllegalArgumentException(
                        ejbClass.getName()+": "+
                        "A bean can have at most one timeout method.");
                }
                // A class implementing TimedObject may use @Timeout only on ejbTimeout.
                if (isTimedObject) {
                    if (!method.getName().equals("ejbTimeout")) {
                        throw new IllegalArgumentException(
                        method.toString()+": "+
                        "The Timeout annotation can only be used to specify " +
                        "the ejbTimeout method.");
                    }
                }
                timeoutMethod = method;
            }
        }
        // Always assigned, so a class with no timeout method sets the field to null.
        ejb.timeoutMethod = timeoutMethod;
    }

    void discoverSecurityRoles(Class<?> ejbClass)
    {
        DeclareRoles declareRoles =
            Utils.getAnnotation(ejbClass, DeclareRolesClass);
        if(declareRoles != null){
            // Each declared role name is passed to the module as is, duplicates included.
            for(String rolename: declareRoles.value()){
                ejb.getModule().addSecurityRole(rolename);;
            }
        }
    }

    void discoverMethodPermissions(Class<?> ejbClass)
    {
        // The class-level check uses a null method, so its permission entry covers the bean as a
        // whole.
        addMethodPermission(
            ejbClass, null,
            Utils.isAnnotationPresent(ejbClass, PermitAllClass),
            Utils.isAnnotationPresent(ejbClass, DenyAllClass),
            Utils.getAnnotation(ejbClass, RolesAllowedClass));
        // Each public method, inherited ones included, is checked on its own annotations.
        for (Method method : ejbClass.getMethods()) {
            addMethodPermission(
                ejbClass, method,
                Utils.isAnnotationPresent(method, PermitAllClass),
                Utils.isAnnotationPresent(method, DenyAllClass),
                Utils.getAnnotation(method, RolesAllowedClass));
        }
    }

    /**
     * No annotation means no entry. Any two of PermitAll, DenyAll and RolesAllowed together throw,
     * e.g. PermitAll with RolesAllowed. DenyAll goes to the exclude list, PermitAll to a
     * permission with null roles, RolesAllowed to a permission with its role names.
     */
    private void addMethodPermission(Class<?> ejbClass, Method method,
                   boolean permitAll, boolean denyAll, RolesAllowed rolesAllowed)
    {
        if (!permitAll && !denyAll && rolesAllowed == null) {
            return;
        } else if ((rolesAllowed != null && (permitAll || denyAll))
                       || (permitAll && denyAll)) {
            throw new IllegalArgumentException(
                ((method != null) ? method.toString() : ejbClass.getName())
                +": "+
                "The PermitAll, DenyAll and RolesAllowed annotations " +
                "cannot be annotated with combination.");
        }

        EJBMethod methodDesc = new EJBMethod(ejb.getName(), 0, method);

        if(denyAll){
            ejb.getModule().addExcludeList(methodDesc);
        } else if (permitAll){
            MethodPerm perm = new MethodPerm(methodDesc, null);
            ejb.getModule().addMethodPermission(perm);
        } else if(rolesAllowed != null){
            MethodPerm perm = new MethodPerm(methodDesc, rolesAllowed.value());
            ejb.getModule().addMethodPermission(perm);
        }
    }

    void discoverRunAsRole(Class<?> ejbClass){
        RunAs runAs = Utils.getAnnotation(ejbClass, RunAsClass);
        if(runAs != null){
            ejb.runAsRole = runAs.value();
        }
    }
}

/*
 * Scans a class and its superclasses for Java EE annotations and turns them into lifecycle
 * callbacks and environment entries. The static discoverCallbacks methods collect annotated
 * lifecycle and interceptor methods through getAllMethods, which merges the hierarchy and drops
 * overridden methods. The static discoverDependencies builds one processor bound to an EnvContext
 * and a module, then runs six discovery passes in a fixed order, each guarded so a failure is
 * logged and later passes still run. Each pass walks from the given class up to Object, reads
 * class-, field- and setter-level annotations, fills in missing names and types, and adds
 * reference objects to the shared EnvContext. Data source definitions are instead registered and
 * then bound according to the prefix of their name.
 */
package com.fensalor.deploy.runtime;

import static com.fensalor.deploy.runtime.Annotations.*;

import com.fensalor.logging.Logger;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.sql.DataSourceDefinition;
import javax.annotation.sql.DataSourceDefinitions;
import javax.ejb.EJB;
import javax.enterprise.inject.spi.DefinitionException;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.mail.Session;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceUnit;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceRef;

import org.omg.CORBA.ORB;

/**
 * Instances carry the shared EnvContext, the staticInjection flag and the module that every
 * discovery pass reads. discoverDependencies builds a new instance per call, so these settings do
 * not carry over from one scanned class to the next.
 */
@SuppressWarnings("rawtypes")
public class EnvAnnotationProcessor {
    /**
     * Shared by all instances. discoverDependencies logs each failed pass here as a warning with
     * only the exception message, while declareDataSource logs registration failures together with
     * the exception.
     */
    private static Logger log = Logger.getLogger("server.Annotation");

    /**
     * Resolves the message for the IllegalStateException that addServiceRef throws when no
     * WebServiceClient annotation is found; no other method reads it.
     */
    private StringManager sm = StringManager.getManager();

    /**
     * Interceptor-level form: with no bean, every callback is added with the bean-level flag false
     * and the EJB-specific check is skipped.
     */
    public static boolean discoverCallbacks(Interceptor interceptor) {
        return discoverCallbacks(interceptor, null);
    }

    /**
     * Registers each annotated method of the interceptor hierarchy under a fixed slot: 0
     * PostConstruct, 1 PreDestroy, 2 PostActivate, 3 PrePassivate, 4 AroundInvoke, 5
     * AroundTimeout. The six checks are independent, so a method carrying two of these annotations
     * is added under both slots.
     */
    public static boolean discoverCallbacks(Interceptor interceptor, EJBModel ejb) {
        Class<?> interceptorClass = interceptor.getInterceptorClass();
        // A non-null bean means the interceptor is declared at bean level; this flag is passed
        // unchanged to every addCallback call below.
        boolean isBeanLevel = ejb != null;

        // Ancestor methods come first in this list and overridden copies are already removed, so
        // callbacks are added from the top of the hierarchy downwards.
        List<Method> allMethods = getAllMethods(interceptorClass);
        for (Method method : allMethods) {
            if (Utils.isAnnotationPresent(method, PostConstructClass))
                interceptor.addCallback(0, method, isBeanLevel);
            if (Utils.isAnnotationPresent(method, PreDestroyClass))
                interceptor.addCallback(1, method, isBeanLevel);
            if (Utils.isAnnotationPresent(method, PostActivateClass))
                interceptor.addCallback(2, method, isBeanLevel);
            if (Utils.isAnnotationPresent(method, PrePassivateClass))
                interceptor.addCallback(3, method, isBeanLevel);
            if (Utils.isAnnotationPresent(method, AroundInvokeClass))
                interceptor.addCallback(4, method, isBeanLevel);
            if (Utils.isAnnotationPresent(method, AroundTimeoutClass))
                interceptor.addCallback(5, method, isBeanLevel);
        }

        // Runs only after every method has been added, so the check sees the complete callback
        // set.
        if (ejb != null)
            interceptor.checkEjbCallbacks(ejb);

        // Reports whether the interceptor holds any callback once the scan is done, not whether
        // this particular scan added one.
        return !interceptor.getCallbacks().isEmpty();
    }

    /**
     * Plain-target form: only PostConstruct (slot 0) and PreDestroy (slot 1) are looked for;
     * activation, passivation and around-invoke or around-timeout annotations are ignored here.
     */
    public static boolean discoverCallbacks(Class<?> targetClass, CallbackTarget target) {
        List<Method> allMethods = getAllMethods(targetClass);
        for (Method method : allMethods) {
            if (Utils.isAnnotationPresent(method, PostConstructClass))
                target.addCallback(0, method);
            if (Utils.isAnnotationPresent(method, PreDestroyClass))
                target.addCallback(1, method);
        }
        return !target.getCallbacks().isEmpty();
    }

    /*
     *  Include superclass methods 
     */
    private static List<Method> getAllMethods(Class<?> interceptorClass) {
        // Walks from the given class up through its superclasses; interfaces are not visited. Each
        // kept method is inserted at the front, so for a subclass C returning c1 then c2 and its
        // superclass S returning s1, the result is [s1, c2, c1]: ancestors precede descendants.
        List<Method> allMethods = Utils.newList();

        for (Class<?> c = interceptorClass; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();

            for (Method method : methods) {
                boolean alreadyDeclared = false;

                // Only non-private methods can be overridden, so only they are compared with what
                // subclasses already supplied; private methods are always kept, even when a
                // subclass declares one with the same signature.
                if (!Modifier.isPrivate(method.getModifiers())) {
                    for (Method m : allMethods) {
                        // A match means a subclass already supplied this signature, e.g. a
                        // subclass init() hides the superclass init(), so the superclass copy is
                        // dropped and its annotations are never seen.
                        if (isIdentical(m, method)) {
                            alreadyDeclared = true;
                            break;
                        }
                    }
                }

                if (!alreadyDeclared) {
                    allMethods.add(0, method);
                }
            }
        }
        return allMethods;
    }

    /**
     * Signature match by name and exact parameter type array only; the return type and declaring
     * class are ignored, so a covariant override still counts as identical.
     */
    private static boolean isIdentical(Method m1, Method m2) {
        if (!m1.getName().equals(m2.getName()))
            return false;

        return Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes());
    }

    /**
     * Builds a processor for one class and runs the passes in order: EJB, web service, resource,
     * persistence context, persistence unit, then data source definitions. A rejected annotation
     * throws out of its pass, skipping that pass's remaining members, but each pass has its own
     * catch of Throwable, so the warning is logged and the next pass still runs. Entries added
     * before the failure stay in the EnvContext.
     */
    public static void discoverDependencies(Class declaringClass, EnvContext envContext, boolean staticInjection,
            J2EEModule module) {
        EnvAnnotationProcessor processor = new EnvAnnotationProcessor(envContext);
        // Must be set before the passes run, because declareDataSource reads the module for
        // java:module names.
        processor.setModule(module);
        processor.setStaticInjection(staticInjection);

        try {
            processor.discoverEJBReferences(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }
        try {
            processor.discoverServiceReferences(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }

        try {
            processor.discoverResourceReferences(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }

        try {
            processor.discoverPersistenceContextReferences(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }

        try {
            processor.discoverPersistenceUnitReferences(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }
        
        try {
            processor.discoverDataSourcesDefinition(declaringClass);
        } catch (Throwable ex) {
            log.warning(ex.getMessage());
        }
    }
    
    /**
     * Walks the full hierarchy. Unlike the EJB and resource passes, both the single and the
     * grouped annotation are read on each class, so a class carrying both declares all of their
     * data sources.
     */
    private void discoverDataSourcesDefinition(Class declaringClass) {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            discoverClassLevelDataSourceDefinitionReferences(declaringClass, c);
            discoverClassLevelDataSourceDefinitionsReferences(declaringClass, c);
        }
    }
    
    /**
     * Declares each definition inside the grouped annotation in array order; an empty group
     * declares nothing.
     */
    private void discoverClassLevelDataSourceDefinitionsReferences(Class declaringClass, Class<?> currentClass) {
        if (Utils.isAnnotationPresent(currentClass, DataSourceDefinitionsClass)) {
            DataSourceDefinitions dsds = 
                    currentClass.getAnnotation(DataSourceDefinitionsClass);
            for (DataSourceDefinition dsd : dsds.value())
                declareDataSource(dsd);
        }
    }
    
    private void discoverClassLevelDataSourceDefinitionReferences(Class declaringClass, Class<?> currentClass) {
        if (Utils.isAnnotationPresent(currentClass, DataSourceDefinitionClass)) {
            DataSourceDefinition dsd = currentClass.getAnnotation(DataSourceDefinitionClass);
            declareDataSource(dsd);
        }
    }
    
    /**
     * Builds, registers and then binds one data source. The target is chosen by the first prefix
     * found: java:comp/env/ goes to the EnvContext under the short name, java:app/ and
     * java:module/ are bound in a context rooted at that namespace, and a name without java: goes
     * to the EnvContext unchanged. A java: name matching none of these, such as java:global/x, is
     * registered but bound nowhere here.
     */
    private void declareDataSource(DataSourceDefinition dsd) {
        DataSource ds = new DataSource();
        // initDataSource runs before the try, so an exception it raises is not logged here but
        // leaves the pass and reaches the catch in discoverDependencies.
        initDataSource(ds, dsd);
        ds.setDelayBind(true);
        try {
            // register sees the full declared name; the name is shortened only afterwards, and
            // only in the java:comp/env case.
            ds.register();
            String name = ds.getName();
            // The prefix is matched anywhere in the name but cut off by its length from the start;
            // for java:comp/env/jdbc/Orders the short name is jdbc/Orders.
            if (name.indexOf("java:comp/env/") != -1) {
                String shortName = name.substring("java:comp/env/".length());
                ds.setName(shortName);        
                envContext.addNamedObject(ds);
            } else if (name.indexOf("java:app/") != -1) {
                // For java:app/jdbc/Shared the remaining path jdbc/Shared is bound to the data
                // source's object through the current application's context provider.
                String jndi = name.substring("java:app/".length());
                AppContext appContext = J2EEApplication.getCurrentApplication().getAppContext();
                ContextProvider appCtxProv = appContext.getContextProvider();
                TransientContext apptctx = new TransientContext("java:app", appCtxProv, null);
                apptctx.bind(jndi,ds.getObject());
            } else if (name.indexOf("java:module/") != -1) {
                String jndi = name.substring("java:module/".length());
                // Uses the module set through setModule; if it was never set this line throws, and
                // the catch below logs it.
                ContextProvider appCtxProv = module.getModuleContext().getContextProvider();
                TransientContext apptctx = new TransientContext("java:module", appCtxProv, null);
                apptctx.bind(jndi, ds.getObject());            
            } else if (name.indexOf("java:") == -1) {
                envContext.addNamedObject(ds);
            }
        } catch (Exception e) {
            // Any registration or binding failure is logged with the data source name, which may
            // already be the shortened form, and discovery goes on with the next definition.
            log.error("Error in in initialization datasource " + ds.getName(), e);
        }
    }
    
    /**
     * Copies the annotation onto the data source. Strings are copied only when non-null and
     * numeric attributes only when not -1, which the code treats as unset, so the data source
     * keeps its own value for those.
     */
    private void initDataSource(DataSource ds, DataSourceDefinition dsd) {
        ds.setName(dsd.name());
        ds.setClassName(dsd.className());
        if(null!=dsd.databaseName()) 
            ds.setDatabaseName(dsd.databaseName());
        
        if(dsd.initialPoolSize() != -1)
            ds.setInitialPoolSize(dsd.initialPoolSize());
        
        if(dsd.loginTimeout() != -1)
            ds.setLoginTimeout(dsd.loginTimeout());
        
        if(dsd.maxIdleTime() != -1)
            ds.setMaxIdleTime(dsd.maxIdleTime());
        
        if(dsd.maxPoolSize() != -1)
            ds.setMaxPoolSize(dsd.maxPoolSize());
        
        if(dsd.maxStatements() != -1)
            ds.setMaxStatements(dsd.maxStatements());
        
        if(dsd.minPoolSize() != -1)
            ds.setMinPoolSize(dsd.minPoolSize());
        
        if(null!=dsd.password())
            ds.setPassword(dsd.password());
        
        if(dsd.portNumber() != -1)
            ds.setPortNumber(dsd.portNumber());
        
        if(null!=dsd.serverName())
            ds.setServerName(dsd.serverName());
        
        if(null!=dsd.url())
            ds.setUrl(dsd.url());
        
        if(null!=dsd.user())
            ds.setUser(dsd.user());
        
        // Each entry is split at its first '=': ssl=true gives name ssl and value true, while
        // a=b=c gives name a and value b=c.
        if(null!=dsd.properties()){
            for(String property : dsd.properties()){
                int index = property.indexOf('=');
                String name = property.substring(0,index);
                String value = property.substring(index+1);
                ds.addProperty(name, value);
            }
        }
        
        // Copied without a check, since a boolean attribute has no unset marker here.
        ds.setTransactional(dsd.transactional());
        
        // Maps the five java.sql.Connection isolation constants to their constant names, e.g.
        // Connection.TRANSACTION_SERIALIZABLE becomes the string TRANSACTION_SERIALIZABLE; -1 and
        // any value outside these five leave the level unset.
        int isolationLevel = dsd.isolationLevel();
        if(-1 != isolationLevel){
            switch(isolationLevel){
            case Connection.TRANSACTION_NONE:
                ds.setIsolationLevel("TRANSACTION_NONE");
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                ds.setIsolationLevel("TRANSACTION_READ_COMMITTED");
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                ds.setIsolationLevel("TRANSACTION_READ_UNCOMMITTED");
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                ds.setIsolationLevel("TRANSACTION_REPEATABLE_READ");
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                ds.setIsolationLevel("TRANSACTION_SERIALIZABLE");
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Convenience form with static injection off, so instance fields and instance setters may be
     * injection points.
     */
    public static void discoverDependencies(Class declaringClass, EnvContext envContext, J2EEModule module) {
        discoverDependencies(declaringClass, envContext, false, module);
    }

    /**
     * Receives every reference found by this processor; all add methods and the java:comp/env and
     * plain-name data source cases write into it.
     */
    private EnvContext envContext;

    /**
     * When true, each annotated field or setter must be static or the pass throws
     * IllegalArgumentException; this check runs before any other validation of that member.
     */
    private boolean staticInjection;

    /**
     * Only the context is required; setModule and setStaticInjection are optional and take effect
     * only if called before a discovery method.
     */
    public EnvAnnotationProcessor(EnvContext envContext) {
        this.envContext = envContext;
    }

    public void setStaticInjection(boolean b) {
        this.staticInjection = b;
    }

    @SuppressWarnings("unchecked")
    public void discoverEJBReferences(Class<?> declaringClass) {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            /*
             * Class level ejb reference
             */
            discoverClassLevelEJBReferences(declaringClass, c);

            /*
             * Field level ejb references.
             */
            for (Field field : c.getDeclaredFields()) {
                discoverFieldLevelEJBReferences(declaringClass, field);
            }

            /*
             * Method level ejb reference
             */
            for (Method method : c.getDeclaredMethods()) {
                discoverMethodLevelEJBReferences(declaringClass, method);
            }
        }
    }

    /*
     * <javax.ejb.EJB>
     */
    private void discoverClassLevelEJBReferences(Class<?> declaringClass, Class<?> currentClass) {
        EJB[] ejbs = null;
        // A single @EJB on the class wins: when it is present, a grouped @EJBs on the same class
        // is not read.
        if (Utils.isAnnotationPresent(currentClass, EJBClass))
            ejbs = new EJB[] { Utils.getAnnotation(currentClass, EJBClass) };
        else if (Utils.isAnnotationPresent(currentClass, EJBsClass))
            ejbs = Utils.getAnnotation(currentClass, EJBsClass).value();

        if (ejbs != null) {
            for (EJB ejb : ejbs) {
                String name = ejb.name();
                Class beanInterface = ejb.beanInterface();
                String beanName = ejb.beanName();
                String mappedName = ejb.mappedName();
                String lookup = ejb.lookup();

                // Class-level references have no member from which a name or type could be
                // derived, so both must be given; Object.class is the annotation default and
                // counts as missing.
                if (null == name || name.length() == 0) {
                    throw new IllegalArgumentException(
                            currentClass.getName() + ":" + "Missing name attribute for an EJB annotation.");
                }

                if (beanInterface == null || beanInterface == Object.class) {
                    throw new IllegalArgumentException(
                            currentClass.getName() + ":" + "Missing beanInterface attribute for an EJB annotation.");
                }

                // Null field and setter: the reference is declared for lookup only, with no
                // injection point.
                addEJBReference(declaringClass, name, beanInterface, beanName, mappedName, lookup, null, null);
            }
        } // end of if (ejbs != null)
    }

    @SuppressWarnings("unchecked")
    private void discoverFieldLevelEJBReferences(Class declaringClass, Field field) {
        EJB ejb = Utils.getAnnotation(field, EJBClass);
        if (ejb != null) {
            // Checked first, so a non-static field is rejected even when its attributes are valid;
            // the exception ends the EJB pass for the whole class.
            if (staticInjection && !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": The injected field must be static.");
            }

            String name = ejb.name();
            Class beanInterface = ejb.beanInterface();
            String beanName = ejb.beanName();
            String mappedName = ejb.mappedName();
            String lookup = ejb.lookup();

            // Default name is the field's declaring class plus the field name, e.g. field cart in
            // com.acme.Shop gives com.acme.Shop/cart; an inherited field uses its superclass name,
            // not declaringClass.
            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            // An explicit beanInterface must be exactly the field type; a supertype or subtype of
            // it is rejected.
            if (beanInterface == null || beanInterface == Object.class) {
                beanInterface = field.getType();
            } else if (beanInterface != field.getType()) {
                throw new IllegalArgumentException(field.toString() + ":" + "Incompatible bean interface type.");
            }

            addEJBReference(declaringClass, name, beanInterface, beanName, mappedName, lookup, field, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void discoverMethodLevelEJBReferences(Class<?> declaringClass, Method method) {
        EJB ejb = Utils.getAnnotation(method, EJBClass);
        if (ejb != null) {
            if (staticInjection && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be static.");
            }

            // The setter shape is enforced: name starting with set, exactly one parameter, void
            // return. That single parameter then plays the role of the field type.
            String methodName = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            if (!methodName.startsWith("set") || paramTypes.length != 1 || returnType != void.class) {
                throw new IllegalArgumentException(
                        method.toString() + ":" + "The injected method must be a setter method.");
            }

            String name = ejb.name();
            Class beanInterface = ejb.beanInterface();
            String beanName = ejb.beanName();
            String mappedName = ejb.mappedName();
            String lookup = ejb.lookup();

            if (name == null || name.length() == 0) {
                // setCart gives the suffix cart; the prefix is the class that declares the method,
                // not declaringClass.
                String fieldName = Utils.decapitalize(methodName.substring(3));
                name = method.getDeclaringClass().getName() + "/" + fieldName;
            }
            if (beanInterface == null || beanInterface == Object.class) {
                beanInterface = paramTypes[0];
            } else if (beanInterface != paramTypes[0]) {
                throw new IllegalArgumentException(method.toString() + ": " + "Incompatible bean interface type.");
            }

            addEJBReference(declaringClass, name, beanInterface, beanName, mappedName, lookup, null, method);
        }
    }

    @SuppressWarnings("unchecked")
    private void addEJBReference(Class<?> declaringClass, String name, Class beanInterface, String beanName,
            String mappedName, String lookup, Field field, Method setter) {
        // Each call creates a new EjbRef; nothing here merges it with an entry already stored
        // under the same name, that is left to addNamedObject.
        EjbRef ref = new EjbRef(name, beanInterface, beanName);
        // if lookup is not an empty string, then mappedName is ignored
        ref.setJndiName((lookup != null && !lookup.isEmpty()) ? lookup : mappedName);
        // declaringClass is the class being set up, while the field or setter may belong to one of
        // its superclasses.
        ref.addInjection(declaringClass, field, setter);
        envContext.addNamedObject(ref);
    }

    /*
     * <javax.xml.ws.WebServiceRef>
     */
    public void discoverServiceReferences(Class<?> declaringClass) {
        // Same hierarchy walk as discoverEJBReferences, applied to @WebServiceRef and
        // @WebServiceRefs.
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            /*
             * Class level service reference
             */
            discoverClassLevelServiceReferences(declaringClass, c);

            /*
             * Field level service references.
             */
            for (Field field : c.getDeclaredFields()) {
                discoverFieldLevelServiceReferences(declaringClass, field);
            }

            /*
             * Method level service reference
             */
            for (Method method : c.getDeclaredMethods()) {
                discoverMethodLevelServiceReferences(declaringClass, method);
            }
        }
    }

    private void discoverClassLevelServiceReferences(Class<?> declaringClass, Class<?> currentClass) {
        WebServiceRef[] webServiceRefs = null;
        // A single @WebServiceRef takes precedence over the grouped form on the same class.
        if (Utils.isAnnotationPresent(currentClass, WebServiceRefClass))
            webServiceRefs = new WebServiceRef[] { Utils.getAnnotation(currentClass, WebServiceRefClass) };
        else if (Utils.isAnnotationPresent(currentClass, WebServiceRefsClass))
            webServiceRefs = Utils.getAnnotation(currentClass, WebServiceRefsClass).value();

        if (webServiceRefs != null) {
            for (WebServiceRef serviceRef : webServiceRefs) {
                String name = serviceRef.name();
                Class<?> type = serviceRef.type();
                Class<?> value = serviceRef.value();
                String wsdlLocation = serviceRef.wsdlLocation();
                String mappedName = serviceRef.mappedName();

                // Both name and type are required at class level; Object.class is the default type
                // and counts as missing.
                if (null == name || name.length() == 0) {
                    throw new IllegalArgumentException(currentClass.getName() + ":"
                            + "Missing name attribute for a TYPE-level WebServiceRef annotation.");
                }

                if (type == null || type == Object.class) {
                    throw new IllegalArgumentException(currentClass.getName() + ":"
                            + "Missing type attribute for a TYPE-level WebServiceRef annotation.");
                }

                addServiceRef(declaringClass, name, type, value, wsdlLocation, mappedName, null, null);
            }
        } // end of if (webServiceRefs != null)
    }

    private void discoverFieldLevelServiceReferences(Class declaringClass, Field field) {
        WebServiceRef serviceRef = Utils.getAnnotation(field, WebServiceRefClass);
        if (serviceRef != null) {
            if (staticInjection && !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": The injected field must be static.");
            }

            String name = serviceRef.name();
            Class<?> type = serviceRef.type();
            Class<?> value = serviceRef.value();
            String wsdlLocation = serviceRef.wsdlLocation();
            String mappedName = serviceRef.mappedName();

            // Defaults mirror the EJB case: name from the field's declaring class and field name,
            // type from the field, and an explicit type must equal the field type exactly.
            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            if (type == null || type == Object.class) {
                type = field.getType();
            } else if (type != field.getType()) {
                throw new IllegalArgumentException(field.toString() + ":" + "Incompatible service type.");
            }

            addServiceRef(declaringClass, name, type, value, wsdlLocation, mappedName, field, null);
        }
    }

    private void discoverMethodLevelServiceReferences(Class<?> declaringClass, Method method) {
        WebServiceRef serviceRef = Utils.getAnnotation(method, WebServiceRefClass);
        if (serviceRef != null) {
            if (staticInjection && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be static.");
            }

            String methodName = method.getName();
            Class<?> returnType = method.getReturnType();
            Class<?>[] paramTypes = method.getParameterTypes();
            // Besides the setter shape, the length check rejects a method named just set, which
            // would leave no property name to derive.
            if (!methodName.startsWith("set") || methodName.length() < 4 || paramTypes.length != 1
                    || returnType != void.class) {
                throw new IllegalArgumentException(
                        method.toString() + ":" + "The injected method must be a setter method.");
            }

            String name = serviceRef.name();
            Class<?> type = serviceRef.type();
            Class<?> value = serviceRef.value();
            String wsdlLocation = serviceRef.wsdlLocation();
            String mappedName = serviceRef.mappedName();

            if (name == null || name.length() == 0) {
                String fieldName = Utils.decapitalize(methodName.substring(3));
                name = method.getDeclaringClass().getName() + "/" + fieldName;
            }
            if (type == null || type == Object.class) {
                type = paramTypes[0];
            } else if (type != paramTypes[0]) {
                throw new IllegalArgumentException(method.toString() + ": Incompatible service type.");
            }

            addServiceRef(declaringClass, name, type, value, wsdlLocation, mappedName, null, method);
        }
    }

    /**
     * Merges into any ServiceRef already stored under this name, so several injection points
     * sharing one name add their injections to a single reference. Each attribute is filled only
     * while still null, so the first annotation processed sets it and later ones cannot change it.
     */
    private void addServiceRef(Class<?> declaringClass, String name, Class<?> type, Class<?> value, String wsdlLocation,
            String mappedName, Field field, Method setter) {
        NamedObject obj = envContext.getNamedObject(name);
        // An entry of another kind under the same name is a conflict, and the whole pass stops
        // with this exception.
        if (obj != null && !(obj instanceof ServiceRef))
            throw new IllegalArgumentException(
                    "The external resource " + obj.getName() + " already exists but it is not a Service Reference");

        ServiceRef ref = (ServiceRef) obj;
        if (ref == null)
            ref = new ServiceRef(name, type.getName());

        // mappedName becomes the JNDI name only when non-empty and no earlier annotation already
        // set one.
        if (ref.getJndiName() == null && mappedName != null && mappedName.length() != 0)
            ref.setJndiName(mappedName);

        ref.addInjection(declaringClass, field, setter);

        // value names the generated service class; Object.class is its default and means it was
        // not given.
        if (Object.class != value && ref.getServiceInterface() == null)
            ref.setServiceInterface(value.getName());
        if (ref.getServiceRefType() == null && type != Object.class)
            ref.setServiceRefType(type.getName());
        // An empty wsdlLocation is skipped here so that the location from the WebServiceClient
        // annotation below can fill the field.
        if (ref.getWsdlFileName() == null && (wsdlLocation == null || wsdlLocation.length() != 0))
            ref.setWsdlFileName(wsdlLocation);

        WebServiceClient wsclientAnn;
        String classname = "";
        // The class whose @WebServiceClient supplies defaults is value when given, otherwise the
        // injected type; without that annotation the reference is rejected with
        // IllegalStateException.
        if (value != Object.class) {
            classname = value.getName();
            wsclientAnn = value.getAnnotation(WebServiceClient.class);
        } else {
            classname = type.getName();
            wsclientAnn = type.getAnnotation(WebServiceClient.class);
        }

        if (wsclientAnn == null)
            throw new java.lang.IllegalStateException(
                    sm.get("CLASS_WITHOUT_ANNOTATION", classname, WebServiceClient.class.getName()));

        if (ref.getWsdlFileName() == null)
            ref.setWsdlFileName(wsclientAnn.wsdlLocation());

        // A service QName is built only when both the target namespace and the name of the client
        // annotation are non-empty.
        if (ref.getServiceQName() == null) {
            String ns = wsclientAnn.targetNamespace();
            String lp = wsclientAnn.name();

            if (ns != null && ns.length() > 0 && lp != null && lp.length() > 0)
                ref.setServiceQName(new QName(ns, lp));
        }

        // Last fallback: with no value class recorded, the injected type itself becomes the
        // service interface.
        if (ref.getServiceInterface() == null && type != Object.class)
            ref.setServiceInterface(type.getName());

        // Added back even when the reference was fetched from the context above.
        envContext.addNamedObject(ref);
    }

    public void discoverResourceReferences(Class<?> declaringClass) {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            /*
             * Class level resource reference
             */
            discoverClassLevelResourceReferences(declaringClass, c);

            /*
             * Field level resource references.
             */
            for (Field field : c.getDeclaredFields()) {
                discoverFieldLevelResourceReferences(declaringClass, field);
            }

            /*
             * Method level resource reference
             */
            for (Method method : c.getDeclaredMethods()) {
                discoverMethodLevelResourceReferences(declaringClass, method);
            }
        }
    }

    private void discoverClassLevelResourceReferences(Class<?> declaringClass, Class<?> currentClass) {
        Resource[] resources = null;
        // A single @Resource takes precedence over @Resources on the same class.
        if (Utils.isAnnotationPresent(currentClass, ResourceClass))
            resources = new Resource[] { Utils.getAnnotation(currentClass, ResourceClass) };
        else if (Utils.isAnnotationPresent(currentClass, ResourcesClass))
            resources = Utils.getAnnotation(currentClass, ResourcesClass).value();

        if (resources != null) {
            for (Resource resource : resources) {
                String name = resource.name();
                Class type = resource.type();
                Resource.AuthenticationType authType = resource.authenticationType();
                boolean shareable = resource.shareable();
                String mappedName = resource.mappedName();
                String lookup = null;
                // lookup() may be absent from an older annotation API on the class path; then the
                // NoSuchMethodError is logged and lookup stays null, so only mappedName can set
                // the JNDI name.
                try
                {
                    lookup = resource.lookup();
                }
                catch (java.lang.NoSuchMethodError e)
                {
                    log.warning("if you want to use javax.annotation.Resource.lookup() before JAVA SE 7, you must use -Djava.endorsed.dirs");
                }

                // Class-level resources need an explicit name and type; Object.class is the
                // default type and counts as missing.
                if (null == name || name.length() == 0) {
                    throw new IllegalArgumentException(currentClass.getName() + ":"
                            + "Missing name attribute for a Resource annotation.");
                }

                if (type == null || type == Object.class) {
                    throw new IllegalArgumentException(currentClass.getName() + ":"
                            + "Missing type attribute for a Resource annotation.");
                }

                addResource(declaringClass, name, type, authType, shareable, mappedName, lookup, null, null);
            }
        } // end of if (resources != null)
    }

    @SuppressWarnings("unchecked")
    private void discoverFieldLevelResourceReferences(Class declaringClass, Field field) {
        Resource resource = Utils.getAnnotation(field, ResourceClass);
        if (resource != null) {
            if (staticInjection && !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": The injected field must be static.");
            }

            String name = resource.name();
            Class type = resource.type();
            Resource.AuthenticationType authType = resource.authenticationType();
            boolean shareable = resource.shareable();
            String mappedName = resource.mappedName();
            String lookup = null;
            try
            {
                lookup = resource.lookup();

            }
            catch (java.lang.NoSuchMethodError e)
            {
                log.warning("if you want to use javax.annotation.Resource.lookup() before JAVA SE 7, you must use -Djava.endorsed.dirs");
            }

            // Defaults: name from the field's declaring class plus field name, type from the field
            // itself.
            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();
            if (type == null || type == Object.class) {
                type = field.getType();
            } else if (isTypeCompatible(type, field.getType())) {
                throw new IllegalArgumentException(field.toString() + ":" + "Incompatible resource type.");
            }

            addResource(declaringClass, name, type, authType, shareable, mappedName, lookup, field, null);
        }
    }

    /**
     * Compares the boxed forms, so a primitive and its wrapper give false; any other difference,
     * including a subclass relation, gives true.
     */
    @SuppressWarnings("unchecked")
    private boolean isTypeCompatible(Class<?> typeA, Class<?> typeB) {
        return Utils.getWrapperClass(typeA) != Utils.getWrapperClass(typeB);
    }

    private void discoverMethodLevelResourceReferences(Class<?> declaringClass, Method method) {
        Resource resource = Utils.getAnnotation(method, ResourceClass);
        if (resource != null) {
            if (staticInjection && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be static.");
            }

            String methodName = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            // Same setter shape as the other passes; the parameter type replaces the field type
            // below.
            if (!methodName.startsWith("set") || paramTypes.length != 1 || returnType != void.class) {
                throw new IllegalArgumentException(
                        method.toString() + ":" + "The injected method must be a setter method.");
            }

            String name = resource.name();
            Class type = resource.type();
            Resource.AuthenticationType authType = resource.authenticationType();
            boolean shareable = resource.shareable();
            String mappedName = resource.mappedName();
            String lookup = null;
            try
            {
                lookup = resource.lookup();

            }
            catch (java.lang.NoSuchMethodError e)
            {
                log.warning("if you want to use javax.annotation.Resource.lookup() before JAVA SE 7, you must use -Djava.endorsed.dirs");
            }
            if (name == null || name.length() == 0) {
                String fieldName = Utils.decapitalize(methodName.substring(3));
                name = method.getDeclaringClass().getName() + "/" + fieldName;
            }
            if (type == null || type == Object.class) {
                type = paramTypes[0];
            } else if (isTypeCompatible(type, paramTypes[0])) {
                throw new IllegalArgumentException(method.toString() + ": " + "Incompatible resource type.");
            }

            // A setter for WebServiceContext is validated but registers no environment entry; the
            // field path has no such exception.
            if (type == WebServiceContext.class)
                return;

            addResource(declaringClass, name, type, authType, shareable, mappedName, lookup, null, method);
        }
    }

    /**
     * Picks the entry kind by exact type: simple values and String become an env entry, the listed
     * connection, session, URL and ORB types a resource reference, Queue and Topic a message
     * destination reference, a class carrying the managed bean annotation an EJB reference, and
     * anything else a resource environment reference. Exact comparison means a subclass of a
     * listed type falls through to later branches.
     */
    private void addResource(Class<?> declaringClass, String name, Class type, Resource.AuthenticationType authType,
            boolean shareable, String mappedName, String lookup, Field field, Method setter) {
        NamedObject ref;

        /*
         * It can be an <env-entry>.
         */
        if (type == byte.class || type == Byte.class || type == boolean.class || type == Boolean.class
                || type == char.class || type == Character.class || type == short.class || type == Short.class
                || type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == float.class || type == Float.class || type == double.class || type == Double.class
                || type == String.class) {
            // Primitives are stored under their wrapper name, e.g. int becomes java.lang.Integer,
            // so primitive and boxed injections share one type name.
            ref = new EnvEntry(name, Utils.getWrapperClass(type).getName(), null);

            /*
             * It can be a <resource-ref>.
             */
        } else if (type == javax.sql.DataSource.class || type == ConnectionFactory.class
                || type == QueueConnectionFactory.class || type == TopicConnectionFactory.class
                || type == Session.class || type == URL.class || type == javax.resource.cci.ConnectionFactory.class
                || type == ORB.class || type == org.omg.CORBA_2_3.ORB.class) {
            // Only CONTAINER maps to Container; every other authentication type is recorded as
            // Application.
            String auth = (authType == Resource.AuthenticationType.CONTAINER) ? "Container" : "Application";
            ref = new ResourceRef(name, type.getName(), auth, shareable);

            /*
             * It can be a <message-destination-ref>.
             */
        } else if (type == Queue.class || type == Topic.class) {
            ref = new MessageDestinationRef(name, type.getName());

            /*
             * it can also be a <ejb-ref>
             */
        } else if (Utils.isAnnotationPresent(type, ManagedBeanClass)) {
            // Created with an empty bean name, so only the class identifies the target.
            ref = new EjbRef(name, type, "");
        }

        /*
         * Anything else is treated as a <resource-env-ref>.
         */
        else {
            ref = new ResourceEnvRef(name, type.getName());
        }

        /*
         * if lookup is not an empty string, then mappedName is ignored
         */
        if (lookup != null && lookup.length() != 0)
        {
            ref.setJndiName(lookup);
        }
        else if (mappedName != null && mappedName.length() != 0)
        {
            ref.setJndiName(mappedName);
        }
        // With both lookup and mappedName empty no JNDI name is set; the injection is recorded
        // either way, with null field and setter for class-level resources.
        ref.addInjection(declaringClass, field, setter);

        envContext.addNamedObject(ref);
    }

    @SuppressWarnings("unchecked")
    public void discoverPersistenceContextReferences(Class<?> declaringClass) {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            /*
             * Class level persistence context reference
             */
            discoverClassLevelPersistenceContextReferences(declaringClass, c);

            /*
             * Field level persistence context references.
             */
            for (Field field : c.getDeclaredFields()) {
                discoverFieldLevelPersistenceContextReferences(declaringClass, field);
            }

            /*
             * Method level persistence context reference
             */
            for (Method method : c.getDeclaredMethods()) {
                discoverMethodLevelPersistenceContextReferences(declaringClass, method);
            }
        }
    } // discoverPersistenceContextReferences()

    private void discoverClassLevelPersistenceContextReferences(Class<?> declaringClass, Class<?> currentClass) {
        PersistenceContext[] contexts = null;
        // A single annotation takes precedence over the grouped form; only the name is required at
        // class level, while unitName and type are passed on as given.
        if (Utils.isAnnotationPresent(currentClass, PersistenceContextClass))
            contexts = new PersistenceContext[] { Utils.getAnnotation(currentClass, PersistenceContextClass) };
        else if (Utils.isAnnotationPresent(currentClass, PersistenceContextsClass))
            contexts = Utils.getAnnotation(currentClass, PersistenceContextsClass).value();

        if (contexts != null) {
            for (PersistenceContext context : contexts) {
                String name = context.name();
                String unitName = context.unitName();
                PersistenceContextType type = context.type();

                if (null == name || name.length() == 0) {
                    throw new IllegalArgumentException(currentClass.getName() + ": "
                            + "Missing name attribute for PersistenceContext annotation.");
                }

                addPersistenceContext(declaringClass, name, unitName, type, null, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void discoverFieldLevelPersistenceContextReferences(Class declaringClass, Field field) {
        PersistenceContext context = Utils.getAnnotation(field, PersistenceContextClass);
        if (context != null) {
            if (staticInjection && !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": The injected field must be static.");
            }

            // The field must be exactly EntityManager; unlike the other checks, a mismatch throws
            // DefinitionException rather than IllegalArgumentException.
            if (field.getType() != EntityManager.class) {
                throw new DefinitionException(field.toString() + ": Invalid persistence context type.");
            }

            String name = context.name();
            String unitName = context.unitName();
            PersistenceContextType type = context.type();

            // Default name follows the same declaring-class and field-name pattern as the other
            // references.
            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();

            addPersistenceContext(declaringClass, name, unitName, type, field, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void discoverMethodLevelPersistenceContextReferences(Class<?> declaringClass, Method method) {
        PersistenceContext context = Utils.getAnnotation(method, PersistenceContextClass);
        if (context != null) {
            if (staticInjection && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be static.");
            }

            String methodName = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            // Setter shape check; it runs before the type check, so a wrong shape reports the
            // setter error first.
            if (!methodName.startsWith("set") || paramTypes.length != 1 || returnType != void.class) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be a setter method.");
            }

            // The single setter parameter must be exactly EntityManager.
            if (paramTypes[0] != EntityManager.class) {
                throw new DefinitionException(method.toString() + ": Invalid persistence context type.");
            }

            String name = context.name();
            String unitName = context.unitName();
            PersistenceContextType type = context.type();

            if (name == null || name.length() == 0) {
                String fieldName = Utils.decapitalize(methodName.substring(3));
                name = method.getDeclaringClass().getName() + "/" + fieldName;
            }

            addPersistenceContext(declaringClass, name, unitName, type, null, method);
        }
    }

    @SuppressWarnings("unchecked")
    private void addPersistenceContext(Class<?> declaringClass, String name, String unitName,
            PersistenceContextType type, Field field, Method setter) {
        // The type name comes only from a field; setter and class-level references pass null.
        PersistenceContextRef ref = new PersistenceContextRef(name, (field != null) ? field.getType().getName() : null,
                unitName, type);

        ref.addInjection(declaringClass, field, setter);
        envContext.addNamedObject(ref);
    }

    public void discoverPersistenceUnitReferences(Class<?> declaringClass) {
        for (Class<?> c = declaringClass; c != null; c = c.getSuperclass()) {
            /*
             * Class level persistence unit reference
             */
            discoverClassLevelPersistenceUnitReferences(declaringClass, c);

            /*
             * Field level persistence unit references.
             */
            for (Field field : c.getDeclaredFields()) {
                discoverFieldLevelPersistenceUnitReferences(declaringClass, field);
            }

            /*
             * Method level persistence unit reference
             */
            for (Method method : c.getDeclaredMethods()) {
                discoverMethodLevelPersistenceUnitReferences(declaringClass, method);
            }
        }
    } // discoverPersistenceUnitReferences()

    private void discoverClassLevelPersistenceUnitReferences(Class<?> declaringClass, Class<?> currentClass) {
        PersistenceUnit[] units = null;
        // A single annotation takes precedence over the grouped form; only a non-empty name is
        // required at class level.
        if (Utils.isAnnotationPresent(currentClass, PersistenceUnitClass))
            units = new PersistenceUnit[] { Utils.getAnnotation(currentClass, PersistenceUnitClass) };
        else if (Utils.isAnnotationPresent(currentClass, PersistenceUnitsClass))
            units = Utils.getAnnotation(currentClass, PersistenceUnitsClass).value();

        if (units != null) {
            for (PersistenceUnit unit : units) {
                String name = unit.name();
                String unitName = unit.unitName();

                if (null == name || name.length() == 0) {
                    throw new IllegalArgumentException(currentClass.getName() + ": "
                            + "Missing name attribute for PersistenceContext annotation.");
                }

                addPersistenceUnit(declaringClass, name, unitName, null, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void discoverFieldLevelPersistenceUnitReferences(Class declaringClass, Field field) {
        PersistenceUnit unit = Utils.getAnnotation(field, PersistenceUnitClass);
        if (unit != null) {
            if (staticInjection && !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException(field.toString() + ": The injected field must be static.");
            }

            // Only a field typed exactly EntityManagerFactory is accepted; a mismatch throws
            // DefinitionException.
            if (field.getType() != EntityManagerFactory.class) {
                throw new DefinitionException(field.toString() + ": Invalid persistence unit type.");
            }

            String name = unit.name();
            String unitName = unit.unitName();

            if (name == null || name.length() == 0)
                name = field.getDeclaringClass().getName() + "/" + field.getName();

            addPersistenceUnit(declaringClass, name, unitName, field, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void discoverMethodLevelPersistenceUnitReferences(Class<?> declaringClass, Method method) {
        PersistenceUnit unit = Utils.getAnnotation(method, PersistenceUnitClass);
        if (unit != null) {
            if (staticInjection && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be static.");
            }

            String methodName = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            if (!methodName.startsWith("set") || paramTypes.length != 1 || returnType != void.class) {
                throw new IllegalArgumentException(method.toString() + ": The injected method must be a setter method.");
            }

            // The setter parameter must be exactly EntityManagerFactory.
            if (paramTypes[0] != EntityManagerFactory.class) {
                throw new DefinitionException(method.toString() + ": Invalid persistence unit type.");
            }

            String name = unit.name();
            String unitName = unit.unitName();

            if (name == null || name.length() == 0) {
                // setFactory gives the suffix factory, prefixed by the class declaring the method.
                String fieldName = Utils.decapitalize(methodName.substring(3));
                name = method.getDeclaringClass().getName() + "/" + fieldName;
            }

            addPersistenceUnit(declaringClass, name, unitName, null, method);
        }
    }

    @SuppressWarnings("unchecked")
    private void addPersistenceUnit(Class<?> declaringClass, String name, String unitName, Field field, Method setter) {
        // As for persistence contexts, only a field supplies the type name; setter and class-level
        // units pass null.
        PersistenceUnitRef ref = new PersistenceUnitRef(name, (field != null) ? field.getType().getName() : null,
                unitName);

        ref.addInjection(declaringClass, field, setter);
        envContext.addNamedObject(ref);
    }

    /**
     * Read only when a data source name carries the java:module/ prefix; it stays null unless
     * setModule is called.
     */
    private J2EEModule module;
    /**
     * Package-private; discoverDependencies calls it before any discovery pass runs.
     */
    void setModule(J2EEModule module) {
        this.module = module;
    }
}

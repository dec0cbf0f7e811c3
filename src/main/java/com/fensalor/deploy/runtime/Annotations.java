/*
 * Holds one Class constant for each Java EE annotation that deployment code looks for, covering
 * injection, security, data source, EJB component, interceptor and life-cycle annotations. Each
 * constant is filled once, when this class is initialized, by loading the annotation type by name
 * through loadClass rather than by a class literal. A type that cannot be found at run time
 * therefore leaves its constant null instead of failing class initialization. Code that reads
 * these constants must allow for null before using them, for example before passing one to
 * isAnnotationPresent.
 */
package com.fensalor.deploy.runtime;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.annotation.sql.DataSourceDefinition;
import javax.annotation.sql.DataSourceDefinitions;
import javax.ejb.ApplicationException;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Init;
import javax.ejb.Local;
import javax.ejb.LocalHome;
import javax.ejb.MessageDriven;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Remove;
import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.ExcludeDefaultInterceptors;
import javax.interceptor.Interceptors;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContexts;
import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;
import javax.xml.ws.WebServiceRef;
import javax.xml.ws.WebServiceRefs;

public final class Annotations {

    /**
     * Never instantiated; all members are static.
     */
    private Annotations() {
    }

    /**
     * Resolves a name with Class.forName, which uses this class's own loader and initializes the
     * class. Any Throwable becomes null, including LinkageError and NoClassDefFoundError as well
     * as ClassNotFoundException, so none can escape the static initializer and leave the whole
     * class unusable.
     */
    private static Class<?> loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (Throwable ex) {
	    return null;
	}
    }

    /**
     * The cast is unchecked because loadClass returns Class<?>. Only the name string, not the
     * compiler, keeps each constant's type argument matched to the class it loads, so a changed
     * name needs its type argument changed with it.
     */
    public static final Class<WebServiceRef> WebServiceRefClass =
	(Class<WebServiceRef>) loadClass("javax.xml.ws.WebServiceRef");

    /**
     * Plural forms such as Resources, EJBs and PersistenceUnits are containers that carry several
     * of the singular annotation on one element. A scan that looks only at the singular constant
     * would miss entries grouped inside the container.
     */
    public static final Class<WebServiceRefs> WebServiceRefsClass =
	(Class<WebServiceRefs>) loadClass("javax.xml.ws.WebServiceRefs");

    public static final Class<Resource> ResourceClass =
	(Class<Resource>) loadClass("javax.annotation.Resource");

    public static final Class<Resources> ResourcesClass =
	(Class<Resources>) loadClass("javax.annotation.Resources");

    /**
     * Security annotations from javax.annotation.security: role declaration, run-as identity and
     * method permissions.
     */
    public static final Class<RunAs> RunAsClass =
	(Class<RunAs>) loadClass("javax.annotation.security.RunAs");

    public static final Class<RolesAllowed> RolesAllowedClass =
	(Class<RolesAllowed>) loadClass("javax.annotation.security.RolesAllowed");

    public static final Class<PermitAll> PermitAllClass =
	(Class<PermitAll>) loadClass("javax.annotation.security.PermitAll");

    public static final Class<DenyAll> DenyAllClass =
	(Class<DenyAll>) loadClass("javax.annotation.security.DenyAll");

    public static final Class<DeclareRoles> DeclareRolesClass =
	(Class<DeclareRoles>) loadClass("javax.annotation.security.DeclareRoles");

    public static final Class<DataSourceDefinition> DataSourceDefinitionClass =
	(Class<DataSourceDefinition>) loadClass("javax.annotation.sql.DataSourceDefinition");

    public static final Class<DataSourceDefinitions> DataSourceDefinitionsClass =
	(Class<DataSourceDefinitions>) loadClass("javax.annotation.sql.DataSourceDefinitions");

    public static final Class<ManagedBean> ManagedBeanClass =
	(Class<ManagedBean>) loadClass("javax.annotation.ManagedBean");

    /**
     * The four EJB component-defining annotations; a class carries one of these to be treated as a
     * session or message-driven bean.
     */
    public static final Class<Stateless> StatelessClass =
	(Class<Stateless>) loadClass("javax.ejb.Stateless");

    public static final Class<Stateful> StatefulClass =
	(Class<Stateful>) loadClass("javax.ejb.Stateful");

    public static final Class<Singleton> SingletonClass =
	(Class<Singleton>) loadClass("javax.ejb.Singleton");

    public static final Class<MessageDriven> MessageDrivenClass =
	(Class<MessageDriven>) loadClass("javax.ejb.MessageDriven");

    /**
     * Init and Remove mark stateful-bean methods; Remote, Local and their Home forms name business
     * and home interfaces.
     */
    public static final Class<Init> InitClass =
	(Class<Init>) loadClass("javax.ejb.Init");

    public static final Class<Remove> RemoveClass =
	(Class<Remove>) loadClass("javax.ejb.Remove");

    public static final Class<Remote> RemoteClass =
	(Class<Remote>) loadClass("javax.ejb.Remote");

    public static final Class<Local> LocalClass =
	(Class<Local>) loadClass("javax.ejb.Local");

    public static final Class<RemoteHome> RemoteHomeClass =
	(Class<RemoteHome>) loadClass("javax.ejb.RemoteHome");

    public static final Class<LocalHome> LocalHomeClass =
	(Class<LocalHome>) loadClass("javax.ejb.LocalHome");

    public static final Class<TransactionManagement> TransactionManagementClass =
	(Class<TransactionManagement>) loadClass("javax.ejb.TransactionManagement");

    public static final Class<TransactionAttribute> TransactionAttributeClass =
	(Class<TransactionAttribute>) loadClass("javax.ejb.TransactionAttribute");

    /**
     * Interceptor binding and exclusion annotations come first. From PostConstruct on come the
     * life-cycle callback markers, including the stateful passivation pair and the timer Timeout
     * method.
     */
    public static final Class<Interceptors> InterceptorsClass =
	(Class<Interceptors>) loadClass("javax.interceptor.Interceptors");

    public static final Class<AroundInvoke> AroundInvokeClass =
	(Class<AroundInvoke>) loadClass("javax.interceptor.AroundInvoke");

    public static final Class<AroundTimeout> AroundTimeoutClass =
	(Class<AroundTimeout>) loadClass("javax.interceptor.AroundTimeout");

    public final static Class<ExcludeDefaultInterceptors> ExcludeDefaultInterceptorsClass =
	(Class<ExcludeDefaultInterceptors>) loadClass("javax.interceptor.ExcludeDefaultInterceptors");

    public final static Class<ExcludeClassInterceptors> ExcludeClassInterceptorsClass =
	(Class<ExcludeClassInterceptors>) loadClass("javax.interceptor.ExcludeClassInterceptors");

    public static final Class<PostConstruct> PostConstructClass =
	(Class<PostConstruct>) loadClass("javax.annotation.PostConstruct");

    public static final Class<PreDestroy> PreDestroyClass =
	(Class<PreDestroy>) loadClass("javax.annotation.PreDestroy");

    public static final Class<PostActivate> PostActivateClass =
	(Class<PostActivate>) loadClass("javax.ejb.PostActivate");

    public static final Class<PrePassivate> PrePassivateClass =
	(Class<PrePassivate>) loadClass("javax.ejb.PrePassivate");

    /**
     * Written with a fully-qualified type because javax.ejb.Timeout is not imported.
     */
    public static final Class<javax.ejb.Timeout> TimeoutClass =
	(Class<javax.ejb.Timeout>) loadClass("javax.ejb.Timeout");

    public static final Class<ApplicationException> ApplicationExceptionClass =
	(Class<ApplicationException>) loadClass("javax.ejb.ApplicationException");

    /**
     * Injection-target annotations for EJB, persistence context and persistence unit references,
     * each paired with its plural container.
     */
    public static final Class<EJB> EJBClass =
	(Class<EJB>) loadClass("javax.ejb.EJB");

    public static final Class<EJBs> EJBsClass =
	(Class<EJBs>) loadClass("javax.ejb.EJBs");

    public static final Class<PersistenceContext> PersistenceContextClass =
	(Class<PersistenceContext>) loadClass("javax.persistence.PersistenceContext");

    public static final Class<PersistenceContexts> PersistenceContextsClass =
	(Class<PersistenceContexts>) loadClass("javax.persistence.PersistenceContexts");

    public static final Class<PersistenceUnit> PersistenceUnitClass =
	(Class<PersistenceUnit>) loadClass("javax.persistence.PersistenceUnit");

    public static final Class<PersistenceUnits> PersistenceUnitsClass =
	(Class<PersistenceUnits>) loadClass("javax.persistence.PersistenceUnits");

}

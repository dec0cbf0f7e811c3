/*
 * Puts an access check in front of each MBeanServer method and then delegates to the same method
 * of the wrapped server, with the arguments and result unchanged. Each public method uses one of
 * six check kinds (create, delete, read, write, query, notification), except invoke, which calls
 * the checker directly. Every check passes the method name as a string, together with the object
 * name the check concerns. The private helpers call forClient() on each call, so the decision is
 * made per call from the caller's access control context and no state is kept between calls. An
 * exception from the checker propagates before the delegate is reached, so a refused call never
 * touches the wrapped server.
 */
package com.fensalor.jmx.adaptors.rmi;

import java.io.ObjectInputStream;
import java.security.AccessController;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;

/**
 * The MBean server a connector server is given: each call made for a connected client (one that
 * runs as the client's Subject) is first passed to the access checker, with the name of the
 * called method, and then handed on. The connector's own calls (class loaders for
 * unmarshalling, the listeners of its notification buffer) run without a Subject and are handed
 * on directly.
 */
@SuppressWarnings("deprecation")
public class MBeanServerForwarder implements MBeanServer {
    /**
     * The server each call is finally delegated to; its results and exceptions reach the caller
     * unchanged.
     */
    private final MBeanServer mbs;
    /**
     * Receives the method name and target of each client call; it is consulted only when a Subject
     * is present.
     */
    private final AccessChecker checker;

    /**
     * Neither argument is checked for null. A null checker fails only on the first client call,
     * and a null server fails on the first call of any kind.
     */
    public MBeanServerForwarder(MBeanServer mbs, AccessChecker checker) {
        this.mbs = mbs;
        this.checker = checker;
    }

    /**
     * Reads the Subject attached to the current thread's access control context;
     * Subject.getSubject returns null when there is none, and that is the only case in which
     * checks are skipped.
     */
    private static boolean forClient() {
        return Subject.getSubject(AccessController.getContext()) != null;
    }

    /**
     * Used for createMBean, registerMBean and instantiate. className is null when registerMBean
     * gets a null object, and name is null for instantiate, which registers nothing.
     */
    private void checkCreate(String method, String className, ObjectName name) {
        if (forClient())
            checker.checkCreate(method, className, name);
    }

    /**
     * Used only by unregisterMBean.
     */
    private void checkDelete(String method, ObjectName name) {
        if (forClient())
            checker.checkDelete(method, name);
    }

    /**
     * Also covers calls with no target MBean (getMBeanCount, getDefaultDomain, getDomains,
     * getClassLoaderRepository, and deserialize by class name), which pass a null name.
     */
    private void checkRead(String method, ObjectName name) {
        if (forClient())
            checker.checkRead(method, name);
    }

    /**
     * Covers setAttribute and setAttributes. The attribute names are not passed to the checker, so
     * it decides per MBean, not per attribute.
     */
    private void checkWrite(String method, ObjectName name) {
        if (forClient())
            checker.checkWrite(method, name);
    }

    /**
     * For queryMBeans and queryNames the name is the query pattern, possibly null. The QueryExp is
     * not passed, and the returned set is not filtered here.
     */
    private void checkQuery(String method, ObjectName name) {
        if (forClient())
            checker.checkQuery(method, name);
    }

    /**
     * listener is the listener's ObjectName when the listener is itself an MBean, and null for
     * NotificationListener objects, which have no name.
     */
    private void checkNotification(String method, ObjectName name, ObjectName listener) {
        if (forClient())
            checker.checkNotification(method, name, listener);
    }

    public ObjectInstance createMBean(String className, ObjectName name)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException {
        // All four createMBean overloads report the same method name and pass neither the loader
        // name nor the constructor arguments to the checker.
        checkCreate("createMBean", className, name);
        return mbs.createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        checkCreate("createMBean", className, name);
        return mbs.createMBean(className, name, loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException {
        checkCreate("createMBean", className, name);
        return mbs.createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
            Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        checkCreate("createMBean", className, name);
        return mbs.createMBean(className, name, loaderName, params, signature);
    }

    public ObjectInstance registerMBean(Object object, ObjectName name)
            throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        // The checker sees the runtime class name of the object being registered, or null for a
        // null object; in that case the wrapped server's own null handling applies after the
        // check.
        checkCreate("registerMBean", object == null ? null : object.getClass().getName(), name);
        return mbs.registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        checkDelete("unregisterMBean", name);
        mbs.unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        checkRead("getObjectInstance", name);
        return mbs.getObjectInstance(name);
    }

    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
        checkQuery("queryMBeans", name);
        return mbs.queryMBeans(name, query);
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        checkQuery("queryNames", name);
        return mbs.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        checkRead("isRegistered", name);
        return mbs.isRegistered(name);
    }

    public Integer getMBeanCount() {
        // The count concerns no single MBean, so the check gets a null name; the same holds for
        // getDefaultDomain and getDomains.
        checkRead("getMBeanCount", null);
        return mbs.getMBeanCount();
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        checkRead("getAttribute", name);
        return mbs.getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException {
        checkRead("getAttributes", name);
        return mbs.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        checkWrite("setAttribute", name);
        mbs.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException {
        checkWrite("setAttributes", name);
        return mbs.setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException {
        // Operations get their own check with the operation name, so the checker can tell
        // operations on one MBean apart. The parameters and signature are not passed.
        if (forClient())
            checker.checkInvoke("invoke", name, operationName);
        return mbs.invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() {
        checkRead("getDefaultDomain", null);
        return mbs.getDefaultDomain();
    }

    public String[] getDomains() {
        checkRead("getDomains", null);
        return mbs.getDomains();
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        // A NotificationListener object has no ObjectName, so null is passed as the listener.
        checkNotification("addNotificationListener", name, null);
        mbs.addNotificationListener(name, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        // Here the listener is an MBean, and its name is passed so the checker can judge both the
        // source and the listener.
        checkNotification("addNotificationListener", name, listener);
        mbs.addNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        // Removal is checked like addition, with the same rule for the listener argument.
        checkNotification("removeNotificationListener", name, listener);
        mbs.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException {
        checkNotification("removeNotificationListener", name, listener);
        mbs.removeNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        checkNotification("removeNotificationListener", name, null);
        mbs.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException {
        checkNotification("removeNotificationListener", name, null);
        mbs.removeNotificationListener(name, listener, filter, handback);
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        checkRead("getMBeanInfo", name);
        return mbs.getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        checkRead("isInstanceOf", name);
        return mbs.isInstanceOf(name, className);
    }

    public Object instantiate(String className) throws ReflectionException, MBeanException {
        // The checker gets the class name and a null object name. The loader name of the other
        // overloads is not passed either.
        checkCreate("instantiate", className, null);
        return mbs.instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName)
            throws ReflectionException, MBeanException, InstanceNotFoundException {
        checkCreate("instantiate", className, null);
        return mbs.instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params, String[] signature)
            throws ReflectionException, MBeanException {
        checkCreate("instantiate", className, null);
        return mbs.instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature)
            throws ReflectionException, MBeanException, InstanceNotFoundException {
        checkCreate("instantiate", className, null);
        return mbs.instantiate(className, loaderName, params, signature);
    }

    public ObjectInputStream deserialize(ObjectName name, byte[] data)
            throws InstanceNotFoundException, OperationsException {
        // Deserializing with an MBean's class loader counts as a read of that MBean.
        checkRead("deserialize", name);
        return mbs.deserialize(name, data);
    }

    public ObjectInputStream deserialize(String className, byte[] data)
            throws OperationsException, ReflectionException {
        // No MBean is named here, so the read check gets null.
        checkRead("deserialize", null);
        return mbs.deserialize(className, data);
    }

    public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data)
            throws InstanceNotFoundException, OperationsException, ReflectionException {
        // The class loader MBean named by loaderName is the target of the read check.
        checkRead("deserialize", loaderName);
        return mbs.deserialize(className, loaderName, data);
    }

    public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
        // Handing out an MBean's class loader counts as reading that MBean.
        checkRead("getClassLoaderFor", mbeanName);
        return mbs.getClassLoaderFor(mbeanName);
    }

    public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
        checkRead("getClassLoader", loaderName);
        return mbs.getClassLoader(loaderName);
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        // The repository spans all loaders, so the check has no target name.
        checkRead("getClassLoaderRepository", null);
        return mbs.getClassLoaderRepository();
    }
}

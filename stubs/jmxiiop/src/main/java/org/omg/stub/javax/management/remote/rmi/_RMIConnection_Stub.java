// Stand-in: the JDK's removed RMI-IIOP stub of javax.management.remote.rmi.RMIConnection (see RMIIIOPServerImpl).
package org.omg.stub.javax.management.remote.rmi;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.util.Set;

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
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.NotificationResult;
import javax.management.remote.rmi.RMIConnection;
import javax.rmi.CORBA.Stub;
import javax.security.auth.Subject;

/**
 * Unlike the JDK's generated stub, which marshals each method's arguments in code of its own,
 * every method here hands its call to the proxy from target(), whose handler marshals it by the
 * PresentationManager's class data for RMIConnection.
 */
@SuppressWarnings("rawtypes")
public class _RMIConnection_Stub extends Stub implements RMIConnection {
    private static final String[] _type_ids = {
        "RMI:javax.management.remote.rmi.RMIConnection:0000000000000000",
        "RMI:java.io.Closeable:0000000000000000"
    };

    /**
     * Transient, so a copy read back by Java serialization starts with null and builds its own
     * proxy on its first call.
     */
    private transient RMIConnection target;

    public String[] _ids() {
        return _type_ids.clone();
    }

    /**
     * Synchronized only so two first calls make one proxy; the lock is released before the remote
     * call itself, so calls on one stub can still run at the same time.
     */
    private synchronized RMIConnection target() throws IOException {
        if (target == null)
            target = StubSupport.target(this, RMIConnection.class);
        return target;
    }

    public String getConnectionId() throws IOException {
        return target().getConnectionId();
    }

    public void close() throws IOException {
        target().close();
    }

    public ObjectInstance createMBean(String className, ObjectName name, Subject delegationSubject)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, IOException {
        return target().createMBean(className, name, delegationSubject);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
            Subject delegationSubject)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
        return target().createMBean(className, name, loaderName, delegationSubject);
    }

    public ObjectInstance createMBean(String className, ObjectName name, MarshalledObject params,
            String[] signature, Subject delegationSubject)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, IOException {
        return target().createMBean(className, name, params, signature, delegationSubject);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
            MarshalledObject params, String[] signature, Subject delegationSubject)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
        return target().createMBean(className, name, loaderName, params, signature, delegationSubject);
    }

    public void unregisterMBean(ObjectName name, Subject delegationSubject)
            throws InstanceNotFoundException, MBeanRegistrationException, IOException {
        target().unregisterMBean(name, delegationSubject);
    }

    public ObjectInstance getObjectInstance(ObjectName name, Subject delegationSubject)
            throws InstanceNotFoundException, IOException {
        return target().getObjectInstance(name, delegationSubject);
    }

    public Set<ObjectInstance> queryMBeans(ObjectName name, MarshalledObject query, Subject delegationSubject)
            throws IOException {
        return target().queryMBeans(name, query, delegationSubject);
    }

    public Set<ObjectName> queryNames(ObjectName name, MarshalledObject query, Subject delegationSubject)
            throws IOException {
        return target().queryNames(name, query, delegationSubject);
    }

    public boolean isRegistered(ObjectName name, Subject delegationSubject) throws IOException {
        return target().isRegistered(name, delegationSubject);
    }

    public Integer getMBeanCount(Subject delegationSubject) throws IOException {
        return target().getMBeanCount(delegationSubject);
    }

    public Object getAttribute(ObjectName name, String attribute, Subject delegationSubject)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException,
            ReflectionException, IOException {
        return target().getAttribute(name, attribute, delegationSubject);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes, Subject delegationSubject)
            throws InstanceNotFoundException, ReflectionException, IOException {
        return target().getAttributes(name, attributes, delegationSubject);
    }

    public void setAttribute(ObjectName name, MarshalledObject attribute, Subject delegationSubject)
            throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException, IOException {
        target().setAttribute(name, attribute, delegationSubject);
    }

    public AttributeList setAttributes(ObjectName name, MarshalledObject attributes, Subject delegationSubject)
            throws InstanceNotFoundException, ReflectionException, IOException {
        return target().setAttributes(name, attributes, delegationSubject);
    }

    public Object invoke(ObjectName name, String operationName, MarshalledObject params,
            String[] signature, Subject delegationSubject)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        return target().invoke(name, operationName, params, signature, delegationSubject);
    }

    public String getDefaultDomain(Subject delegationSubject) throws IOException {
        return target().getDefaultDomain(delegationSubject);
    }

    public String[] getDomains(Subject delegationSubject) throws IOException {
        return target().getDomains(delegationSubject);
    }

    public MBeanInfo getMBeanInfo(ObjectName name, Subject delegationSubject)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        return target().getMBeanInfo(name, delegationSubject);
    }

    public boolean isInstanceOf(ObjectName name, String className, Subject delegationSubject)
            throws InstanceNotFoundException, IOException {
        return target().isInstanceOf(name, className, delegationSubject);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener, MarshalledObject filter,
            MarshalledObject handback, Subject delegationSubject)
            throws InstanceNotFoundException, IOException {
        target().addNotificationListener(name, listener, filter, handback, delegationSubject);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, Subject delegationSubject)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target().removeNotificationListener(name, listener, delegationSubject);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, MarshalledObject filter,
            MarshalledObject handback, Subject delegationSubject)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target().removeNotificationListener(name, listener, filter, handback, delegationSubject);
    }

    public Integer[] addNotificationListeners(ObjectName[] names, MarshalledObject[] filters,
            Subject[] delegationSubjects) throws InstanceNotFoundException, IOException {
        return target().addNotificationListeners(names, filters, delegationSubjects);
    }

    public void removeNotificationListeners(ObjectName name, Integer[] listenerIDs, Subject delegationSubject)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        target().removeNotificationListeners(name, listenerIDs, delegationSubject);
    }

    public NotificationResult fetchNotifications(long clientSequenceNumber, int maxNotifications,
            long timeout) throws IOException {
        return target().fetchNotifications(clientSequenceNumber, maxNotifications, timeout);
    }
}

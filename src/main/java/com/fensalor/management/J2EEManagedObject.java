package com.fensalor.management;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Base of the JSR-77 managed objects. Unless a subclass picks its own, the object name is
 * "j2ee:j2eeType=&lt;type&gt;,name=&lt;name&gt;" plus "&lt;parent type&gt;=&lt;parent name&gt;"
 * and the other keys of the parent's name (except OID), plus those added by
 * addObjectNameProperty. Registering the object calls init(), unregistering it calls destroy().
 */
public abstract class J2EEManagedObject extends NotificationBroadcasterSupport
        implements J2EEManagedObjectMBean, MBeanRegistration {

    /**
     * The JMX domain of every default object name and of every findNames query.
     */
    public static final String J2EE_DOMAIN = "j2ee";

    /**
     * The notification types sent by state manageable objects.
     */
    public static final String[] STATE_MANAGEABLE_EVENT_TYPES = {
        "j2ee.state.starting", "j2ee.state.running", "j2ee.state.stopping",
        "j2ee.state.stopped", "j2ee.state.failed",
    };

    /**
     * The sequence number of the last notification sent.
     */
    protected long sequenceNumber;

    private String j2eeType;
    private String name;
    private ObjectName parent;

    /**
     * Set in preRegister and cleared again if registration fails. While it is null,
     * findObjectNames returns nothing.
     */
    private MBeanServer server;
    /**
     * Non-null once a name has been chosen in preRegister. While it is null, objectName() builds
     * the default name.
     */
    private ObjectName objectName;

    /**
     * For subclasses that override getJ2eeType, getName and getParent.
     */
    protected J2EEManagedObject() {
    }

    protected J2EEManagedObject(String j2eeType, String name, ObjectName parent) {
        // Any argument may be null. A null type or name shows as <null> in the default name, and a
        // null parent adds no parent keys.
        this.j2eeType = j2eeType;
        this.name = name;
        this.parent = parent;
    }

    public String getJ2eeType() {
        return j2eeType;
    }

    public String getName() {
        return name;
    }

    public ObjectName getParent() {
        return parent;
    }

    /**
     * The MBean server this object was registered with, or null before registration.
     */
    public MBeanServer getMBeanServer() {
        return server;
    }

    /**
     * The name this object is registered under; before registration, the default name built
     * from its type, name and parent.
     */
    public ObjectName objectName() {
        // Once registered, the chosen name is returned even when it differs from the default one.
        if (objectName != null)
            return objectName;
        try {
            // Built anew on every call before registration, so it follows the current parent and
            // the added properties.
            return createObjectName();
        } catch (MalformedObjectNameException ex) {
            // An unparsable name surfaces as an unchecked exception, so getObjectName needs no
            // throws clause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public String getObjectName() {
        return objectName().toString();
    }

    /**
     * Lets subclasses add key properties to the default object name; returns the table.
     */
    @SuppressWarnings("rawtypes")
    public Hashtable addObjectNameProperty(Hashtable table) {
        // Adds nothing by default. Subclasses must change the table in place, because the returned
        // table is ignored.
        return table;
    }

    /**
     * Chooses the name to register under: the given name, or the default one when null.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // A name given by the caller wins, even when it is not in the JSR-77 form.
        return (name != null) ? name : createObjectName();
    }

    @SuppressWarnings("unchecked")
    private ObjectName createObjectName() throws MalformedObjectNameException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        ObjectName p = getParent();
        if (p != null) {
            // Inherits the parent's keys. For example, the parent
            // j2ee:j2eeType=J2EEServer,name=s1,J2EEDomain=j2ee gives this object J2EEDomain=j2ee
            // and J2EEServer=s1.
            for (Map.Entry<String, String> e : p.getKeyPropertyList().entrySet()) {
                String key = e.getKey();
                if (!key.equals("j2eeType") && !key.equals("name") && !key.equals("OID"))
                    table.put(key, e.getValue());
            }
            String ptype = p.getKeyProperty("j2eeType");
            String pname = p.getKeyProperty("name");
            // A parent that lacks either key adds no <type>=<name> pair.
            if (ptype != null && pname != null)
                table.put(ptype, pname);
        }
        // Runs after the parent keys are copied, so a subclass can replace an inherited key with
        // the same name.
        addObjectNameProperty(table);

        StringBuilder buf = new StringBuilder(J2EE_DOMAIN);
        buf.append(":j2eeType=").append(quote(getJ2eeType()));
        buf.append(",name=").append(quote(getName()));
        // TreeMap sorts the extra keys, so the same keys always give the same string, whatever the
        // Hashtable order.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(table).entrySet()) {
            String key = e.getKey();
            // j2eeType and name are always the first two keys, and any copies of them in the table
            // are dropped.
            if (!key.equals("j2eeType") && !key.equals("name"))
                buf.append(',').append(key).append('=').append(quote(e.getValue()));
        }
        return new ObjectName(buf.toString());
    }

    /**
     * A null value becomes "&lt;null&gt;"; a value with characters an ObjectName value cannot
     * hold is quoted unless it already is.
     */
    private static String quote(String value) {
        if (value == null)
            return "<null>";
        // A value already wrapped in quotes passes through unchanged. A lone '"' is not taken as
        // quoted.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            return value;
        for (int i = 0; i < value.length(); i++) {
            // These characters cannot appear unquoted in an ObjectName value. For example, a,b
            // becomes "a,b".
            if (",=:\"*?\n".indexOf(value.charAt(i)) >= 0)
                return ObjectName.quote(value);
        }
        return value;
    }

    /**
     * Returns the names in the given domain that match query ("key=value,..."); empty when this
     * object is not registered.
     */
    public ObjectName[] findObjectNames(String domain, String query) {
        // An unregistered object has no server to ask, so it finds nothing.
        if (server == null)
            return new ObjectName[0];
        // For example, query "j2eeType=J2EEServer" gives j2ee:j2eeType=J2EEServer,*. The ",*" lets
        // names with extra keys match. A null or empty query gives j2ee:*.
        String pattern = domain + ":" + ((query == null || query.length() == 0) ? "*" : query + ",*");
        try {
            // The order follows the server's set, which is unspecified.
            Set<ObjectName> names = server.queryNames(new ObjectName(pattern), null);
            return names.toArray(new ObjectName[names.size()]);
        } catch (MalformedObjectNameException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Like findObjectNames in the j2ee domain, as strings.
     */
    public String[] findNames(String query) {
        ObjectName[] names = findObjectNames(J2EE_DOMAIN, query);
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++)
            result[i] = names[i].toString();
        return result;
    }

    public void sendAttributeChangeNotification(String attributeName, String attributeType,
                                                Object oldValue, Object newValue) {
        // Pre-increment: the first notification carries sequence number 1.
        Notification n = new AttributeChangeNotification(this, ++sequenceNumber,
            System.currentTimeMillis(), attributeName + " changed",
            attributeName, attributeType, oldValue, newValue);
        sendNotification(n);
    }

    /**
     * Called when the object is registered, after its name is chosen.
     */
    protected void init() throws Exception {
    }

    /**
     * Called when the object is unregistered (or its registration failed after init).
     */
    protected void destroy() {
    }

    // MBeanRegistration

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        // Set before getObjectName and init so both can already use the server, for example
        // findNames inside init.
        this.server = server;
        try {
            objectName = getObjectName(server, name);
            init();
        } catch (Exception ex) {
            objectName = null;
            this.server = null;
            throw ex;
        }
        return objectName;
    }

    public void postRegister(Boolean registrationDone) {
        // Registration failed after init succeeded, so init is undone and the object reads as
        // unregistered again.
        if (!registrationDone.booleanValue()) {
            destroy();
            objectName = null;
            server = null;
        }
    }

    public void preDeregister() throws Exception {
        // Only destroy runs. server and objectName keep their values after deregistration.
        destroy();
    }

    public void postDeregister() {
    }
}

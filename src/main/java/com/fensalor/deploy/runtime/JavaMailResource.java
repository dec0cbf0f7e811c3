/*
 * Exposes a set of JavaMail properties as a server resource under a JNDI name. getReference turns
 * each property into a string address of a Reference whose factory is the nested Factory, and on
 * lookup Factory rebuilds the Properties from those addresses and opens a mail Session with them.
 * The Properties object passed in is held as given, so changes made through getMailProperties
 * before binding show up in the reference.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * A JavaMail session resource. Bound in JNDI it is stored as a reference holding the mail
 * properties, and a lookup gives a javax.mail.Session made from them.
 */
public class JavaMailResource extends J2EEResource implements Referenceable {
    private final String jndiName;
    private final Properties mailProperties;

    public JavaMailResource(String jndiName, Properties mailProperties) {
        super("JavaMailResource", jndiName, J2EEServer.OBJECT_NAME);
        this.jndiName = jndiName;
        // A null argument becomes an empty set, so getReference can still enumerate and a lookup
        // yields a session with no properties set.
        this.mailProperties = (mailProperties == null) ? new Properties() : mailProperties;
    }

    public String getJndiName() {
        return jndiName;
    }

    public Properties getMailProperties() {
        return mailProperties;
    }

    public Reference getReference() throws NamingException {
        Reference ref = new Reference(Session.class.getName(), Factory.class.getName(), null);
        // propertyNames also lists keys that come from the defaults of the Properties, so
        // inherited values are carried into the reference too.
        for (Enumeration<?> en = mailProperties.propertyNames(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            ref.add(new StringRefAddr(key, mailProperties.getProperty(key)));
        }
        return ref;
    }

    /**
     * Makes the mail session of a JavaMailResource reference.
     */
    public static class Factory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) {
            if (!(obj instanceof Reference))
                return null;
            Reference ref = (Reference)obj;
            // References for any other class are refused with null, which tells the naming manager
            // this factory made no object.
            if (!Session.class.getName().equals(ref.getClassName()))
                return null;
            Properties props = new Properties();
            for (Enumeration<RefAddr> en = ref.getAll(); en.hasMoreElements();) {
                RefAddr addr = en.nextElement();
                props.setProperty(addr.getType(), (String)addr.getContent());
            }
            // getInstance builds a new Session on each lookup rather than sharing one.
            return Session.getInstance(props);
        }
    }
}

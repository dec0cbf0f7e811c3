package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * An ejb-ref or ejb-local-ref. It is resolved through its ejb-link, or by the referenced
 * interface when no link is given, to the JNDI name under which the bean's view is bound.
 */
public class EjbRef extends NamedObject implements Resolveable {
    private boolean local;
    private String refType;
    private String home;
    private String remote;
    private String link;

    public EjbRef() {
    }

    /**
     * A reference declared by an annotation; an empty bean name means no link.
     */
    public EjbRef(String name, Class<?> beanInterface, String beanName) {
        // The interface name is used both as the type and as the remote name, so resolution
        // matches it against business and no-interface views.
        super(name, beanInterface.getName());
        this.remote = beanInterface.getName();
        // A null or empty bean name leaves link null, which getLink reports as resolution by
        // interface.
        if (beanName != null && beanName.length() > 0)
            this.link = beanName;
    }

    public boolean isLocal() {
        return local;
    }

    public String getEjbRefType() {
        return refType;
    }

    public String getHome() {
        return home;
    }

    public String getRemote() {
        return remote;
    }

    /**
     * The ejb-link; an empty string asks for resolution by interface, and null means nothing to
     * resolve because a JNDI name is already given (an empty one, as @EJB's default mappedName, is not).
     */
    public String getLink() {
        if (link != null && link.length() > 0)
            return link;
        return isResolved() ? null : "";
    }

    public boolean resolve(J2EEModule module, String ejbName) {
        // Only a module that holds beans can satisfy the reference.
        if (!(module instanceof EJBModelContainer))
            return false;
        for (EJBModel ejb : ((EJBModelContainer)module).getEjbList()) {
            // An empty name tries every bean, and the first one that lists the interface wins.
            if (ejbName.length() > 0 && !ejbName.equals(ejb.getName()))
                continue;
            // With a bean name, that bean's default view is accepted even when no interface
            // matches. Without a name, only an exact interface match counts.
            String jndi = findJndiName(ejb, ejbName.length() > 0);
            if (jndi != null) {
                setJndiName(jndi);
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the bean view this reference asks for; with byName a bean whose views do not
     * list the interface still answers with its default view.
     */
    private String findJndiName(EJBModel ejb, boolean byName) {
        // Home interfaces are checked first, so a reference naming a home binds to the remote or
        // local home view.
        if (home != null) {
            if (ejb.getHome() != null && ejb.getHome().getName().equals(home))
                return ejb.getJndiName();
            if (ejb.getLocalHome() != null && ejb.getLocalHome().getName().equals(home))
                return ejb.getLocalJndiName();
        }
        String intf = remote;
        if (intf != null) {
            if (contains(ejb.getBusinessRemote(), intf))
                return ejb.getBusinessRemoteJndiName();
            if (contains(ejb.getBusinessLocal(), intf))
                return ejb.getBusinessLocalJndiName();
            // The no-interface view matches when the bean class itself is the requested type.
            if (ejb.getEjbClass() != null && ejb.getEjbClass().getName().equals(intf) && ejb.isLocalBean())
                return ejb.getLocalBeanGlobalJndiName();
        }
        // Without an ejb-link, a bean that does not list the interface is not a match.
        if (!byName)
            return null;
        // Fallback order for a named bean: remote home (unless the reference is local), local
        // home, business local, business remote, then the no-interface view. The result is null
        // when the bean offers none of these.
        if (ejb.getHome() != null && !local)
            return ejb.getJndiName();
        if (ejb.getLocalHome() != null)
            return ejb.getLocalJndiName();
        if (ejb.getBusinessLocal() != null)
            return ejb.getBusinessLocalJndiName();
        if (ejb.getBusinessRemote() != null)
            return ejb.getBusinessRemoteJndiName();
        return ejb.isLocalBean() ? ejb.getLocalBeanGlobalJndiName() : null;
    }

    private static boolean contains(Class<?>[] classes, String name) {
        if (classes != null) {
            for (Class<?> c : classes) {
                if (c.getName().equals(name))
                    return true;
            }
        }
        return false;
    }

    @Override
    public Object getObject() {
        // An unresolved reference yields no object. Otherwise the Reference carries the JNDI name
        // as a "url" address for RefObjectFactory.
        if (!isResolved())
            return null;
        return new Reference(getType(), new StringRefAddr("url", getJndiName()),
                             RefObjectFactory.class.getName(), null);
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        String tag = in.takeStart();
        // The start tag decides which child element names are read for the home and the interface.
        local = tag.equals("ejb-local-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("ejb-ref-name");
        refType = in.peekLeaf("ejb-ref-type");
        home = in.peekLeaf(local ? "local-home" : "home");
        remote = in.peekLeaf(local ? "local" : "remote");
        link = in.peekLeaf("ejb-link");
        // The type is the home interface when one is given, else the business interface.
        type = (home != null) ? home : remote;
        readInjections(in);
        in.takeEnd(tag);
    }
}

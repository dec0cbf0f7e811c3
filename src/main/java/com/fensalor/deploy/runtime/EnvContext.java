package com.fensalor.deploy.runtime;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * The environment (java:comp/env or java:app/env) of a component: the named references it
 * declares, their injection targets and the naming context they are bound in.
 */
public class EnvContext {
    /** Config element of each kind of reference, and its name element. */
    private static final String[][] CONFIG_TAGS = {
        {"ejb-ref", "ejb-ref-name"},
        {"ejb-local-ref", "ejb-ref-name"},
        {"resource-ref", "res-ref-name"},
        {"resource-env-ref", "resource-env-ref-name"},
        {"message-destination-ref", "message-destination-ref-name"},
    };

    /**
     * Insertion order is kept, so binding and writeConfig follow declaration order; a name maps to
     * one entry.
     */
    private final Map<String, NamedObject> objects = new LinkedHashMap<String, NamedObject>();
    private ContextProvider prov;
    private J2EEModule owner;

    /**
     * A second object of the same name and kind is merged into the first (its JNDI name and
     * injection targets); one of another kind replaces it.
     */
    public synchronized void addNamedObject(NamedObject obj) {
        NamedObject old = objects.get(obj.getName());
        if (old == null || old.getClass() != obj.getClass()) {
            objects.put(obj.getName(), obj);
            // Only a newly stored entry without an owner gets this one; a merged entry keeps its
            // own.
            if (owner != null && obj.getOwner() == null)
                obj.setOwner(owner);
        } else if (old != obj) {
            old.override(obj);
        }
    }

    public synchronized NamedObject getNamedObject(String name) {
        return objects.get(name);
    }

    /**
     * The object of that name when it is of the given kind, otherwise null.
     */
    public synchronized <T extends NamedObject> T getNamedObject(String name, Class<T> kind) {
        NamedObject obj = objects.get(name);
        // isInstance is false for null, so a missing name also gives null.
        return kind.isInstance(obj) ? kind.cast(obj) : null;
    }

    public synchronized NamedObject[] getNamedObjects() {
        return objects.values().toArray(new NamedObject[objects.size()]);
    }

    /**
     * The resource reference mapped to the given global JNDI name.
     */
    public ResourceRef getResourceRef(String jndiName) {
        // Scans a snapshot in declaration order; the first resource reference with that JNDI name
        // wins.
        for (NamedObject obj : getNamedObjects()) {
            if (obj instanceof ResourceRef && jndiName.equals(obj.getJndiName()))
                return (ResourceRef)obj;
        }
        return null;
    }

    public synchronized ContextProvider getContextProvider() {
        // Created lazily, and again after removeBind has dropped the previous one.
        if (prov == null)
            prov = new LocalContextProvider();
        return prov;
    }

    /**
     * Binds every resolved entry in the component environment.
     */
    public void initBind() throws NamingException {
        bind(getNamedObjects(), "java:comp/env", false);
    }

    /**
     * Binds every resolved entry in the application environment.
     */
    public void initAppBind() throws NamingException {
        bind(getNamedObjects(), "java:app/env", false);
    }

    /**
     * Adds the entries of another environment to this one and binds them; with replace, names
     * already bound are bound again, otherwise they are left alone.
     */
    public void initBind(EnvContext other, String namespace, boolean replace) throws NamingException {
        // Snapshot of the other environment, so only its entries are bound here; where one was
        // merged into an existing entry, the other's own object is the one bound.
        NamedObject[] added = other.getNamedObjects();
        for (NamedObject obj : added)
            addNamedObject(obj);
        bind(added, namespace, replace);
    }

    private void bind(NamedObject[] list, String namespace, boolean replace) throws NamingException {
        TransientContext ctx = new TransientContext(namespace, getContextProvider(), null);
        // Names are relative to the namespace: "java:comp/env/jdbc/ds" bound in java:comp/env
        // becomes "jdbc/ds"; a name in any other java: namespace is skipped and a plain name is
        // bound as it is.
        String prefix = namespace + "/";
        for (NamedObject obj : list) {
            String name = obj.getName();
            if (name.startsWith(prefix))
                name = name.substring(prefix.length());
            else if (name.startsWith("java:"))
                continue;
            Object value = obj.getObject();
            // Unresolved entries yield null and are not bound.
            if (value == null)
                continue;
            if (replace) {
                ctx.rebind(name, value);
            } else {
                try {
                    // Without replace the first binding of a name stays.
                    ctx.bind(name, value);
                } catch (NameAlreadyBoundException ex) {
                    // keep the existing binding
                }
            }
        }
    }

    /**
     * Drops all bindings; the entries themselves are kept.
     */
    public synchronized void removeBind() throws NamingException {
        if (prov != null) {
            // Closing drops every binding made through this provider; the next getContextProvider
            // call starts empty.
            prov.close();
            prov = null;
        }
    }

    /**
     * Makes the module the owner of every entry and resolves their injection targets with the
     * loader; static targets are injected at once.
     */
    public void initializeInjections(J2EEModule module, ClassLoader loader)
        throws ClassNotFoundException {
        // Set before the loop so entries added later through addNamedObject also get this owner.
        owner = module;
        for (NamedObject obj : getNamedObjects()) {
            obj.setOwner(module);
            obj.initializeInjections(loader);
        }
    }

    /**
     * Injects the entries whose targets are the class of the object or one of its superclasses.
     * An env-entry without a value is not injected, so the field keeps its own default.
     */
    public void injectResources(Object target, Object context) throws Exception {
        for (NamedObject obj : getNamedObjects()) {
            if (obj instanceof EnvEntry && !obj.isResolved())
                continue;
            for (InjectionInfo injection : obj.getInjections()) {
                // Static targets are left out here; they are handled when injections are
                // initialized.
                if (!injection.isStatic() && isTargetOf(injection, target.getClass()))
                    injection.inject(target, obj, context);
            }
        }
    }

    private static boolean isTargetOf(InjectionInfo injection, Class<?> clazz) {
        // Matches by class name along the superclass chain only; interfaces are not checked.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(injection.getTargetClassName()))
                return true;
        }
        return false;
    }

    /**
     * Reads the JNDI names (and resource principals) of the references from a configuration.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        // Stops at the first element that is not a reference kind and leaves it for the caller.
        while (in.atStart()) {
            String tag = in.peekStart();
            String nameTag = null;
            for (String[] t : CONFIG_TAGS) {
                if (t[0].equals(tag))
                    nameTag = t[1];
            }
            if (nameTag == null)
                break;
            in.takeStart(tag);
            String name = in.takeLeaf(nameTag);
            NamedObject obj = getNamedObject(name);
            // The configuration may only map references the component already declares.
            if (obj == null)
                throw new ScanException("Undefined " + tag + ": " + name, in.getLocator());
            String jndiName = in.peekLeaf("jndi-name");
            if (jndiName != null)
                obj.setJndiName(jndiName);
            if (in.atStart("default-resource-principal")) {
                in.takeStart("default-resource-principal");
                String user = in.takeLeaf("name");
                String password = in.takeLeaf("password");
                in.takeEnd("default-resource-principal");
                // A principal is read for every kind so the reader moves past it, but only a
                // resource reference keeps it.
                if (obj instanceof ResourceRef)
                    ((ResourceRef)obj).setResourcePrincipal(new ResourcePrincipal(user, password));
            }
            in.takeEnd(tag);
        }
    }

    /**
     * Writes the JNDI names of the references that have one, as readConfig reads them.
     */
    public void writeConfig(XmlWriter out) throws IOException {
        for (NamedObject obj : getNamedObjects()) {
            String tag = null, nameTag = null;
            if (obj instanceof EjbRef) {
                tag = ((EjbRef)obj).isLocal() ? "ejb-local-ref" : "ejb-ref";
                nameTag = "ejb-ref-name";
            } else if (obj instanceof ResourceRef) {
                tag = "resource-ref";
                nameTag = "res-ref-name";
            } else if (obj instanceof ResourceEnvRef) {
                tag = "resource-env-ref";
                nameTag = "resource-env-ref-name";
            } else if (obj instanceof MessageDestinationRef) {
                tag = "message-destination-ref";
                nameTag = "message-destination-ref-name";
            }
            ResourcePrincipal principal = (obj instanceof ResourceRef)
                ? ((ResourceRef)obj).getResourcePrincipal() : null;
            // Env-entries and other kinds have no configuration tag; references with neither a
            // JNDI name nor a principal have nothing to write.
            if (tag == null || (obj.getJndiName() == null && principal == null))
                continue;
            out.writeStartTag(tag);
            out.writeTaggedText(nameTag, obj.getName());
            if (obj.getJndiName() != null)
                out.writeTaggedText("jndi-name", obj.getJndiName());
            if (principal != null) {
                out.writeStartTag("default-resource-principal");
                out.writeTaggedText("name", principal.getName());
                out.writeTaggedText("password", principal.getPassword());
                out.writeEndTag("default-resource-principal");
            }
            out.writeEndTag(tag);
        }
    }
}

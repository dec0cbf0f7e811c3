/*
 * Base class for named deployment entries that carry a type, an optional JNDI name and a list of
 * injection targets. Subclasses supply the value through getObject. getInjectedObject resolves a
 * Reference by looking up its "url" entry, and inject pushes the value into each target. Targets
 * come from XML through readInjections or from reflection through addInjection, with duplicates
 * dropped. initializeInjections must run with a class loader before injecting, and it fills static
 * targets at once.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;

public abstract class NamedObject implements Cloneable {
    /**
     * Shared starting value. The injections field is reassigned from Utils.addToList rather than
     * written into.
     */
    private static InjectionInfo[] EMPTY_INJECTIONS = new InjectionInfo[0];
                                                                
    protected J2EEModule owner;
    protected String name, type;
    protected String jndiName;
    protected InjectionInfo[] injections = EMPTY_INJECTIONS;
    private Logger logger = Logger.getLogger(NamedObject.class.getName());

    protected NamedObject() {
    }

    protected NamedObject(String name, String type) {
        this.name = name;
        this.type = type;
    }
    
    public J2EEModule getOwner() {
        return owner;
    }

    public void setOwner(J2EEModule owner) {
        this.owner = owner;
    }

    public String getType() {
        return type;
    }
    
    public String getName() {
        return name;
    }
    
    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * Only a non-null JNDI name from the other object replaces this one. Its injections are added
     * to this object's rather than replacing them, and duplicates are skipped.
     */
    public void override(NamedObject from) {
        if (from.jndiName != null)
            this.jndiName = from.jndiName;
        InjectionInfo[] injections = from.getInjections();
        if (injections != null) {
            for (InjectionInfo injection: injections)
                addInjection(injection);
        }
    }
    
    /**
     * See if this object is resolved.
     *
     * @return <code>true</code> if this object is locally resolved;
     *         <code>false</code> otherwise.
     */
    public boolean isResolved() {
        // An empty string counts as unresolved, the same as null.
        return getJndiName() != null && getJndiName().length() > 0;
    }
    
    public abstract Object getObject();
    
    public Object getInjectedObject(Object context) throws Exception {
        Object obj = getObject();
        if (obj instanceof Reference) {
        	// Expects the Reference to have a "url" address whose content is a String. That name
        	// is looked up in a new InitialContext to get the real object.
        	String url = (String) ((Reference)obj).get("url").getContent();
        	
        	Context nctx = new InitialContext();
        	obj = nctx.lookup(url);
        }
        return obj;
    }

    public void checkTypeMatch() throws DefinitionException {
    }

    public void addInjection(Class<?> declaringClass, Field field, Method setter) {
        if (field != null || setter != null)
            addInjection(new InjectionInfo(declaringClass, field, setter));
    }

    /**
     * A linear scan by equals makes adding the same target twice a no-op. The cost grows with the
     * number of injections.
     */
    public void addInjection(InjectionInfo injection) {
        for (InjectionInfo inj: injections) {
            if (inj.equals(injection))
                return;
        }
        injections = Utils.addToList(injections, injection);
    }
    
    public InjectionInfo[] getInjections() {
        return injections;
    }

    public void initializeInjections(ClassLoader loader) throws ClassNotFoundException {
        // Each injection is initialized against this object's type, and static ones are injected
        // at once, without a target instance.
        for (InjectionInfo injection: injections) {
            injection.initialize(loader, getType());
            injectStatic(injection);
        }
    }
    
    private void injectStatic(InjectionInfo injection) {
        if (injection.isStatic()) {
            try {
                // A null target is passed because a static member needs no instance. Failures are
                // only logged at debug level, so one bad static target does not stop the rest.
                injection.inject(null, this, null);
            } catch (Exception e) {
                logger.debug("static injection failed", e);
            }
        }
    }

    public void inject(Object target, Object context) throws Exception {
        for (InjectionInfo injection: injections)
            injection.inject(target, this, context);
    }
    
    /**
     * Reads zero or more injection-target elements, then chooses the JNDI name. lookup-name wins
     * over mapped-name, and when neither is present the current JNDI name is kept. For example,
     * mapped-name "a" with lookup-name "b" gives "b".
     */
    protected void readInjections(XmlReader in)
            throws IOException, ScanException {
        String lookupName, mappedName;
        
        mappedName = in.peekLeaf("mapped-name");
        
        while (in.atStart("injection-target")) {
            in.takeStart("injection-target");
            String targetClassName = in.takeLeaf("injection-target-class");
            String targetName = in.takeLeaf("injection-target-name");
            addInjection(new InjectionInfo(targetClassName, targetName));
            in.takeEnd("injection-target");
        }

        // lookup-name takes precedence over mapped-name
        lookupName = in.peekLeaf("lookup-name");
        if (lookupName != null) {
            setJndiName(lookupName);
        } else {
            if (mappedName != null) {
                setJndiName(mappedName);
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so owner and the strings are shared. Injection
            // entries are cloned one by one so the copy can change its injections without touching
            // the original's.
            NamedObject copy = (NamedObject)super.clone();
            copy.injections = new InjectionInfo[injections.length];
            for (int i = 0; i < injections.length; i++)
                copy.injections[i] = (InjectionInfo)injections[i].clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Unreachable in practice, because this class implements Cloneable.
            throw new InternalError();
        }
    }
}

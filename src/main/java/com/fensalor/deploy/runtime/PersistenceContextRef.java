/*
 * Describes a persistence-context reference from a deployment descriptor and produces the entity
 * manager it names. readXml fills the unit name, context type and properties from a
 * persistence-context-ref element. getObject hands out a JNDI Reference that InjectedObjectFactory
 * resolves, while getInjectedObject builds the manager directly. A transaction-scoped reference
 * gets a new container entity manager on every call. An extended reference is cached in the
 * stateful bean's context, so later calls with that context get the same manager back.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.StatefulContainer;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;

public class PersistenceContextRef extends NamedObject {
    private String                unitName;
    private PersistenceContextType contextType;
    /**
     * Stays null when the no-arg constructor is used, until readXml assigns a fresh map.
     */
    private Map<String, String>   properties;

    public PersistenceContextRef() {
    }

    public PersistenceContextRef(String name, String fieldType, String unitName,
                                 PersistenceContextType contextType) {
        super(name, fieldType);
        this.unitName = unitName;
        this.contextType = contextType;
        this.properties = new HashMap<String, String>();
    }

    @Override
    public String getType() {
        // The result is fixed whatever field type was declared, and checkTypeMatch compares the
        // declared type against it.
        return EntityManager.class.getName();
    }

    public String getUnitName() {
        return unitName;
    }

    public PersistenceContextType getContextType() {
        return contextType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void override(NamedObject from) {
        super.override(from);
        PersistenceContextRef ref = (PersistenceContextRef) from;
        // Merges rather than replaces, so an entry from the overriding ref wins for the same key.
        // A `from` that is not a PersistenceContextRef fails with ClassCastException.
        if (ref.properties != null)
            properties.putAll(ref.properties);
    }

    @Override
    public Object getObject() {
        // The only address carried is the reference name, and the factory location is null.
        return new Reference(
            EntityManager.class.getName(),
            new StringRefAddr("name", getName()),
            InjectedObjectFactory.class.getName(),
            null);
    }

    @Override
    public Object getInjectedObject(Object context) {
        // Any value other than EXTENDED takes the transaction path, including a null type left by
        // the no-arg constructor.
        if (contextType == PersistenceContextType.EXTENDED)
            return createExtendedEntityManager(context);
        return createEntityManager();
    }

    private Object createEntityManager() {
        // The unit name is passed to the owner's lookup unchanged, even when it is null because
        // the element was absent.
        EntityManagerFactoryImpl factory = owner.getEntityManagerFactory(unitName);
        if (factory == null)
            throw new PersistenceException("Persistence unit '" + unitName + "' not found.");
        return factory.createContainerEntityManager(contextType, properties);
    }

    private Object createExtendedEntityManager(Object context) {
        // Both checks give the same message: the caller must be an EJB Context, and its container
        // must be a StatefulContainer.
        if (!(context instanceof Context))
            throw new PersistenceException("The extended entity manager can " +
                                           "only be used by a stateful session bean.");
        Context ejbctx = (Context) context;
        if (!(ejbctx.getContainer() instanceof StatefulContainer))
            throw new PersistenceException("The extended entity manager can " +
                                           "only be used by a stateful session bean.");
        // The key is built per reference name, so two refs in one bean get separate managers. For
        // example, the name "em/orders" gives "EntityManager/em/orders".
        String key = "EntityManager/" + getName();
        Object manager = ejbctx.getContextData(key);
        // Only the first call for a given context creates a manager, and later calls return the
        // stored one.
        if (manager == null) {
            manager = createEntityManager();
            ejbctx.setContextData(key, manager);
        }
        return manager;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("persistence-context-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("persistence-context-ref-name");
        // The unit name is optional and stays null when absent.
        unitName = in.peekLeaf("persistence-unit-name");
        String s = in.peekLeaf("persistence-context-type");
        // The match ignores case, so "extended" also selects EXTENDED. An absent element or any
        // other text gives TRANSACTION.
        if (s != null && s.equalsIgnoreCase("Extended"))
            contextType = PersistenceContextType.EXTENDED;
        else
            contextType = PersistenceContextType.TRANSACTION;
        properties = new HashMap<String, String>();
        // If the same property name repeats, the last value read wins.
        while (in.atStart("persistence-property")) {
            in.takeStart("persistence-property");
            String name = in.takeLeaf("name");
            String value = in.takeLeaf("value");
            in.takeEnd("persistence-property");
            properties.put(name, value);
        }
        // Injection targets follow the properties, so they must be read here before the closing
        // tag.
        readInjections(in);
        in.takeEnd("persistence-context-ref");
    }

    @Override
    public void checkTypeMatch() throws DefinitionException {
        // When no field type was declared there is nothing to compare.
        if (type == null)
            return;
        if (!getType().equals(type))
            throw new DefinitionException("Persistence context inject field type mismatch");
    }
}

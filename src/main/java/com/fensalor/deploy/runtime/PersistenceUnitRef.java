/*
 * Describes a persistence-unit reference and yields the entity manager factory of the named unit.
 * readXml takes the reference name and the optional unit name from a persistence-unit-ref element.
 * getObject returns a JNDI Reference for InjectedObjectFactory. getInjectedObject looks the
 * factory up through the owner on each call and fails with PersistenceException when no unit
 * matches. checkTypeMatch accepts only a missing declared type or exactly EntityManagerFactory.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

public class PersistenceUnitRef extends NamedObject {
    private String unitName;

    public PersistenceUnitRef() {
    }

    public PersistenceUnitRef(String name, String fieldType, String unitName) {
        super(name, fieldType);
        this.unitName = unitName;
    }

    @Override
    public String getType() {
        return EntityManagerFactory.class.getName();
    }

    public String getUnitName() {
        return unitName;
    }

    @Override
    public Object getObject() {
        return new Reference(
            EntityManagerFactory.class.getName(),
            new StringRefAddr("name", getName()),
            InjectedObjectFactory.class.getName(),
            null);
    }

    @Override
    public Object getInjectedObject(Object context) {
        // The factory itself is returned, and no entity manager is created here.
        EntityManagerFactoryImpl factory = owner.getEntityManagerFactory(unitName);
        if (factory == null)
            throw new PersistenceException("Persistence unit '" + unitName + "' not found.");
        return factory;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("persistence-unit-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("persistence-unit-ref-name");
        // An absent unit name leaves unitName null, and the owner lookup receives it unchanged.
        unitName = in.peekLeaf("persistence-unit-name");
        readInjections(in);
        in.takeEnd("persistence-unit-ref");
    }

    @Override
    public void checkTypeMatch() throws DefinitionException {
        if (type == null)
            return;
        if (!getType().equals(type))
            throw new DefinitionException("Persistence unit inject field type mismatch");
    }
}

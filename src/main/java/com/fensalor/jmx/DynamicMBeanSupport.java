package com.fensalor.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * A utility class providing an easy way to implement an dynamic
 * MBean. This class implements the {@link #getAttribute
 * getAttribute}, {@link #setAttribute setAttribute}, {@link
 * #getAttributes getAttributes}, {@link #setAttributes
 * setAttributes}, {@link #invoke invoke}, and {@link #getMBeanInfo
 * getMBeanInfo} methods of the {@link DynamicMBean} interface.  These
 * methods process management attributes and operations exposed by
 * implementing classes using public get<em>Name</em> and
 * set<em>Name</em> methods. Note that DynamicMBeanSupport must always
 * be extended in order to be operational.
 *
 */

public abstract class DynamicMBeanSupport implements DynamicMBean {
    /**
     * Shared per concrete class through the descriptor cache, so every instance of one subclass
     * uses the same attribute and operation tables.
     */
    private MBeanDescriptor meta;

    /**
     * Introspects the runtime subclass, not this class, so the subclass must implement an
     * interface named after itself or an ancestor plus "MBean".
     */
    protected DynamicMBeanSupport() {
        try {
            meta = MBeanDescriptor.forClass(getClass());
        } catch (IntrospectionException e) {
            // A class that cannot be introspected cannot be constructed at all; the
            // IntrospectionException is kept as the cause.
            Error x = new InstantiationError("Failed to introspect MBean class "+
                                             getClass().getName());
            x.initCause(e);
            throw x;
        }
    }

    public Object getAttribute(String attribute)
	throws AttributeNotFoundException, MBeanException, ReflectionException {
        return meta.getAttribute(this, attribute);
    }

    public void setAttribute(Attribute attribute)
	throws AttributeNotFoundException, InvalidAttributeValueException,
	       MBeanException, ReflectionException {
        meta.setAttribute(this, attribute);
    }

    public AttributeList getAttributes(String[] attributes) {
        return meta.getAttributes(this, attributes);
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return meta.setAttributes(this, attributes);
    }

    public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException {
        return meta.invoke(this, actionName, params, signature);
    }

    public MBeanInfo getMBeanInfo() {
        return meta.getMBeanInfo(this);
    }

    /**
     * Extra attributes appended to the MBeanInfo; null means none. The MBeanInfo is built only
     * once per class, on the first request from any instance.
     */
    protected MBeanAttributeInfo[] getDynamicAttributeInfo() {
        return null;
    }

    protected MBeanOperationInfo[] getDynamicOperationInfo() {
        return null;
    }

    /**
     * Reached only when the MBean interface has no getter for the name; subclasses override this
     * to serve dynamic attributes.
     */
    protected Object getDynamicAttribute(String attribute)
	throws AttributeNotFoundException, MBeanException, ReflectionException {
        throw new AttributeNotFoundException(attribute+" not found");
    }

    /**
     * Reached only when the MBean interface has no setter for the name.
     */
    protected void setDynamicAttribute(Attribute attribute)
	throws AttributeNotFoundException, InvalidAttributeValueException,
	       MBeanException, ReflectionException {
        throw new AttributeNotFoundException(attribute+" not found");
    }
}

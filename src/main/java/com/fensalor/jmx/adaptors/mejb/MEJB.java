/*
 * Session bean for managing MBeans. ejbCreate takes the server's MBean server and looks up the RMI
 * client connector in JNDI. The query, attribute and invoke methods pass straight to the local
 * MBean server. Incoming attribute names have their first letter upper-cased on the way in;
 * operation names in invoke are passed unchanged. Notification listeners instead go through the
 * looked-up connector via ListenerRegistrationImpl, and ejbRemove closes that connector and drops
 * both references.
 */
package com.fensalor.jmx.adaptors.mejb;

import com.fensalor.jmx.adaptors.rmi.JNDINames;
import com.fensalor.server.Config;

import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MEJB implements SessionBean
{
	private MBeanServer  server;
	private JMXConnector connector;

    public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbCreate()
	{
		try {
			server = Config.getMBeanServer();
			Context nctx = new InitialContext();
			// A failed lookup becomes an EJBException, so the bean instance is not created without
			// its connector.
			connector = (JMXConnector)nctx.lookup(JNDINames.CONNECTOR_JNDI_NAME);
		} catch(NamingException ex) {
			throw new EJBException(ex);
		}
	}

	public void ejbRemove()
	{
		// Close errors are swallowed so both fields are still cleared.
		try {
			connector.close();
		} catch(Exception ex) {
		}
		server = null;
		connector = null;
	}

    public void ejbActivate()
	{
	}
 
	public void ejbPassivate()
	{
	}

	public String getDefaultDomain()
	{
		return server.getDefaultDomain();
	}

	public Integer getMBeanCount()
	{
		return server.getMBeanCount();
	}

	public boolean isRegistered(ObjectName name)
	{
		return server.isRegistered(name);
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
		throws IntrospectionException, InstanceNotFoundException, ReflectionException
	{
		return server.getMBeanInfo(name);
	}

	public Set queryNames(ObjectName name, QueryExp query)
	{
		return server.queryNames(name, query);
	}

	// Attribute names are capitalized before they are passed to the MBean server.
	public Object getAttribute(ObjectName name, String attribute) 
		throws MBeanException, AttributeNotFoundException,
		InstanceNotFoundException, ReflectionException
	{
		return server.getAttribute(name, capitalize(attribute));
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes)
		throws InstanceNotFoundException, ReflectionException
	{
		return server.getAttributes(name, capitalize(attributes));
	}

	public void setAttribute(ObjectName name, Attribute attribute)
		throws InstanceNotFoundException, AttributeNotFoundException,
		InvalidAttributeValueException, MBeanException, ReflectionException
	{
		server.setAttribute(name, capitalize(attribute));
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes)
		throws InstanceNotFoundException, ReflectionException
	{
		return server.setAttributes(name, capitalize(attributes));
	}

	public Object invoke(ObjectName name, String operationName, Object params[],
		String signature[]) 
		throws InstanceNotFoundException, MBeanException, ReflectionException
	{
		return server.invoke(name, operationName, params, signature);
	}

	// Manage notifications 
	public ListenerRegistration getListenerRegistry() {
		// Every registration shares this bean's connector, so closing any of them closes the
		// connector the bean and the other registrations use.
		return new ListenerRegistrationImpl(connector);
	}
	// Upper-cases the first letter of an attribute name.
	private static String capitalize(String name)
	{
		// Null and empty names are returned as they are, since there is no first character to
		// change.
		if (name==null || name.length()==0)
			return name;
		// For example "maxPoolSize" becomes "MaxPoolSize", while "State" is returned unchanged.
		if (Character.isUpperCase(name.charAt(0)))
			return name;
		else
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
	
	private static String[] capitalize(String[] attributes)
	{
		// Builds a new array, leaving the caller's array untouched.
		String[] ret = new String[attributes.length];
		for (int i=0; i<attributes.length; i++) {
			ret[i] = capitalize(attributes[i]);
		}
		return ret;
	}
	
	private static Attribute capitalize(Attribute attribute)
	{
		return new Attribute(capitalize(attribute.getName()), attribute.getValue());
	}
	
	private static AttributeList capitalize(AttributeList attributes)
	{
		// Copies into a new list instead of editing the caller's; the cast requires every element
		// to be an Attribute, and each value is kept as it is.
		AttributeList ret = new AttributeList(attributes.size());
		for (Iterator it = attributes.iterator(); it.hasNext(); ) {
			Attribute attribute = (Attribute) it.next();
			ret.add(capitalize(attribute));
		}
		return ret;
	}
	

}

package com.fensalor.cdi.jsf;

import com.fensalor.org.jboss.weld.el.AbstractWeldELResolver;
import com.fensalor.org.jboss.weld.manager.BeanManagerImpl;

import javax.el.ELContext;
import javax.el.ELException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Resolves the names of CDI beans in JSF expressions, with the bean manager of the module that
 * serves the request; registered through META-INF/services/faces-config.xml.
 */
public class WeldFacesELResolver extends AbstractWeldELResolver {

	@Override
	protected BeanManagerImpl getManager(ELContext context) {
		// Looked up on each call and not cached, because java:comp names the module of the current
		// thread. A missing binding becomes an ELException.
		try {
			return (BeanManagerImpl) new InitialContext().lookup("java:comp/BeanManager");
		} catch (NamingException e) {
			throw new ELException(e);
		}
	}
}

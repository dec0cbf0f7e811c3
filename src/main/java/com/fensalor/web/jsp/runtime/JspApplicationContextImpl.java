/*
 * Holds the EL setup for one application: the expression factory, the resolvers the application
 * adds, and the ELContext listeners. getELResolver builds the added resolvers into one
 * CompositeELResolver when it is first needed. They go after the implicit-object resolver and
 * before the map, bundle, list, array, bean and scoped-attribute resolvers. fireELContextEvent
 * passes one shared event to every listener.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.web.container.WebContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELContextEvent;
import javax.el.ELContextListener;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.el.ImplicitObjectELResolver;
import javax.servlet.jsp.el.ScopedAttributeELResolver;

import org.operamasks.el.eval.ExpressionFactoryImpl;

public class JspApplicationContextImpl implements JspApplicationContext {

	private WebContainer container;
	
	private List<ELResolver> elResolvers;
	
	private List<ELContextListener> listeners;

	/**
	 * Cached chain; null means it must be rebuilt, and volatile lets one thread see a chain that
	 * another thread built.
	 */
	private volatile CompositeELResolver compositeELResolver;
	
	private ExpressionFactory expressionFactory;
	
	public JspApplicationContextImpl(WebContainer container) {
		this.container = container;
		this.elResolvers = new CopyOnWriteArrayList<ELResolver>();
		this.listeners = new CopyOnWriteArrayList<ELContextListener>();

		expressionFactory = ExpressionFactoryImpl.getInstance();
	}
	
	public ExpressionFactory getExpressionFactory() {
		return expressionFactory;
	}

    public void setExpressionFactory(ExpressionFactory exprFactory) {
        this.expressionFactory = exprFactory;
    }

	
	public void addELResolver(ELResolver resolver) {
		// Resolvers can only be added before the container reports that a request has been made;
		// after that this throws IllegalStateException.
		if (container.isRequestMade()) {
			throw new IllegalStateException();
		}
	
		elResolvers.add(resolver);
		// Dropping the cache makes the next getELResolver call include the new resolver.
		compositeELResolver = null;
	}

	public void addELContextListener(ELContextListener listener) {
		listeners.add(listener);
	}
	
	ELResolver getELResolver() {
		CompositeELResolver resolver = compositeELResolver;
		// Threads racing here may each build a chain from the same list, and whichever stores its
		// chain last is kept.
		if (resolver == null) {
			resolver = new CompositeELResolver();
			resolver.add(new ImplicitObjectELResolver());
	
			for (ELResolver r : elResolvers) {
				resolver.add(r);				
			}

			resolver.add(new MapELResolver());
			resolver.add(new ResourceBundleELResolver());
			resolver.add(new ListELResolver());
			resolver.add(new ArrayELResolver());
			resolver.add(new BeanELResolver());
			resolver.add(new ScopedAttributeELResolver());
			
			compositeELResolver = resolver;
		}
		
		return resolver;
	}
	
	void fireELContextEvent(ELContext context) {
		if (!listeners.isEmpty()) {			
			ELContextEvent event = new ELContextEvent(context);
			for (ELContextListener l : listeners) {
				l.contextCreated(event);
			}
		}
	}	
}

/*
 * Adapts an EJB proxy object to the SessionObjectReference contract by reading the backing
 * Component out of a field on the proxy's class or one of its superclasses. Each operation looks
 * the component up again on every call rather than caching it. The constructor flag picks which
 * field name is searched. cleanup drops the held proxy reference.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.StatefulComponent;
import com.fensalor.ejb.container.StatefulContainer;
import com.fensalor.org.jboss.weld.ejb.api.SessionObjectReference;

import java.lang.reflect.Field;

public class SessionObjectReferenceImpl implements SessionObjectReference{

	private static final long serialVersionUID = -6146846573335443352L;
	
	private Object ejbRef;
	private boolean isLocalBeanOrWsBean;
	
	public SessionObjectReferenceImpl(Object ejbRef,boolean isLocalBeanOrWsBean) {
		this.ejbRef = ejbRef;
		this.isLocalBeanOrWsBean = isLocalBeanOrWsBean;
	}

	@Override
	public <S> S getBusinessObject(Class<S> businessInterfaceType) {
		Component component = findComponent(ejbRef);
		return component.getBusinessObject(businessInterfaceType);
	}

	@Override
	public boolean isRemoved() {
		Component component = findComponent(ejbRef);
		return component.isRemoved();
	}

	@Override
	public void remove() {
		Component component = findComponent(ejbRef);
		// Only stateful components are removed, through their own container; for any other
		// component, remove returns without doing anything.
		if(!(component instanceof StatefulComponent))return;
		((StatefulContainer)component.getContainer()).removeEJB((StatefulComponent)component);
	}

	public void cleanup() {
		ejbRef = null;
	}
	private Component findComponent(Object ejbRef){
		return doFindComponent(ejbRef, ejbRef.getClass());
	}
	// Walks the class hierarchy looking for the generated field that holds the EJB component
	private Component doFindComponent(Object ejbRef,Class<?> clazz){
		String fieldName = null;
		// Local-bean or web-service proxies keep the component in a differently named field than
		// other proxies.
		if(isLocalBeanOrWsBean){
			fieldName = "component__ejb3_1_localbean";
		}else{
			fieldName = "component";
		}
		Field declaredField = null;
		// A missing or unreadable field is ignored so the search can go on to the superclass.
		try {
			declaredField = clazz.getDeclaredField(fieldName);
		} catch (SecurityException ignore) {
		} catch (NoSuchFieldException ignore) {
		}
		Component component = null;
		// The type check ensures only a field that can hold a Component is read; setAccessible
		// lets a non-public field be read.
		if(declaredField != null && Component.class.isAssignableFrom(declaredField.getType())){
			declaredField.setAccessible(true);
			try {
				component = (Component) declaredField.get(ejbRef);
			} catch (IllegalArgumentException ignore) {
			} catch (IllegalAccessException ignore) {
			}
		}
		// The search recurses up the hierarchy and stops at a class whose superclass is null, such
		// as Object.
		if(component == null){
			Class<?> superclass = clazz.getSuperclass();
			if(superclass != null){
				component = doFindComponent(ejbRef, superclass);
			}
		}
		// This is reached when this class and all its superclasses yield no component. The throw
		// from the topmost class then propagates through every recursive caller.
		if(component == null){
			throw new IllegalStateException("Can not find SessionObjectReference for ejb object");
		}
		return component;
	}
}

/*
 * Wraps one EJBModel and answers Weld's questions about it by reading the model: bean class, name,
 * business views, remove methods and bean kind. The kind checks combine instanceof tests on
 * SessionBeanModel and ManagedBeanModel with the model's own flags, so a model that is neither
 * reports false for stateless, singleton and stateful. Business interface lists are built fresh on
 * each call from the model's arrays. After cleanup the model is null, so cleanup must be the last
 * call made.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.ManagedBeanModel;
import com.fensalor.deploy.runtime.RemoveMethod;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.org.jboss.weld.ejb.spi.BusinessInterfaceDescriptor;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes one EJB of a module to Weld. A managed bean is given to Weld as a stateful bean, the
 * way its container runs it; a no-interface view is listed as a local business interface.
 */
public class EjbDescriptorImpl<T> implements EjbDescriptor<T> {
	private EJBModel model;

	public EjbDescriptorImpl(EJBModel model) {
		this.model = model;
	}

	public EJBModel getEJBModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getBeanClass() {
		return (Class<T>) model.getEjbClass();
	}

	@Override
	public Collection<BusinessInterfaceDescriptor<?>> getLocalBusinessInterfaces() {
		// toDescriptors returns a new mutable list, which is why the no-interface view can be
		// appended here; a null interface array gives an empty list.
		List<BusinessInterfaceDescriptor<?>> list = toDescriptors(model.getBusinessLocal());
		if (model.isLocalBean()) {
			list.add(new BusinessInterfaceDescriptorImpl<Object>((Class<Object>) model.getEjbClass()));
		}
		return list;
	}

	@Override
	public Collection<BusinessInterfaceDescriptor<?>> getRemoteBusinessInterfaces() {
		return toDescriptors(model.getBusinessRemote());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<BusinessInterfaceDescriptor<?>> toDescriptors(Class<?>[] intfs) {
		List<BusinessInterfaceDescriptor<?>> list = new ArrayList<BusinessInterfaceDescriptor<?>>();
		if (intfs != null) {
			for (Class<?> intf : intfs) {
				list.add(new BusinessInterfaceDescriptorImpl(intf));
			}
		}
		return list;
	}

	@Override
	public String getEjbName() {
		return model.getName();
	}

	@Override
	public Collection<Method> getRemoveMethods() {
		List<Method> list = new ArrayList<Method>();
		// A managed bean counts as stateful but is not a SessionBeanModel, so it gets no remove
		// methods; for a stateful session bean each RemoveMethod may resolve to several Methods of
		// the bean class, and all of them are listed.
		if (isStateful() && model instanceof SessionBeanModel) {
			for (RemoveMethod rm : ((SessionBeanModel) model).getRemoveMethods()) {
				for (Method m : rm.getBeanMethod().getEjbMethods(model.getEjbClass())) {
					list.add(m);
				}
			}
		}
		return list;
	}

	@Override
	public boolean isStateless() {
		return model instanceof SessionBeanModel && ((SessionBeanModel) model).isStateless();
	}

	@Override
	public boolean isSingleton() {
		return model instanceof SessionBeanModel && ((SessionBeanModel) model).isSingleton();
	}

	@Override
	public boolean isStateful() {
		return model instanceof ManagedBeanModel
				|| (model instanceof SessionBeanModel && ((SessionBeanModel) model).isStateful());
	}

	@Override
	public boolean isMessageDriven() {
		return model.isMessageDriven();
	}

	@Override
	public boolean isPassivationCapable() {
		// Unlike isStateful, a managed bean is not reported as passivation capable; only stateful
		// session beans are.
		return model instanceof SessionBeanModel && ((SessionBeanModel) model).isStateful();
	}

	public void cleanup() {
		model = null;
	}
}

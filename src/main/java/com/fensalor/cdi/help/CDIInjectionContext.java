package com.fensalor.cdi.help;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.InjectionTarget;

/**
 * An instance made through a CDI injection target, with the creational context that holds its
 * dependents.
 */
public class CDIInjectionContext<T> {
	private InjectionTarget<T> injectionTarget;
	private CreationalContext<T> creationalContext;
	private T instance;

	@SuppressWarnings("unchecked")
	public CDIInjectionContext(InjectionTarget<T> injectionTarget, CreationalContext<?> creationalContext, T instance) {
		this.injectionTarget = injectionTarget;
		// Generic types are erased, so this cast never fails at runtime.
		this.creationalContext = (CreationalContext<T>) creationalContext;
		this.instance = instance;
	}

	public T getInstance() {
		return instance;
	}

	public void inject() {
		injectionTarget.inject(instance, creationalContext);
	}

	/**
	 * Releases the instance's dependents; with callPreDestroy the target's pre-destroy
	 * callbacks run first (callers that ran them themselves pass false).
	 */
	public void cleanup(boolean callPreDestroy) {
		// The steps run in this order: pre-destroy, then dispose, then release. The dependents
		// therefore outlive the instance's own callbacks.
		if (callPreDestroy) {
			injectionTarget.preDestroy(instance);
		}
		injectionTarget.dispose(instance);
		creationalContext.release();
	}
}

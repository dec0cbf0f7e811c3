/*
 * Tests CDIInjectionContext against a stub InjectionTarget and CreationalContext that append each
 * lifecycle call to calls. One test checks that the instance passed in is returned and that inject
 * receives the creational context given to the constructor. The other checks that cleanup disposes
 * and releases, and runs preDestroy first only when passed true.
 */
package com.fensalor.cdi.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.enterprise.inject.spi.InjectionTarget;

import org.junit.Test;

public class CDIInjectionContextTest {
	private final List<String> calls = new ArrayList<String>();

	private final InjectionTarget<Object> target = new InjectionTarget<Object>() {
		public Object produce(CreationalContext<Object> ctx) { return new Object(); }
		public void dispose(Object instance) { calls.add("dispose"); }
		public Set<InjectionPoint> getInjectionPoints() { return Collections.emptySet(); }
		// Records whether inject received the very cc object, so a substituted context would show
		// as "inject:false".
		public void inject(Object instance, CreationalContext<Object> ctx) { calls.add("inject:" + (ctx == cc)); }
		public void postConstruct(Object instance) { calls.add("postConstruct"); }
		public void preDestroy(Object instance) { calls.add("preDestroy"); }
	};

	/**
	 * target reads cc only when inject runs, so declaring cc after target still gives it the set
	 * value.
	 */
	private final CreationalContext<Object> cc = new CreationalContext<Object>() {
		public void push(Object incompleteInstance) { }
		public void release() { calls.add("release"); }
	};

	@Test
	public void injectUsesTheSameCreationalContext() {
		Object bean = new Object();
		CDIInjectionContext<Object> ctx = new CDIInjectionContext<Object>(target, cc, bean);
		assertSame(bean, ctx.getInstance());
		ctx.inject();
		assertEquals("[inject:true]", calls.toString());
	}

	@Test
	public void cleanupRunsPreDestroyOnlyWhenAsked() {
		new CDIInjectionContext<Object>(target, cc, new Object()).cleanup(false);
		assertEquals("[dispose, release]", calls.toString());
		// Clears the log so the second case is checked on its own.
		calls.clear();
		new CDIInjectionContext<Object>(target, cc, new Object()).cleanup(true);
		assertEquals("[preDestroy, dispose, release]", calls.toString());
	}
}

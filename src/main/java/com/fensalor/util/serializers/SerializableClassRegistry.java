package com.fensalor.util.serializers;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Classes registered in advance with the serializers that support it (kryo, fst); a registered
 * class is written as a short id instead of its name. A class must be registered before the
 * serializer that should know it is created.
 */
public class SerializableClassRegistry {
	/**
	 * A set, so registering a class twice has no effect. Order matters because Kryo gives each
	 * class the next id in turn; writer and reader need the same classes in the same order.
	 */
	private static final Set<Class<?>> registrations = new LinkedHashSet<Class<?>>();

	private SerializableClassRegistry() {
	}

	public static synchronized void registerClass(Class<?> clazz) {
		registrations.add(clazz);
	}

	/**
	 * A snapshot of the registered classes, in registration order.
	 */
	public static synchronized Set<Class<?>> getRegisteredClasses() {
		// A copy, so callers can iterate without holding the lock while other threads register.
		return Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(registrations));
	}
}

package com.fensalor.util.serializers.kryo;

import com.fensalor.kryo.com.esotericsoftware.kryo.Kryo;
import com.fensalor.util.serializers.SerializableClassRegistry;

/**
 * Builds the Kryo instances of a serializer; subclasses decide how they are kept and reused.
 */
public abstract class KryoFactory {

	/**
	 * A new Kryo that accepts unregistered classes, keeps shared and cyclic references, and
	 * knows the classes of SerializableClassRegistry.
	 */
	public Kryo createKryo() {
		Kryo kryo = new Kryo();
		// Unregistered classes are still written, by name, so registration only shortens the
		// output.
		kryo.setRegistrationRequired(false);
		// Keeps shared objects shared after reading, and lets cyclic graphs finish instead of
		// recursing without end.
		kryo.setReferences(true);
		// Registered in registry order, so every Kryo built here gives a class the same id.
		for (Class<?> clazz : SerializableClassRegistry.getRegisteredClasses()) {
			kryo.register(clazz);
		}
		return kryo;
	}
}

/*
 * Configures a Hessian SerializerFactory to allow non-serializable classes and to load classes
 * through the current thread's context class loader.
 */
package com.fensalor.util.serializers.hessian;

import com.fensalor.hessian.com.caucho.hessian.io.SerializerFactory;

public class Hessian2SerializerFactory extends SerializerFactory {
	public static SerializerFactory newFactory() {
		return new Hessian2SerializerFactory();
	}

	private Hessian2SerializerFactory() {
		this.setAllowNonSerializable(true);
	}
	
	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}

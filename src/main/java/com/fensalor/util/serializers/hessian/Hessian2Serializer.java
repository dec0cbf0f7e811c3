/*
 * Hands out Hessian 2 object streams over caller streams; each wrapper receives this serializer,
 * whose factory is created once per instance.
 */
package com.fensalor.util.serializers.hessian;

import com.fensalor.hessian.com.caucho.hessian.io.SerializerFactory;
import com.fensalor.util.serializers.ObjectInput;
import com.fensalor.util.serializers.ObjectOutput;
import com.fensalor.util.serializers.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Hessian2Serializer implements Serializer {
	/**
	 * Built with non-serializable support switched on and class loading through the calling
	 * thread's context class loader.
	 */
	final SerializerFactory factory = Hessian2SerializerFactory.newFactory();

	public ObjectOutput serialize(OutputStream os) throws IOException {
		return new Hessian2ObjectOutput(os, this);
	}

	public ObjectInput deserialize(InputStream is) throws IOException {
		return new Hessian2ObjectInput(is, this);
	}

	public String getSerializeProvider() {
		return com.fensalor.util.serializers.SerializerFactory.HESSIAN;
	}

	/**
	 * The answer is read from the factory, so it follows setAllowNonSerializable; with the factory
	 * built here it is true.
	 */
	public boolean isSupportNoneSerializable() {
		return factory.isAllowNonSerializable();
	}
	
	/**
	 * @return the factory
	 */
	public SerializerFactory getFactory() {
		return factory;
	}
}

/*
 * Creates Kryo object streams over caller streams; each wrapper receives this serializer, whose
 * factory keeps reusable Kryo instances.
 */
package com.fensalor.util.serializers.kryo;

import com.fensalor.util.serializers.ObjectInput;
import com.fensalor.util.serializers.ObjectOutput;
import com.fensalor.util.serializers.Serializer;
import com.fensalor.util.serializers.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KryoSerializer implements Serializer {
	/**
	 * The pool starts with one ready Kryo and keeps at most 500 returned ones; extra demand
	 * creates new instances.
	 */
	private final PooledKryoFactory factory = new PooledKryoFactory(1, 500);
	
	public ObjectOutput serialize(OutputStream os) throws IOException {
		return new KryoObjectOutput(os, this);
	}

	public ObjectInput deserialize(InputStream is) throws IOException {
		return new KryoObjectInput(is, this);
	}
	
	public String getSerializeProvider() {
		return SerializerFactory.KRYO;
	}
	
	/**
	 * Reports true: Kryo can write classes that do not implement Serializable.
	 */
	public boolean isSupportNoneSerializable() {
    	return true;
    }

	/**
	 * @return the factory
	 */
	public PooledKryoFactory getFactory() {
		return factory;
	}
}

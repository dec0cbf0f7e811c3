/*
 * Stateless plain Java serialization provider that wraps caller streams in JdkObjectOutput and
 * JdkObjectInput; SerializerFactory returns it both for "jdk" and as the default.
 */
package com.fensalor.util.serializers.jdk;

import com.fensalor.util.serializers.ObjectInput;
import com.fensalor.util.serializers.ObjectOutput;
import com.fensalor.util.serializers.Serializer;
import com.fensalor.util.serializers.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JdkSerializer implements Serializer {

	public ObjectOutput serialize(OutputStream os) throws IOException {
		return new JdkObjectOutput(os);
	}

	public ObjectInput deserialize(InputStream is) throws IOException {
		return new JdkObjectInput(is);
	}

	public String getSerializeProvider() {
		return SerializerFactory.JDK;
	}

	/**
	 * False because Java serialization only handles Serializable types.
	 */
	public boolean isSupportNoneSerializable() {
		return false;
	}
}

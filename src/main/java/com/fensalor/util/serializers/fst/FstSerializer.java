/*
 * Supplies FST-backed ObjectOutput and ObjectInput wrappers over caller streams, passing itself to
 * each. Each FstSerializer builds its own default FSTConfiguration and factory, so a new instance
 * repeats the class registration.
 */
package com.fensalor.util.serializers.fst;

import com.fensalor.fst.de.ruedigermoeller.serialization.FSTConfiguration;
import com.fensalor.util.serializers.ObjectInput;
import com.fensalor.util.serializers.ObjectOutput;
import com.fensalor.util.serializers.Serializer;
import com.fensalor.util.serializers.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FstSerializer implements Serializer {
	
	final FSTConfiguration configuration = FSTConfiguration.createDefaultConfiguration();
	
	/**
	 * Relies on configuration above being set first; field initializers run in textual order, so
	 * swapping these lines would pass null.
	 */
	final FstFactory factory = FstFactory.newFstFactory(configuration);

	public ObjectOutput serialize(OutputStream os) throws IOException {
		return new FstObjectOutput(os, this);
	}

	public ObjectInput deserialize(InputStream is) throws IOException {
		return new FstObjectInput(is, this);
	}
	
	public String getSerializeProvider() {
		return SerializerFactory.FST;
	}
	
	/**
	 * Reports that this provider does not handle non-Serializable objects.
	 */
	public boolean isSupportNoneSerializable() {
    	return false;
    }

	/**
	 * @return the factory
	 */
	public FstFactory getFactory() {
		return factory;
	}
}

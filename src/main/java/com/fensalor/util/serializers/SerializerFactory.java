/*
 * Maps a provider name to a new Serializer instance, so callers can choose JDK, Kryo, Hessian or
 * FST encoding by string.
 */
package com.fensalor.util.serializers;

import com.fensalor.util.serializers.fst.FstSerializer;
import com.fensalor.util.serializers.hessian.Hessian2Serializer;
import com.fensalor.util.serializers.jdk.JdkSerializer;
import com.fensalor.util.serializers.kryo.KryoSerializer;

public class SerializerFactory {
    public static final String JDK = "jdk";
    public static final String KRYO = "kryo";
    public static final String HESSIAN = "hessian";
    public static final String FST = "fst";
    
    /**
     * Matching ignores case, so "KRYO" and "kryo" both yield a KryoSerializer; each call builds a
     * fresh instance, and a null or unknown name returns null rather than throwing.
     */
    public static Serializer getSerializer(String serializerProvider) {
        if (JDK.equalsIgnoreCase(serializerProvider)) {
        	return getDefaultSerializer();
        } else if (KRYO.equalsIgnoreCase(serializerProvider)) {
        	return new KryoSerializer();
        } else if (HESSIAN.equalsIgnoreCase(serializerProvider)) {
        	return new Hessian2Serializer();
        } else if (FST.equalsIgnoreCase(serializerProvider)) {
        	return new FstSerializer();
        }
        
        return null;
    }
    
    /**
     * This is also what the "jdk" name returns.
     */
    public static Serializer getDefaultSerializer() {
    	return new JdkSerializer();
    }
}

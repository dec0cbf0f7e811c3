package com.fensalor.util.serializers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pluggable serialization provider. Each serialize or deserialize call wraps the given stream in a
 * new reader or writer; provider name matches a SerializerFactory constant.
 */
public interface Serializer {
    /**
     * Create serializer instance
     * @param os
     * @throws java.io.IOException
     */
    public ObjectOutput serialize(OutputStream os) throws IOException;
   
    /**
     * Create deserializer instance
     * @param is
     * @throws java.io.IOException
     */
    public ObjectInput deserialize(InputStream is) throws IOException;
    
    /**
     * get current serialize provider name
     */
    public String getSerializeProvider();
    
    /**
     * is support none serializable or not,for example Kryo can support none serializable 
     */
    public boolean isSupportNoneSerializable();
}

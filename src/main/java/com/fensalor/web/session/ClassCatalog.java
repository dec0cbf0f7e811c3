/*
 * Declares a two-way mapping between serialized class descriptors and byte IDs, with no
 * implementation here.
 */
package com.fensalor.web.session;

import java.io.IOException;
import java.io.ObjectStreamClass;

public interface ClassCatalog {    
    public byte[] getClassID(ObjectStreamClass cd)
	throws IOException, ClassNotFoundException;
    
    public ObjectStreamClass getClassFormat(byte[] classID)
	throws IOException, ClassNotFoundException;
}

/*
 * Adds whole-object writing to the primitive writes of DataOutput.
 */
package com.fensalor.util.serializers;

import java.io.IOException;

public interface ObjectOutput extends  DataOutput {

	/**
     * Write object
     * @throws java.io.IOException
     */
	public void writeObject(Object obj) throws IOException;

}

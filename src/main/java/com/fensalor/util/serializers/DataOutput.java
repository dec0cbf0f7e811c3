/*
 * Declares the primitive, string and byte-array writes that ObjectOutput builds on; every method
 * may throw IOException, and Serializer.serialize hands back an implementation of it over the
 * caller's OutputStream.
 */
package com.fensalor.util.serializers;

import java.io.IOException;

public interface DataOutput {
	
	public void writeBool(boolean v) throws IOException;

	public void writeByte(byte v) throws IOException;

	public void writeShort(short v) throws IOException;

	public void writeInt(int v) throws IOException;

	public void writeLong(long v) throws IOException;

	public void writeFloat(float v) throws IOException;

	public void writeDouble(double v) throws IOException;

	public void writeUTF(String v) throws IOException;
	
	public void writeChar(char v) throws IOException;
	
	public void writeBytes(byte[] b) throws IOException;
	
	/**
	 * Writes len bytes of b starting at index off.
	 */
	public void writeBytes(byte[] b, int off, int len) throws IOException;
	
	public void flush() throws IOException;
}

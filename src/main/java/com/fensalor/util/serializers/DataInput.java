package com.fensalor.util.serializers;

import java.io.IOException;

/**
 * Primitive read side of the serializer abstraction, reading what the matching DataOutput wrote,
 * in the same order.
 */
public interface DataInput {

	/**
	 * Reads must follow the writes call for call. A skipped or mismatched read shifts every value
	 * after it.
	 */
	public boolean readBool() throws IOException;

	public byte readByte() throws IOException;

	public short readShort() throws IOException;

	public int readInt() throws IOException;

	public long readLong() throws IOException;

	public float readFloat() throws IOException;

	public double readDouble() throws IOException;

	public String readUTF() throws IOException;

	public char readChar() throws IOException;

	/**
	 * Reads an array written by writeBytes (either form).
	 */
	public byte[] readBytes() throws IOException;
}

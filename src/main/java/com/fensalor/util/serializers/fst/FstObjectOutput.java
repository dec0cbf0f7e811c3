/*
 * Implements ObjectOutput over FST, writing each primitive with FST's fixed-width writer in call
 * order so FstObjectInput reads them back one to one. Byte arrays, slices included, go through
 * writeObject, which records their type and length itself.
 */
package com.fensalor.util.serializers.fst;

import com.fensalor.fst.de.ruedigermoeller.serialization.FSTObjectOutput;
import com.fensalor.util.serializers.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes through an FSTObjectOutput of the serializer's factory, using only FST's own (buffered)
 * write methods; flush must be called at the end. Byte arrays are written as objects.
 */
public class FstObjectOutput implements ObjectOutput {
	private final FSTObjectOutput output;

	public FstObjectOutput(OutputStream os, FstSerializer serializer) {
		this.output = serializer.getFactory().getObjectOutput(os);
	}

	public void writeBool(boolean v) throws IOException {
		// Writes 1 or 0, read back by FstObjectInput.readBool.
		output.writeFByte(v ? 1 : 0);
	}

	public void writeByte(byte v) throws IOException {
		output.writeFByte(v);
	}

	public void writeShort(short v) throws IOException {
		output.writeFShort(v);
	}

	public void writeInt(int v) throws IOException {
		output.writeFInt(v);
	}

	public void writeLong(long v) throws IOException {
		output.writeFLong(v);
	}

	public void writeFloat(float v) throws IOException {
		output.writeFFloat(v);
	}

	public void writeDouble(double v) throws IOException {
		output.writeFDouble(v);
	}

	public void writeUTF(String v) throws IOException {
		output.writeStringUTF(v);
	}

	public void writeChar(char v) throws IOException {
		output.writeFChar(v);
	}

	public void writeBytes(byte[] b) throws IOException {
		output.writeObject(b);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		// The slice is copied and written as a whole array, which the reader gets back as is; e.g.
		// off 2 and len 3 write elements 2 to 4. A range outside the array throws.
		output.writeObject(Arrays.copyOfRange(b, off, off + len));
	}

	public void writeObject(Object obj) throws IOException {
		output.writeObject(obj);
	}

	public void flush() throws IOException {
		// Without this the bytes may stay in FST's buffer and never reach the stream.
		output.flush();
	}
}

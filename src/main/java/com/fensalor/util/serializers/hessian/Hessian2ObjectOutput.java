package com.fensalor.util.serializers.hessian;

import com.fensalor.hessian.com.caucho.hessian.io.Hessian2Output;
import com.fensalor.util.serializers.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Hessian 2 with the serializer's factory; flush must be called at the end. Hessian has
 * no byte, short, char or float values: they are written as int or double (char as int).
 */
public class Hessian2ObjectOutput implements ObjectOutput {
	private final Hessian2Output output;

	public Hessian2ObjectOutput(OutputStream os, Hessian2Serializer serializer) {
		output = new Hessian2Output(os);
		// Set before the first write so that every object goes through the serializer's factory.
		output.setSerializerFactory(serializer.getFactory());
	}

	public void writeBool(boolean v) throws IOException {
		output.writeBoolean(v);
	}

	public void writeByte(byte v) throws IOException {
		// Widened to int; Hessian2ObjectInput.readByte casts it back.
		output.writeInt(v);
	}

	public void writeShort(short v) throws IOException {
		output.writeInt(v);
	}

	public void writeInt(int v) throws IOException {
		output.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		output.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		// Widening float to double is exact, so readFloat recovers the same value.
		output.writeDouble(v);
	}

	public void writeDouble(double v) throws IOException {
		output.writeDouble(v);
	}

	public void writeUTF(String v) throws IOException {
		output.writeString(v);
	}

	public void writeChar(char v) throws IOException {
		// Written as its code unit; for example, 'A' becomes 65.
		output.writeInt(v);
	}

	public void writeBytes(byte[] b) throws IOException {
		output.writeBytes(b);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		output.writeBytes(b, off, len);
	}

	public void writeObject(Object obj) throws IOException {
		output.writeObject(obj);
	}

	public void flush() throws IOException {
		// Hessian2Output buffers, so nothing may reach the stream without this call.
		output.flush();
	}
}

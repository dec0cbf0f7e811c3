/*
 * Implements ObjectInput over a Hessian2Input that uses the serializer's factory. It undoes the
 * widening done by Hessian2ObjectOutput: byte, short and char come back from ints, and float from
 * a double, by narrowing casts.
 */
package com.fensalor.util.serializers.hessian;

import com.fensalor.hessian.com.caucho.hessian.io.Hessian2Input;
import com.fensalor.util.serializers.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Reads what Hessian2ObjectOutput wrote, with the serializer's factory.
 */
public class Hessian2ObjectInput implements ObjectInput {
	private final Hessian2Input input;

	public Hessian2ObjectInput(InputStream is, Hessian2Serializer serializer) {
		input = new Hessian2Input(is);
		input.setSerializerFactory(serializer.getFactory());
	}

	public boolean readBool() throws IOException {
		return input.readBoolean();
	}

	public byte readByte() throws IOException {
		// Narrows the int the writer widened; e.g. byte -1 was written as int -1 and casts back to
		// -1.
		return (byte) input.readInt();
	}

	public short readShort() throws IOException {
		return (short) input.readInt();
	}

	public int readInt() throws IOException {
		return input.readInt();
	}

	public long readLong() throws IOException {
		return input.readLong();
	}

	public float readFloat() throws IOException {
		// The writer widened the float to double, so narrowing returns the same float.
		return (float) input.readDouble();
	}

	public double readDouble() throws IOException {
		return input.readDouble();
	}

	public String readUTF() throws IOException {
		return input.readString();
	}

	public char readChar() throws IOException {
		// char was written as its int code, e.g. 'A' as 65.
		return (char) input.readInt();
	}

	public byte[] readBytes() throws IOException {
		return input.readBytes();
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		return input.readObject();
	}

	@SuppressWarnings("unchecked")
	public <T> T readObject(Class<T> clazz) throws IOException, ClassNotFoundException {
		// Unlike the other readers, this one passes the class on to Hessian as the expected type
		// of the value.
		return (T) input.readObject(clazz);
	}

	public <T> T readObject(Class<T> clazz, Type t) throws IOException, ClassNotFoundException {
		// The generic type is ignored.
		return readObject(clazz);
	}
}

/*
 * Implements ObjectInput over FST. Primitives use FST's fixed-width readers in the order
 * FstObjectOutput wrote them, and objects, byte arrays included, come back through readObject,
 * from an input obtained from the serializer's factory.
 */
package com.fensalor.util.serializers.fst;

import com.fensalor.fst.de.ruedigermoeller.serialization.FSTObjectInput;
import com.fensalor.util.serializers.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Reads what FstObjectOutput wrote, through an FSTObjectInput of the serializer's factory.
 */
public class FstObjectInput implements ObjectInput {
	private final FSTObjectInput input;

	public FstObjectInput(InputStream is, FstSerializer serializer) {
		this.input = serializer.getFactory().getObjectInput(is);
	}

	public boolean readBool() throws IOException {
		// FstObjectOutput writes 1 or 0; any nonzero byte reads as true.
		return input.readFByte() != 0;
	}

	public byte readByte() throws IOException {
		return input.readFByte();
	}

	public short readShort() throws IOException {
		return input.readFShort();
	}

	public int readInt() throws IOException {
		return input.readFInt();
	}

	public long readLong() throws IOException {
		return input.readFLong();
	}

	public float readFloat() throws IOException {
		return input.readFFloat();
	}

	public double readDouble() throws IOException {
		return input.readFDouble();
	}

	public String readUTF() throws IOException {
		return input.readStringUTF();
	}

	public char readChar() throws IOException {
		return input.readFChar();
	}

	public byte[] readBytes() throws IOException {
		try {
			// Byte arrays were written as objects. ClassNotFoundException is wrapped because this
			// method may only throw IOException, and a stream object that is not a byte array
			// fails with ClassCastException.
			return (byte[]) input.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		return input.readObject();
	}

	@SuppressWarnings("unchecked")
	public <T> T readObject(Class<T> clazz) throws IOException, ClassNotFoundException {
		// clazz only drives the unchecked cast, so a mismatch shows up at the caller's assignment.
		return (T) readObject();
	}

	public <T> T readObject(Class<T> clazz, Type t) throws IOException, ClassNotFoundException {
		// The generic type is ignored.
		return readObject(clazz);
	}
}

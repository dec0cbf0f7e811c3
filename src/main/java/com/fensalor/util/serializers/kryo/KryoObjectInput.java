/*
 * Implements ObjectInput over a buffered Kryo Input, reading what KryoObjectOutput wrote, in the
 * same order. Primitives and strings are read directly and byte arrays through a length prefix.
 * Each object is read by a Kryo borrowed from the serializer's PooledKryoFactory for that one call
 * and returned afterwards.
 */
package com.fensalor.util.serializers.kryo;

import com.fensalor.kryo.com.esotericsoftware.kryo.Kryo;
import com.fensalor.kryo.com.esotericsoftware.kryo.KryoException;
import com.fensalor.kryo.com.esotericsoftware.kryo.io.Input;
import com.fensalor.util.serializers.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Reads what KryoObjectOutput wrote. Each readObject borrows a Kryo from the serializer's pool
 * and resolves classes through the thread's context class loader when there is one.
 */
public class KryoObjectInput implements ObjectInput {
	private final Input input;
	private final PooledKryoFactory factory;

	public KryoObjectInput(InputStream is, KryoSerializer serializer) {
		// Input reads ahead of the stream into its buffer, so the stream should not be read
		// elsewhere while this reader is in use.
		this.input = new Input(is);
		this.factory = serializer.getFactory();
	}

	public boolean readBool() throws IOException {
		return input.readBoolean();
	}

	public byte readByte() throws IOException {
		return input.readByte();
	}

	public short readShort() throws IOException {
		return input.readShort();
	}

	public int readInt() throws IOException {
		return input.readInt();
	}

	public long readLong() throws IOException {
		return input.readLong();
	}

	public float readFloat() throws IOException {
		return input.readFloat();
	}

	public double readDouble() throws IOException {
		return input.readDouble();
	}

	public String readUTF() throws IOException {
		return input.readString();
	}

	public char readChar() throws IOException {
		return input.readChar();
	}

	public byte[] readBytes() throws IOException {
		// Uses the same fixed int prefix as KryoObjectOutput.writeBytes; a negative length,
		// written for null, gives null.
		int len = input.readInt();
		return len < 0 ? null : input.readBytes(len);
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		// Kryo is not thread-safe, so each read takes its own instance from the pool.
		Kryo kryo = factory.getKryo();
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// Without a context loader the Kryo keeps whatever loader it already had.
			if (cl != null)
				kryo.setClassLoader(cl);
			// Reads the class tag that writeClassAndObject put before the object.
			return kryo.readClassAndObject(input);
		} catch (KryoException e) {
			// KryoException is unchecked; wrapping it keeps callers on the IOException contract.
			throw new IOException(e);
		} finally {
			// finally returns the Kryo even when reading fails, so the pool does not lose it.
			factory.returnKryo(kryo);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T readObject(Class<T> clazz) throws IOException, ClassNotFoundException {
		// clazz only drives the unchecked cast.
		return (T) readObject();
	}

	public <T> T readObject(Class<T> clazz, Type t) throws IOException, ClassNotFoundException {
		return readObject(clazz);
	}
}

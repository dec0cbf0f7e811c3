/*
 * Implements ObjectOutput over a buffered Kryo Output, the write side of KryoObjectInput.
 * Primitives and strings go straight to the Output, and byte arrays get a length prefix. Each
 * object is written with its class by a Kryo borrowed from the serializer's pool for that call.
 */
package com.fensalor.util.serializers.kryo;

import com.fensalor.kryo.com.esotericsoftware.kryo.Kryo;
import com.fensalor.kryo.com.esotericsoftware.kryo.KryoException;
import com.fensalor.kryo.com.esotericsoftware.kryo.io.Output;
import com.fensalor.util.serializers.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through a Kryo Output; each writeObject borrows a Kryo from the serializer's pool.
 * Output is buffered, so flush must be called at the end. Byte arrays are written as their
 * length (-1 for null) followed by the bytes.
 */
public class KryoObjectOutput implements ObjectOutput {
	private final Output output;
	private final PooledKryoFactory factory;

	public KryoObjectOutput(OutputStream os, KryoSerializer serializer) {
		// Output gathers bytes in its buffer and passes them to os when the buffer fills or on
		// flush.
		this.output = new Output(os);
		this.factory = serializer.getFactory();
	}

	public void writeBool(boolean v) throws IOException {
		output.writeBoolean(v);
	}

	public void writeByte(byte v) throws IOException {
		output.writeByte(v);
	}

	public void writeShort(short v) throws IOException {
		output.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		output.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		output.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		output.writeFloat(v);
	}

	public void writeDouble(double v) throws IOException {
		output.writeDouble(v);
	}

	public void writeUTF(String v) throws IOException {
		output.writeString(v);
	}

	public void writeChar(char v) throws IOException {
		output.writeChar(v);
	}

	public void writeBytes(byte[] b) throws IOException {
		// null is written as length -1, which KryoObjectInput.readBytes turns back into null.
		if (b == null)
			output.writeInt(-1);
		else
			writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		// e.g. off 1 and len 2 of {5, 6, 7} write int 2, then bytes 6 and 7.
		output.writeInt(len);
		output.writeBytes(b, off, len);
	}

	public void writeObject(Object obj) throws IOException {
		Kryo kryo = factory.getKryo();
		try {
			// Writing the class before the object lets readClassAndObject work without a type
			// hint.
			kryo.writeClassAndObject(output, obj);
		} catch (KryoException e) {
			// Kryo failures are unchecked KryoExceptions, wrapped here for the IOException
			// contract.
			throw new IOException(e);
		} finally {
			// Returned in finally, so a failed write does not drain the pool.
			factory.returnKryo(kryo);
		}
	}

	public void flush() throws IOException {
		try {
			// Output.flush reports stream errors as KryoException, which is wrapped here as in the
			// writes.
			output.flush();
		} catch (KryoException e) {
			throw new IOException(e);
		}
	}
}

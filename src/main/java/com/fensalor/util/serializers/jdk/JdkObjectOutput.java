/*
 * Implements ObjectOutput over an ObjectOutputStream, mapping each call to the matching stream
 * method so that JdkObjectInput reads the values back in the same order. The stream header is
 * written when the object is created.
 */
package com.fensalor.util.serializers.jdk;

import com.fensalor.util.serializers.ObjectOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes through Java serialization. Byte arrays are written as their length (-1 for null)
 * followed by the bytes.
 */
public class JdkObjectOutput implements ObjectOutput {
	private final ObjectOutputStream out;

	public JdkObjectOutput(OutputStream os) throws IOException {
		out = new ObjectOutputStream(os);
	}

	public void writeBool(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(byte v) throws IOException {
		out.writeByte(v);
	}

	public void writeShort(short v) throws IOException {
		out.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	public void writeUTF(String v) throws IOException {
		out.writeUTF(v);
	}

	public void writeChar(char v) throws IOException {
		out.writeChar(v);
	}

	public void writeBytes(byte[] b) throws IOException {
		// null is encoded as length -1, which JdkObjectInput.readBytes turns back into null.
		if (b == null)
			out.writeInt(-1);
		else
			writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		// e.g. {7, 8} is written as int 2 followed by bytes 7 and 8; a slice writes only its len
		// bytes.
		out.writeInt(len);
		out.write(b, off, len);
	}

	public void writeObject(Object obj) throws IOException {
		out.writeObject(obj);
	}

	public void flush() throws IOException {
		// ObjectOutputStream buffers block data, so without flush the last values may not reach
		// os.
		out.flush();
	}
}

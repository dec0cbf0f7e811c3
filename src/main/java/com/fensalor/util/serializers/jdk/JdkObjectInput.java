/*
 * Implements ObjectInput over Java serialization. Primitives and strings map to
 * ObjectInputStream's own methods, byte arrays use JdkObjectOutput's length prefix, and classes of
 * objects are looked up through the context class loader before the default resolution.
 */
package com.fensalor.util.serializers.jdk;

import com.fensalor.util.serializers.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;

/**
 * Reads what JdkObjectOutput wrote. Classes are resolved through the thread's context class
 * loader first (application classes), then as Java serialization does by default.
 */
public class JdkObjectInput implements ObjectInput {
	private final ObjectInputStream in;

	/**
	 * Throws IOException because ObjectInputStream reads the stream header here, blocking until
	 * JdkObjectOutput's header arrives.
	 */
	public JdkObjectInput(InputStream is) throws IOException {
		in = new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl != null) {
					try {
						// initialize false loads the class without running its static initializer.
						return Class.forName(desc.getName(), false, cl);
					} catch (ClassNotFoundException e) {
						// fall back to the default resolution
					}
				}
				// Reached when there is no context loader or it does not know the name, e.g. a
				// primitive name such as "int", which Class.forName cannot resolve but the default
				// resolution can.
				return super.resolveClass(desc);
			}
		};
	}

	public boolean readBool() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public char readChar() throws IOException {
		return in.readChar();
	}

	public byte[] readBytes() throws IOException {
		// The length prefix written by JdkObjectOutput.writeBytes; -1 marks null.
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		// readFully waits for all len bytes and throws EOFException if the stream ends first.
		in.readFully(b);
		return b;
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		return in.readObject();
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

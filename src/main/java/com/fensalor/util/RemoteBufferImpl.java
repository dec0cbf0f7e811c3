/*
 * Exports a file or input stream over RMI so a client can call getChunk repeatedly until it gets
 * null, then close. The length is the file size, or for a stream whatever available() reports at
 * construction.
 */
package com.fensalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class RemoteBufferImpl extends PortableRemoteObject implements RemoteBuffer {
	private static final int CHUNK_SIZE = 8192;

	private InputStream in;
	private int len;
	private byte[] buf = new byte[CHUNK_SIZE];

	public RemoteBufferImpl(File file) throws IOException, RemoteException {
		in = new FileInputStream(file);
		len = (int)file.length();
	}

	public RemoteBufferImpl(InputStream in) throws IOException, RemoteException {
		this.in = in;
		len = in.available();
	}

	public int getLength() {
		return len;
	}

	public byte[] getChunk() throws IOException, RemoteException {
		int n = in.read(buf);
		if (n <= 0) {
			return null;
		} else if (n == CHUNK_SIZE) {
			// A full read returns the internal buffer itself, which the next call overwrites; a
			// short read returns a copy of just the bytes read.
			return buf;
		} else {
			byte[] b = new byte[n];
			System.arraycopy(buf, 0, b, 0, n);
			return b;
		}
	}

	public void close() throws IOException, RemoteException {
		in.close();
		// Unexports this object after closing the stream, so remote calls stop reaching it.
		PortableRemoteObject.unexportObject(this);
	}
}

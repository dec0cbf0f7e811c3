/*
 * Remote byte source read as a total length followed by successive chunks.
 */
package com.fensalor.util;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteBuffer extends Remote {
	int getLength() throws RemoteException;

	byte[] getChunk() throws IOException, RemoteException;
}

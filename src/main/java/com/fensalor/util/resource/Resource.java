package com.fensalor.util.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file, archive entry or URL found by a ResourceLoader. A resource that does not exist still
 * gives its name and URL; getFile is null unless it lives on the local file system, and
 * getContents is null unless its bytes are held in memory.
 */
public interface Resource {

	String getName();

	URL getURL();

	File getFile();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	int getContentLength();

	String getContentType();

	long getLastModified();

	boolean exists();

	boolean isCollection();

	/**
	 * When this is null, the bytes have to be read through getInputStream.
	 */
	byte[] getContents();

	ResourceAttributes getAttributes();
}

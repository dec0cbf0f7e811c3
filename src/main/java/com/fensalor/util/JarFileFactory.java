/*
 * Keeps one process-wide cache of open JarFiles keyed by URL, with a reverse map from JarFile back
 * to its URL. getJarFile opens local file URLs directly and copies any other URL into a temp file
 * first, then caches the result. Before handing out a cached entry, it checks that the entry still
 * works and that the caller has the URL connection's permission. closeJarFile removes a single
 * entry from both maps and closes it.
 */
package com.fensalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.jar.JarFile;

public final class JarFileFactory {
	/**
	 * Both maps are changed together and only while holding the factory's monitor.
	 */
	private Map<URL, JarFile> fileCache = Utils.newMap();
	private Map<JarFile, URL> urlCache = Utils.newMap();
	private static final JarFileFactory factory = new JarFileFactory();

	public static JarFileFactory getFactory() {
		return factory;
	}

	private JarFileFactory() {
	}

	public URLConnection getConnection(JarFile jarFile) throws IOException {
		URL url = null;
		synchronized (this) {
			url = urlCache.get(jarFile);
		}
		if (url != null)
			return url.openConnection();
		return null;
	}

	public JarFile getJarFile(URL url) throws IOException {
		JarFile result = null;
		try {
			synchronized (this) {
				result = getCachedJarFile(url);
			}
			if (result == null) {
				// Opened outside the lock so that a slow download does not block lookups of other
				// URLs.
				JarFile tmpjar = openJarFile(url);
				synchronized (this) {
					result = getCachedJarFile(url);
					if (result == null) {
						fileCache.put(url, tmpjar);
						urlCache.put(tmpjar, url);
						result = tmpjar;
					} else {
						// Another thread cached this URL while the file was being opened; its copy
						// wins and this one is closed.
						tmpjar.close();
					}
				}
			}
			return result;
		} catch (IOException e) {
			// The URL is added to the message so the failing jar can be identified.
			throw new IOException(url.toString(), e);
		}
	}

	public boolean closeJarFile(URL url) {
		JarFile jarFile = null;
		synchronized (this) {
			jarFile = fileCache.get(url);
			if (jarFile != null) {
				fileCache.remove(url);
				urlCache.remove(jarFile);
			}
		}
		// Closing happens after the lock is released; close errors are ignored, and the return
		// value only tells whether the URL was cached.
		if (jarFile != null) {
			try {
				jarFile.close();
			} catch (IOException ex) {
			}
		}
		return jarFile != null;
	}

	private JarFile openJarFile(final URL url) throws IOException {
		JarFile result = null;

		if (url.getProtocol().equalsIgnoreCase("file")) {
			/* Url for a local file, open it directly */
			String file = url.getFile().replace('/', File.separatorChar);
			file = ParseUtil.decode(file);
			result = new JarFile(new File(file));

		} else {
			/* Download the file and make JarFile locally */
			final InputStream in = url.openConnection().getInputStream();
			try {
				result = (JarFile) AccessController
						.doPrivileged(new PrivilegedExceptionAction<Object>() {
							public Object run() throws IOException {
								OutputStream out = null;
								try {
									File tmpFile = File.createTempFile(
											"jar_cache", null);
									// The downloaded copy stays on disk while it is in use and is
									// removed only when the JVM exits.
									tmpFile.deleteOnExit();
									out = new FileOutputStream(tmpFile);
									int read = 0;
									byte[] buf = new byte[2048];
									while ((read = in.read(buf)) != -1) {
										out.write(buf, 0, read);
									}
									out.close();
									out = null;
									return new JarFile(tmpFile);
								} finally {
									if (in != null)
										in.close();
									if (out != null)
										out.close();
								}
							}
						});
			} catch (PrivilegedActionException ex) {
				// The action's run() can only throw IOException, so the cast holds.
				throw (IOException) ex.getException();
			}
		}
		return result;
	}

	private JarFile getCachedJarFile(URL url) {
		JarFile result = fileCache.get(url);
		if (result != null) {
			/*
			 * Check that the cached JarFile is still usable; drop it otherwise
			 */
			try {
				// A closed JarFile throws here, so a stale entry is dropped from both maps and the
				// caller opens a fresh one.
				result.getEntry("");
			} catch (Exception ex) {
				fileCache.remove(url);
				urlCache.remove(result);
				return null;
			}

			SecurityManager sm;
			Permission perm = getPermission(result);
			// Checked on every cache hit, so a caller without the connection's permission cannot
			// reuse a jar that another caller opened.
			if (perm != null && (sm = System.getSecurityManager()) != null)
				sm.checkPermission(perm);
		}
		return result;
	}

	private Permission getPermission(JarFile jarFile) {
		try {
			URLConnection uc = getConnection(jarFile);
			if (uc == null)
				return null;
			return uc.getPermission();
		} catch (IOException ex) {
			return null;
		}
	}

	public void closeAllJarFile() {
		synchronized (this) {
			// Entries stay in the maps after closing; a later getJarFile finds them unusable
			// through the getEntry probe and reopens them.
			for (Map.Entry<URL, JarFile> item : fileCache.entrySet()) {
				JarFile cachedJarFile = item.getValue();
				if (cachedJarFile != null) {
					try {
						cachedJarFile.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}
}

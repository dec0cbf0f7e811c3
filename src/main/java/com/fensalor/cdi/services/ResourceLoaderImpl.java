/*
 * Loads classes and resources through the class loader given at construction, turning the loader's
 * checked and linkage failures into Weld's ResourceLoadingException; cleanup clears the loader, so
 * no call may follow it.
 */
package com.fensalor.cdi.services;

import com.fensalor.org.jboss.weld.resources.spi.ResourceLoader;
import com.fensalor.org.jboss.weld.resources.spi.ResourceLoadingException;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

/**
 * Weld resource loader that loads classes and resources through one module or application class
 * loader.
 */
public class ResourceLoaderImpl implements ResourceLoader {
	private ClassLoader classLoader;

	public ResourceLoaderImpl(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Class<?> classForName(String name) {
		try {
			return classLoader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new ResourceLoadingException(e);
		} catch (LinkageError e) {
			throw new ResourceLoadingException(e);
		}
	}

	@Override
	public URL getResource(String name) {
		// Returns null when the resource is not found, as ClassLoader does.
		return classLoader.getResource(name);
	}

	@Override
	public Collection<URL> getResources(String name) {
		try {
			// Copies the loader's enumeration into a list; no match gives an empty list.
			return Collections.list(classLoader.getResources(name));
		} catch (IOException e) {
			throw new ResourceLoadingException(e);
		}
	}

	@Override
	public void cleanup() {
		classLoader = null;
	}
}

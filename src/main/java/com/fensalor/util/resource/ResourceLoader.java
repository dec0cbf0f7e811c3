package com.fensalor.util.resource;

import java.net.MalformedURLException;
import java.util.Set;

/**
 * Resolves paths inside a base location; paths are expected to start with "/".
 */
public interface ResourceLoader {

	/**
	 * Returns the resource identified by the specified path.
	 * @param path
	 * @return resource
	 */
	public Resource getResource(String path) throws MalformedURLException ;
	
	/**
	 * Returns the resource paths under specified path directory.
	 * @param path
	 * @return resource paths
	 */
	public Set<String> getResourcePaths(String path);
}

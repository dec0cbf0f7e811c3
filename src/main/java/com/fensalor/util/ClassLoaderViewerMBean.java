/*
 * Management interface exposing ClassLoaderViewer's class lookups and loader descriptions.
 */
package com.fensalor.util;

import com.fensalor.service.ServiceMBean;

import java.util.List;

public interface ClassLoaderViewerMBean extends ServiceMBean {

	public ClassDesc[] findClass(String className);

	public ClassDesc findClass(String className, ClassLoader baseCL);

	/**
	 * loaderIdentity is a System.identityHashCode value of an application, web-module or system
	 * loader.
	 */
	public ClassDesc findClass(String className, Integer loaderIdentity);

	public List<ClassLoaderInfo> getClassLoaders();

	public ClassLoaderInfo getSystemClassLoader();
}

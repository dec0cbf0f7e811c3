/*
 * Serializable record of where a class was found: its name, the defining loader's class name, that
 * loader's context root, the code-source URL and the loader's identity hash. ClassLoaderUtil fills
 * it, and ClassLoaderViewer may rewrite the loader name and identity.
 */
package com.fensalor.util;

import java.io.Serializable;
import java.net.URL;

/**
 * @description the classes dynamic information of the application load by which ClassLoader
 * and which ClassLoader load the application
 */
public class ClassDesc implements Serializable{
    private String targetClass;
    private String classLoader;
    /**
     * As filled by ClassLoaderUtil, null unless the loader is a ReloadableClassLoader.
     */
    private String contentRoot;
    private URL position;
    /**
     * Not set by the four-argument constructor; stays 0 until its setter is called.
     */
    private int classLoaderIdentifyHashCode;
    public ClassDesc() {}

    public ClassDesc(String targetClass, String classLoader, String contentRoot, URL position) {
        this.targetClass = targetClass;
        this.classLoader = classLoader;
        this.contentRoot = contentRoot;
        this.position = position;
    }

    public String getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(String classLoader) {
        this.classLoader = classLoader;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public URL getPosition() {
        return position;
    }

    public void setPosition(URL position) {
        this.position = position;
    }

	public String getContentRoot() {
		return contentRoot;
	}

	public void setContentRoot(String contentRoot) {
		this.contentRoot = contentRoot;
	}

	public int getClassLoaderIdentifyHashCode() {
		return classLoaderIdentifyHashCode;
	}

	public void setClassLoaderIdentifyHashCode(int classLoaderIdentifyHashCode) {
		this.classLoaderIdentifyHashCode = classLoaderIdentifyHashCode;
	}
}

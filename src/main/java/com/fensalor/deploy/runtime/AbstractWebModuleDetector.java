/*
 * Base for web module detectors. The three interest queries return null unless a subclass
 * overrides them, the name defaults to the concrete class name, and the setter stores the matched
 * classes.
 */
package com.fensalor.deploy.runtime;

import java.util.Set;

public abstract class AbstractWebModuleDetector implements IWebModuleDetector {

    public String getName() {
	return this.getClass().getName();
    }

    public String[] interestedAnnotations() {
	return null;
    }

    public String[] interestedSuperClasses() {
	return null;
    }

    public String[] interestedInterfaces() {
	return null;
    }

    private Set<Class<?>> classes;

    public Set<Class<?>> getSatisfactoryClasses() {
	return classes;
    }

    public void setSatisfactoryClasses(Set<Class<?>> set) {
	classes = set;
    }

    public String toString() {
	return getName();
    }
}

package com.fensalor.deploy.runtime;

import java.util.Set;

/**
 * A detector used while a web module is searched: it names the annotations, superclasses and
 * interfaces it is interested in and receives the classes found with them.
 */
public interface IWebModuleDetector {
    String getName();

    String[] interestedAnnotations();

    String[] interestedSuperClasses();

    String[] interestedInterfaces();

    /**
     * Callers check for null, which a detector returns before any classes are set.
     */
    Set<Class<?>> getSatisfactoryClasses();

    void setSatisfactoryClasses(Set<Class<?>> classes);
}

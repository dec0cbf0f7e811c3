package com.fensalor.deploy.runtime;

/**
 * A module holding enterprise beans: an EJB module, or a web module with beans of its own.
 */
public interface EJBModelContainer {
    /**
     * EjbRef.resolve scans this list in order, so the first bean that matches wins.
     */
    EJBModel[] getEjbList();
}

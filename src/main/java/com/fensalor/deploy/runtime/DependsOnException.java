package com.fensalor.deploy.runtime;

import javax.ejb.EJBException;

/**
 * Thrown when a singleton session bean cannot be initialized because of its depends-on beans.
 */
public class DependsOnException extends EJBException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, as an EJBException, so it can leave bean initialization without a throws clause.
     */
    public DependsOnException(String msg) {
        super(msg);
    }
}

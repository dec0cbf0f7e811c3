package com.fensalor.ejb.generator;

/**
 * This class represents an exception that is thrown inside EJB generators.
 * When a generator detects an error or represents an impossible condition, it
 * throws an exception of this class.
 */
public class EJBGenException extends Exception
{
    /**
     * Construct an exception with an empty description
     */
    public EJBGenException() {
	super();
    }

    /**
     * Construct an exception with a description
     */
    public EJBGenException(String msg) {
	super(msg);
    }

}

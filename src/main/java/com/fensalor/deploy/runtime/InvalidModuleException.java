package com.fensalor.deploy.runtime;

/**
 * Thrown when a module file or its deployment descriptor is unusable.
 */
public class InvalidModuleException extends Exception {
    /**
     * A fixed serial version keeps serialized exceptions readable when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    public InvalidModuleException(String msg) {
        super(msg);
    }

    public InvalidModuleException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

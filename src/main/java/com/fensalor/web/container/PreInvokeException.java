package com.fensalor.web.container;

/**
 * Ends a request before the component runs (failed authentication or constraint); the response
 * has already been answered, so the exception is only logged.
 */
public class PreInvokeException extends Exception {
    /**
     * Kept fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public PreInvokeException() {
    }

    public PreInvokeException(String message) {
        super(message);
    }
}

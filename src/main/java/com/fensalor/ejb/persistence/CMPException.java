package com.fensalor.ejb.persistence;

/**
 * The <code>CMPException</code> exception is thrown when some errors are
 * detected from analyzing CMP/CMR deployment descriptor.
 */
public class CMPException extends Exception {

    /**
     * Constructs a new <code>CMPException</code> with null
     * as its error detail message.
     */
    public CMPException() {
        super();
    }

    /**
     * Constructs a new <code>CMPException</code> with the
     * specified detail message.
     *
     * @param s the detail message
     */
    public CMPException(String s) {
        // Reported through CMPExceptionListener during descriptor analysis rather than thrown at
        // once.
        super(s);
    }
}

package com.fensalor.web.http;

import java.io.IOException;

/**
 * Thrown when an asynchronous response has completed on a connection that cannot be kept alive;
 * the caller then closes the connection without reporting an error.
 */
public class AsyncNonKeepaliveException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Signals a normal end, not a failure, so it carries no cause.
     */
    public AsyncNonKeepaliveException() {
        super("connection not kept alive");
    }
}

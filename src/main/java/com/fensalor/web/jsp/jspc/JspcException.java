package com.fensalor.web.jsp.jspc;

/**
 * A <code>JspcException</code> is the base class of all exceptions
 * which may occur during the jsp compilation.
 *
 */
@SuppressWarnings("serial")
public class JspcException extends Exception {

    /**
     * Creates a <code>JspcException</code> with <code>null</code> as its
     * detail message.
     */
    public JspcException() {
        // Used when the failure has no message or cause; run() then reports a null message.
        super();
    }

    /**
     * Creates a <code>JspcException</code> with a detail message.
     *
     * @param message The detail message, saved for later retrieval by
     * the <code>getMessage()</code> method.
     */
    public JspcException(String message) {
        super(message);
    }

    /**
     * Creates a <code>JspcException</code> with a given root cause.
     *
     * @param cause The root cause of the exception.
     */
    public JspcException(Throwable cause) {
        // run() prints this cause's stack trace before reporting the message.
        super(cause);
    }

    /**
     * Creates a <code>JspcException</code> with a detail message and
     * a given root cause.
     *
     * @param message The detail message, saved for later retrieval by
     * the <code>getMessage()</code> method.
     *
     * @param cause The root cause of the exception.
     */
    public JspcException(String message, Throwable cause) {
        super(message, cause);
    }

}

package com.fensalor.ejb.container;

/**
 * Thrown to indicate that exception occured during the Container EJBInvocation Pattern
 */
public class PreInvokeException extends Exception {

    private boolean systemFailure;

    /**
     * Constructs a <code>PreInvokeException</code> with the specified detail
     * message. <p>
     *
     * @param msg
     *          the detail message.
     */
    PreInvokeException (String msg,Throwable ex)
    {
        super(msg,ex);
        // Without an explicit flag, the exception is treated as a system failure.
        systemFailure = true;
    }
    PreInvokeException (Throwable ex)
    {
        super(ex);
        systemFailure = true;
    }

    /**
     * Pass false when the cause is a checked exception thrown by the application.
     */
    PreInvokeException (Throwable ex, boolean systemFailure)
    {
        super(ex);
        this.systemFailure = systemFailure;
    }

    /**
     * return the nested Throwable if there is any, else null
     * @return the nested Throwable or null
     */
    public Throwable getNested() { return getCause(); }

    /**
     * a preInvokeTx or Checked Pattern exception may be because of
     * systemFailure or an application thrown checked exception
     */
    public boolean isSystemFailure() {
        return systemFailure;
    }
}

package com.fensalor.deploy.runtime;

/**
 * Thrown when an application or one of its modules cannot be deployed.
 */
public class DeploymentException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeploymentException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported with the message.
     */
    public DeploymentException(String msg, Exception cause) {
        super(msg, cause);
    }
}

package com.fensalor.deploy.runtime;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * Notification about the deployment of an application. The type is one of "deploy.start",
 * "deploy.stop" and "deploy.undeploy"; the state is 0 when the step begins, 1 when it succeeded
 * and 2 when it failed.
 */
public class DeploymentNotification extends Notification {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all notifications, so each gets a distinct, increasing sequence number, also
     * across threads.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private String applicationName;
    private int state;
    private boolean fixedMessage;

    public DeploymentNotification(String type, String appName, J2EEApplication source) {
        this(type, appName, source, null);
    }

    public DeploymentNotification(String type, String appName, J2EEApplication source, String msg) {
        // The source is the application's object name when there is one, else the plain
        // application name.
        super(type, sourceOf(source, appName), sequence.incrementAndGet(), System.currentTimeMillis(), msg);
        this.applicationName = appName;
        // A given message is returned as is; without one, getMessage builds the text from the
        // state at call time.
        this.fixedMessage = (msg != null);
    }

    private static Object sourceOf(J2EEApplication app, String appName) {
        Object name = (app != null) ? app.objectName() : null;
        return (name != null) ? name : appName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Without an explicit message the text tells the step and its state, for example
     * "deploy.start shop: succeeded".
     */
    @Override
    public String getMessage() {
        if (fixedMessage)
            return super.getMessage();
        // Any state other than 0 and 1 reads as failed.
        String s = (state == 0) ? "begin" : (state == 1) ? "succeeded" : "failed";
        return getType() + " " + applicationName + ": " + s;
    }
}

/*
 * Creates a java.util.Timer on a short-lived thread placed in a dedicated thread group, so the
 * timer's own thread starts in that group rather than in the caller's. The timer is returned after
 * that thread finishes.
 */
package com.fensalor.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Timer;

public class GetTimerAction implements PrivilegedAction<Timer> {
    private boolean daemon;
    private Timer timer;
    private static ThreadGroup systemGroup;
    private static ThreadGroup nonSystemGroup;
    public GetTimerAction(boolean daemon) { this.daemon = daemon; }
    public Timer run() {
        // The worker writes the timer field; join makes that write visible before it is read here.
        Thread t = new Thread(getThreadGroup(), new GetTimer());
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
        return timer;
    }
    private class GetTimer implements Runnable {
        public void run() { timer = new Timer(daemon); }
    }
    private ThreadGroup getThreadGroup() {
        // Created once and shared by all instances.
        if (nonSystemGroup == null) {
            try {
                final ThreadGroup nonSystemParent = getSystemGroup();
                nonSystemGroup = AccessController.doPrivileged(new PrivilegedAction<ThreadGroup>() {
                        public ThreadGroup run() {
                            return new ThreadGroup(nonSystemParent, "Timer");
                        }
                    });
            } catch (SecurityException e) {
                // If creating a child of the root group fails with a security exception, the group
                // is created under the current thread's group instead.
                nonSystemGroup = new ThreadGroup("Timer (applet)");
            }
        }
        return nonSystemGroup;
    }
    private static synchronized ThreadGroup getSystemGroup() {
        if (systemGroup == null) {
            // Walks up the parents to the root group, the only one with no parent.
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            systemGroup = root;
        }
        return systemGroup;
    }
}

package com.fensalor.security;

import java.io.Serializable;

/**
 * A user of the local store: id, password digest, disabled flag and the login-failure counters
 * the account lockout works on.
 */
public class User implements Serializable {
    private static final long serialVersionUID = -2279418305478339235L;

    private String userid;
    private Password password;
    private boolean disabled;

    /**
     * The lockout fields are read and changed only through synchronized methods of this object.
     */
    private boolean locking;
    private int loginFailCount;
    private long firstTimeOfLoginFail;

    public User(String userid, Password password) {
        this.userid = userid;
        this.password = password;
    }

    public String getUserid() {
        return userid;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized boolean isLocking() {
        return locking;
    }

    public synchronized void setLocking(boolean locking) {
        this.locking = locking;
    }

    public synchronized int getLoginFailCount() {
        return loginFailCount;
    }

    public synchronized long getFirstTimeOfLoginFail() {
        return firstTimeOfLoginFail;
    }

    /**
     * Counts one failed login; the first failure of a run starts the lockout time window.
     */
    public synchronized void LoginFail() {
        // Only the first failure stamps the time. Failures at 1000 and 5000 ms give count 2 with
        // first time 1000.
        if (loginFailCount == 0) {
            firstTimeOfLoginFail = System.currentTimeMillis();
        }
        loginFailCount++;
    }

    /**
     * The reset window has passed: the failures counted so far no longer count.
     */
    public synchronized void resetDuaration() {
        // Leaves locking as it is, and the next failure starts a new window.
        loginFailCount = 0;
        firstTimeOfLoginFail = 0;
    }

    public String toString() {
        return userid;
    }
}

/*
 * Holds session settings: a timeout in minutes, a cookie configuration created along with the
 * object, and an optional set of tracking modes that is built only when first needed.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Set;

import javax.servlet.SessionTrackingMode;

/**
 * Configuration for session.
 */
public class SessionConfig {
	/**
	 * Stays -1 until setSessionTimeout is called, and the setter does not check the range of the
	 * value.
	 */
	private int sessionTimeout = -1;
    private CookieConfig cookieConfig = new CookieConfig();
    private Set<SessionTrackingMode> trackingModes;

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int minutes) {
        this.sessionTimeout = minutes;
    }

    public CookieConfig getCookieConfig() {
        return cookieConfig;
    }

    public void addTrackingMode(SessionTrackingMode mode) {
        // The set stays null until a mode is added or a set is passed in, so getTrackingModes can
        // return null.
        if (trackingModes == null) {
            trackingModes = Utils.newSet();
        }
        trackingModes.add(mode);
    }

    public Set<SessionTrackingMode> getTrackingModes() {
        return trackingModes;
    }

    /**
     * Replaces the set outright; later addTrackingMode calls add into the given set, or create a
     * new one if null was passed.
     */
    public void setTrackingModes(Set<SessionTrackingMode> trackingModes) {
        this.trackingModes = trackingModes;
    }
}

package com.fensalor.web.session;

/**
 * Where a session event goes: to the application's own listeners, to the other contexts sharing
 * the session (global session) and to the other cluster members.
 */
public class SessionEventOption {
    private final boolean notifyListeners;
    private final boolean notifyGlobal;
    private final boolean notifyCluster;

    /**
     * invalidate passes (true, true, false): local listeners and the other contexts are told, and
     * the cluster is told separately.
     */
    public SessionEventOption(boolean notifyListeners, boolean notifyGlobal, boolean notifyCluster) {
        this.notifyListeners = notifyListeners;
        this.notifyGlobal = notifyGlobal;
        this.notifyCluster = notifyCluster;
    }

    public boolean isNotifyListeners() {
        return notifyListeners;
    }

    public boolean isNotifyGlobal() {
        return notifyGlobal;
    }

    public boolean isNotifyCluster() {
        return notifyCluster;
    }
}

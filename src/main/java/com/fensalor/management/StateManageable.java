package com.fensalor.management;

/**
 * A managed object with a life cycle that can be controlled through management.
 */
public interface StateManageable {
    int getState();

    long getStartTime();

    /**
     * start and startRecursive may throw checked exceptions; stop declares none.
     */
    void start() throws Exception;

    void startRecursive() throws Exception;

    void stop();
}

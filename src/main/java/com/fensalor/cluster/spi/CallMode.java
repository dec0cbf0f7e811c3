package com.fensalor.cluster.spi;

/**
 * How a cluster call waits for its members: for every reply, for none, or for the first reply.
 */
public enum CallMode {
    SYNCHRONOUS,
    ASYNCHRONOUS,
    /**
     * Waits until the first member replies and returns that reply.
     */
    SYNCHRONOUS_RETURN_FIRST
}

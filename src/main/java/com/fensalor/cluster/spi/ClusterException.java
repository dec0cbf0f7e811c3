/*
 * Checked exception declared by the cluster SPI operations, with the four usual constructors for
 * message and cause combinations.
 */
package com.fensalor.cluster.spi;

public class ClusterException extends Exception {

    public ClusterException() {
    }

    public ClusterException(String msg) {
        super(msg);
    }

    public ClusterException(Throwable thrown) {
        super(thrown);
    }

    public ClusterException(String msg, Throwable thrown) {
        super(msg, thrown);
    }
}

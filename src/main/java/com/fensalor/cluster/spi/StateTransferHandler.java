/*
 * Handler, registered per scope on ClusterManager, that exports and imports state as a byte array.
 */
package com.fensalor.cluster.spi;

public interface StateTransferHandler {

    public byte[] getCurrentState();

    public void setCurrentState(byte[] state);
}

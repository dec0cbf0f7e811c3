/*
 * Callback for replicant changes: it is told the replicant's name, the owning server's name, the
 * object itself and whether it was published locally.
 */
package com.fensalor.cluster.spi;

public interface ReplicantListener {

    public void replicantAdded(Object name, String serverName,
                               Object replicant, boolean isLocalReplicant);

    public void replicantRemoved(Object name, String serverName,
                               Object replicant, boolean isLocalReplicant);
}

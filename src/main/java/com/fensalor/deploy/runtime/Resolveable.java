/*
 * Contract for name-linked references that can be resolved against a module.
 */
package com.fensalor.deploy.runtime;

public interface Resolveable {
    String getLink();
    boolean isResolved();
    boolean resolve(J2EEModule module, String interfactName);
}

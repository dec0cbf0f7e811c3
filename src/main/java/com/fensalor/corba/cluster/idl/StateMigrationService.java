/*
 * Service context id constant whose value equals SessionStateService.value.
 */
package com.fensalor.corba.cluster.idl;

public interface StateMigrationService {
    public static final int value = 19003;
}

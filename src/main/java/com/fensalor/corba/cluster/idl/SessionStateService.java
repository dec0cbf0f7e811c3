/*
 * Service context id under which both interceptors exchange raw session state bytes.
 */
package com.fensalor.corba.cluster.idl;

public interface SessionStateService {
    public static final int value = 19003;
}

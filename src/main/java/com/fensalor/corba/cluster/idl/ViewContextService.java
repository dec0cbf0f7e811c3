/*
 * Service context id for the client's ViewContext. The server checks for it before replying with a
 * view.
 */
package com.fensalor.corba.cluster.idl;

public interface ViewContextService {
    public static final int value = 19001;
}

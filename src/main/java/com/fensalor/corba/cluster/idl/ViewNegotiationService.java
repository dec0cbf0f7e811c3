/*
 * Service context id for the server's ViewNegotiation reply, which the client interceptor decodes.
 */
package com.fensalor.corba.cluster.idl;

public interface ViewNegotiationService {
    public static final int value = 19002;
}

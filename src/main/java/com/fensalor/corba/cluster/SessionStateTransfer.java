/*
 * Client-side store for opaque session bytes. The client interceptor reads from it before each
 * request and, after a reply, updates it or clears it.
 */
package com.fensalor.corba.cluster;

import org.omg.PortableInterceptor.ClientRequestInfo;

public interface SessionStateTransfer {
    public byte[] getSessionState(ClientRequestInfo ri);

    public void setSessionState(ClientRequestInfo ri,byte[] data);

    public void removeSessionState(ClientRequestInfo ri);

}

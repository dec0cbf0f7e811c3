package com.fensalor.corba;

import java.net.Socket;

import org.omg.PortableInterceptor.RequestInfo;

/**
 * Gives interceptors the socket a request travels on, which the portable
 * interceptor API does not expose; each ORB plugin supplies its own.
 */
public abstract class RequestInfoHook
{
    public static RequestInfoHook getInstance()
    {
        // Goes through the ORB plugin, so it throws INITIALIZE when no plugin can be loaded.
        return ORBFactory.getInstance().getRequestInfoHook();
    }

    /**
     * Returns the socket of the request's connection, or null if unknown.
     */
    public abstract Socket getSocket(RequestInfo ri);
}

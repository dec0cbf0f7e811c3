/*
 * Keeps per-target session state bytes in one static map shared by all instances, keyed by the
 * request's effective target. It also records the remote address last used for each target.
 * getSessionState returns the bytes only when the current connection goes to an address other than
 * the recorded one, and then records the new address. The state is sent once per change of server,
 * not on every request.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.SessionStateTransfer;
import com.sun.corba.se.spi.legacy.connection.Connection;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * Implements SessionStateTransfer using PortableInterceptor::ClientRequestInfo.
 */
public class SessionStateTransferImpl implements SessionStateTransfer
{
    private static class SessionState {
        SocketAddress addr;
        byte[] data;
        SessionState(SocketAddress addr, byte[] data) {
            this.addr = addr;
            this.data = data;
        }
    }

    /**
     * Static, so state set through one instance is visible through every other.
     */
    private static ConcurrentMap<Object, SessionState> cache =
            new ConcurrentHashMap<Object, SessionState>();

    /**
     * See the document of SessionStateTransfer.
     */
    public byte[] getSessionState(ClientRequestInfo ri)
    {
        Object key = ri.effective_target();
        SessionState state = cache.get(key);
        if (state == null) {
            // Nothing has been stored for this target, so there is nothing to send.
            return null;
        }

        SocketAddress addr = getRemoteSocketAddress(ri);
        // Each entry is locked on its own, so the comparison and the address update happen
        // together.
        synchronized (state) {
            // For example, if state was stored over address A, a request over A returns null; a
            // request over B returns the data and records B, so the next request over B returns
            // null again.
            if (addr != null && addr.equals(state.addr)) {
                return null; // no need to send the session state data
            }
            state.addr = addr;
            return state.data;
        }
    }

    /**
     * See the document of SessionStateTransfer.
     */
    public void setSessionState(ClientRequestInfo ri, byte[] data)
    {
        Object key = ri.effective_target();
        // The address of the connection that produced the state is recorded, so later requests
        // over that same connection do not send it back.
        SocketAddress addr = getRemoteSocketAddress(ri);
        SessionState state = cache.get(key);
        if (state != null) {
            synchronized (state) {
                state.addr = addr;
                state.data = data;
            }
        } else {
            cache.put(key, new SessionState(addr, data));
        }
    }

    /**
     * See the document of SessionStateTransfer.
     */
    public void removeSessionState(ClientRequestInfo ri)
    {
        Object key = ri.effective_target();
        cache.remove(key);
    }

    private SocketAddress getRemoteSocketAddress(ClientRequestInfo ri)
    {
        // The cast requires the extended request info; any other kind throws ClassCastException.
        Connection connection = ((RequestInfoExt)ri).connection();
        Socket socket = connection.getSocket();
        return socket.getRemoteSocketAddress();
    }
}

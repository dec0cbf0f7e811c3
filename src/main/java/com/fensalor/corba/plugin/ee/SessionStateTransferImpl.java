/*
 * Caches opaque session-state bytes per invocation target, keyed by effective_target(), together
 * with the remote address of the connection they were last tied to. setSessionState records data
 * and the current address. getSessionState hands the data back only when the request travels over
 * a connection to a different remote address. Example: set over A records A; a get over A returns
 * null; a get over B returns the data and records B; the next get over B returns null.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.ee.spi.legacy.connection.Connection;
import com.fensalor.corba.ee.spi.legacy.interceptor.RequestInfoExt;

import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.omg.PortableInterceptor.ClientRequestInfo;

public class SessionStateTransferImpl implements SessionStateTransfer {

    private static class SessionState {
        SocketAddress addr;
        byte[] data;
        SessionState(SocketAddress addr, byte[] data) {
            this.addr = addr;
            this.data = data;
        }
    }

    /**
     * Static, so every instance in the process shares one cache.
     */
    private static ConcurrentMap<Object,SessionState> cache = 
        new ConcurrentHashMap<Object,SessionState>();

    public byte[] getSessionState(ClientRequestInfo ri) {
        Object key = ri.effective_target();
        SessionState state = cache.get(key);
        if (state == null) {
            return null;
        }
        SocketAddress addr = getRemoteSocketAddress(ri);
        // Locking the entry keeps the address check and the address update atomic against a
        // concurrent setSessionState on the same target.
        synchronized (state) {
            // When addr is null the check fails, so the data is returned and the stored address
            // becomes null.
            if (addr != null && addr.equals(state.addr)) {
                /* Re-using the same connection, no updating the server */
                return null;
            }
            state.addr = addr;
            return state.data;
        }
    }

    public void setSessionState(ClientRequestInfo ri, byte[] data) {
        Object key = ri.effective_target();
        SocketAddress addr = getRemoteSocketAddress(ri);
        SessionState state = cache.get(key);
        if (state != null) {
            synchronized (state) {
                state.addr= addr;
                state.data = data;
            }
        } else {
            cache.put(key, new SessionState(addr, data));
        }
    }

    public void removeSessionState(ClientRequestInfo ri) {
        Object key = ri.effective_target();
        // After removal, getSessionState returns null for this target until data is set again.
        cache.remove(key);
    }

    private SocketAddress getRemoteSocketAddress(ClientRequestInfo ri) {
        // The cast requires ri to be the com.fensalor ORB's extended request info, which exposes
        // the underlying connection.
        Connection connection = ((RequestInfoExt) ri).connection();
        Socket socket = connection.getSocket();
        return socket.getRemoteSocketAddress();
    }
}

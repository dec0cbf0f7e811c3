// Stand-in: the JDK's removed RMI-IIOP stub of javax.management.remote.rmi.RMIServer (see RMIIIOPServerImpl).
package org.omg.stub.javax.management.remote.rmi;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.management.remote.rmi.RMIConnection;
import javax.management.remote.rmi.RMIServer;
import javax.rmi.CORBA.Stub;

public class _RMIServer_Stub extends Stub implements RMIServer {
    private static final String[] _type_ids = {
        "RMI:javax.management.remote.rmi.RMIServer:0000000000000000"
    };

    private transient RMIServer target;

    public String[] _ids() {
        return _type_ids.clone();
    }

    /**
     * Unlike the JDK's generated stub, every call goes through a StubSupport proxy made on first
     * use.
     */
    private synchronized RMIServer target() throws RemoteException {
        if (target == null)
            target = StubSupport.target(this, RMIServer.class);
        return target;
    }

    public String getVersion() throws RemoteException {
        return target().getVersion();
    }

    public RMIConnection newClient(Object credentials) throws IOException {
        return target().newClient(credentials);
    }
}

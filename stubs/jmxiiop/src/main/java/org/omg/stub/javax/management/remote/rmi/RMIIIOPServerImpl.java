// Stand-in: javax.management.remote.rmi.RMIIIOPServerImpl, the RMI-IIOP transport of the JMX RMI connector,
// which the JDK no longer has. It cannot keep its package (the java.management.rmi module owns it); it
// exports the connector's remote objects with the ORB through javax.rmi.PortableRemoteObject.
package org.omg.stub.javax.management.remote.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.util.Collections;
import java.util.Map;

import javax.management.remote.rmi.RMIConnection;
import javax.management.remote.rmi.RMIConnectionImpl;
import javax.management.remote.rmi.RMIServerImpl;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

import org.omg.CORBA.ORB;

/**
 * An RMIServerImpl exported over IIOP. The server and every client connection are connected to
 * the ORB given in the environment as "java.naming.corba.orb".
 */
public class RMIIIOPServerImpl extends RMIServerImpl {
    private final Map<String, ?> env;

    public RMIIIOPServerImpl(Map<String, ?> environment) throws IOException {
        super(environment);
        env = (environment == null) ? Collections.<String, Object>emptyMap() : environment;
    }

    protected void export() throws IOException {
        exportObject(this);
    }

    protected String getProtocol() {
        return "iiop";
    }

    public Remote toStub() throws IOException {
        return PortableRemoteObject.toStub(this);
    }

    protected RMIConnection makeClient(String connectionId, Subject subject) throws IOException {
        if (connectionId == null)
            throw new NullPointerException("Null connectionId");
        RMIConnection client =
            new RMIConnectionImpl(this, connectionId, getDefaultClassLoader(), subject, env);
        exportObject(client);
        return client;
    }

    protected void closeClient(RMIConnection client) throws IOException {
        PortableRemoteObject.unexportObject(client);
    }

    protected void closeServer() throws IOException {
        PortableRemoteObject.unexportObject(this);
    }

    private void exportObject(Remote obj) throws IOException {
        PortableRemoteObject.exportObject(obj);
        Object orb = env.get("java.naming.corba.orb");
        if (orb instanceof ORB)
            Util.getTie(obj).orb((ORB) orb);
    }
}

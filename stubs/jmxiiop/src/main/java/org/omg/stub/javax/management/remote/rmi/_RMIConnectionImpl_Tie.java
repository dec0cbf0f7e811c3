// Stand-in: the JDK's removed RMI-IIOP tie of javax.management.remote.rmi.RMIConnectionImpl (see RMIIIOPServerImpl).
package org.omg.stub.javax.management.remote.rmi;

public class _RMIConnectionImpl_Tie extends TieSupport {
}

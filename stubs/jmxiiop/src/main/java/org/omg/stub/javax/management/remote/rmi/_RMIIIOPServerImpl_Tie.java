// Stand-in: the JDK's removed RMI-IIOP tie of the JMX RMI connector server (see RMIIIOPServerImpl). It is
// named for RMIIIOPServerImpl itself, so the ORB finds it before looking at (or generating a tie for)
// a superclass.
package org.omg.stub.javax.management.remote.rmi;

public class _RMIIIOPServerImpl_Tie extends TieSupport {
}

// Stand-in support for the JDK's removed RMI-IIOP stubs of the JMX RMI connector (see RMIIIOPServerImpl):
// a stub hands each call to the ORB's dynamic stub machinery.
package org.omg.stub.javax.management.remote.rmi;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;

import com.sun.corba.se.impl.presentation.rmi.StubInvocationHandlerImpl;
import com.sun.corba.se.spi.presentation.rmi.PresentationManager;

final class StubSupport {
    private static ORB defaultOrb;

    private StubSupport() {
    }

    /**
     * Returns an object of the interface whose calls go out through the stub. A stub read back
     * by Java serialization has no ORB yet; like the JDK's RMIConnector it is then connected to
     * a default ORB made once for this purpose.
     */
    static <T> T target(Stub stub, Class<T> itf) throws RemoteException {
        try {
            stub._get_delegate();
        } catch (BAD_OPERATION notConnected) {
            stub.connect(defaultOrb());
        }
        PresentationManager pm = com.sun.corba.se.spi.orb.ORB.getPresentationManager();
        return itf.cast(Proxy.newProxyInstance(StubSupport.class.getClassLoader(), new Class<?>[] { itf },
            new StubInvocationHandlerImpl(pm, pm.getClassData(itf), stub)));
    }

    private static synchronized ORB defaultOrb() {
        if (defaultOrb == null)
            defaultOrb = ORB.init((String[]) null, null);
        return defaultOrb;
    }
}

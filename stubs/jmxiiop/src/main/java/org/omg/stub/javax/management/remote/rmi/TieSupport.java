// Stand-in support for the JDK's removed RMI-IIOP ties of the JMX RMI connector (see RMIIIOPServerImpl):
// a POA servant that hands each request to the ORB's reflective tie for the target.
package org.omg.stub.javax.management.remote.rmi;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

abstract class TieSupport extends Servant implements Tie {
    /**
     * Unlike the JDK's generated ties, which decode each operation in their own _invoke, requests
     * and the interface list go to this reflective tie, which also holds the target.
     */
    private final Tie reflective =
        com.sun.corba.se.spi.orb.ORB.getPresentationManager().getTie();

    public void setTarget(Remote target) {
        reflective.setTarget(target);
    }

    public Remote getTarget() {
        return reflective.getTarget();
    }

    public org.omg.CORBA.Object thisObject() {
        return _this_object();
    }

    public void deactivate() {
        try {
            _poa().deactivate_object(_poa().servant_to_id(this));
        } catch (org.omg.PortableServer.POAPackage.WrongPolicy e) {
        } catch (org.omg.PortableServer.POAPackage.ObjectNotActive e) {
        } catch (org.omg.PortableServer.POAPackage.ServantNotActive e) {
        }
    }

    public ORB orb() {
        return _orb();
    }

    public void orb(ORB orb) {
        try {
            ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
        } catch (ClassCastException e) {
            throw new BAD_PARAM("POA Servant requires an instance of org.omg.CORBA_2_3.ORB");
        }
    }

    public String[] _all_interfaces(POA poa, byte[] objectId) {
        return ((Servant) reflective)._all_interfaces(poa, objectId);
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler reply) {
        return reflective._invoke(method, in, reply);
    }
}

package com.fensalor.corba;

import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.POA;

/**
 * Runs the server ORB on the Muxer's host and port; IIOP connections arrive
 * through the Muxer. Other services publish their objects with
 * registerInitialService.
 */
public class ORBService extends Service
{
    public static final String SERVICE_NAME = "ORB";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Set by startService and cleared by stopService; registerInitialService uses it between the
     * two.
     */
    private ServerORB serverORB;

    public ORBService()
    {
        super(SERVICE_NAME);
    }

    /**
     * Returns the configured ORB service, or null if there is none.
     */
    public static ORBService getInstance()
    {
        return (ORBService)Config.getService(OBJECT_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    /**
     * A priority already set in configuration is kept; only an unset one becomes N.
     */
    @Override
    protected void initService() throws Exception
    {
        // After the Muxer ("A"), before the services that publish objects ("B", "L").
        if (servicePriority == null)
            servicePriority = "N";
    }

    @Override
    protected void startService() throws Exception
    {
        Muxer muxer = Muxer.getMuxer();
        serverORB = ORBManager.createServerORB(muxer.getHost(), muxer.getPort());
        // The ORB sets up its acceptors with the root POA, which registers the IIOP acceptor with
        // the Muxer.
        POA rootPOA = (POA)serverORB.getORB().resolve_initial_references("RootPOA");
        // Until the POA manager is active, requests for objects of the root POA are held, not
        // served.
        rootPOA.the_POAManager().activate();
    }

    @Override
    protected void stopService() throws Exception
    {
        serverORB = null;
        // Does nothing when no server ORB was created.
        ORBManager.destroyServerORB();
    }

    /**
     * Publishes obj as an initial service of the server ORB, so clients
     * resolve it by name.
     */
    public void registerInitialService(String name, org.omg.CORBA.Object obj)
        throws InvalidName
    {
        serverORB.registerInitialService(name, obj);
    }
}

/*
 * Builds Sun ORB instances that use this package's socket factory, IOR-to-socket mapping,
 * cluster-aware contact-info list and client delegate factory, and hands out related helper
 * objects. Both create methods write their settings into the Properties object the caller passes
 * in. createServerORB also fixes host and port properties and switches off the ORB's own listening
 * port. It installs the "ORBWorker" pool when one exists and registers a
 * MuxSocketOrChannelAcceptor, so inbound connections arrive through the multiplexor. The server
 * ORB is returned wrapped in ServerORBImpl, which exposes the ORB and its initial-reference
 * registry.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.corba.ServerORB;
import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.net.Muxer;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;
import com.sun.corba.se.impl.javax.rmi.CORBA.Util;
import com.sun.corba.se.pept.transport.Acceptor;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

import java.net.Socket;
import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

/**
 * An ORBFactory implementation for the Sun ORB.
 */
public class ORBFactoryImpl extends ORBFactory
{
    /**
     * Create a client ORB.
     */
    public ORB createORB(String[] args, Properties props)
    {
        // Set ORB implementation class names.
        props.put("org.omg.CORBA.ORBClass",
                "com.sun.corba.se.impl.orb.ORBImpl");
        // These class names make ORB.init return the Sun implementation, which the casts after
        // init depend on.
        props.put("org.omg.CORBA.ORBSingletonClass",
                "com.sun.corba.se.impl.orb.ORBSingleton");

        // Use our own ORB socket factory.
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass",
                ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass",
                IORToSocketInfoImpl.class.getName());

        // Use our own ContactInfoList factory.
        props.put("com.sun.CORBA.transport.ORBContactInfoList",
                ClusterContactInfoListFactoryImpl.class.getName());

        // init reads the properties set above, so every put must happen before this call.
        com.sun.corba.se.spi.orb.ORB orb =
            (com.sun.corba.se.spi.orb.ORB)ORB.init(args, props);
        // The delegate factory can only be set on the created ORB, so it is installed right after
        // init.
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));

        return orb;
    }

    /**
     * Create a server ORB.
     */
    public ServerORB createServerORB(String[] args, Properties props,
            String host, int port)
    {
        // Set ORB implementation class names.
        props.put("org.omg.CORBA.ORBClass",
                "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass",
                "com.sun.corba.se.impl.orb.ORBSingleton");

        // Set ORBInitialHost/Port
        props.put("org.omg.CORBA.ORBInitialHost", host);
        // The initial port is written as a string because the ORB parses its properties from
        // strings.
        props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));

        // ORBServerHost
        props.put("com.sun.CORBA.ORBServerHost", host);

        // Connections are accepted through the multiplexor instead.
        props.put("com.sun.CORBA.ORBServerPort", "-1");

        // Advertise the given port in persistent object references.
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));

        // Every server ORB from this factory gets the same fixed server id.
        props.put("com.sun.CORBA.POA.ORBServerId", "10000");

        // Allow the underlying ORB to do the local optimization.
        props.put("com.sun.CORBA.ORBAllowLocalOptimization", "true");

        // Use our own ORB socket factory.
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass",
                ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass",
                IORToSocketInfoImpl.class.getName());

        // Use our own ContactInfoList factory.
        props.put("com.sun.CORBA.transport.ORBContactInfoList",
                ClusterContactInfoListFactoryImpl.class.getName());

        // Create ORB
        com.sun.corba.se.spi.orb.ORB orb =
            (com.sun.corba.se.spi.orb.ORB)ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));

        // Use our own thread pool if one is configured.
        String tpName = "ORBWorker";
        ThreadPool tp = ThreadPoolService.getThreadPool(tpName);
        // The pool is used only if it exists and reports the exact name "ORBWorker"; otherwise the
        // ORB keeps its own thread pool manager.
        if (tp != null && tpName.equals(tp.getName())) {
            orb.setThreadPoolManager(new ThreadPoolManagerImpl(tp));
        }

        // Use our own Acceptor.
        Muxer muxer = Muxer.getMuxer();
        // The acceptor constructor calls muxer.getPort(), so this path needs a muxer to exist.
        Acceptor acceptor = new MuxSocketOrChannelAcceptor(orb, muxer);
        orb.getTransportManager().registerAcceptor(acceptor);

        return new ServerORBImpl(orb);
    }

    /**
     * Keeps the Sun ORB so callers can register and list initial services without depending on the
     * Sun classes.
     */
    private static class ServerORBImpl
        implements ServerORB
    {
        private com.sun.corba.se.spi.orb.ORB orb;

        ServerORBImpl(com.sun.corba.se.spi.orb.ORB orb)
        {
            this.orb = orb;
        }

        public ORB getORB()
        {
            return orb;
        }

        public void registerInitialService(String name, org.omg.CORBA.Object obj)
            throws InvalidName
        {
            // Throws InvalidName when the ORB rejects the name.
            orb.register_initial_reference(name, obj);
        }

        public String[] getInitialServices()
        {
            return orb.list_initial_services();
        }
    }

    /**
     * A new delegate is created on every call.
     */
    public UtilDelegate getUtilDelegate()
    {
        return new Util();
    }

    /**
     * Get the RequestInfoHook.
     */
    public RequestInfoHook getRequestInfoHook()
    {
        return new RequestInfoHook() {
            public Socket getSocket(RequestInfo ri) {
                // Only the extended request info exposes the connection; any other kind yields a
                // null socket.
                if (ri instanceof RequestInfoExt) {
                    return ((RequestInfoExt)ri).connection().getSocket();
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * A new instance is returned each time; it holds no state of its own.
     */
    public ViewTransfer getViewTransfer()
    {
        return new ViewTransferImpl();
    }

    public SessionStateTransfer getSessionStateTransfer()
    {
        // A new instance is returned each time, but every instance shares one static cache of
        // session states.
        return new SessionStateTransferImpl();
    }
}

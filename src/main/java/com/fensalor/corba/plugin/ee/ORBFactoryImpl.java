/*
 * Builds CORBA ORBs for the com.fensalor ORB implementation and gives out the cluster helper
 * objects that go with them. The constructor sets the ORB class system properties, and each create
 * method writes the same class names plus the socket factory, IOR-to-socket and cluster
 * contact-info factory names into the caller's properties before calling ORB.init. After init,
 * both create methods install a cluster client delegate factory. createServerORB also adds
 * listening host and port settings, an optional shared worker pool and a muxer-backed acceptor,
 * then wraps the ORB. The transfer objects returned at the end carry cluster view and session
 * state between client requests.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.corba.ServerORB;
import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.ee.impl.javax.rmi.CORBA.Util;
import com.fensalor.corba.ee.pept.transport.Acceptor;
import com.fensalor.corba.ee.spi.legacy.interceptor.RequestInfoExt;
import com.fensalor.net.Muxer;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

public class ORBFactoryImpl extends ORBFactory {
    public ORBFactoryImpl() {
        // Sets the ORB class names JVM-wide inside doPrivileged, so that ORB.init calls that pass
        // no properties, including the singleton ORB.init(), also load the com.fensalor classes.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                System.setProperty("org.omg.CORBA.ORBClass",
                                   "com.fensalor.corba.ee.impl.orb.ORBImpl");
                System.setProperty("org.omg.CORBA.ORBSingletonClass",
                                   "com.fensalor.corba.ee.impl.orb.ORBSingleton");
                return null;
            }
        });
    }

    /**
     * Writes into the caller's props object. The cast only holds while ORBClass names a com.fensalor
     * spi ORB.
     */
    public ORB createORB(String[] args, Properties props) {
        props.put("org.omg.CORBA.ORBClass",
                  "com.fensalor.corba.ee.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass",
                  "com.fensalor.corba.ee.impl.orb.ORBSingleton");
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass",
                  ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass",
                  IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList",
                  ClusterContactInfoListFactoryImpl.class.getName());
        com.fensalor.corba.ee.spi.orb.ORB orb = (com.fensalor.corba.ee.spi.orb.ORB)
            ORB.init(args, props);
        // Installed after ORB.init because the factory needs the finished ORB; stubs created
        // afterwards get cluster-aware client delegates.
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));
        return orb;
    }

    public ServerORB createServerORB(String[] args, Properties props,
                                     String host, int port) {
        props.put("org.omg.CORBA.ORBClass",
                  "com.fensalor.corba.ee.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass",
                  "com.fensalor.corba.ee.impl.orb.ORBSingleton");
        // The host and port serve as both the initial-reference address and the server address;
        // for example host "hostA" and port 3700 give ORBInitialPort and ORBPersistentServerPort
        // both set to "3700".
        props.put("org.omg.CORBA.ORBInitialHost", host);
        props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
        props.put("com.sun.CORBA.ORBServerHost", host);
        props.put("com.sun.CORBA.ORBServerPort", "-1");
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort",
                  String.valueOf(port));
        props.put("com.sun.CORBA.POA.ORBServerId", "10000");
        props.put("com.sun.CORBA.ORBAllowLocalOptimization", "true");
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass", 
                  ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass",
                  IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList",
                  ClusterContactInfoListFactoryImpl.class.getName());
        com.fensalor.corba.ee.spi.orb.ORB orb = (com.fensalor.corba.ee.spi.orb.ORB)
            ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));

        // The shared pool is installed only when a pool named "ORBWorker" exists and reports that
        // same name; otherwise the ORB keeps its own thread pool manager.
        String tpName = "ORBWorker";
        ThreadPool tp = ThreadPoolService.getThreadPool(tpName);
        if (tp != null && tpName.equals(tp.getName()))
            orb.setThreadPoolManager(new ThreadPoolManagerImpl(tp));

        Muxer muxer = Muxer.getMuxer();
        // The acceptor built over the process-wide muxer is registered with the transport manager,
        // which is how this ORB receives its inbound connections.
        Acceptor acceptor = new MuxSocketOrChannelAcceptor(orb, muxer);
        orb.getTransportManager().registerAcceptor(acceptor);
        return new ServerORBImpl(orb);
    }

    /**
     * Minimal ServerORB view over the spi ORB that exposes initial-reference registration and
     * listing.
     */
    private static class ServerORBImpl implements ServerORB {
        private com.fensalor.corba.ee.spi.orb.ORB orb;

        ServerORBImpl(com.fensalor.corba.ee.spi.orb.ORB orb) {
            this.orb = orb;
        }

        public ORB getORB() {
            return orb;
        }

        public void registerInitialService(String name, org.omg.CORBA.Object obj)
            throws InvalidName
        {
            // After registration, resolve_initial_references with the same name on this ORB
            // returns obj.
            orb.register_initial_reference(name, obj);
        }

        public String[] getInitialServices() {
            return orb.list_initial_services();
        }
    }

    public UtilDelegate getUtilDelegate() {
        // A new Util is created on each call.
        return new Util();
    }

    public RequestInfoHook getRequestInfoHook() {
        return new RequestInfoHook() {
            public Socket getSocket(RequestInfo ri) {
                // Only the ORB's extended request info carries a connection; any other RequestInfo
                // yields null, so callers must handle a missing socket.
                if (ri instanceof RequestInfoExt) {
                    return ((RequestInfoExt) ri).connection().getSocket();
                } else {
                    return null;
                }
            }
        };
    }

    public ViewTransfer getViewTransfer() {
        return new ViewTransferImpl();
    }

    public SessionStateTransfer getSessionStateTransfer() {
        // Each call returns a new object, but SessionStateTransferImpl keeps its cache in a static
        // map, so every instance sees the same session state.
        return new SessionStateTransferImpl();
    }
}

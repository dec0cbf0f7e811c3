/*
 * Brings up a small server inside the test JVM. start picks a free port and registers a new
 * ServiceManager in a new MBean server, making it the manager Config hands out. It then writes a
 * temporary config listing two thread pools, the Muxer on that port, the ORB service, the name
 * service and any extra SERVICE elements, and loads and starts each service in listed order. start
 * must come before stop. stop stops the services in reverse start order because each started
 * service is put at the front of the list.
 */
package com.fensalor.corba.rmi;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Starts the thread pools, the Muxer, ORBService and NameService on a free loopback port, as the
 * server loads them from fensalor.conf. The ORB installs the RMI-IIOP util delegate.
 */
public class LoopbackServer {
    private final List<Service> services = new ArrayList<Service>();
    private int port;
    private MBeanServer mbs;

    public int start() throws Exception {
        return start("");
    }

    /** Starts the services with the given SERVICE elements after them; returns the Muxer's port. */
    public int start(String moreServices) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // Muxer can bind that number.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        ss.close();

        mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        // Config points at this manager before anything is loaded, so services that reach the
        // manager through Config see the one loading them.
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        // The config only needs to live while the services load; the file goes when the JVM exits.
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        w.write("<CONFIG>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=ORBWorker\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
            + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
            + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
            + "</SERVICE>\n"
            + "<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.naming.NameService\"/>\n"
            + moreServices
            + "</CONFIG>\n");
        w.close();
        // The loaded entries mix ServiceInstance objects with Throwables for failures; the first
        // Throwable ends start, and services already started remain in the list for stop.
        for (Object o : sm.loadServicesFromURL(conf.toURI().toURL())) {
            if (o instanceof Throwable) {
                throw new Exception((Throwable)o);
            }
            Service s = (Service)((ServiceInstance)o).getInstance();
            s.start();
            // Adding at index 0 keeps the list in reverse start order, so stop shuts down, e.g.,
            // the name service before the ORB service and the Muxer.
            services.add(0, s);
        }
        return port;
    }

    public MBeanServer getMBeanServer() {
        return mbs;
    }

    public void stop() {
        for (Service s : services) {
            s.stop();
        }
    }
}

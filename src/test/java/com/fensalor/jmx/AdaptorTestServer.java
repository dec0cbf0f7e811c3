/*
 * Starts one embedded server for the JMX adaptor tests and stops it again. start builds a domain
 * under a temporary home, picks a free port, and writes a configuration that puts the Muxer on
 * that port next to the ORB, naming, security and both adaptors. It then starts the server
 * embedded and adds a user while impersonating admin. stop should follow start, and it does
 * nothing if start never created the server.
 */
package com.fensalor.jmx;

import static org.junit.Assert.assertTrue;

import com.fensalor.net.Muxer;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;
import com.fensalor.security.SecurityServiceTest;
import com.fensalor.server.J2EEServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.management.ObjectName;

/**
 * Starts the server as its start script does, from a domain whose fensalor.conf lists the Muxer,
 * the ORB, naming, security and both JMX adaptors; the shipped file realm has the admin user
 * (password = name), and a user "bob" outside the administrators group is added.
 */
public final class AdaptorTestServer {
    /**
     * The Muxer's service name, used by tests to read its attributes over JMX.
     */
    public static final ObjectName MUXER = com.fensalor.service.Service.createServiceName(Muxer.SERVICE_NAME);

    private static J2EEServer server;
    private static int port;

    private AdaptorTestServer() {
    }

    public static int start() throws Exception {
        File home = Files.createTempDirectory("fensalor").toFile();
        File domain = SecurityServiceTest.newDomain(new File(home, "domains/testdomain"));

        // Port 0 lets the OS choose a free port. The socket is closed at once so the Muxer can
        // bind the same number.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        ss.close();
        FileWriter w = new FileWriter(new File(domain, "config/fensalor.conf"));
        w.write("<CONFIG>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=ORBWorker\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
            + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
            + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
            + "</SERVICE>\n"
            + "<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.naming.NameService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.jmx.adaptors.rmi.RMIAdaptorService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.jmx.adaptors.jmxmp.JmxmpAdaptorService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.security.SecurityService\"/>\n"
            + "</CONFIG>\n");
        w.close();

        server = new J2EEServer();
        // startEmbedded reports failure as false, which fails the setup here.
        assertTrue(server.startEmbedded(home.getPath(), domain.getPath()));

        SecurityController sc = Security.getSecurityController();
        // Adding a user needs admin rights; revertToSelf in finally drops them even if addUser
        // throws.
        SecurityContext admin = sc.logonUser("admin", "admin");
        sc.impersonate(admin.getAccessToken(), admin.getCredential());
        try {
            Security.getSecurityAdmin().addUser("bob", "Bob12345");
        } finally {
            sc.revertToSelf();
        }
        return port;
    }

    public static void stop() {
        if (server != null) {
            server.shutdown(false);
        }
    }
}

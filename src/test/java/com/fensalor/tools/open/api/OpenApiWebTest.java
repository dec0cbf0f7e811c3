/*
 * Runs the tools against the admin application as the web container serves it, with live JDBC and
 * session services behind it. boot builds a domain in the base class's folder: the admin line of
 * server.xml, a copy of the shipped application tree, and a fensalor.conf naming thread pools, the
 * Muxer on a free port, ORB, transactions, JDBC, sessions, the licensed web service and the
 * deployer. It then starts the domain embedded and publishes the port as server. Each test drives
 * a tool through run and checks both the written configuration file and the live state, through
 * JNDI lookups or MBean attributes.
 */
package com.fensalor.tools.open.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.J2EEServer;
import com.fensalor.web.WebService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Collections;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools against the server as shipped: the web container serving the system application
 * "admin" (applications/admin and config/server.xml copied from the shipped domain), behind the
 * web licence check, which the test's own web service passes by allowing the application itself.
 */
public class OpenApiWebTest extends OpenApiTestBase {
    private static J2EEServer j2ee;

    /** The web service with this test's allowed applications in place of a licence's. */
    public static class LicensedWebService extends WebService {
        @Override
        protected void initService() {
            // Keeps a priority already set from configuration and falls back to "A" only when none
            // was given.
            if (servicePriority == null)
                servicePriority = "A";
            // Sets the allowed list from a fixed string in place of reading a licence.
            getWebServiceUtil().setAllowedApps("{'allowedApp':'admin'}");
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        // the admin application line of the shipped config/server.xml
        write(new File(domain, "config/server.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE server PUBLIC"
            + " \"-//Fensalor//DTD Fensalor Server Application 1.1//EN\" \"http://www.fensalor.com/dtds/server_1_1.dtd\">\n"
            + "<server><application name=\"admin\" path=\"applications/admin\" system=\"true\"/></server>\n");
        Path app = Paths.get("src/main/home/domains/mydomain/applications/admin");
        // Files.walk lists a directory before anything under it, so each target directory exists
        // before files are copied into it.
        for (Path p : (Iterable<Path>) Files.walk(app)::iterator) {
            // Relativising against the source root and resolving under the domain mirrors the
            // tree, so admin/x/y in the source becomes applications/admin/x/y in the domain.
            Path to = domain.toPath().resolve("applications/admin").resolve(app.relativize(p).toString());
            if (Files.isDirectory(p))
                Files.createDirectories(to);
            else
                Files.copy(p, to);
        }
        new File(domain, "bin").mkdirs();
        // set by the security service, which this test does not run
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
                           "com.fensalor.security.jacc.PolicyConfigurationFactoryImpl");
        // Binding port 0 and closing again asks the system for a free port; the Muxer is told to
        // listen on it and the tools are pointed at it.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        StringBuilder conf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n");
        // One thread-pool service is written per name, each with its own MBean name.
        for (String pool : new String[] { "default", "HTTPHandler", "MuxHandler", "ORBWorker", "OpenApiTest" })
            conf.append("<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=")
                .append(pool).append("\"/>\n");
        // The Muxer listens on loopback at the chosen port, and the transaction service runs with
        // its log turned off.
        conf.append("<SERVICE CLASS=\"com.fensalor.net.Muxer\"><ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>")
            .append("<ATTRIBUTE NAME=\"Port\" VALUE=\"").append(port).append("\"/></SERVICE>\n")
            .append("<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n")
            .append("<SERVICE CLASS=\"com.fensalor.transaction.TransactionService\">")
            .append("<ATTRIBUTE NAME=\"EnableTxLog\" VALUE=\"false\"/></SERVICE>\n")
            .append("<SERVICE CLASS=\"com.fensalor.jdbc.JDBCService\"/>\n")
            .append("<SERVICE CLASS=\"com.fensalor.web.session.SessionService\"/>\n")
            .append("<SERVICE CLASS=\"com.fensalor.web.session.FileSessionStoreService\"/>\n")
            .append("<SERVICE CLASS=\"").append(LicensedWebService.class.getName()).append("\"/>\n")
            .append("<SERVICE CLASS=\"com.fensalor.deploy.runtime.J2EEDeployer\"/>\n")
            .append("</CONFIG>\n");
        write(new File(domain, "config/fensalor.conf"), conf.toString());
        j2ee = new J2EEServer(Collections.emptyMap());
        assertTrue(j2ee.startEmbedded(tmp.getRoot().getPath(), domain.getPath()));
        // server is the address the base class's run calls use.
        server = "127.0.0.1:" + port;
    }

    @AfterClass
    public static void shutdown() {
        if (j2ee != null)
            j2ee.shutdown(false);
    }

    /**
     * Goes through the server's JNDI, so a name that is not bound throws NameNotFoundException,
     * which the stop step relies on.
     */
    private static DataSource lookup(String jndiName) throws Exception {
        return (DataSource) new InitialContext().lookup(jndiName);
    }

    @Test
    public void dataSourceIsCreatedModifiedStoppedAndRemoved() throws Exception {
        // create and modify name the data source with -name, while stop, start and remove use
        // -dsName.
        assertTrue(output, run(DATASOURCE, "create", "-name", "oadb", "-jndiName", "jdbc/oadb",
                               "-connectionURL", "jdbc:h2:mem:oadb;DB_CLOSE_DELAY=-1",
                               "-driverClassName", "org.h2.Driver", "-userName", "sa"));
        // The file is checked first, then the live binding: a connection must be taken and pass
        // isValid within one second.
        assertTrue(read("datasources.xml").contains("name=\"oadb\""));
        Connection c = lookup("jdbc/oadb").getConnection();
        assertTrue(c.isValid(1));
        c.close();

        assertTrue(output, run(DATASOURCE, "modify", "-name", "oadb", "-maxPoolSize", "7"));
        assertTrue(read("datasources.xml").contains("max-connections=\"7\""));
        // Stopping unbinds the JNDI name, so the lookup must fail; start binds it again and a
        // connection can be taken once more.
        assertTrue(output, run(DATASOURCE, "stop", "-dsName", "oadb"));
        try {
            lookup("jdbc/oadb");
            fail("stopped data source still bound");
        } catch (NameNotFoundException expected) {
        }
        assertTrue(output, run(DATASOURCE, "start", "-dsName", "oadb"));
        lookup("jdbc/oadb").getConnection().close();

        assertTrue(output, run(DATASOURCE, "remove", "-dsName", "oadb"));
        // After remove the name must be gone from the whole file, not just its entry.
        assertFalse(read("datasources.xml").contains("oadb"));
    }

    @Test
    public void httpServerAndSessionsAreConfigured() throws Exception {
        // Each -j call passes a JSON object of settings to one sub-command, and the matching MBean
        // attribute is read back, so the live change is checked and not only the stored one.
        assertTrue(output, run(HTTPSERVER, "-j", "{\"keepAlive\":false}", "httpconfig"));
        assertEquals(false, attribute("fensalor:j2eeType=Service,name=Web", "KeepAlive"));
        assertTrue(output, run(HTTPSERVER, "-j", "{\"defaultSessionTimeout\":45}", "httpsession"));
        assertEquals(45, attribute("fensalor:j2eeType=Service,name=HttpSession", "DefaultSessionTimeout"));
        assertTrue(output, run(HTTPSERVER, "-j", "{\"rebuildStoreOnMaxFileSize\":1024}", "httpsessionstore"));
        assertEquals(1024, attribute("fensalor:j2eeType=Service,name=HttpSessionStore", "RebuildStoreOnMaxFileSize"));
        // The session store value must also appear in fensalor.conf, showing it is saved as well
        // as applied.
        assertTrue(read("fensalor.conf").contains("\"1024\""));
    }
}

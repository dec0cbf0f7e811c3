/*
 * Exports an H2 in-memory data source through an RMI-IIOP tie on the server ORB, binds a proxy
 * over its stub in naming, and uses it as a client that logged in through JNDI. Setup runs once.
 * It makes a fresh domain, starts a loopback server with only the security service, and adds two
 * users while impersonating admin. It then exports the data source with scott as its only allowed
 * principal. Each test logs in as the user it needs before asking for a connection, and the server
 * then either runs the SQL or refuses.
 */
package com.fensalor.jdbc.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.rmi.LoopbackServer;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityControllerImpl;
import com.fensalor.security.SecurityService;
import com.fensalor.security.SecurityServiceTest;
import com.fensalor.server.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Tie;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A data source exported as the JDBC resource exports it, used from a client ORB over the
 * Muxer's loopback port: the connection, its statements and result sets stay on the server. The
 * caller logs in through JNDI, and its token tells the server's thread who calls.
 */
public class RemoteDataSourceTest {
    /**
     * Started in export and stopped in shutdown; the port returned by start is where login
     * connects.
     */
    private static LoopbackServer server = new LoopbackServer();
    /**
     * The DataSourceProxy as looked up through naming, shared by both tests.
     */
    private static DataSource remote;
    private static int port;

    @BeforeClass
    public static void export() throws Exception {
        // Config points at a freshly made temporary domain, so each run starts from its own files.
        File domain = SecurityServiceTest.newDomain(Files.createTempDirectory("domain").toFile());
        Config.setServerRoot(domain.getPath());
        // Follows the portable-interceptor property convention: the key's suffix names the
        // initializer class and the value is unused. ORBs created after this run the security
        // initializer.
        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
            + "com.fensalor.security.SecurityInitializer", "");
        port = server.start("<SERVICE CLASS=\"com.fensalor.security.SecurityService\"/>\n");
        SecurityControllerImpl controller = (SecurityControllerImpl) Security.getSecurityController();
        // Adding users needs admin rights, so the controller impersonates the admin token and
        // reverts once both users exist.
        SecurityContext admin = (SecurityContext) ((SecurityService) Config.getService(SecurityService.OBJECT_NAME))
            .localLogin(null, "admin", "admin");
        controller.impersonate(admin.getAccessToken());
        controller.addUser("scott", "Scott123");
        controller.addUser("tiger", "Tiger123");
        controller.revertToSelf();
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // table created in one connection stays for the next.
        h2.setURL("jdbc:h2:mem:remoteds;DB_CLOSE_DELAY=-1");
        // Only scott is listed. tiger exists in the realm but is left out, which the refusal test
        // depends on.
        RemoteDataSourceImpl rds = new RemoteDataSourceImpl(h2, new Principal[] { new PrincipalImpl("scott") });
        // The tie attaches the implementation to the server ORB. Turning its IOR string back into
        // an object gives a stub, so calls go through the ORB and not straight to rds.
        Tie tie = javax.rmi.CORBA.Util.getTie(rds);
        ORB orb = ORBManager.getServerORB();
        tie.orb(orb);
        String ior = orb.object_to_string(tie.thisObject());

        RemoteDataSource stub = (RemoteDataSource)PortableRemoteObject.narrow(
            orb.string_to_object(ior), RemoteDataSource.class);
        // bound as the JDBC resource binds it, and looked up by a client over IIOP
        Context ctx = login("scott", "Scott123");
        // rebind replaces any earlier binding of the name instead of failing.
        ctx.rebind("remoteds", new DataSourceProxy("remoteds", stub));
        remote = (DataSource) ctx.lookup("remoteds");
    }

    @AfterClass
    public static void shutdown() {
        server.stop();
    }

    /** Logs the client ORB in as the user, as a JNDI client does. */
    private static Context login(String user, String password) throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // CNContextFactory reaches naming over IIOP on the loopback port, and the principal and
        // credentials below are the user's login.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialContext(env);
    }

    @Test
    public void listedUserRunsStatementsRemotely() throws Exception {
        // The returned context is dropped; the call is made for the login it performs.
        login("scott", "Scott123");
        Connection con = remote.getConnection();
        try {
            Statement st = con.createStatement();
            // execute returns false for DDL because it yields no result set.
            assertFalse(st.execute("CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(20))"));
            PreparedStatement ps = con.prepareStatement("INSERT INTO ITEMS VALUES(?, ?)");
            ps.setInt(1, 1);
            ps.setString(2, "one");
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = st.executeQuery("SELECT NAME FROM ITEMS WHERE ID = 1");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
            assertFalse(rs.next());
            try {
                // A server-side SQL error must reach the client as SQLException with a message
                // that still names the table.
                st.executeQuery("SELECT * FROM NO_SUCH_TABLE");
                fail("no SQLException");
            } catch (SQLException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("NO_SUCH_TABLE"));
            }
        } finally {
            con.close();
        }
    }

    @Test
    public void callerOutsideTheListIsRefused() throws Exception {
        // tiger's login succeeds, but tiger is not among the data source's principals.
        login("tiger", "Tiger123");
        try {
            // close is reached only if a connection comes back, and then fail follows.
            remote.getConnection().close();
            fail("connected");
        } catch (SQLException expected) {
            // The refusal message must name the caller.
            assertTrue(expected.getMessage(), expected.getMessage().contains("tiger"));
        }
    }
}

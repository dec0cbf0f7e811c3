package com.fensalor.jdbc.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.rmi.LoopbackServer;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.Security;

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
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A data source exported as the JDBC resource exports it, used from a client ORB over the
 * Muxer's loopback port: the connection, its statements and result sets stay on the server.
 */
public class RemoteDataSourceTest {
    private static LoopbackServer server = new LoopbackServer();
    private static DataSource remote;

    @BeforeClass
    public static void export() throws Exception {
        int port = server.start();
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:remoteds;DB_CLOSE_DELAY=-1");
        RemoteDataSourceImpl rds = new RemoteDataSourceImpl(h2, new Principal[] { new PrincipalImpl("scott") });
        Tie tie = javax.rmi.CORBA.Util.getTie(rds);
        ORB orb = ORBManager.getServerORB();
        tie.orb(orb);
        String ior = orb.object_to_string(tie.thisObject());

        RemoteDataSource stub = (RemoteDataSource)PortableRemoteObject.narrow(
            orb.string_to_object(ior), RemoteDataSource.class);
        // bound as the JDBC resource binds it, and looked up by a client over IIOP
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        Context ctx = new InitialContext(env);
        ctx.rebind("remoteds", new DataSourceProxy("remoteds", stub));
        remote = (DataSource) ctx.lookup("remoteds");
    }

    @AfterClass
    public static void shutdown() {
        server.stop();
    }

    @After
    public void logout() {
        Security.setCurrentUser(null);
    }

    @Test
    public void listedUserRunsStatementsRemotely() throws Exception {
        Security.setCurrentUser(new PrincipalImpl("scott"));
        Connection con = remote.getConnection();
        try {
            Statement st = con.createStatement();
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
        Security.setCurrentUser(new PrincipalImpl("tiger"));
        try {
            remote.getConnection().close();
            fail("connected");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("tiger"));
        }
    }
}

/*
 * Writes a temporary security.xml that holds realm entries, parses it with SecurityConfig, and
 * starts a SecurityRealm for the named entry, then checks logins and group membership. The LDAP
 * realm runs against an UnboundID in-memory directory on a free port. The RDBMS realm runs against
 * an in-memory H2 database, reached through a proxy JNDI factory that is installed for that test
 * through the system property and then restored. Starting a realm makes it the default realm, so
 * @After puts back the default captured when the test instance was built.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.config.SecurityConfig;
import com.fensalor.security.realm.SecurityRealm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP realm against an in-memory directory, the RDBMS realm against an H2 database; each
 * made and started as SecurityService does it from security.xml.
 */
public class RealmsTest {
    /**
     * Captured when JUnit builds the instance for each test method, which happens before that test
     * starts any realm.
     */
    private final String defaultRealm = Security.getDefaultRealm();

    @After
    public void restoreDefaultRealm() {
        Security.setDefaultRealm(defaultRealm);
    }

    /**
     * Reads a security.xml holding the given realms and starts the one named, as SecurityService
     * does with config/security.xml.
     */
    private static SecurityRealm startRealm(String name, String realms) throws Exception {
        File file = File.createTempFile("security", ".xml");
        // The file is deleted in finally only after SecurityConfig has read it, whether or not a
        // realm matched.
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // default-realm names the same realm that is started, so the started realm becomes the
            // default.
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE security-config PUBLIC"
                + " \"-//Fensalor//DTD Fensalor Security Configuration 1.0//EN\""
                + " \"http://www.vendor.example/dtds/security-config_1_0.dtd\">\n"
                + "<security-config><realms>" + realms + "</realms><default-realm>" + name
                + "</default-realm></security-config>\n");
            w.close();
            // The first entry whose name matches is started; when none matches, the AssertionError
            // carries the name that was requested.
            for (RealmConfig config : new SecurityConfig(file).getRealmConfigs()) {
                if (config.getRealmName().equals(name)) {
                    SecurityRealm realm = new SecurityRealm(new SecurityService(), config);
                    realm.start();
                    assertSame(realm, SecurityRealm.getRealm(name));
                    // A null name resolves to the default realm, which is now the one just
                    // started.
                    assertSame(realm, SecurityRealm.getRealm(null));
                    return realm;
                }
            }
            throw new AssertionError(name);
        } finally {
            file.delete();
        }
    }

    /**
     * props alternate attribute name and value, so a count that is not even fails on props[i + 1];
     * names and values go into the XML without escaping, so they must not contain quotes or '<'.
     * ("db", "RDBMS", "", "a", "b") gives
     * <realm><realm-name>db</realm-name><provider-type>RDBMS</provider-type><attribute name="a"
     * value="b"/></realm>.
     */
    private static String realm(String name, String type, String providers, String... props) {
        StringBuilder sb = new StringBuilder("<realm><realm-name>" + name + "</realm-name><provider-type>"
            + type + "</provider-type>" + providers);
        for (int i = 0; i < props.length; i += 2) {
            sb.append("<attribute name=\"" + props[i] + "\" value=\"" + props[i + 1] + "\"/>");
        }
        return sb.append("</realm>").toString();
    }

    private static PasswordCredential pwd(String user, String password) {
        return new PasswordCredential(user, password.toCharArray());
    }

    private static void checkLogins(SecurityRealm realm) {
        // A successful login returns a principal named after the user and tagged with the realm's
        // name; a wrong password or an unknown user gives null, not an exception.
        Principal p = realm.authenticate("alice", pwd("alice", "alicepw"));
        assertEquals("alice", p.getName());
        assertEquals(realm.getRealmName(), ((PrincipalImpl) p).getRealmName());
        assertNull(realm.authenticate("alice", pwd("alice", "wrong")));
        assertNull(realm.authenticate("nobody", pwd("nobody", "alicepw")));
        // the digest login of the "auth" protocol compares the stored password's digest
        User user = (User) realm.findUser("alice");
        assertEquals(new Password("alicepw"), user.getPassword());
        assertNull(realm.findUser("nobody"));
    }

    @Test
    public void ldapRealm() throws Exception {
        InMemoryDirectoryServerConfig dsc = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The realm binds as this root DN with the password given in its props.
        dsc.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the listener take a free port, which getListenPort reads back later.
        dsc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dsc);
        ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ds.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
            "uid: alice", "cn: Alice", "sn: A", "userPassword: alicepw");
        ds.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
            "uid: bob", "cn: Bob", "sn: B", "userPassword: bobpw");
        // The staff group lists alice as its only member, so bob serves as the negative case.
        ds.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames",
            "cn: staff", "uniqueMember: uid=alice,ou=people,dc=example,dc=com");
        ds.startListening();
        try {
            // host/port point at the in-memory listener; users are found under ou=people by uid,
            // and groups under ou=groups through uniqueMember.
            String[] props = { "host", "127.0.0.1", "port", String.valueOf(ds.getListenPort()),
                "rootDN", "cn=Directory Manager", "password", "secret",
                "searchBaseDN", "ou=people,dc=example,dc=com", "userField", "uid",
                "passwordField", "userPassword", "memberField", "uniqueMember",
                "groupBaseDN", "ou=groups,dc=example,dc=com", "group-base-dn", "ou=groups,dc=example,dc=com",
                "assign-groups", "users", "min_connections", "1", "max_connections", "2" };
            SecurityRealm realm = startRealm("ldap", realm("ldap", "Ldap", "", props));
            checkLogins(realm);
            Group staff = realm.getGroup("staff");
            assertTrue(staff.isMember(new PrincipalImpl("alice", "ldap")));
            assertFalse(staff.isMember(new PrincipalImpl("bob", "ldap")));

            // Same directory and props, plus an authorization-provider element; starting this
            // realm makes "ldap2" the default in place of "ldap".
            SecurityRealm realm2 = startRealm("ldap2", realm("ldap2", "Ldap", "<authorization-provider>"
                + Ldap2AuthorizationProviderImpl.class.getName() + "</authorization-provider>", props));
            assertTrue(realm2.getGroup("staff").isMember(new PrincipalImpl("alice", "ldap2")));
            assertFalse(realm2.getGroup("staff").isMember(new PrincipalImpl("bob", "ldap2")));
            // bob belongs to no LDAP group, yet he is a member of "users", the group named by
            // assign-groups; the anonymous principal is not.
            assertTrue(realm2.getGroup("users").isMember(new PrincipalImpl("bob")));
            assertFalse(realm2.getGroup("users").isMember(Security.ANONYMOUS));
        } finally {
            // In finally, so the listener stops and its connections close even when an assertion
            // fails.
            ds.shutDown(true);
        }
    }

    /** JNDI as the server's naming service gives it: one DataSource under "jdbc/realm". */
    public static class DataSourceContextFactory implements InitialContextFactory {
        /**
         * Static because JNDI builds the factory itself from the class name; the test assigns the
         * data source before the realm looks it up.
         */
        static JdbcDataSource ds;

        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Context.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // String.valueOf covers lookups made with a Name as well as with a String.
                        if (m.getName().equals("lookup") && "jdbc/realm".equals(String.valueOf(args[0]))) {
                            return ds;
                        }
                        return null;
                    }
                });
        }
    }

    @Test
    public void rdbmsRealm() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database, with its tables, alive after the setup
        // connection closes.
        ds.setURL("jdbc:h2:mem:realm;DB_CLOSE_DELAY=-1");
        DataSourceContextFactory.ds = ds;
        Connection c = ds.getConnection();
        Statement st = c.createStatement();
        st.execute("CREATE TABLE app_users (id INT PRIMARY KEY, name VARCHAR(32), pwd VARCHAR(64))");
        st.execute("CREATE TABLE app_groups (id INT PRIMARY KEY, gname VARCHAR(32))");
        st.execute("CREATE TABLE app_user_groups (uid INT, gid INT)");
        st.execute("INSERT INTO app_users VALUES (1, 'alice', 'alicepw'), (2, 'bob', 'bobpw')");
        st.execute("INSERT INTO app_groups VALUES (1, 'staff')");
        // Only alice (id 1) joins staff (id 1), through the join table.
        st.execute("INSERT INTO app_user_groups VALUES (1, 1)");
        c.close();

        // Saved so finally can restore the previous factory, or clear the property when there was
        // none.
        String old = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, DataSourceContextFactory.class.getName());
        try {
            // The attributes map the realm onto the three tables: user name, id and password
            // columns, the group id and name, and the join columns for user and group.
            SecurityRealm realm = startRealm("db", realm("db", "RDBMS", "",
                "datasource-jndi-name", "jdbc/realm", "user-table-name", "app_users",
                "usernameField", "name", "userIdField", "id", "passwordField", "pwd",
                "group-table-name", "app_groups", "groupNameField", "gname", "groupIdField", "id",
                "join-table-name", "app_user_groups", "groupJoinIdField", "gid", "userJoinIdField", "uid"));
            checkLogins(realm);
            Group staff = realm.getGroup("staff");
            // Here membership is checked with principals that carry no realm name.
            assertTrue(staff.isMember(new PrincipalImpl("alice")));
            assertFalse(staff.isMember(new PrincipalImpl("bob")));
            // alice is the only member of staff, so she is the first and only element of the
            // enumeration.
            assertEquals("alice", staff.members().nextElement().getName());
        } finally {
            if (old == null) {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            } else {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
            }
        }
    }
}

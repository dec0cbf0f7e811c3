package com.fensalor.security;

import com.fensalor.security.realm.InitialException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

/**
 * Shared LDAP setup of the second LDAP authorization provider. Realm attributes: host, port,
 * rootDN, password, min_connections, max_connections, group-base-dn, group-target (the naming
 * attribute of a group, default cn), group-member (the member attribute, default uniqueMember)
 * and assign-groups (comma-separated groups every logged-in user is in).
 */
abstract class Ldap2Base {
    protected ConnectionPool pool;
    protected Collection<String> assignGroups = new HashSet<String>();
    protected String grouptarget;
    protected String groupMember;
    protected Logger log = Logger.getLogger("fensalor.security");

    private Properties props;

    protected void init(Properties props) throws InitialException {
        // getProperty works only after this.
        this.props = props;
        grouptarget = props.getProperty("group-target", "cn");
        groupMember = props.getProperty("group-member", "uniqueMember");
        String assign = props.getProperty("assign-groups");
        if (assign != null) {
            // Blanks and surrounding spaces are dropped, e.g. "a, ,b " gives {a, b}.
            for (String g : assign.split(",")) {
                if (g.trim().length() > 0) {
                    assignGroups.add(g.trim());
                }
            }
        }
        try {
            // A non-numeric min_connections, max_connections or port, or a failure to create the
            // pool, ends init with InitialException.
            int min = Integer.parseInt(props.getProperty("min_connections", "5"));
            int max = Integer.parseInt(props.getProperty("max_connections", "30"));
            int port = Integer.parseInt(props.getProperty("port", "389"));
            pool = new ConnectionPool(min, max, props.getProperty("host"), port,
                props.getProperty("rootDN"), props.getProperty("password"));
        } catch (NumberFormatException ex) {
            throw new InitialException(ex);
        } catch (LDAPException ex) {
            throw new InitialException(ex);
        }
    }

    protected String getProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * Escapes a value for use in a search filter (RFC 2254).
     */
    protected static String RFC2254Encode(String value) {
        return LdapAuthenticationProviderImpl.escapeFilterValue(value);
    }

    /**
     * Returns the first entry under base that matches the filter (given without the outer
     * parentheses), with the named attributes, or null if none does.
     */
    protected LDAPEntry groupSearch(LDAPConnection conn, String base, String filter, String[] attrs)
        throws LDAPException {
        // Values inside the filter must be escaped with RFC2254Encode. false asks for attribute
        // values, not only their names. Only the first match is returned, in whatever order the
        // server sends them.
        LDAPSearchResults sr = conn.search(base, LDAPConnection.SCOPE_SUB,
            "(" + filter + ")", attrs, false);
        return sr.hasMoreElements() ? sr.next() : null;
    }
}

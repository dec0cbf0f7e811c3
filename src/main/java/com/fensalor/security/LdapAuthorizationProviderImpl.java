/*
 * Builds group membership from an LDAP directory: getGroup finds the entry under groupBaseDN whose
 * cn equals the group name, reads the member attribute's values as DNs, and turns each userField
 * value into a PrincipalImpl in this realm. init reads connection and attribute settings and opens
 * the pool, so it must run before getGroup; destroy closes the pool. Lookups that find nothing or
 * fail still return a GroupImpl, possibly empty or partly filled.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;

import java.security.acl.Group;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

/**
 * <p>连接LDAP数据库的授权验证提供员。</p>
 *
 */
public class LdapAuthorizationProviderImpl implements AuthorizationProvider {
    private ConnectionPool pool;
    private String userField;

    private int min = 5; //连接池最小连接数
    private int max = 30; //连接池最大连接数
    private String realmName;

    private String groupBaseDN;
    private String memberField;

    /**
     * 根据用户组名得到此用户组下所有的用户。
     *
     * @param name
     * 用户组名
     * @return
     *  Group
     */
    public Group getGroup(String name) {
        LDAPConnection conn = pool.getConnection();
        // Created first so every early return hands back an empty group rather than null.
        Group group = new GroupImpl(name);
        try {
            // Only the member attribute is requested.
            String[] attrs = new String[] { memberField };
            LDAPSearchResults sr = conn.search(this.groupBaseDN,
                    LDAPConnection.SCOPE_SUB, "(cn=" + escapeFilterValue(name) + ")", attrs, false);
            if (sr == null || !sr.hasMoreElements())
                return group;
            // Only the first matching entry is used.
            LDAPEntry entry = sr.next();
            LDAPAttribute attr = entry.getAttribute(memberField);
            if (attr == null)
                return group;
            String[] values = attr.getStringValueArray();
            if (values == null || values.length == 0)
                return group;
            for (String value : values) {
                // E.g. with userField uid, "uid=alice,ou=people" gives beginIndex 0 and endIndex
                // 9, so uid is "alice"; values without a comma are skipped.
                int beginIndex = value.indexOf(userField + "=");
                int endIndex = value.indexOf(',');
                if (beginIndex != -1 && endIndex != -1) {
                    String uid = value.substring(beginIndex
                            + userField.length() + 1, endIndex);
                    PrincipalImpl principle = new PrincipalImpl(uid);
                    principle.setRealmName(realmName);
                    // addMember returns false for a duplicate and throws IllegalArgumentException
                    // for a uid equal to the group name, which is not caught here.
                    group.addMember(principle);
                }
            }
        } catch (LDAPException ex) {
            ex.printStackTrace();
            
        } finally {
            try {
                // Returns the connection to the pool whether or not the search succeeded.
                if (conn != null)
                    pool.close(conn);
            } catch (Exception ex) {
                
            }
        }
        return group;
    }

    /**
     * 转义LDAP过滤器中的特殊字符。
     */
    private static String escapeFilterValue(String value) {
        // Same escaping as in LdapAuthenticationProviderImpl, e.g. x)y becomes x\29y.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 启动时读取配置文件，得到当前设置。
     *
     * @param realmName 用户域名称
     * @param config 相关配置文件
     *
     */
    public void init(String realmName, RealmConfig config)
            throws InitialException {
        // The realm name comes from the config, not the realmName argument.
        this.realmName = config.getRealmName();
        String minConns = config.getProviderProperty("min_connections");
        String maxConns = config.getProviderProperty("max_connections");

        if (minConns != null) {
            min = Integer.parseInt(minConns);
        }
        if (maxConns != null) {
            max = Integer.parseInt(maxConns);
        }
        String host = config.getProviderProperty("host");
        // A missing or non-numeric port makes parseInt throw NumberFormatException before the pool
        // is built.
        int port = Integer.parseInt(config.getProviderProperty("port"));

        String authdn = config.getProviderProperty("rootDN");
        String authpw = config.getProviderProperty("password");
        this.memberField = config.getProviderProperty("memberField");
        this.groupBaseDN = config.getProviderProperty("groupBaseDN");
        this.userField = config.getProviderProperty("userField");

        try {
            this.pool =
                    new ConnectionPool(min, max, host, port, authdn, authpw);
        } catch (LDAPException le) {
            // LDAP errors while opening the pool surface as InitialException.
            throw new InitialException(le);
        }
    }

    /**
     * 关闭所有连接信息。
     *
     */
    public void destroy() {
        this.pool.destroy();
    }

}

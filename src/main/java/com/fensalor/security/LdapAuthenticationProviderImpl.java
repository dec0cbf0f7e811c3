/*
 * Authenticates users against an LDAP directory through a pool of connections. init must run
 * first: it reads host, port, bind DN and password, search base, user and password attribute names
 * and pool sizes from the realm config, and opens the pool. authenticate and findUser both look
 * the user up with getUser, then use the first value of the password attribute, either comparing
 * it with the supplied password or wrapping it in a User; destroy closes the pool.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.InitialException;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

/**
 * <p>连接LDAP数据库的身份验证提供员。</p>
 *
 */
public class LdapAuthenticationProviderImpl implements AuthenticationProvider {

    private ConnectionPool pool;
    private String searchBaseDN;
    private String userField;
    private String passwordField;

    /**
     * Defaults, replaced in init when min_connections or max_connections is set.
     */
    private int min = 5; //连接池最小连接数
    private int max = 30; //连接池最大连接数

    private String realmName;

    /**
     * 验证用户密码。
     *
     * @param user
     * 用户名
     * @param password
     * 用户密码
     * @return 验证通过后返回该用户对应的Principal，否则返回空
     */
    public java.security.Principal authenticate(Object user, Object password) {
        LDAPEntry entry = getUser((String) user);
        if (entry == null)
            return null;
        // user must be a String and password a PasswordCredential, or the casts throw
        // ClassCastException.
        String pwd = new String(((PasswordCredential) password).getPassword());
        LDAPAttribute pwdAttr = entry.getAttribute(passwordField);
        String[] values = pwdAttr == null ? null : pwdAttr.getStringValueArray();

        if (values == null || values.length == 0)
            return null;
        // Only the first attribute value counts and the match is exact, so with values [secret,
        // old] only "secret" succeeds; a missing entry, attribute or value also yields null.
        if (pwd.equals(values[0]))
            return new PrincipalImpl((String) user, realmName);
        else
            return null;
    }

    /**
     * 此提供员不支持这种验证方式，总是返回空。
     *
     * @param user
     * 用户名
     * @param password
     * 用户密码
     * @param random
     * 种子
     * @return 空
     */
    public java.security.Principal authenticate(Object user, Object password,
            byte[] random) {
        return null;
    }

    /**
     * 根据用户名得到此用户对应的LDAPEntry
     *
     * @param user
     * 用户名
     * @return LDAPEntry
     */
    private LDAPEntry getUser(String user) {
        // Drops any @ suffix, so "alice@REALM" is searched as "alice"; user must be non-null.
        if (user.indexOf('@') != -1)
            user = user.substring(0, user.indexOf('@'));
        LDAPConnection conn = pool.getConnection();
        try {
            String[] attrs = new String[0];
            LDAPSearchResults sr = conn.search(this.searchBaseDN,
                    LDAPConnection.SCOPE_SUB,
                    "(" + userField + "=" + escapeFilterValue(user) + ")", attrs, false);
            if (!sr.hasMoreElements())
                throw new LDAPException("No Such Object:" + user,
                        LDAPException.NO_SUCH_OBJECT);
            return sr.next();
        } catch (LDAPException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Returns the connection to the pool on every path; errors doing so are ignored.
            try {
                if (conn != null)
                    pool.close(conn);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 转义LDAP过滤器中的特殊字符。
     */
    static String escapeFilterValue(String value) {
        // Each special character becomes a backslash and two hex digits, e.g. a*(b gives a\2a\28b;
        // characters are handled one at a time, so nothing is escaped twice.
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
        this.realmName = realmName;
        String minConns = config.getProviderProperty("min_connections");
        String maxConns = config.getProviderProperty("max_connections");

        if (minConns != null) {
            min = Integer.parseInt(minConns);
        }
        if (maxConns != null) {
            max = Integer.parseInt(maxConns);
        }
        String host = config.getProviderProperty("host");
        // port is required: a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        int port = Integer.parseInt(config.getProviderProperty("port"));

        String authdn = config.getProviderProperty("rootDN");
        String authpw = config.getProviderProperty("password");
        this.searchBaseDN = config.getProviderProperty("searchBaseDN");
        this.userField = config.getProviderProperty("userField");
        this.passwordField = config.getProviderProperty("passwordField");

        try {
            this.pool = new ConnectionPool(min, max, host, port, authdn, authpw);
        } catch (LDAPException le) {
            // A pool creation failure surfaces as InitialException, and pool is not assigned.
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

    public Object findUser(String userId) {
        LDAPEntry entry = getUser(userId);
        if (entry == null) {
            return null;
        }
        LDAPAttribute pwdAttr = entry.getAttribute(passwordField);
        String[] values = pwdAttr == null ? null : pwdAttr.getStringValueArray();
        Password password = null;
        if (values == null || values.length == 0)
            password = new Password("");
        else
            password = new Password(values[0]);
        // userId is kept as given, including any @ suffix that getUser strips; a missing password
        // attribute becomes an empty Password.
        return new User(userId, password);
    }
}

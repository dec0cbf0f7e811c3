/*
 * Authenticates users against a relational database. init reads provider properties, loads an
 * optional encoder and settles the password query. authenticate encodes the supplied password when
 * configured, reads the stored value for the user, and returns a realm-bound principal only if the
 * two strings are equal.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.Encoder;
import com.fensalor.security.realm.EncoderDF;
import com.fensalor.security.realm.InitialException;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>当前类包含RDBMS的中认证和鉴别功能的认证处理</p>
 */

public class RDBMSAuthenticationProviderImpl extends RDBMSProvider  implements AuthenticationProvider{
	/**
	 * Either the configured query-pwd-by-sql or the SELECT built by nomalizeQueryString; it must
	 * take the user id as its single parameter.
	 */
	private String queryUserSQL;
	
	private String passwordField;
	
	private String querypwdBySQL;
	
	private boolean needEncode;
	
	private Encoder encoder;
	
	private String realmName;
	

	/**
	 * 根据用户名和用户名密码查找相应用户
	 * @param user 为字符串类型的用户名
	 * @param password 为CallbackHandler 传递过来的密码.
	 * @return 返回PrincipalImpl
	 */
	@Override
	public Principal authenticate(Object user, Object password) {
		String username = (String)user;
		// The password argument must be a PasswordCredential, and user must be a String.
		String pwdReceive = new String (((PasswordCredential)password).getPassword());
		if (needEncode) { //用户输入的密码加密
			try {
				pwdReceive = encode(username, pwdReceive);
			} catch (InitialException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		// Null when the user has no row or the query fails, and the equals below then returns
		// false.
		String pwdQuery = queryPassword(username);
		
		// The principal carries the realm name given to init.
		return pwdReceive.equals(pwdQuery) ? new PrincipalImpl(username, realmName) : null;
	}
	
	/** 查询用户密码
	 */
	private String queryPassword(String userid){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = ds.getConnection();
			pstmt  = conn.prepareStatement(queryUserSQL);
			pstmt.setString(1, userid);
			rs = pstmt.executeQuery();
			// Only the first matching row is used.
			if (!rs.next()) {
				return null;
			}
			
			// The column is read by the configured passwordField name.
			return rs.getString(passwordField);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeResources(conn, pstmt, rs);
		}
	}
	
	private String encode(String userName, String pwdReceive) throws InitialException{
		// EncoderDF encoders also receive the user name; other encoders see only the password.
		if (encoder instanceof EncoderDF) { //使用用户名作为密钥加密
			return ((EncoderDF)encoder).encode(userName, pwdReceive);
		}
		
		return encoder.encode(pwdReceive);
	}

	@Override
	public Principal authenticate(Object user, Object password, byte[] random) {
		return null;
	}


	/**
	 * 查找指定的userId,若不存在 返回null
	 * @param userId 用户名
	 * @return 返回User
	 */
	@Override
	public Object findUser(String userId) {
		// The stored string is passed to Password, which keeps only its digest.
		String password = queryPassword(userId);
		if (password == null) {
			log.warning("Password is not allowed null. [USER: " + userId +"]");			
			return null;
		}
		
		return new User(userId, new Password(password));
	}

	/**
	 * 初始化realm属性和获取数据库连接
	 * @param realmName
	 * @param config
	 * @throws InitialException
	 */
	@Override
	public void init(String realmName, RealmConfig config)
			throws InitialException {
		super.init(config);	
		this.realmName = realmName;
		
		// Both values come from the realm's provider properties.
		querypwdBySQL = config.getProviderProperty("query-pwd-by-sql");
		passwordField = config.getProviderProperty("passwordField");
		
		// A missing property, or anything other than "true" in any case, leaves encoding off.
		needEncode = Boolean.parseBoolean(config.getProviderProperty("needEncode"));
		
		if (needEncode) {
			String encodeClassName = config.getProviderProperty("encoder-class-name");
			try {
				// The encoder class needs a public no-argument constructor; any failure is
				// rethrown as InitialException.
				encoder = (Encoder)Class.forName(encodeClassName).newInstance();
			} catch (Exception e) {
				throw new InitialException(e);
			}
		}		
		// A null or blank custom query falls back to the built one.
		queryUserSQL = (querypwdBySQL == null || querypwdBySQL.trim().equals("")) ?
				nomalizeQueryString() : querypwdBySQL;
	}
	
	protected final String nomalizeQueryString (){
		// With passwordField "pwd", table "users" and username field "name", this yields SELECT
		// pwd FROM users WHERE name=?, with each identifier passed through normalizeIdentifier.
		StringBuffer buffer = new StringBuffer ("SELECT ");
		buffer.append(normalizeIdentifier(passwordField)).append(" FROM ").
		append(normalizeIdentifier(userTableName)).append(" WHERE ").
		append(normalizeIdentifier(usernameField)).append("=?");
		
		return buffer.toString();		
	}
}

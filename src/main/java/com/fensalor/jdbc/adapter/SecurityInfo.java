package com.fensalor.jdbc.adapter;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * The user name and password a connection is requested with. A pooled managed connection is
 * matched only to requests with equal security info.
 */
public class SecurityInfo implements ConnectionRequestInfo {
	private final String userName;
	private final String password;

	public SecurityInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Null-safe comparison: two nulls are equal, null and a value are not.
	 */
	public static boolean isEqual(SecurityInfo a, SecurityInfo b) {
		return a == b || (a != null && a.equals(b));
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SecurityInfo))
			return false;
		SecurityInfo other = (SecurityInfo) obj;
		return eq(userName, other.userName) && eq(password, other.password);
	}

	public int hashCode() {
		return (userName == null ? 0 : userName.hashCode()) * 31
			+ (password == null ? 0 : password.hashCode());
	}
}

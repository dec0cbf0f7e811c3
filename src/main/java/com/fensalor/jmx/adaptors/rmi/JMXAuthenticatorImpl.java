/*
 * Turns JMX connection credentials into a read-only Subject. With null credentials it uses the
 * security controller's current user and access token. A String[] of exactly two non-null entries
 * is logged on as username and password. Any other input throws SecurityException. Both paths
 * build the Subject inside doPrivileged, holding a JMXPrincipal with the user's name, the user
 * principal itself, and the access token as a private credential.
 */
package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

final class JMXAuthenticatorImpl implements JMXAuthenticator {

	// credentials can be a String[] with username and password or null
	public Subject authenticate(Object credentials) {
		if (credentials == null) {
			return getCurrentSecurityContext();
		}
		// For example, a plain String or a String[3] is rejected here before any logon is tried.
		if (!(credentials instanceof String[])) {
			throw new SecurityException("Credentials should be String[]");
		}
		String[] elements = (String[]) credentials;
		if (elements.length != 2) {
			throw new SecurityException("Credentials should have 2 elements");
		}
		String username = elements[0];
		String password = elements[1];
		if (username == null || password == null) {
			throw new SecurityException("Username or password is null");
		}
		return authenticate(username, password);
	}

	private Subject getCurrentSecurityContext() {
		SecurityController sc = Security.getSecurityController();
		final java.security.Principal principal = sc.getCurrentUser();
		final Object accessToken = sc.getAccessToken();
		// Both the user and the token are needed to build the Subject, so a missing one rejects
		// the connection.
		if (principal == null || accessToken == null) {
			throw new SecurityException("Credentials required");
		}
		// setReadOnly needs an AuthPermission when a security manager is present; doPrivileged
		// lets this class's own permissions cover it regardless of the callers on the stack.
		return AccessController.doPrivileged(new PrivilegedAction<Subject>() {
			public Subject run() {
				Subject sub = new Subject();
				sub.getPrincipals().add(new JMXPrincipal(principal.getName()));
				sub.getPrincipals().add(principal);
				sub.getPrivateCredentials().add(accessToken);
				// Read-only, so code receiving the Subject cannot add or remove principals or
				// credentials.
				sub.setReadOnly();
				return sub;
			}
		});
	}

	private Subject authenticate(final String username, final String password) {// 认证用户名和密码
		try {
			SecurityController sc = Security.getSecurityController();
			final SecurityContext sctx =
					sc.logonUser(username, password);// 生成SecurityContext
			return AccessController.doPrivileged(new PrivilegedAction<Subject>() {// 返回Subject对象
				public Subject run() {
					Subject sub = new Subject();
					sub.getPrincipals().add(new JMXPrincipal(username));
					sub.getPrincipals().add(sctx.getUserPrincipal());
					sub.getPrivateCredentials().add(sctx.getAccessToken());
					sub.setReadOnly();
					return sub;
				}
			});
		} catch (Exception ex) {
			SecurityException se =
					new SecurityException("Authentication failed!");
			se.initCause(ex);
			throw se;
		}
	}

}

/*
 * Resolves the current user to a configured resource principal and wraps it in a Subject carrying
 * a password credential. Lookup tries the user's own name, then groups the user belongs to, then
 * the everyone entry; with nothing configured no Subject is produced.
 */
package com.fensalor.connector.security;

import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.acl.Group;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class SecurityManagerImpl implements SecurityManager {

	private Map<String, ResourcePrincipal> principalMap;

	public SecurityManagerImpl(Map<String, ResourcePrincipal> resourcePrincipalMap) {
		this.principalMap = resourcePrincipalMap;
	}

	public Subject getSubject(ManagedConnectionFactory mcf, ConnectionRequestInfo cxReqInfo)
			throws ResourceException {
		ResourcePrincipal rp = getResourcePrincipal();
		if (rp != null) {
			return getSubject(mcf, rp);
		}
		return null;
	}

	public static Subject getSubject(ManagedConnectionFactory mcf, final ResourcePrincipal rp)
			throws ResourceException {
		String userName = rp.getName();
		String password = rp.getPassword();

		// A null password stays null in the credential instead of becoming an empty array.
		final char[] pass = (password == null ? null : password.toCharArray());
		final PasswordCredential cred = new PasswordCredential(userName, pass);
		cred.setManagedConnectionFactory(mcf);

		final Subject subject = new Subject();
		// When a security manager is installed, adding to a Subject's principal and credential
		// sets needs permissions, hence the privileged block.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				subject.getPrincipals().add(rp);
				subject.getPrivateCredentials().add(cred);
				return null;
			}
		});
		return subject;
	}

	private ResourcePrincipal getResourcePrincipal() throws ResourceException {
		// 如果没有配置任何principal-name则直接返回null
		if (principalMap.isEmpty())
			return null;

		Principal user = Security.getCurrentUser();
		ResourcePrincipal rp = principalMap.get(user.getName());
		if (rp == null) {
			// 从principal找不到对应的ResourcePrincipal, 则按group查找
			try {
				SecurityController sc = Security.getSecurityController();
				// Groups are tried in the map's iteration order and the first group containing the
				// user wins, so with several matching groups the choice follows that order.
				for (Map.Entry<String, ResourcePrincipal> e : principalMap.entrySet()) {
					Group g = sc.getGroup(e.getKey());
					if (g != null && g.isMember(user)) {
						rp = e.getValue();
						break;
					}
				}
			} catch (Exception ex) {
				ResourceException rex = new ResourceException(ex);
				rex.setLinkedException(ex);
				throw rex;
			}
		}
		if (rp == null)
		    rp = principalMap.get(Security.EVERYONE.getName());
		return rp;
	}
}

/*
 * Realm authentication provider that checks a user id and password against users found through the
 * master security controller. init must run first, because it records the realm name and the
 * security controller that findUser goes through.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.InitialException;

import java.security.Principal;

public class FileAuthenticationProviderImpl implements AuthenticationProvider  {
  
    private SecurityControllerImpl sc;
    private String realmName;
    public FileAuthenticationProviderImpl() {
    }
    public void init(String realmName, RealmConfig config) throws InitialException {		
		this.realmName = realmName;
		sc = (SecurityControllerImpl)Security.getSecurityController();		
	}
    public Principal authenticate(Object usr, Object pwd, byte[] random) {
        // The challenge-based variant is not supported by this provider.
        throw new UnsupportedOperationException();
    }

    public Object findUser(String userId) {
		return ((MasterSecurityControllerImpl)sc.factory()).findUser(userId);
    }

    public Principal authenticate(Object userId, Object password) {
    	// Other argument types, an unknown user or a wrong password all yield null rather than an
    	// exception; a match yields a principal tagged with this realm's name.
    	if (!(userId instanceof String) || !(password instanceof PasswordCredential)) {
            return null;
        }
        User user = (User)findUser((String)userId);
        if (user == null) return null;
        Password pwd  = user.getPassword();
        Password compare = new Password(new String(((PasswordCredential)password).getPassword()));
        if (pwd.equals(compare)) {
			return new PrincipalImpl((String)userId, realmName);
		} else {
			return null;
		}
    }

    public void destroy() {
		
	}
}

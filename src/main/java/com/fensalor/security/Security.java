/*
 * Gives static, process-wide access to security services: the well-known principals, a
 * SecurityController and the current user. A controller comes from the primary field when one has
 * been resolved over CORBA, otherwise from the credentials of the calling thread's JAAS Subject.
 * The current user is looked up in order: a per-thread override, the primary controller, the
 * Subject's principals, and finally a fresh anonymous principal carrying the thread's realm or the
 * default realm. Realm and password-transfer settings are kept per thread, while the default realm
 * and the primary controller are shared by all threads. Password length and complexity rules for
 * administration are checked here too.
 */
package com.fensalor.security;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.server.VMOptions;
import com.fensalor.util.StringManager;

import java.rmi.RemoteException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.acl.Group;
import java.security.cert.CertPath;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.x500.X500Principal;

import org.omg.CORBA.ORB;

public final class Security {
    public final static Principal ADMIN =
	new PrincipalImpl("admin");
    public final static Principal CLUSTER_ADMIN =
	new PrincipalImpl("clusterAdmin");
    public final static Group EVERYONE =
	new Everyone("everyone");

    public final static String ADMIN_GROUP_NAME = "administrators";

    public static String customAdminName = ADMIN.getName();
    public static String customAdminpwd = ADMIN.getName();

    // The anonymous user is a user that has no authentication or
    // authorization privilege.
    public final static Principal ANONYMOUS =
	new PrincipalImpl("*anonymous*");
    public final static Principal SERVER =
	new PrincipalImpl("*server*");

    /**
     * Shared by all threads; once non-null it takes precedence over any Subject credential in
     * getSecurityController and over Subject principals in getCurrentUser.
     */
    static SecurityController primary = null;
    /**
     * True only while getPrimarySecurityController is resolving the remote reference; read and
     * written only under the class lock.
     */
    private static boolean creatingPrimary = false;

    /**
     * Realm name for the calling thread, used to stamp the anonymous principal that getCurrentUser
     * builds.
     */
    private static ThreadLocal<String> realmContext
	= new ThreadLocal<String>();
    /**
     * Unset means true, see getPwdTransEncrypted.
     */
    private static ThreadLocal<Boolean> encryptedContext
	= new ThreadLocal<Boolean>();
    private static String defaultRealm = null;
    private static StringManager sm = StringManager.getManager();

    /**
     * Per-thread; when set, overrides every other lookup in getCurrentUser for that thread.
     */
    private static ThreadLocal<Principal> currentUser
	= new ThreadLocal<Principal>();

    private Security() {
    }

    /**
     * Not synchronized and never resolves anything: reads primary, then falls back to the first
     * SecurityController found in the caller's Subject credentials, or null.
     */
    public static SecurityController getSecurityController() {
	if (primary != null)
	    return primary;

	return getSubjectCredential(SecurityController.class);
    }

    public static synchronized SecurityController getPrimarySecurityController() {
	/**
	 *'creatingPrimary' makes sure that a recursive invocation during
	 *creation does not resolve the corba object again.
	 */
	if (primary != null)
	    return primary;
	else if (creatingPrimary)
	    return null;

	String authHost  = System.getProperty("com.fensalor.security.authHost");
	String authPort = System.getProperty("com.fensalor.security.authPort");
	// Without both properties nothing is attempted and null is returned; primary stays null, so a
	// later call with the properties set will still try.
	if (authHost == null || authPort == null)
	    return null;
	try {
	    creatingPrimary = true;
	    // A non-numeric port throws NumberFormatException, which the catch below turns into a null
	    // result like any other resolution failure.
	    ORB orb = ORBManager.getORB(authHost, Integer.parseInt(authPort));
	    primary = (SecurityController)
		orb.resolve_initial_references("SecurityController");
	} catch (Exception ex) {
	    primary = null;
	} finally {
	    // Cleared in finally so that a failed attempt does not leave every later call returning
	    // null through the recursion guard.
	    creatingPrimary = false;
	}
	return primary;
    }

    public static SecurityAdmin getSecurityAdmin() {
	// Works only when the controller also implements SecurityAdmin; otherwise the cast throws
	// ClassCastException, while a null controller comes back as null.
	return (SecurityAdmin)getSecurityController();
    }

    public static <T extends Principal> T getSubjectPrincipal(final Class<T> c) {
	// The caller's context is captured before doPrivileged, because inside the privileged block
	// AccessController.getContext would describe the privileged frame, not the caller whose
	// Subject is wanted.
	final AccessControlContext acc = AccessController.getContext();
	return AccessController.doPrivileged(new PrivilegedAction<T>() {
	    public T run() {
		Subject subject = Subject.getSubject(acc);
		if (subject != null) {
		    Set<T> prins = subject.getPrincipals(c);
		    // With several principals of type c, whichever the set's iterator yields first is
		    // returned.
		    if (!prins.isEmpty())
			return prins.iterator().next();
		}
		return null;
	    }
	});
    }

    /**
     * Precedence is PrincipalImpl, then X500Principal, then KerberosPrincipal; a Subject holding
     * both a PrincipalImpl and an X500Principal yields the PrincipalImpl.
     */
    public static Principal getSubjectPrincipal() {
	Principal prin;
        if ((prin = getSubjectPrincipal(PrincipalImpl.class)) != null)
            return prin;
        if ((prin = getSubjectPrincipal(X500Principal.class)) != null)
            return prin;
        if ((prin = getSubjectPrincipal(KerberosPrincipal.class)) != null)
            return prin;
        return null;
    }

    public static <T> T getSubjectCredential(final Class<T> c) {
	final AccessControlContext acc = AccessController.getContext();
	return AccessController.doPrivileged (new PrivilegedAction<T>() {
	    public T run() {
		Subject subject = Subject.getSubject(acc);
		if (subject != null) {
		    // Private credentials win over public ones of the same type.
		    Set<T> creds = subject.getPrivateCredentials(c);
		    if (!creds.isEmpty())
			return creds.iterator().next();
		    creds = subject.getPublicCredentials(c);
		    if (!creds.isEmpty())
			return creds.iterator().next();
		}
		return null;
	    }
	});
    }

    /**
     * Tried in order PasswordCredential, CertPath, KerberosTicket; the first type present wins.
     */
    public static Object getSubjectCredential() {
	Object cred;
        if ((cred = getSubjectCredential(PasswordCredential.class)) != null)
            return cred;
        if ((cred = getSubjectCredential(CertPath.class)) != null)
            return cred;
        if ((cred = getSubjectCredential(KerberosTicket.class)) != null)
            return cred;
        return null;
    }

    public static Principal getCurrentUser() {
	Principal user = null;
	// A per-thread override short-circuits everything, even a primary controller.
	Principal threadUser = currentUser.get();
	if (threadUser != null)
		return threadUser;
	if (primary != null)
	    user = primary.getCurrentUser();
	else
	    user = getSubjectPrincipal();

	if (user == null) {
	    // A copy of ANONYMOUS, so the realm set below stays with this caller and is not seen by
	    // other threads.
	    user = new PrincipalImpl(ANONYMOUS.getName());
	    // In this case, we use anoymous user, and it has no attribute
	    // realm name, so we set it.
	    String realmName = realmContext.get();
	    if (realmName == null) {
		// Example: thread realm unset and default realm "corp" give an anonymous principal in
		// realm "corp"; if neither is set the realm is null.
		realmName = getDefaultRealm();
	    }
	    ((PrincipalImpl)user).setRealmName(realmName);
	}

	return user;
    }

    public static void setCurrentUser(Principal u) {
	currentUser.set(u);
    }

    public static String getDefaultRealm() {
	return defaultRealm;
    }

    /**
     * ADMIN and CLUSTER_ADMIN are shared constants, so changing their realm here is seen by every
     * thread at once.
     */
    public static void setDefaultRealm(String realmName) {
	defaultRealm = realmName;
	((PrincipalImpl)ADMIN).setRealmName(realmName);
	((PrincipalImpl)CLUSTER_ADMIN).setRealmName(realmName);
    }

    public static String getCurrentRealm() {
	return realmContext.get();
    }

    public static void setCurrentRealm(String realmName) {
	// Null is replaced by the default realm as it stands now; a later setDefaultRealm does not
	// change a value a thread has already stored.
	if (realmName == null)
	    realmName = defaultRealm;
	realmContext.set(realmName);
    }

    public static boolean getPwdTransEncrypted() {
	Boolean encrypted = encryptedContext.get();
	if (encrypted != null)
	    return encrypted.booleanValue();
	// Threads that never called setPwdTransEncrypted are treated as using encrypted password
	// transfer.
	return true;
    }

    public static void setPwdTransEncrypted(boolean b) {
	encryptedContext.set(b);
    }

    public static Principal getPrincipal(String name) throws RemoteException {
	// These lookups return null rather than throw when neither the primary field nor a Subject
	// credential supplies a controller.
	SecurityController sc = getSecurityController();
	if (sc != null)
	    return sc.getPrincipal(name);
	return null;
    }

    public static Principal getUser(String name) throws RemoteException {
	SecurityController sc = getSecurityController();
	if (sc != null)
	    return sc.getUser(name);
	return null;
    }

    public static Group getGroup(String name) throws RemoteException {
	SecurityController sc = getSecurityController();
	if (sc != null)
	    return sc.getGroup(name);
	return null;
    }
    
    /**
     *Check the password length and complexity.
     *@param password
     *@return true if it is valid else throw an SecurityAdminException
     *@throws SecurityAdminException
     */
    public static boolean checkPasswordComplexity(String password) throws SecurityAdminException {
        // The minimum length is always enforced; the complexity rule below applies only when the
        // VM option enables it.
        int length = VMOptions.minLengthOfPassword();
        if (password.length() < length){
            String message = sm.get("password.invalid.length",String.valueOf(length));
            throw new SecurityAdminException(message);
        }
        if (VMOptions.isCheckPasswordComplexity()) {
            // lower case.
            Pattern lowerCase = Pattern.compile(".*[a-z]+.*");
            // upper case
            Pattern upperCase = Pattern.compile(".*[A-Z]+.*");
            // digit.
            Pattern digit = Pattern.compile(".*[0-9]+.*");
            // special case, not letter or digit.
            Pattern special = Pattern.compile(".*[^a-zA-Z0-9]+.*");
            int count = 0;
            //lower case.
            if (lowerCase.matcher(password).matches()) {
                ++count;
            }
            //upper case
            if (upperCase.matcher(password).matches()) {
                ++count;
            }
            //digit
            if (digit.matcher(password).matches()) {
                ++count;
            }
            //special
            if (special.matcher(password).matches()) {
                ++count;
            }
            // At least three of the four classes are needed. Example: "Passw0rd" has lower, upper
            // and digit, count 3, accepted; "password1" has lower and digit, count 2, rejected.
            if (count < 3) {
                String message = sm.get("password.invalid.complexity");
                throw new SecurityAdminException(message);
            }
        }
        return true;
    }
}

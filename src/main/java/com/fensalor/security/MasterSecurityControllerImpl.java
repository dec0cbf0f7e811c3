/*
 * Acts as the remote master security controller. It holds a DSA key pair that signs access tokens,
 * an optional Kerberos acceptor credential, and a local store of users and groups. The constructor
 * loads the key pair or starts generating one on a background thread, then loads the store, then
 * logs in to Kerberos if that is enabled. Token creation blocks in getKeyPair until the key thread
 * has set the pair and notified on this object. Administrative changes first require the caller to
 * be ADMIN or a member of the administrators group, and several of them hold the store's monitor
 * across a read, modify and update sequence.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.security.auth.callback.DefaultCallbackHandler;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.Collection;
import java.util.Enumeration;

import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class MasterSecurityControllerImpl extends PortableRemoteObject 
                                          implements MasterSecurityController {
    /**
     * Service settings; only the Kerberos switch, principal and password are read here.
     */
    private SecurityService config;
    private String authHost;
    private int authPort;
    
    /**
     * Assigned only inside the key thread, so it stays null until that thread has started running.
     */
    private SecureRandom prng;
    /**
     * Loaded from config/authkey.dat or generated on the key thread; getKeyPair waits on this
     * object until it is non-null.
     */
    private KeyPair keyPair;

    private SecurityStore store;  // The local user database.

    private Logger log = Logger.getLogger("service.Security");

    /**
     * Both Kerberos fields are set together at the very end of a successful initKrb5 and stay null
     * otherwise.
     */
    private String krb5Principal = null;
    private GSSCredential krb5Credential = null;

    /**
     * createAuthKey returns as soon as the key thread is started, so key generation overlaps with
     * store loading and Kerberos login; a store failure surfaces here as RemoteException.
     */
    public MasterSecurityControllerImpl(SecurityService config, String host, int port)
                                        throws RemoteException {
        this.config = config;
        this.authHost = host;
        this.authPort = port;

        createAuthKey();
        loadSecurityStore();
        
        if (config.isKrb5Enabled())
            initKrb5();
    }

    public String getAuthenticatorHost() {
        return authHost;
    }

    public int getAuthenticatorPort() {
        return authPort;
    }

    private void createAuthKey() {
        // Holds a serialized KeyPair; any read or cast failure is ignored and leaves keyPair null,
        // so the thread below generates a new pair.
        final File keyFile = Config.getFile("config/authkey.dat");
        
        if (keyFile.exists()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(
                    new FileInputStream(keyFile));
                keyPair = (KeyPair)in.readObject();
            } catch (Exception ex) {
                // ignore
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ign) {}
                }
            }
        }
        
        // Runs on every start: it always creates the PRNG, and only generates and saves keys when
        // none were loaded.
        Thread t = new Thread() {
            public void run() {
                prng = new SecureRandom();
                if (keyPair != null)
                    return;

                try {
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
                    // A 1024-bit DSA pair seeded from the same SecureRandom that getSecureRandom
                    // hands out.
                    keyGen.initialize(1024, prng);
                    keyPair = keyGen.generateKeyPair();
                    log.debug("Signature keys generated");
                } catch (Exception ex){
                    // Returns without setting keyPair or notifying any waiters.
                    log.error("Can't generate signature keys", ex);
                    return;
                }
                
                ObjectOutputStream out = null;
                try {
                    out = new ObjectOutputStream(new FileOutputStream(keyFile));
                    out.writeObject(keyPair);
                } catch (Exception ex) {
                    log.error("Can't save signature keys", ex);
                    // Removes whatever was partly written, so the next start generates a fresh
                    // pair instead of reading a damaged file.
                    if (keyFile.exists())
                        keyFile.delete();
                } finally {
                    if (out != null) try { out.close(); } catch (Exception ign) {}
                }
                
                // Reached after any successful generation, whether or not saving worked, and wakes
                // callers blocked in getKeyPair.
                synchronized (MasterSecurityControllerImpl.this) {
                    MasterSecurityControllerImpl.this.notifyAll();
                }
            }
        };
        t.start();
    }

    /**
     * The unsynchronized check skips locking once the pair exists; the while loop re-checks after
     * each wakeup, and interrupts are swallowed so the caller keeps waiting.
     */
    private KeyPair getKeyPair() {
        if (keyPair == null) {
            synchronized (this) {
                while (keyPair == null) {
                    try {
                        wait();
                    } catch (Exception ign) {}
                }
            }
        }
        return keyPair;
    }

    private PrivateKey getSignKey() {
        return getKeyPair().getPrivate();
    }

    public PublicKey getVerifyKey() throws RemoteException {
        return getKeyPair().getPublic();
    }

    public SecureRandom getSecureRandom() {
        return prng;
    }

    /**
     * Builds the token from the caller's arguments and signs it with the private key, which may
     * block until key generation finishes.
     */
    public Object createAccessToken(String userid, Principal principal, 
                                    String clientHost) {
        AccessToken token = new AccessToken(userid, principal, clientHost);
        token.sign(getSignKey());
        return token;
    }

    /**
     * Token for the server process itself, bound to the local host name.
     */
    Object createServerAccessToken() {
        return createAccessToken(Security.SERVER.getName(), 
                                 Security.SERVER, Config.getLocalHost());
    }

    /**
     * Only the SERVER principal may obtain a token for another user id; any other caller gets a
     * SecurityException.
     */
    public Object impersonate(String userid) throws RemoteException {
        Principal current = Security.getCurrentUser();
        if (!current.equals(Security.SERVER))
            throw new SecurityException("Not server process");
        return createAccessToken(userid, new PrincipalImpl(userid), Config.getLocalHost());
    }
    
    public Object createServerAccessToken(String serverName, Object credential)
                                          throws RemoteException, AuthenticationException {
        throw new Error("NYI");
    }

    /**
     * Each failing step logs and returns early, leaving Kerberos unset while the controller keeps
     * running.
     */
    private void initKrb5() {
        try {
            Class.forName("org.ietf.jgss.GSSManager");
        } catch (ClassNotFoundException ex) {
            log.warning("Kerberos authentication is only supported on JDK 1.4 or higher.");
            return;
        }

        String principal = config.getKrb5Principal();
        if ((principal == null) || (principal.length() == 0)) {
            log.warning("No Kerberos server principal name specified.");
            return;
        }

        String password = config.getKrb5Password();
        // A missing password is passed to the callback handler as an empty char array.
        if (password == null)
            password = "";
        
        LoginContext lc = null;
        try {
            CallbackHandler handler = new DefaultCallbackHandler(
                principal, password.toCharArray());
            // Uses the login configuration entry named here; creation may fail for lack of that
            // entry or of permission.
            lc = new LoginContext("com.fensalor.security.ServerLogin", handler);
        } catch (LoginException ex) {
            log.error("Cannot create LoginContext", ex);
            return;
        } catch (SecurityException ex) {
            log.error("Cannot create LoginContext", ex);
            return;
        }

        try {
            lc.login();
        } catch (LoginException ex) {
            log.error("Failed to authenticate server principal", ex);
            return;
        } catch (Exception ex) {
            log.error("Failed to authenticate server principal", ex);
            return;
        }

        GSSCredential credential;
        try {
            // Acquires an accept-only credential while running as the logged-in subject, with a
            // null access control context.
            credential = (GSSCredential)Subject.doAsPrivileged(lc.getSubject(), new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    return manager.createCredential(GSSCredential.ACCEPT_ONLY);
                }
            }, null);
        } catch (PrivilegedActionException ex) {
            log.error("Cannot obtain Kerberos credentials", ex);
            return;
        }

        krb5Principal = principal;
        krb5Credential = credential;
    }

    public String getKrb5Principal() {
        return krb5Principal;
    }

    public GSSCredential getKrb5Credential() {
        return krb5Credential;
    }
    
    //-------------------------------------------------
    // The methods operates on the local security store
    //-------------------------------------------------
    
    private void loadSecurityStore() throws RemoteException {
        // Any failure while loading or seeding is wrapped as RemoteException and aborts
        // construction.
        try {
            store = new SecurityStore();
            store.loadAll();
            // An empty user list is seeded with the custom administrator account.
            if (!store.getUsers().hasMoreElements()) {
                User admin = new User(Security.customAdminName, new Password(Security.customAdminpwd));
                store.addUser(admin);
            }
            // An empty group list is seeded with the everyone group and an administrators group.
            if (!store.getGroups().hasMoreElements()) {
                store.addGroup(Security.EVERYONE);
                store.addGroup(new GroupImpl("administrators"));
            }
        } catch (Exception ex) {
            throw new RemoteException("Could not load security database", ex);
        }
    }
    
    /**
     * Returns the stored User object itself, unlike getUser which returns only a new principal.
     */
    User findUser(String userid) {
        return store.getUser(userid);
    }

    public Principal getPrincipal(String name) throws RemoteException {
        Principal principal = null;

        // Users are checked before groups, so a name used by both resolves to the user.
        if ((principal = getUser(name)) != null) {
            return principal;
        }

        if ((principal = getGroup(name)) != null) {
            return principal;
        }

        return null;
    }

    public Principal getUser(String name) throws RemoteException {
        // Returns a fresh PrincipalImpl with the given name rather than the stored record.
        if (store.getUser(name) != null)
            return new PrincipalImpl(name);
        return null;
    }

    public Group getGroup(String name) throws RemoteException {
        Group group = store.getGroup(name);
        // Wrapped so callers of these public methods cannot change stored membership through
        // addMember or removeMember.
        if (group != null)
            return new UnmodifiableGroup(group);
        return null;
    }

    public Collection<Principal> getUsers() throws RemoteException {
        Enumeration<User> users = store.getUsers();
        Collection<Principal> result = Utils.newList();
        // Only user ids are exposed; each becomes a new PrincipalImpl.
        while (users.hasMoreElements())
            result.add(new PrincipalImpl(users.nextElement().getUserid()));
        return result;
    }

    public Principal addUser(String userid, Password password)
                             throws RemoteException, SecurityAdminException {
        // Checks run in order: admin role, then ids that start and end with an asterisk, then a
        // null password.
        checkAdminRole();
        if (isSpecialUser(userid))
            throw new SecurityAdminException("Invalid user id");
        if (password == null)
            throw new SecurityAdminException("Invalid password");
        boolean added;
        try {
            User user = new User(userid, password);
            added = store.addUser(user);
            log.info("Add user "  + userid);
        } catch (Exception ex) {
            throw new RemoteException("Could not add user", ex);
        }
        // A false result from the store means the id already exists.
        if (!added)
            throw new UserAlreadyExistsException(userid);
        return new PrincipalImpl(userid);
    }

    public void deleteUser(String userid)
                           throws RemoteException, SecurityAdminException {
        checkAdminRole();
        // Administrators cannot delete their own account.
        if (isSelf(userid))
            throw new SecurityAdminException("Delete self");
        boolean deleted;
        try {
            deleted = store.deleteUser(userid);
        } catch (Exception ex) {
            throw new RemoteException("Could not delete user", ex);
        }
        if (!deleted)
            throw new UserNotFoundException(userid);
    }

    public void setUserDisabled(String userid, boolean disabled) 
                                throws RemoteException, SecurityAdminException {
        checkAdminRole();
        // Disabling one's own account is refused; re-enabling it is allowed.
        if (disabled && isSelf(userid))
            throw new SecurityAdminException("Disable self");

        // Holding the store's monitor keeps the lookup, change and updateUser together against
        // other methods that lock the store.
        synchronized (store) {
            User user = store.getUser(userid);
            if (user == null)
                throw new UserNotFoundException();
            try {
                user.setDisabled(disabled);
                store.updateUser(user);
            } catch (Exception ex) {
                throw new RemoteException("Could not update user data", ex);
            }
        }
    }

    public boolean isUserDisabled(String userid)
                                  throws RemoteException, SecurityAdminException {
        User user = store.getUser(userid);
        if (user == null)
            throw new UserNotFoundException();
        return user.isDisabled();
    }

    public void changePassword(String userid, Password oldPassword, 
                               Password newPassword)
                               throws RemoteException, SecurityAdminException {
        // Either the account owner or an administrator may change a password.
        if (!isSelf(userid) && !isCallerInAdminRole())
            throw new SecurityException(
                "Only self or administrators can perform this operation");

        if (newPassword == null)
            throw new SecurityAdminException("Invalid password");

        synchronized (store) {
            User user = store.getUser(userid);
            if (user == null)
                throw new UserNotFoundException();
            // Only the owner must supply a matching old password; an administrator changing
            // another user's password skips this check, while an administrator changing their own
            // is checked.
            if (isSelf(userid) && !user.getPassword().equals(oldPassword))
                throw new SecurityAdminException("Credential did not match");
            try {
                user.setPassword(newPassword);
                store.updateUser(user);
            } catch (Exception ex) {
                throw new RemoteException("Could not change credential", ex);
            }
        }
    }

    public Collection<Group> getGroups() throws RemoteException {
        Enumeration<Group> groups = store.getGroups();
        Collection<Group> result = Utils.newList();
        while (groups.hasMoreElements())
            result.add(new UnmodifiableGroup(groups.nextElement()));
        return result;
    }

    public Group addGroup(String name) throws RemoteException, SecurityAdminException {
        checkAdminRole();
        Group group = new GroupImpl(name);
        boolean added;
        try {
            added = store.addGroup(group);
        } catch (Exception ex) {
            throw new RemoteException("Could not add group", ex);
        }
        if (!added)
            throw new GroupAlreadyExistsException();
        // Wraps the same instance that was handed to the store.
        return new UnmodifiableGroup(group);
    }

    public void deleteGroup(String name)
                            throws RemoteException, SecurityAdminException {
        checkAdminRole();
        // The everyone and administrators groups can never be deleted.
        if (name.equals(Security.EVERYONE.getName()) || name.equals("administrators"))
            throw new SecurityAdminException("Could not delete this group");
        boolean deleted;
        try {
            deleted = store.deleteGroup(name);
        } catch (Exception ex) {
            throw new RemoteException("Could not delete group", ex);
        }
        if (!deleted)
            throw new GroupNotFoundException();
    }

    public boolean addUserToGroup(String userid, String name)
                                  throws RemoteException, SecurityAdminException {
        checkAdminRole();
        synchronized (store) {
            // The user must exist; getUser yields a new PrincipalImpl used as the member.
            Principal user = getUser(userid);
            if (user == null)
                throw new UserNotFoundException();
            // Uses the stored group directly, not the read-only wrapper, so addMember works.
            Group group = store.getGroup(name);
            if (group == null)
                throw new GroupNotFoundException();
            try {
                // False means the user was already a member, and the store is not rewritten.
                if (!group.addMember(user))
                    return false;
                store.updateGroup(group);
                return true;
            } catch (Exception ex) {
                throw new RemoteException("Could not add user to group", ex);
            }
        }
    }

    public boolean removeUserFromGroup(String userid, String name)
                                       throws RemoteException, SecurityAdminException {
        checkAdminRole();
        synchronized (store) {
            // Same checks as addUserToGroup, under the store's monitor.
            Principal user = getUser(userid);
            if (user == null)
                throw new UserNotFoundException();
            Group group = store.getGroup(name);
            if (group == null)
                throw new GroupNotFoundException();
            try {
                // False means the user was not a member, and the store is not rewritten.
                if (!group.removeMember(user))
                    return false;
                store.updateGroup(group);
                return true;
            } catch (Exception ex) {
                throw new RemoteException("Could not remove user from group", ex);
            }
        }
    }

    /**
     * A Group that supports only read access to it.
     */
    static class UnmodifiableGroup implements Group, Serializable {
        /**
         * The wrapped group; reads pass through to it while the two mutators throw Error.
         */
        Group g;

        UnmodifiableGroup(Group source) {
            g = source;
        }

        public boolean addMember(Principal user) {
            throw new Error("Cannot add members to this group");
        }

        public boolean removeMember(Principal user) {
            throw new Error("Cannot remove members from this group");
        }

        public boolean isMember(Principal member) {
            return g.isMember(member);
        }

        public Enumeration<? extends Principal> members() {
            return g.members();
        }

        public String getName() {
            return g.getName();
        }

        /**
         * Compares the wrapped group with obj, so the result is whatever that group's equals
         * returns.
         */
        public boolean equals(Object obj) {
            return g.equals(obj);
        }

        public int hashCode() {
            return g.hashCode();
        }

        public String toString() {
            return g.toString();
        }
    }

    /**
     * Compares by name with the principal of the current caller.
     */
    private boolean isSelf(String userid) {
        Principal current = Security.getCurrentUser();
        return userid.equals(current.getName());
    }
    
    /**
     * The ADMIN principal always passes; anyone else must be a member of the administrators group.
     */
    private boolean isCallerInAdminRole() {
        Principal current = Security.getCurrentUser();
        if (current.equals(Security.ADMIN))
            return true;
        try {
            Group adminGroup = getGroup("administrators");
            if (!adminGroup.isMember(current))
                return false;
        } catch (RemoteException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Same rule as isCallerInAdminRole, but a denial logs the caller's name at fatal level and
     * throws SecurityException.
     */
    private void checkAdminRole() {
        Principal current = Security.getCurrentUser();
        Group adminGroup = null;
        try {
            adminGroup = getGroup("administrators");
        } catch (RemoteException _ignore) {}

        if ((adminGroup != null && adminGroup.isMember(current)) || current.equals(Security.ADMIN)) {
            return;
        } else {
            log.fatal(current.getName() + ": Perform administrative operation");
            throw new SecurityException("Only administrators can perform this operation");
        }
    }

    /**
     * For example "*server*" is special, while "*server" and "server*" are not.
     */
    private boolean isSpecialUser(String userid) {
        return (userid.startsWith("*") && userid.endsWith("*"));
    }
}

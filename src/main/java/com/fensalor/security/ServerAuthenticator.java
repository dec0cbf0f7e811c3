/*
 * Authenticates a client over its socket after reading a one-byte request type. The methods are a
 * user id accepted with no further check, a challenge-response password digest, a password sent as
 * text, an X.509 certificate path checked by the Muxer's trust manager, and a Kerberos GSS context
 * exchange, plus an in-process password check with no socket. Each successful path ends by asking
 * the controller for an access token for a name, a principal and the client host, and that token
 * is written back as the reply. The password paths share a static cache of User objects keyed by
 * the userid as sent, which carries failed-login counts and the lock flag across connections.
 * checkAccount reads that cache before a password is judged, loginFailed fills it and
 * loginSucceeded clears it.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.VMOptions;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Receives and authenticates requests from the client.
 */
final class ServerAuthenticator extends Authenticator {

    /**
     * Controller that issues access tokens and supplies the secure random source and the Kerberos
     * principal name and credential.
     */
    protected MasterSecurityController msc;
    
    protected Logger log;
    
    /**
     * Shared by every instance and thread and keyed by the userid exactly as the client sent it,
     * so "alice" and "alice@corp" count failures separately; an entry exists only from a failed
     * login until the next successful one.
     */
    private static ConcurrentHashMap<String, User> userCache = new ConcurrentHashMap<String, User>(30);
    
    /**
     * Takes no socket; of the methods here only localPasswordAuthenticate works without the
     * stream.
     */
    ServerAuthenticator(MasterSecurityController msc, Logger log) {
        this.msc = msc;
        this.log = log;
    }

    ServerAuthenticator(MasterSecurityControllerImpl msc, Logger log, Socket socket) throws IOException {
      super(socket);
      this.msc = msc;
      this.log = log;
    }

    /**
     * Text form of the peer's IP address, used in log lines and passed to the token as the client
     * host.
     */
    String getClientHost() {
        return socket.getInetAddress().getHostAddress();
    }

    /**
     * Client-server dialog:
     * <pre>
     * Clt                                      Svr
     *     -------- type -------------------->
     *     <------- stuff depending on type ---
     * </pre>
     */
    void service() throws Exception {
        Object reply = null;
        try {
            // The first byte picks the method; an unknown byte is a protocol error that propagates
            // instead of being sent as a reply.
            switch (in.readByte()) {
            case SSO_REQUEST:
                reply = serviceSSOAuthenticate();
                break;
            case REQUEST:
                reply = servicePasswordAuthenticate();
                break;
            case REQUEST2:
                reply = servicePasswordAuthenticate2();
                break;
            case CERT_REQUEST:
                reply = serviceCertificateAuthenticate();
                break;
            case KRB5_REQUEST:
                reply = serviceKrb5Authenticate();
                break;
            default:
                throw new IOException("protocol problem");
            }
        } catch (AuthenticationException ex) {
            // An authentication failure becomes the reply object itself, so the client receives
            // the exception over the stream rather than losing the connection.
            reply = ex;
        }
        // Null only when the Kerberos path finds Kerberos disabled; that path has already
        // answered, so nothing more is written.
        if (reply != null) {
            out.writeByte(REPLY);
            writeObject(reply);
            out.flush();
        }
    }
    
    private Object serviceSSOAuthenticate() throws Exception {
    	String userid = readUTF();
        String clientHost = getClientHost();
        // Splits at the last '@', so "a@b@corp" gives user "a@b" and realm "corp"; the name is
        // taken with no password or realm lookup.
        String username = userid.substring(0, userid.lastIndexOf("@"));
        String realmName = userid.substring(userid.lastIndexOf("@")+1);
		PrincipalImpl principal = new PrincipalImpl(username, realmName);
        log.notice(username + ": LOGON FROM " + clientHost);
        return msc.createAccessToken(userid, principal, clientHost);
    }

    /**
     * Server authenticates given password.
     */
    private Object servicePasswordAuthenticate() throws Exception, AuthenticationException {
        String userid = readUTF();
        String clientHost = getClientHost();

        String username = null;
        String realmName = null;
        // A bare name falls back to the current realm, then the default one; "alice@corp" yields
        // "alice" in realm "corp".
        if (userid.lastIndexOf("@") == -1){
            username = userid;
            realmName = Security.getCurrentRealm();
            if ( realmName == null )
                realmName = Security.getDefaultRealm();
        }else {
            username = userid.substring(0,userid.lastIndexOf("@"));
            realmName = userid.substring(userid.lastIndexOf("@")+1);
        }
        
		PrincipalImpl principal = new PrincipalImpl(username, realmName);
		
		
	    SecurityRealm realm = SecurityRealm.getRealm(realmName);  
	    if (realm == null) {
			throw new FailedAuthenticationException("Invalid realm [ "+ realmName + "]");
	    }
		Object result = realm.findUser(username);
		if (result == null) {
			log.notice(username + ": FAILED LOGON FROM " + clientHost);
	        throw new FailedAuthenticationException();
		}
		if (!(result instanceof User)) {
			log.notice("Not supported authentication provider.Realm[" + realmName + "]");
	        throw new FailedAuthenticationException();
		}
		// Runs before the challenge, so a locked or disabled account is refused without the client
		// proving the password.
		User user = checkAccount(userid, username, (User)result, clientHost);
		
        // Challenge of 32 random bytes whose first four are then overwritten with the current Unix
        // time in seconds, big-endian; a time of 0x12345678 gives bytes 12 34 56 78.
        byte [] random = new byte [32];
        msc.getSecureRandom().nextBytes(random);
        int time = (int)(System.currentTimeMillis() / 1000);
        random [0] = (byte)(time >> 24);
        random [1] = (byte)(time >> 16);
        random [2] = (byte)(time >> 8);
        random [3] = (byte)(time >> 0);
        out.writeByte(CHALLENGE);
        writeBytes(random);
        out.flush();
        // The client must answer with the same CHALLENGE marker, followed by its digest bytes.
        if (in.readByte() != CHALLENGE) {
            throw new IOException("protocol problem");
        }
        byte [] response = readBytes();
		Password password = user.getPassword();
        // The expected digest is recomputed from the userid as sent, the stored password bytes and
        // this challenge; the password itself does not cross the wire on this path.
        byte [] digest = computeDigest(userid, password.getBytes(), random);
        if (!Arrays.equals(response, digest)) {
			log.notice(username + ": FAILED LOGON FROM " + clientHost);
            throw loginFailed(userid, user);
        }
		loginSucceeded(userid, username, user);
		
		log.notice( username + "[realm:" + realm.getRealmName() + "] : LOGON FROM " + clientHost);
        // The token is issued under the bare user name, without the realm part.
        return msc.createAccessToken(username, principal, clientHost);
    }
    
    /**
     * Checks a password in process: the credential's realm wins over one in the userid, then the
     * current and default realms fill a null or empty value. The realm authenticates first and may
     * replace the name with its principal's, which is then looked up; account checks and failure
     * counting match the socket password path, and any error creating the token becomes a
     * FailedAuthenticationException.
     */
    public Object localPasswordAuthenticate(String useridch, PasswordCredential cred) throws AuthenticationException {
        String username = null;
        String realmName = cred.getRealm();
        String userid = new String(useridch);
        if (userid.lastIndexOf("@") == -1){
            username = userid;
        }else{
            username = userid.substring(0,userid.lastIndexOf("@"));
            if (realmName == null)
            realmName = userid.substring(userid.lastIndexOf("@")+1);
        }
        if (realmName == null || realmName.isEmpty() )
            realmName = Security.getCurrentRealm();
        if (realmName == null || realmName.isEmpty() )
            realmName = Security.getDefaultRealm();
		
		
	    SecurityRealm realm = SecurityRealm.getRealm(realmName);
	    Principal principal = realm.authenticate(username, cred);
	    // If the realm maps "alice" to a principal named "alice.smith", the lookup, logs and token
	    // all use "alice.smith"; on failure the original name is kept.
	    username = (principal != null) ? principal.getName() : username;
	    
	    Object  result = realm.findUser(username);

		if (result == null) {
			log.notice(username + ": FAILED LOGON FROM " + username);
	        throw new FailedAuthenticationException();
		}
		
		if (!(result instanceof User)) {
			log.notice("Not supported authentication provider.Realm[" + realmName + "]");
	        throw new FailedAuthenticationException();
		}
		User user = checkAccount(userid, username, (User)result, username);
		// Account checks run before the credential result is acted on, so a locked account is
		// refused even with a correct password.
		if (principal == null) {
			log.notice(username + ": FAILED LOGON FROM " + username);
            throw loginFailed(userid, user);
		}
		loginSucceeded(userid, username, user);
		
		log.notice( username + "[realm:" + realmName + "] : LOGON FROM " + username);
		 try {
			 return msc.createAccessToken(username, principal, username);
		  } catch (Exception e) {
			throw new FailedAuthenticationException();
		}
    }
    
    /**
     * Variant where, after a bare CHALLENGE byte with no random data, the client sends its
     * password as a UTF string and the realm's authenticate decides.
     */
    private Object servicePasswordAuthenticate2() throws Exception, AuthenticationException {
        String userid = readUTF();
        String clientHost = getClientHost();

        String username = null;
        String realmName = null;
        if (userid.lastIndexOf("@") == -1){
            username = userid;
            realmName = Security.getCurrentRealm();
            if ( realmName == null )
                realmName = Security.getDefaultRealm();
        }else{
            username = userid.substring(0,userid.lastIndexOf("@"));
            realmName = userid.substring(userid.lastIndexOf("@")+1);
        }
        SecurityRealm realm = SecurityRealm.getRealm(realmName);  
        if (realm == null) {
            throw new FailedAuthenticationException("Invalid realm [ "+ realmName + "]");
        }
        Principal principal = null;
        try {
            //challenge
            out.writeByte(CHALLENGE);
            out.flush();
            //response
            String password = readUTF();
            User user = null;
            Object result = realm.findUser(username);
            // When the realm's entry is not a User, user stays null, so no lock, disabled or
            // failure-count handling applies and only authenticate decides.
            if (result instanceof User)
                user = checkAccount(userid, username, (User)result, clientHost);
            Object cred = new PasswordCredential(username, password.toCharArray());
            principal = realm.authenticate(username, cred);
            if (principal == null){
                log.notice(username + ": FAILED LOGON FROM " + clientHost);
                if (user != null)
                    throw loginFailed(userid, user);
                throw new FailedAuthenticationException();
            }
            if (user != null)
                loginSucceeded(userid, username, user);
        }catch ( IOException e ){
            throw new IOException("protocol problem");
        } 
		
		log.notice( username + "[realm:" + realmName + "] : LOGON FROM " + clientHost);
        return msc.createAccessToken(username, principal, clientHost);
    }

    /**
     * Server authenticates given certificate path.
     */
    private Object serviceCertificateAuthenticate()
    throws Exception, AuthenticationException {
        CertPath certPath = null;
        String userid = null;
        Principal principal = null;
        String clientHost = getClientHost();

        try {
            // A class-loading failure while reading the object is turned into an IOException.
            certPath = (CertPath) readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException("unexpected error: " + ex);
        }
        
        List<? extends Certificate> certList = certPath.getCertificates();
        X509Certificate[] certs = new X509Certificate[certList.size()];
        certList.toArray(certs);
        // For "CN=alice, O=Org" the CN value starts at 3 and ends at the comma at 8, giving
        // "alice"; with no CN or no following comma the whole subject becomes the userid.
        String subject = certs[0].getSubjectDN().getName();
        int start = subject.indexOf("CN=") + 3;
        int end = subject.indexOf(",", start);
        userid = (start >= 3 && end >= 0) ? subject.substring(start, end).trim() : subject;
        principal = new X500Principal(subject);
        // Name and principal are built before verification so a failed attempt can be logged by
        // user.
        if (!verifyCertPath(certs)) {
            log.notice(userid + ": FAILED LOGON FROM " + clientHost);
            throw new FailedAuthenticationException();
        }
        log.notice(userid + ": LOGON FROM " + clientHost);
        return msc.createAccessToken(userid, principal, clientHost);
    }

    /**
     * Verifies the certificate path using the trust manager of the Muxer's TrustManagerFactory.
     * @return true if the certificate path is verified
     */
    private boolean verifyCertPath(X509Certificate[] certs) {
        try {
            // The leaf certificate's key algorithm name, such as "RSA", is passed as the
            // authentication type.
            String authType = certs[0].getPublicKey().getAlgorithm();
            getTrustManager().checkClientTrusted(certs, authType);
            return true;
        } catch (CertificateException ex) {
            return false;
        }
    }

    /**
     * Find trust manager for verifying client certificate chain.
     */
    private X509TrustManager getTrustManager() {
        Muxer muxer = Muxer.getMuxer();
        TrustManagerFactory tmf = muxer.getTrustManagerFactory();
        TrustManager[] tms = tmf.getTrustManagers();
        X509TrustManager trustManager = null;
        // The first X509TrustManager the factory returns is used.
        if (tms != null) {
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tms[i];
                    break;
                }
            }
        }
        // With none available, a manager that rejects every chain is used, so certificate logins
        // then always fail.
        if (trustManager == null) {
            trustManager = new X509TrustManager() {
                public void checkClientTrusted(
                    java.security.cert.X509Certificate[] chain,
                    String authType) throws CertificateException {
                    throw new CertificateException();
                }

                public void checkServerTrusted(
                    java.security.cert.X509Certificate[] chain,
                    String authType) throws CertificateException {
                    throw new CertificateException();
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
        }
        return trustManager;
    }
    
    private Object serviceKrb5Authenticate()
    throws Exception, AuthenticationException {
        
        // Null means Kerberos is disabled; the null is still sent so the client knows to stop.
        String serverName = msc.getKrb5Principal();
        // Tell client the server principal name, or null if Kerberos is disabled.
        out.writeByte(KRB5_REQUEST);
        writeUTF(serverName);
        out.flush();

        if(serverName == null) {
            return null;
        }
        
        GSSContext context = null;        
        GSSCredential serverCred  = msc.getKrb5Credential();
        String clientName = null;
        Principal principal = null;
        String clientHost = getClientHost();
        
        try {            
            GSSManager manager = GSSManager.getInstance();
            context = manager.createContext(serverCred);
            byte[] token = null;

            // Each round feeds the client's token to acceptSecContext and returns any output
            // token, until the context is established; the number of rounds depends on the
            // mechanism.
            while (!context.isEstablished()) {
                if (in.readByte() != KRB5_TOKEN) {
                    throw new IOException("protocol problem");
                }
	            token = readBytes();

	            log.debug("Read input token of size "
	                + token.length + " for processing by acceptSecContext");
	            token = context.acceptSecContext(token, 0, token.length);

	            if (token != null) {
	                log.debug("Send token of size "
	                    + token.length + " from acceptSecContext");
                    out.writeByte(KRB5_TOKEN);
	                writeBytes(token);
                    out.flush();
	            }
            }
            log.debug("Context established! Client is " + context.getSrcName() + " Server is " + context.getTargName());
            clientName = context.getSrcName().toString();
            // The client's name comes from the established context, not from anything the client
            // typed.
            principal = new KerberosPrincipal(clientName);
        } catch (GSSException ex) {
            // GSS errors become authentication failures and so reach the client as the reply.
            throw new FailedAuthenticationException(ex.getMessage());
        } finally {
            // The context is disposed on every exit path; an error while disposing is ignored.
            if (context != null) {
                try {
                    context.dispose();
                } catch (GSSException ex) {
                }
            }
        }
        log.notice(clientName + ": LOGON FROM " + clientHost);
        return msc.createAccessToken(clientName, principal, clientHost);
    }
    
    /**
     * The account to log in: the cached one that counts the failed logins, else the realm's user.
     * A locked or disabled account is refused.
     */
    private User checkAccount(String userid, String username, User found, String from)
        throws AuthenticationException {
		// The cached copy is preferred because it holds the failure count and lock flag; the
		// realm's object is used only when no failure is pending.
		User user = userCache.get(userid);
		if (user != null &&  isRejectedUser(user)) {
			log.notice(username + " has had " + VMOptions.lockoutThreshold() + 
					" invalid login attempts, locking account for " + VMOptions.lockoutDuration() + " minutes.");
			// The lock flag is set on the cached object, which stays in the cache so later
			// attempts see it.
			user.setLocking(true);
            throw new FailedAuthenticationException(user.getLoginFailCount(), user.isLocking());
		}
		if (user == null)
			user = found;
		if (user.isDisabled()) {
	        log.notice(username + ": LOGON DISABLED FROM " + from);
	        throw new AccountDisabledException();
		}
		return user;
    }

    /** Counts a wrong password against the account; returns the exception to throw. */
    private FailedAuthenticationException loginFailed(String userid, User user) {
		// Increments the failure count, and caching the object makes that count visible to
		// checkAccount on the next connection.
		user.LoginFail();
		userCache.put(userid, user);
        return new FailedAuthenticationException(user.getLoginFailCount(), user.isLocking());
    }

    /** Refuses an expired password but the admin's, and clears the account's failed logins. */
    private void loginSucceeded(String userid, String username, User user) throws AuthenticationException {
		// An expired password is logged for everyone but only stops the login when the userid
		// differs from the admin's name.
		if (user.getPassword().isExpired(Long.MAX_VALUE)) {
			log.notice(username + ": Credential expired");
			if (!userid.equals(Security.ADMIN.getName()))
				throw new CredentialExpiredException();
		}
		// Removing the entry makes the next login start again from the realm's user object.
		user.setLocking(false);
		userCache.remove(userid);
    }

    /**
     * Decides whether an account with pending failures must be refused, and may unlock or reset it
     * as a side effect; with lockout disabled it always returns false. Both windows are measured
     * from the first failed login: with threshold 3, lockout 15 and reset 30 minutes, a locked
     * account is refused until 15 minutes after that first failure, and an unlocked one with 3
     * failures is refused while under 30 minutes have passed, otherwise its failure record is
     * reset.
     */
    private boolean isRejectedUser(User user) {
    	boolean result = false;
    	if (!VMOptions.isLockoutEnable())
    		return result;
    	
		long firsttime = user.getFirstTimeOfLoginFail();
		long failcount = user.getLoginFailCount();
		int threshold = VMOptions.lockoutThreshold();
		int duration = VMOptions.lockoutDuration();
		int resetDuration = VMOptions.lockoutResetDuration();
		long currTime = System.currentTimeMillis();
		boolean inResetTime = currTime - firsttime < resetDuration * 60 * 1000;
		boolean afterLockout = currTime - firsttime > duration * 60 * 1000;
		if (user.isLocking()) {
			if (afterLockout)
				user.setLocking(false);
			else
				result = true;
		} else if (failcount >= threshold) {
			if (inResetTime)
				result = true;
			else
				user.resetDuaration();
		}
		return result;
    }
}

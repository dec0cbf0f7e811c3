package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Server side of the SASL PLAIN mechanism (RFC 4616). The user, given as "user" or
 * "user@realm", is logged on with the password through the security controller, which checks it
 * with the security realm; the callback handler is not used.
 */
public class PlainSaslServerFactory implements SaslServerFactory {

    private static final String PLAIN = "PLAIN";

    /**
     * The logon of the PLAIN exchange last completed on this thread. The JMXMP connector server
     * runs a client's SASL profile and then its authenticator on one thread.
     */
    private static final ThreadLocal<SecurityContext> logon = new ThreadLocal<SecurityContext>();

    /**
     * The JMXMP connector server's authenticator (JMXConnectorServer.AUTHENTICATOR): called after
     * the profiles with { connection id, Subject }, it gives the Subject the logged-on user and
     * access token, as the RMI connector's authenticator does, so the checks of the MBean server
     * see the client's user.
     */
    public static final class Authenticator implements JMXAuthenticator {
        public Subject authenticate(Object credentials) {
            // credentials is { connection id, Subject }; only the Subject is used.
            final Subject subject = (Subject) ((Object[]) credentials)[1];
            // The logon is taken and cleared before any check, so it never carries over to another
            // client served later on this thread, even when this one is refused.
            final SecurityContext sctx = logon.get();
            logon.remove();
            // no Subject: no profile authenticated this client
            if (subject == null || sctx == null) {
                throw new SecurityException("Credentials required");
            }
            // Changing a Subject's principals and credentials and making it read-only need
            // permissions under a security manager, hence the privileged block.
            return AccessController.doPrivileged(new PrivilegedAction<Subject>() {
                public Subject run() {
                    subject.getPrincipals().add(sctx.getUserPrincipal());
                    subject.getPrivateCredentials().add(sctx.getAccessToken());
                    // The Subject is read-only from here, so later code cannot add or remove
                    // principals.
                    subject.setReadOnly();
                    return subject;
                }
            });
        }
    }

    public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        // Returning null rather than an error lets other factories offer the mechanism; the
        // callback handler is never used.
        if (!PLAIN.equals(mechanism) || noPlainText(props)) {
            return null;
        }
        return new PlainSaslServer();
    }

    public String[] getMechanismNames(Map<String, ?> props) {
        return noPlainText(props) ? new String[0] : new String[] { PLAIN };
    }

    private static boolean noPlainText(Map<String, ?> props) {
        return props != null && "true".equalsIgnoreCase(String.valueOf(props.get(Sasl.POLICY_NOPLAINTEXT)));
    }

    static final class PlainSaslServer implements SaslServer {
        private String authorizationId;
        private boolean complete;

        public String getMechanismName() {
            return PLAIN;
        }

        public byte[] evaluateResponse(byte[] response) throws SaslException {
            if (complete) {
                throw new SaslException("PLAIN authentication already completed");
            }
            // [authzid] NUL authcid NUL passwd
            String msg = new String(response, StandardCharsets.UTF_8);
            // Only the first two NULs split the message, and everything after the second is the
            // password. For NUL bob NUL pw, authzid is empty, userid is bob and password is pw.
            int i = msg.indexOf('\0');
            int j = (i == -1) ? -1 : msg.indexOf('\0', i + 1);
            // Fewer than two NULs is malformed; if the first is missing, j is also -1.
            if (j == -1) {
                throw new SaslException("PLAIN: malformed response");
            }
            String authzid = msg.substring(0, i);
            String userid = msg.substring(i + 1, j);
            String password = msg.substring(j + 1);
            // An authzid is accepted only when empty or equal to the user, so no user can act as
            // another.
            if (authzid.length() > 0 && !authzid.equals(userid)) {
                throw new SaslException("PLAIN: " + userid + " may not act as " + authzid);
            }
            try {
                // The logon is kept on this thread for Authenticator; a failed logon stores
                // nothing and ends the exchange.
                logon.set(Security.getSecurityController().logonUser(userid, password));
            } catch (Exception ex) {
                throw new SaslException("Authentication failed for " + userid, ex);
            }
            // The authorization ID is always the authenticated user.
            authorizationId = userid;
            complete = true;
            // null means no challenge follows: PLAIN ends after this one message.
            return null;
        }

        public boolean isComplete() {
            return complete;
        }

        public String getAuthorizationID() {
            if (!complete) {
                throw new IllegalStateException("PLAIN authentication not completed");
            }
            return authorizationId;
        }

        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
            throw new IllegalStateException("PLAIN supports neither integrity nor privacy");
        }

        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
            throw new IllegalStateException("PLAIN supports neither integrity nor privacy");
        }

        public Object getNegotiatedProperty(String propName) {
            if (!complete) {
                throw new IllegalStateException("PLAIN authentication not completed");
            }
            return Sasl.QOP.equals(propName) ? "auth" : null;
        }

        public void dispose() throws SaslException {
        }
    }
}

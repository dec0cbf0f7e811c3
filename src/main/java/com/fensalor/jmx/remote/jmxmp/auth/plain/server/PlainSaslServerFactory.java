package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import com.fensalor.security.Security;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.SecurityRealm;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Server side of the SASL PLAIN mechanism (RFC 4616). The user, given as "user" or
 * "user@realm", is checked with the password by the security realm; the callback handler is not
 * used.
 */
public class PlainSaslServerFactory implements SaslServerFactory {

    private static final String PLAIN = "PLAIN";

    public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {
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
            int i = msg.indexOf('\0');
            int j = (i == -1) ? -1 : msg.indexOf('\0', i + 1);
            if (j == -1) {
                throw new SaslException("PLAIN: malformed response");
            }
            String authzid = msg.substring(0, i);
            String userid = msg.substring(i + 1, j);
            String password = msg.substring(j + 1);
            if (authzid.length() > 0 && !authzid.equals(userid)) {
                throw new SaslException("PLAIN: " + userid + " may not act as " + authzid);
            }
            if (authenticate(userid, password) == null) {
                throw new SaslException("Authentication failed for " + userid);
            }
            authorizationId = userid;
            complete = true;
            return null;
        }

        private static Principal authenticate(String userid, String password) {
            String username = userid;
            String realmName;
            int at = userid.lastIndexOf('@');
            if (at == -1) {
                realmName = Security.getCurrentRealm();
                if (realmName == null)
                    realmName = Security.getDefaultRealm();
            } else {
                username = userid.substring(0, at);
                realmName = userid.substring(at + 1);
            }
            SecurityRealm realm = SecurityRealm.getRealm(realmName);
            if (realm == null) {
                return null;
            }
            return realm.authenticate(username, new PasswordCredential(username, password.toCharArray()));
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

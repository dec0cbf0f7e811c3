/*
 * Builds a SaslClient for the PLAIN mechanism when it is requested and the properties do not rule
 * out plain-text mechanisms. The factory asks the callback handler for the name and password when
 * the client is created, so the returned client already holds them. evaluateChallenge then
 * produces the single message once, and dispose blanks the stored password. The negotiated quality
 * of protection is always "auth", so wrap and unwrap are refused.
 */
package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * Client side of the SASL PLAIN mechanism (RFC 4616): one message
 * "[authzid] NUL authcid NUL password", with the user name and password asked from the callback
 * handler.
 */
public class PlainSaslClientFactory implements SaslClientFactory {

    private static final String PLAIN = "PLAIN";

    public SaslClient createSaslClient(String[] mechanisms, String authorizationId,
            String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh)
            throws SaslException {
        // Returning null, as the SaslClientFactory contract allows, lets the Sasl framework try
        // other factories. This happens when mechanisms is null, lacks "PLAIN", or the
        // no-plain-text policy is set.
        if (mechanisms == null || !Arrays.asList(mechanisms).contains(PLAIN)
                || noPlainText(props)) {
            return null;
        }
        if (cbh == null) {
            throw new SaslException("PLAIN needs a callback handler for the user name and password");
        }
        NameCallback nc = new NameCallback("User name: ");
        PasswordCallback pc = new PasswordCallback("Password: ", false);
        try {
            // Both callbacks go to the handler in one call, so it must support both. An
            // IOException or UnsupportedCallbackException becomes a SaslException with the cause
            // kept.
            cbh.handle(new Callback[] { nc, pc });
        } catch (IOException e) {
            throw new SaslException("Cannot get the user name and password", e);
        } catch (UnsupportedCallbackException e) {
            throw new SaslException("Cannot get the user name and password", e);
        }
        char[] password = pc.getPassword();
        // The callback's password is cleared right after reading and before the null check, so it
        // is cleared on the failure path as well.
        pc.clearPassword();
        // Empty name or password strings pass this check; only a missing (null) value is refused.
        if (nc.getName() == null || password == null) {
            throw new SaslException("User name and password are required");
        }
        return new PlainSaslClient(authorizationId, nc.getName(), password);
    }

    public String[] getMechanismNames(Map<String, ?> props) {
        // Uses the same policy test as createSaslClient, so the advertised list matches what the
        // factory will create.
        return noPlainText(props) ? new String[0] : new String[] { PLAIN };
    }

    private static boolean noPlainText(Map<String, ?> props) {
        // String.valueOf turns a missing entry into "null", which is not "true", so only an
        // explicit "true" (any case) disables PLAIN; a null map disables nothing.
        return props != null && "true".equalsIgnoreCase(String.valueOf(props.get(Sasl.POLICY_NOPLAINTEXT)));
    }

    /**
     * Holds the credentials from the factory and sends them in one step; complete becomes true on
     * the first evaluateChallenge and never goes back.
     */
    static final class PlainSaslClient implements SaslClient {
        private final String authorizationId;
        private final String user;
        private char[] password;
        private boolean complete;

        PlainSaslClient(String authorizationId, String user, char[] password) {
            this.authorizationId = authorizationId;
            this.user = user;
            this.password = password;
        }

        public String getMechanismName() {
            return PLAIN;
        }

        /**
         * True means the SASL framework calls evaluateChallenge with an empty challenge to get the
         * first message, which here is the whole exchange.
         */
        public boolean hasInitialResponse() {
            return true;
        }

        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            // A second call fails; the challenge contents are never read.
            if (complete) {
                throw new SaslException("PLAIN authentication already completed");
            }
            complete = true;
            byte[] authz = authorizationId == null ? new byte[0]
                : authorizationId.getBytes(StandardCharsets.UTF_8);
            byte[] authc = user.getBytes(StandardCharsets.UTF_8);
            byte[] pwd = new String(password).getBytes(StandardCharsets.UTF_8);
            // The two extra bytes are the NUL separators, which stay zero because the array is
            // newly allocated. With no authzid, user "bob" and password "pw", msg has 7 bytes: NUL
            // at 0, authc at 1..3, NUL at 4, pwd at 5..6. With authzid "ab" it has 9 bytes, with
            // the NULs at 2 and 6.
            byte[] msg = new byte[authz.length + authc.length + pwd.length + 2];
            System.arraycopy(authz, 0, msg, 0, authz.length);
            System.arraycopy(authc, 0, msg, authz.length + 1, authc.length);
            System.arraycopy(pwd, 0, msg, authz.length + authc.length + 2, pwd.length);
            // Only the temporary encoding is zeroed; the returned message still holds the password
            // bytes for sending.
            Arrays.fill(pwd, (byte) 0);
            return msg;
        }

        public boolean isComplete() {
            return complete;
        }

        /**
         * PLAIN negotiates authentication only, so there is no security layer to unwrap or wrap
         * with.
         */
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
            // Before completion any property request throws; afterwards only QOP has a value.
            return Sasl.QOP.equals(propName) ? "auth" : null;
        }

        public void dispose() throws SaslException {
            if (password != null) {
                // Overwrites the characters before dropping the reference; the null test lets
                // dispose be called more than once.
                Arrays.fill(password, ' ');
                password = null;
            }
        }
    }
}

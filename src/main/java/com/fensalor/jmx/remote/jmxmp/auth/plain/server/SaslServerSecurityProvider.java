package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import java.security.Provider;
import java.security.Security;

/**
 * Security provider for adding the
 * {@link com.fensalor.jmx.remote.jmxmp.auth.plain.server.PlainSaslServerFactory
 * PlainSaslServerFactory} plug-in to the set of
 * {@code SaslServerFactory}s.
 *
 * <p>To register this provider, you can either edit the file
 * {@code <java-home>/lib/security/java.security} by adding
 * the following to the list of providers:
 * <pre>
 * security.provider.<n>=com.fensalor.jmx.remote.jmxmp.auth.plain.server.SaslServerSecurityProvider
 * </pre>
 *
 * <p>or you can register it dynamically.</p>
 *
 * <p>To register it dynamically:
 * <pre>
 * com.fensalor.jmx.remote.jmxmp.auth.plain.server.SaslServerSecurityProvider.install();
 * </pre>
 */
public class SaslServerSecurityProvider
        extends Provider {

    /**
     * Key used with the connector server environment map to denote
     * the password properties for SASL PLAIN authentication. The value
     * of this constant is
     * {@code com.fensalor.jmx.remote.jmxmp.auth.plain.psw.properties}.
     */
    public static final String PASSWORD_PROPERTIES_FILE =
            "com.fensalor.jmx.remote.jmxmp.auth.plain.psw.properties";

    /**
     * Fixed serialization id, because Provider is Serializable.
     */
    private static final long serialVersionUID = 3583455952622454792L;

    /**
     * The (String, double, String) Provider constructor is deprecated, hence the suppression.
     */
    @SuppressWarnings({"deprecation"})
    protected SaslServerSecurityProvider() {
        // Registers under provider name "SaslServerFactory" with version 1.0, separate from the
        // client provider so both can be installed together.
        super("SaslServerFactory", 1.0, "SASL PLAIN SERVER MECHANISM");

        // The "SaslServerFactory.PLAIN" service key lets SASL server lookup find the PLAIN
        // mechanism; the value is a class name loaded by reflection.
        put("SaslServerFactory.PLAIN",
                PlainSaslServerFactory.class.getName());
    }

    /**
     * Returns null if a provider with this name is already installed, otherwise the new instance;
     * adding the same name twice has no effect.
     */
    public static SaslServerSecurityProvider install() {
        SaslServerSecurityProvider ret = new SaslServerSecurityProvider();

        // Appended at the end of the provider list; -1 means already installed
        int i = Security.addProvider(ret);

        return (i == -1 ? null : ret);
    }
}

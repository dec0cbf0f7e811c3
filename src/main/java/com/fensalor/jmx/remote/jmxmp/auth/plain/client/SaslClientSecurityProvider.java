package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.security.Provider;
import java.security.Security;

/**
 * Security provider for adding the
 * {@link com.fensalor.jmx.remote.jmxmp.auth.plain.client.PlainSaslClientFactory PlainSaslClientFactory}
 * plug-in to the set of {@code SaslClientFactory}s.
 *
 * <p>To register this provider, you can either edit the file
 * {@code <java-home>/lib/security/java.security} by adding
 * the following to the list of providers
 * <pre>
 * security.provider.<n>=com.fensalor.jmx.remote.jmxmp.auth.plain.client.SaslClientSecurityProvider
 * </pre>
 * or you can register it dynamically.</p>
 *
 * <p>To register it dynamically:
 * <pre>
 * com.fensalor.jmx.remote.jmxmp.auth.plain.client.SaslClientSecurityProvider.install();
 * </pre>
 * </p>
 */
final public class SaslClientSecurityProvider
        extends Provider {

    /**
     * Fixed serialization id, because Provider is Serializable.
     */
    private static final long serialVersionUID = -1285606454093056445L;

    /**
     * The (String, double, String) Provider constructor is deprecated, hence the suppression.
     */
    @SuppressWarnings({"deprecation"})
    protected SaslClientSecurityProvider() {
        // Registers under provider name "SaslClientFactory" with version 1.0.
        super("SaslClientFactory", 1.0, "SASL PLAIN CLIENT MECHANISM");

        // The "SaslClientFactory.PLAIN" service key lets SASL client lookup find the PLAIN
        // mechanism; the value is a class name loaded by reflection.
        put("SaslClientFactory.PLAIN",
                PlainSaslClientFactory.class.getName());
    }

    /**
     * Returns null if a provider with this name is already installed, otherwise the new instance.
     */
    public static SaslClientSecurityProvider install() {
        SaslClientSecurityProvider ret = new SaslClientSecurityProvider();

        // Appended at the end of the provider list; -1 means already installed
        int i = Security.addProvider(ret);

        return (i == -1 ? null : ret);
    }
}

/*
 * Holds one realm's settings (name, provider type, authentication and authorization provider class
 * names, and free-form provider properties) and reads and writes them as a realm element. Reading
 * fills in default provider classes from the provider type when those elements are absent, and it
 * decrypts property values marked with the ENCRYPT* prefix. Writing encrypts chosen properties of
 * Ldap realms with the same prefix, so a written realm reads back with the same values. The
 * no-argument constructor gives a FileStore realm named default.
 */
package com.fensalor.security.config;

import com.fensalor.util.CryptUtil;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class RealmConfig {

    private String realmName;
    private String providerType;
    private String authenticationProvider;
    private String authorizationProvider;
    /**
     * Class names used when a realm omits its provider elements, one authentication and one
     * authorization class for each supported provider type.
     */
    private static final String DEFAULT_LDAP_PROVIDER = "com.fensalor.security.LdapAuthenticationProviderImpl";
    private static final String DEFAULT_RDBMS_PROVIDER = "com.fensalor.security.RDBMSAuthenticationProviderImpl";
    private static final String DEFAULT_FILE_PROVIDER = "com.fensalor.security.FileAuthenticationProviderImpl";
    private static final String DEFAULT_LDAP_AUTHORIZA_PROVIDER = "com.fensalor.security.LdapAuthorizationProviderImpl";
    private static final String DEFAULT_RDBMS_AUTHORIZA_PROVIDER = "com.fensalor.security.RDBMSAuthorizationProviderImpl";
    private static final String DEFAULT_FILE_AUTHORIZA_PROVIDER = "com.fensalor.security.FileAuthorizationProviderImpl";
    private Properties providerProps = new Properties();
    /**
     * Decrypts on read and encrypts on write, so both directions must use matching keys for values
     * to round-trip.
     */
    private CryptUtil cryptUtil = new CryptUtil();

    public RealmConfig(XmlReader in) throws ScanException, IOException {
        readXml(in);
    }

    public RealmConfig() {
        realmName = "default";
        providerType = "FileStore";
        authenticationProvider = DEFAULT_FILE_PROVIDER;
        authorizationProvider = DEFAULT_FILE_AUTHORIZA_PROVIDER;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        // Elements are read in a fixed order: name, type, the two optional provider elements, then
        // any attribute elements.
        in.takeStart(Tags.REALM);
        realmName = in.takeLeaf(Tags.REALM_NAME);
        providerType = in.takeLeaf(Tags.PROVIDER_TYPE);

        // A null result here means the element is absent, which selects the default for the
        // provider type below.
        authenticationProvider = in.peekLeaf(Tags.AUTHENTICATION_PROVIDER);
        if (authenticationProvider == null) {
            // Matching ignores case, e.g. ldap and LDAP both pick the Ldap default; IdentityServer
            // has no default and must name its providers, and any other type is rejected.
            if (providerType.equalsIgnoreCase("FileStore")) {
                authenticationProvider = DEFAULT_FILE_PROVIDER;
            } else if (providerType.equalsIgnoreCase("Ldap")) {
                authenticationProvider = DEFAULT_LDAP_PROVIDER;
            } else if (providerType.equalsIgnoreCase("RDBMS")) {
                authenticationProvider = DEFAULT_RDBMS_PROVIDER;
            } else if (providerType.equalsIgnoreCase("IdentityServer")) {
                throw new ScanException("Identity Server authentication provider must define");
            } else {
                throw new ScanException("Not Supported Provider Type: " + providerType);
            }
        }

        authorizationProvider = in.peekLeaf(Tags.AUTHORIZATION_PROVIDER);
        if (authorizationProvider == null) {
            if (providerType.equalsIgnoreCase("FileStore")) {
                authorizationProvider = DEFAULT_FILE_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("Ldap")) {
                authorizationProvider = DEFAULT_LDAP_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("RDBMS")) {
                authorizationProvider = DEFAULT_RDBMS_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("IdentityServer")) {
                throw new ScanException("Identity Server authorization provider must define");
            } else {
                throw new ScanException("Not Supported Provider Type" + providerType);
            }
        }

        // Each attribute element carries its pair as XML attributes; a value starting with
        // ENCRYPT* is replaced by the decryption of the rest, e.g. ENCRYPT*abc decrypts abc.
        while (in.atStart(Tags.ATTRIBUTE)) {
            in.takeStart();
            String name = in.takeAttribute(Tags.NAME);
            String value = in.takeAttribute(Tags.VALUE);

            //need decryption
            String part1 = "ENCRYPT*";
            if (value.startsWith(part1)) {
                String part2 = value.substring(part1.length());
                value = cryptUtil.getDecryptString(part2);
            }

            // A repeated name overwrites the earlier value.
            setProviderProperty(name, value);
            in.takeEnd();
        }
        in.takeEnd(Tags.REALM);
    }

    public void writeXml(XmlWriter out) throws IOException {
        out.writeStartTag(Tags.REALM);
        out.writeTaggedText(Tags.REALM_NAME, realmName);
        out.writeTaggedText(Tags.PROVIDER_TYPE, providerType);
        // Provider elements are written only when set, matching the optional reading above.
        if (authenticationProvider != null) {
            out.writeTaggedText(Tags.AUTHENTICATION_PROVIDER,
                authenticationProvider);
        }
        if (authorizationProvider != null) {
            out.writeTaggedText(Tags.AUTHORIZATION_PROVIDER,
                authorizationProvider);
        }

        Iterator names = providerProps.keySet().iterator();
        Iterator values = providerProps.values().iterator();
        while (names.hasNext() && values.hasNext()) {
            out.writeStartTag(Tags.ATTRIBUTE);
            String name = (String) names.next();
            String value = (String) values.next();
            out.writeAttribute(Tags.NAME, name);

            //need encryption
            if ("ldap".equalsIgnoreCase(providerType)) {
                if ("searchBaseDN".equals(name) || "password".equals(name)) {
                    String encryptedValue = cryptUtil.getEncryptString(value);
                    value = "ENCRYPT*" + encryptedValue;
                }
            }
            out.writeAttribute(Tags.VALUE, value);
            out.writeEndTag(Tags.ATTRIBUTE);
        }
        out.writeEndTag(Tags.REALM);
    }

    public String getRealmName() {
        return realmName;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getAuthenticationProvider() {
        return authenticationProvider;
    }

    /**
     * Setters accept any value, including null, which writeXml then omits for the provider
     * elements.
     */
    public void setAuthenticationProvider(String value) {
        authenticationProvider = value;
    }

    public String getAuthorizationProvider() {
        return authorizationProvider;
    }

    public void setAuthorizationProvider(String value) {
        authorizationProvider = value;
    }

    public void setProviderType(String value) {
        providerType = value;
    }

    public void setRealmName(String value) {
        realmName = value;
    }

    public void setProviderProperty(String name, String value) {
        // Properties rejects a null name or value with NullPointerException.
        providerProps.setProperty(name, value);
    }

    public String getProviderProperty(String name) {
        return providerProps.getProperty(name);
    }

    public Properties getProviderProperties() {
        // Returns a copy, so changes must go through setProviderProperty.
        return (Properties) providerProps.clone();
    }
}

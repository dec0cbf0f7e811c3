/*
 * Holds the SSL and port settings of an HTTP endpoint as a managed service. Most getters return
 * the endpoint's own value when one is set and otherwise fall back to the process-wide Muxer, so
 * null means "inherit". Each setter stores the value and sends an attribute-change notification
 * with the old and new values. Most SSL setters also mark the attribute as changed when the
 * subclass implements AttributeChangeAware. The port setters accept only 1–65535, the CRL interval
 * setter rejects values that are not positive, and null clears any of them.
 */
package com.fensalor.web.http;

import com.fensalor.net.Muxer;
import com.fensalor.service.AttributeChangeAware;
import com.fensalor.service.Service;

public abstract class Endpoint extends Service
    implements EndpointMBean, IEndpoint {

    private Server server;

    /**
     * Has no Muxer fallback; setSSLEnabled unboxes its argument for the notification, so it needs
     * a non-null value.
     */
    protected Boolean enableSSL = false;
    /**
     * Stored as text; isNeedClientAuth reads "want" and "true", in any case, as requiring client
     * auth, and anything else, including null, as not.
     */
    protected String needClientAuth = "false";
    protected Integer securePort;
    protected Integer mutualAuthPort;

    private boolean sendFile = false;

    private Integer crlReloadCheckInterval;

    protected String keyStoreName;
    private String keyStoreType;
    protected String keyStorePassword;
    protected String keyPassword;
    protected String trustStoreName;
    private String trustStoreType;
    protected String trustStorePassword;
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;
    protected String serverCertificateKey;
    protected String serverCertificateChain;
    protected String trustCertificates;
    protected String certRevocationList;
    private String sslProtocol;
    /**
     * Taken once when the object is built; it supplies the values for SSL settings the endpoint
     * leaves unset.
     */
    private Muxer muxer = Muxer.getMuxer();

    protected Endpoint(String serviceName) {
        super(serviceName);
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    protected void initService() throws Exception {
        // The priority defaults to "N" only when none was set before initialisation.
        if (servicePriority == null) {
            servicePriority = "N";
        }
    }

    public Boolean isSSLEnabled() {
        return enableSSL;
    }

    public void setSSLEnabled(Boolean newValue) {
        boolean oldValue = enableSSL;
        enableSSL = newValue;
        sendAttributeChangeNotification("SSLEnabled", "java.lang.Boolean",
                new Boolean(oldValue), new Boolean(newValue.booleanValue()));
    }

    public String getSSLProtocol() {
        // Example: with no local protocol set, the Muxer's protocol is returned; after
        // setSSLProtocol with a value, that value wins until it is set back to null.
        return sslProtocol == null ? muxer.getSSLProtocol() : sslProtocol;
    }

    public void setSSLProtocol(String newValue) {
        // The notification carries the raw field, so oldValue can be null even when the getter was
        // returning the Muxer's value.
        String oldValue = this.sslProtocol;
        this.sslProtocol = newValue;
        sendAttributeChangeNotification("SSLProtocol", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("SSLProtocol");
    }

    public Integer getSecurePort() {
        return this.securePort;
    }

    public void setSecurePort(Integer newValue) {
        // Example: 443 and 65535 pass, while 0, negative values and 65536 throw; null clears the
        // secure port.
        if (newValue != null &&
                (newValue.intValue() <= 0 || newValue.intValue() > 0xffff)) {
            throw new IllegalArgumentException("secure port");
        }
        Integer oldValue = this.securePort;
        this.securePort = newValue;
        sendAttributeChangeNotification("SecurePort", "java.lang.Integer",
                oldValue, newValue);
    }

    public boolean isNeedClientAuth() {
        // Calling equalsIgnoreCase on the literal means a null field gives false instead of
        // throwing.
        return "want".equalsIgnoreCase(this.needClientAuth) ||
                "true".equalsIgnoreCase(this.needClientAuth);
    }

    public String getNeedClientAuth() {
        return this.needClientAuth;
    }

    public void setNeedClientAuth(String newValue) {
        String oldValue = this.needClientAuth;
        this.needClientAuth = newValue;
        sendAttributeChangeNotification("NeedClientAuth", "java.lang.String",
                oldValue, newValue);
    }

    public Integer getMutualAuthPort() {
        return this.mutualAuthPort;
    }

    public void setMutualAuthPort(Integer newValue) {
        // Same range rule as the secure port: 1 to 65535, or null to clear.
        if (newValue != null &&
                (newValue.intValue() <= 0 || newValue.intValue() > 0xffff)) {
            throw new IllegalArgumentException("mutual-auth port");
        }
        Integer oldValue = this.mutualAuthPort;
        this.mutualAuthPort = newValue;
        sendAttributeChangeNotification("MutualAuthPort", "java.lang.Integer",
                oldValue, newValue);
    }

    public String getKeyStore() {
        // A null local name falls back to the Muxer's key store, so setKeyStore(null) reverts to
        // the shared setting.
        return this.keyStoreName == null ? muxer.getKeyStore() : this.keyStoreName;
    }

    public void setKeyStore(String newValue) {
        String oldValue = this.keyStoreName;
        this.keyStoreName = newValue;
        sendAttributeChangeNotification("KeyStore", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("KeyStore");
    }
    public String getKeyStoreType() {
        return this.keyStoreType == null ? muxer.getKeyStoreType() : this.keyStoreType;
    }

    public void setKeyStoreType(String newValue) {
        String oldValue = this.keyStoreType;
        this.keyStoreType = newValue;
        sendAttributeChangeNotification("KeyStoreType", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("KeyStoreType");
    }

    public String getKeyPassword() {
        return this.keyPassword == null ? muxer.getKeyPassword() : this.keyPassword;
    }

    public void setKeyPassword(String newValue) {
        // As with the other SSL settings, the changed flag is set after the notification is sent.
        String oldValue = this.keyPassword;
        this.keyPassword = newValue;
        sendAttributeChangeNotification("KeyPassword", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("KeyPassword");
    }
    public String getTrustStore() {
        return this.trustStoreName == null ? muxer.getTrustStore() : this.trustStoreName;
    }

    public void setTrustStore(String newValue) {
        String oldValue = this.trustStoreName;
        this.trustStoreName = newValue;
        sendAttributeChangeNotification("TrustStore", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("TrustStore");
    }

    public String getTrustStoreType() {
        return this.trustStoreType == null ? muxer.getTrustStoreType() : this.trustStoreType;
    }

    public void setTrustStoreType(String newValue) {
        String oldValue = this.trustStoreType;
        this.trustStoreType = newValue;
        sendAttributeChangeNotification("TrustStoreType", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("TrustStoreType");
    }

    public String getTrustStorePassword() {
        // Unlike getKeyStorePassword, this password falls back to the Muxer when it is unset
        // locally.
        return this.trustStorePassword == null ? muxer.getTrustStorePassword() : this.trustStorePassword;
    }

    public void setTrustStorePassword(String newValue) {
        String oldValue = this.trustStorePassword;
        this.trustStorePassword = newValue;
        sendAttributeChangeNotification("TrustStorePassword", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("TrustStorePassword");
    }

    public String getServerCertificateKey() {
        return serverCertificateKey == null ? muxer.getServerCertificateKey() : serverCertificateKey;
    }

    public void setServerCertificateKey(String newValue) {
        String oldValue = this.serverCertificateKey;
        this.serverCertificateKey = newValue;
        sendAttributeChangeNotification("ServerCertificateKey", "java.lang.String",
        oldValue, newValue);
        checkSetAttributeChangeAware("ServerCertificateKey");
    }

    public String getServerCertificateChain() {
        return serverCertificateChain == null ? muxer.getServerCertificateChain() : serverCertificateChain;
    }

    public void setServerCertificateChain(String newValue) {
        String oldValue = this.serverCertificateChain;
        this.serverCertificateChain = newValue;
        sendAttributeChangeNotification("ServerCertificateChain", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("ServerCertificateChain");
    }

    public String getTrustCertificates() {
        return trustCertificates == null ? muxer.getTrustCertificates() : trustCertificates;
    }

    public void setTrustCertificates(String newValue) {
        String oldValue = this.trustCertificates;
        this.trustCertificates = newValue;
        sendAttributeChangeNotification("TrustCertificates", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("TrustCertificates");
    }

    public String getCertRevocationList() {
        return certRevocationList == null ? muxer.getCertRevocationList() : certRevocationList;
    }

    public void setCertRevocationList(String newValue) {
        String oldValue = this.certRevocationList;
        this.certRevocationList = newValue;
        sendAttributeChangeNotification("CertRevocationList", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("CertRevocationList");
    }

    public Integer getCRLReloadCheckInterval() {
        // Null locally means the Muxer's interval is returned.
        return this.crlReloadCheckInterval == null ? muxer.getCRLReloadCheckInterval() : this.crlReloadCheckInterval;
    }

    /**
     * Sets the crl file change check interval.
     *
     * @param interval The check interval, must be positive
     */
    public void setCRLReloadCheckInterval(Integer interval) {
        // Null passes and clears the local interval; zero or negative values throw before any
        // state changes.
        if (interval != null && interval.intValue() <= 0) {
            throw new IllegalArgumentException();
        }
        Integer oldValue = this.crlReloadCheckInterval;
        this.crlReloadCheckInterval = interval;
        sendAttributeChangeNotification("CRLReloadCheckInterval", "java.lang.Integer",
                oldValue, interval);
        checkSetAttributeChangeAware("CRLReloadCheckInterval");
    }

    public String getKeyManagerFactoryAlgorithm() {
        // The choice between the local value and the Muxer fallback is made on this algorithm field.
        return this.keyManagerFactoryAlgorithm == null ? muxer.getKeyManagerFactoryAlgorithm() : this.keyManagerFactoryAlgorithm;
    }

    public void setKeyManagerFactoryAlgorithm(String newValue) {
        String oldValue = this.keyManagerFactoryAlgorithm;
        this.keyManagerFactoryAlgorithm = newValue;
        sendAttributeChangeNotification("KeyManagerFactoryAlgorithm", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("KeyManagerFactoryAlgorithm");
    }

    public String getTrustManagerFactoryAlgorithm() {
        return this.trustManagerFactoryAlgorithm == null ? muxer.getTrustManagerFactoryAlgorithm() : this.trustManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String newValue) {
        String oldValue = this.trustManagerFactoryAlgorithm;
        this.trustManagerFactoryAlgorithm = newValue;
        sendAttributeChangeNotification("TrustManagerFactoryAlgorithm", "java.lang.String",
                oldValue, newValue);
        checkSetAttributeChangeAware("TrustManagerFactoryAlgorithm");
    }


    private void checkSetAttributeChangeAware(String name) {
        // Only subclasses that implement AttributeChangeAware are flagged; for all others the
        // notification is the only effect.
        if (this instanceof AttributeChangeAware) ((AttributeChangeAware) this).setAttributeChanged(name, true);
    }

    /**
     * Unlike the key and trust store settings, this one has no Muxer fallback in its getter and
     * sets no changed-attribute flag.
     */
    public void setKeyStorePassword(String ks)  {
        String oldValue = this.keyStorePassword;
        keyStorePassword =ks;
        sendAttributeChangeNotification("KeyStorePassword", "java.lang.String",
                oldValue, ks);
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}

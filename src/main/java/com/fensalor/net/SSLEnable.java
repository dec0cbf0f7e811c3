package com.fensalor.net;

/**
 * Interface supporting ssl.
 */
public interface SSLEnable 
{
    /**
     * Matches the default named in setSSLProtocol's doc; it is a JSSE SSLContext protocol name.
     */
    public static final String DEFAULT_SSL_PROTOCOL = "TLSv1";
	/**
     * Sets the ssl enabled.
     * 
     * @param sslEnabled
     */
	public void setSSLEnabled(Boolean sslEnabled);
    /**
     * Gets whether the ssl enabled.
     * 
     * @return
     */
	public Boolean isSSLEnabled();
    /**
     * Sets the ssl protocol version, default is TLSv1.
     * 
     * @param sslProtocol
     */
	public void setSSLProtocol(String sslProtocol);
    /**
     * Gets the ssl protocol version.
     * 
     * @return
     */
	public String getSSLProtocol();
    /**
     * Sets the ssl secure port.
     * 
     * @param securePort
     */
	public void setSecurePort(Integer securePort);
    /**
     * Gets the ssl secure port.
     * 
     * @return
     */
	public Integer getSecurePort();
    
    /**
     * Sets the needclientauth.
     * 
     * @param needClientAuth
     */
	public void setNeedClientAuth(String needClientAuth);   
    /**
     * Gets the needclientauth.
     * 
     * @return
     */
	public String getNeedClientAuth();
	
    /**
     * Sets the ssl mutualauth port.
     * 
     * @param mutualAuthPort
     */
	public void setMutualAuthPort(Integer mutualAuthPort);
    /**
     * Gets the ssl mutualauth port.
     * 
     * @return
     */
	public Integer getMutualAuthPort();
	
	/**
     * Sets the keystore.
     * 
     * @param _keyStore
     */
	public void setKeyStore(String _keyStore);    
    /**
     * Gets the keystore.
     * 
     * @return
     */
	public String getKeyStore();
	/**
     * Sets the keystore type.
     * 
     * @param _keyStoreType
     */
	public void setKeyStoreType(String _keyStoreType);
    /**
     * Gets the keystore type.
     * 
     * @return
     */
	public String getKeyStoreType();
    /**
     * Sets the ssl keyPassword.
     * 
     * @param _keyPassword
     */
	public void setKeyPassword(String _keyPassword);

    /**
     * Gets the ssl keyPassword.
     * 
     * @return
     */
	public String getKeyPassword();
    /**
     * Sets the truststore.
     * 
     * @param _trustStore
     */
	public void setTrustStore(String _trustStore);    
    /**
     * Gets the truststore.
     * 
     * @return
     */
	public String getTrustStore();
	 /**
     * Sets the truststore type.
     * 
     * @param _trustStoreType
     */
	public void setTrustStoreType(String _trustStoreType);
    /**
     * Gets the truststore type.
     * 
     * @return
     */
	public String getTrustStoreType();
    /**
     * Sets the truststore password.
     * 
     * @param _trustStorePassword
     */
	public void setTrustStorePassword(String _trustStorePassword);
    /**
     * Gets the truststore password.
     * 
     * @return
     */
	public String getTrustStorePassword();
    /**
     * Sets the private key file for server.
     * 
     * @param _serverCertificateKey
     */
	public void setServerCertificateKey(String _serverCertificateKey);
    /**
     * Gets the private key file for server.
     * 
     * @return
     */
	public String getServerCertificateKey();
    /**
     * Sets the chain certificate files for server(semicolon-separated).
     * 
     * @param _serverCertificateChain
     */
	public void setServerCertificateChain(String _serverCertificateChain);
    /**
     * Gets the chain certificate files for server(semicolon-separated).
     * 
     * @return
     */
	public String getServerCertificateChain();
    /**
     * Sets the trusted ca certificate files.
     * 
     * @param _trustCertificates 
     */
	public void setTrustCertificates(String _trustCertificates);
    /**
     * Gets the trusted ca certificate files.
     * 
     * @return
     */
	public String getTrustCertificates();
    /**
     * Set the location of the CRL (Certificate Revocation List) file for x509 cert. 
     * @param certRevocationList
     */
    public void setCertRevocationList(String certRevocationList);
	 /**
     * Gets the location of the CRL (Certificate Revocation List) file for x509 cert.
     * 
     * @return 
     */
	public String getCertRevocationList();
	/**
     * Set the interval at which the CRL should be checked for updates. 
     * @param crlCheckInterval
     */
	public void setCRLReloadCheckInterval(Integer crlCheckInterval);
    /**
     * Get the interval at which the CRL should be checked for updates. 
     * @return
     */
	public Integer getCRLReloadCheckInterval();
	/**
     * The algorithm used by <code>KeyManagerFactory</code>.
     * @param keyManagerFactoryAlgorithm
     */
	public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm);
    /**
     * Gets the algorithm used by <code>KeyManagerFactory</code>.
     * @return
     */
	public String getKeyManagerFactoryAlgorithm();
	/**
     * The algorithm used by <code>TrustManagerFactory</code>.
     * @param trustManagerFactoryAlgorithm
     */
	public void setTrustManagerFactoryAlgorithm	(String trustManagerFactoryAlgorithm);
    /**
     * Gets the algorithm used by <code>TrustManagerFactory</code>.
     * @return
     */
	public String getTrustManagerFactoryAlgorithm();
	
    /**
     * Sets the password that protects the keystore file itself, as distinct from the key entry
     * password set by setKeyPassword.
     */
    public void setKeyStorePassword(String _keyStorePassword);
	
    /**
     * Gets the password that protects the keystore file.
     */
    public String getKeyStorePassword();
}

package com.fensalor.web.http.ssl;

import com.fensalor.web.http.tcp.TCPEndpointMBean;

/**
 * MBean interface of an endpoint that uses SSL/TLS for transport layer
 * security.
 *
 */
public interface SSLEndpointMBean extends TCPEndpointMBean
{
    /** @return the port of server that accepts SSL/TLS connection */
    Integer getSecurePort();

    /** @return the pathname of the key store */
    String getKeyStore();
    
    /**
     * Set the pathname of the key store.
     * @param newValue the pathname of the key store.
     */
    void setKeyStore(String newValue);
    
    /** @return the type of the key store */
    String getKeyStoreType();
    
    /**
     * Set the type of the key store.
     * @param newValue the type of the key store.
     */
    void setKeyStoreType(String newValue);
    
    /** @return the password of the key */
    String getKeyPassword();

    /**
     * Set the password of the key.
     * @param newValue the password of the key.
     */
    void setKeyPassword(String newValue);
    
    /** @return the pathname of the trust key store */
    String getTrustStore();
    
    /**
     * Set the pathname of the trust key store.
     * @param newValue the pathname of the trust key store.
     */
    void setTrustStore(String newValue);
    
    /** @return the type of the trust key store */
    String getTrustStoreType();
    
    /**
     * Set the type of the trust key store.
     * @param newValue the type of the trust key store.
     */
    void setTrustStoreType(String newValue);
    
    /** @return the password of the trust key store */
    String getTrustStorePassword();
    
    /**
     * Set the password of the trust key store.
     * @param newValue the password of the trust key store.
     */
    void setTrustStorePassword(String newValue);
    
    /** @return the algorithm of the key manager factory */
    String getKeyManagerFactoryAlgorithm();
    
    /**
     * Set the algorithm of the key manager factory.
     * @param newValue the algorithm of the key manager factory.
     */
    void setKeyManagerFactoryAlgorithm(String newValue);
    
    /** @return the algorithm of the trust manager factory */
    String getTrustManagerFactoryAlgorithm();
    
    /**
     * Set the algorithm of the trust manager factory.
     * @param newValue the algorithm of the trust manager factory.
     */
    void setTrustManagerFactoryAlgorithm(String newValue);
}

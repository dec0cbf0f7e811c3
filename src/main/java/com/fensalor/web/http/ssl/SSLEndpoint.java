/*
 * Serves on its own TCP port through an SSL server socket, with the key and trust store settings
 * held as MBean attributes. Each setter stores its new value and sends an attribute change
 * notification carrying both the old and the new value. When the listener is created,
 * getServerSocketFactory loads the key store and the optional trust store, builds a TLS context,
 * and the resulting server socket is wrapped in a blocking listener thread. The key store name and
 * the key password must be set before the listener is created, or creation fails with an
 * IOException.
 */
package com.fensalor.web.http.ssl;

import com.fensalor.net.BlockingListenerThread;
import com.fensalor.net.ListenerThread;
import com.fensalor.security.provider.Provider;
import com.fensalor.server.Config;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Endpoint backed by a single encrypted TCP port that is associated with
 * a listener.
 *
 */
public class SSLEndpoint extends TCPEndpoint implements SSLEndpointMBean
{
    /**
     * Name handed to the TCPEndpoint constructors.
     */
    public static final String SERVICE_NAME = "SSLEndpoint";

    /**
     * Path resolved through Config.getFile; if it is null or empty, listener creation is refused.
     */
    private String keyStoreName;
    private String keyStoreType;
    /**
     * Used both to load the key store and to initialise the KeyManagerFactory, so it must unlock
     * the store and the key alike.
     */
    private String keyPassword;
    private String trustStoreName;
    private String trustStoreType;
    /**
     * May be null, in which case the trust store is loaded with a null password.
     */
    private String trustStorePassword;
    /**
     * The two algorithm fields fall back to the JSSE default algorithms when they are null or
     * empty.
     */
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;

    /**
     * Default constructor, for MBean instantiation.
     */
    public SSLEndpoint() {
        super(SERVICE_NAME);
    }

    /**
     * Construct a new endpoint with the given interface, port and backlog.
     *
     * @param intf Address to listen to
     * @param port Port to listen to
     * @param backlog Connect requests backlog
     */
    public SSLEndpoint(String intf, int port, int backlog) {
        super(SERVICE_NAME, intf, port, backlog);
    }
    
    /**
     * The secure port is simply the port this endpoint listens on.
     */
    public Integer getSecurePort() {
        return getPort();
    }

    public String getKeyStore() {
        return keyStoreName;
    }

    /**
     * A notification is sent even when the new value equals the old one.
     */
    public void setKeyStore(String newValue) {
        String oldValue = keyStoreName;
        keyStoreName = newValue;
        sendAttributeChangeNotification("KeyStore", "java.lang.String", oldValue, newValue);
    }
    
    public String getKeyStoreType() {
        // A null or empty type is replaced by the platform default and stored. Later reads then
        // return that default, and a later setter reports it as the old value.
        if (keyStoreType == null || keyStoreType.length() == 0) {
            keyStoreType = KeyStore.getDefaultType();
        }
        return keyStoreType;
    }

    public void setKeyStoreType(String newValue) {
        String oldValue = keyStoreType;
        keyStoreType = newValue;
        sendAttributeChangeNotification("KeyStoreType", "java.lang.String", oldValue, newValue);
    }    
    
    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String newValue) {
        String oldValue = keyPassword;        
        keyPassword = newValue;
        sendAttributeChangeNotification("KeyPassword", "java.lang.String", oldValue, newValue);
    }
    
    public String getTrustStore() {
        return trustStoreName;
    }

    public void setTrustStore(String newValue) {
        String oldValue = trustStoreName;
        trustStoreName = newValue;
        sendAttributeChangeNotification("TrustStore", "java.lang.String", oldValue, newValue);
    }
    
    public String getTrustStoreType() {
        // Same lazy default as getKeyStoreType, applied to the trust store.
        if (trustStoreType == null || trustStoreType.length() == 0) {
            trustStoreType = KeyStore.getDefaultType();
        }
        return trustStoreType;
    }

    public void setTrustStoreType(String newValue) {
        String oldValue = trustStoreType;
        trustStoreType = newValue;
        sendAttributeChangeNotification("TrustStoreType", "java.lang.String", oldValue, newValue);
    }
    
    public String getTrustStorePassword() {
        return trustStorePassword;
    }
    
    public void setTrustStorePassword(String newValue) {
        String oldValue = trustStorePassword;                
        trustStorePassword = newValue;
        sendAttributeChangeNotification("TrustStorePassword", "java.lang.String", oldValue, newValue);
    }
    
    public String getKeyManagerFactoryAlgorithm() {
        return keyManagerFactoryAlgorithm;
    }
    
    public void setKeyManagerFactoryAlgorithm(String newValue) {
        String oldValue = keyManagerFactoryAlgorithm;                
        keyManagerFactoryAlgorithm = newValue;
        sendAttributeChangeNotification("KeyManagerFactoryAlgorithm", "java.lang.String", oldValue, newValue);
    }
    
    public String getTrustManagerFactoryAlgorithm() {
        return trustManagerFactoryAlgorithm;
    }
    
    public void setTrustManagerFactoryAlgorithm(String newValue) {
        String oldValue = trustManagerFactoryAlgorithm;                
        trustManagerFactoryAlgorithm = newValue;
        sendAttributeChangeNotification("TrustManagerFactoryAlgorithm", "java.lang.String", oldValue, newValue);
    }
    
    /**
     * Builds a new factory on each call from the current attribute values, so changed attributes
     * apply to the next listener that is created.
     */
    private ServerSocketFactory getServerSocketFactory() throws IOException {
        // These checks run before any provider or store work, so a missing setting fails fast with
        // a clear message.
        if (keyStoreName == null || keyStoreName.length() == 0)
            throw new IOException("Key store file not specified");
        
        // Only a null password is rejected; an empty string passes and is used as an empty char
        // array.
        if (keyPassword == null)
            throw new IOException("Key password not specified");
        
        // The provider is installed before any of the getInstance lookups below.
        Provider.install();
        
        SSLServerSocketFactory factory = null;
        InputStream stream = null;
        try {
            // Each value falls back to its JSSE default when it is null or empty.
            String keyStoreType = getKeyStoreType();
            if (keyStoreType == null || keyStoreType.length() == 0)
                keyStoreType = KeyStore.getDefaultType();
            
            String trustStoreType = getTrustStoreType();
            if (trustStoreType == null || trustStoreType.length() == 0)
                trustStoreType = KeyStore.getDefaultType();
            
            String keyMgrFacAlg = getKeyManagerFactoryAlgorithm();
            if (keyMgrFacAlg == null || keyMgrFacAlg.length() == 0)
                keyMgrFacAlg = KeyManagerFactory.getDefaultAlgorithm();
            
            String trustMgrFacAlg = getTrustManagerFactoryAlgorithm();
            if (trustMgrFacAlg == null || trustMgrFacAlg.length() == 0)
                trustMgrFacAlg = TrustManagerFactory.getDefaultAlgorithm();
              
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // The same char array unlocks the key store and initialises the key manager factory.
            char[] passwd = keyPassword.toCharArray();
            stream = new FileInputStream(Config.getFile(keyStoreName));
            keyStore.load(stream, passwd);
            stream.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyMgrFacAlg);
            kmf.init(keyStore, passwd);
            KeyManager[] km = kmf.getKeyManagers();
            
            KeyStore trustStore = null;
            // The trust store is optional. If it is not set, tmf.init receives null and uses the
            // JSSE default trust material.
            if (trustStoreName != null && trustStoreName.length() != 0) {
                trustStore = KeyStore.getInstance(trustStoreType);
                passwd = trustStorePassword == null ? null : trustStorePassword.toCharArray();
                stream = new FileInputStream(Config.getFile(trustStoreName));
                trustStore.load(stream, passwd);
                stream.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustMgrFacAlg);
            tmf.init(trustStore);
            TrustManager[] tm = tmf.getTrustManagers();
            
            // A null SecureRandom makes the context use its default source of randomness.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(km, tm, null);
            factory = context.getServerSocketFactory();
        } catch (Exception ex) {
            // Every failure, whether a missing file, a wrong password or an unknown algorithm,
            // reaches callers as one IOException with the original exception as its cause.
            IOException ex2 = new IOException("Cannot initialize SSLServerSocketFactory");
            ex2.initCause(ex);
            throw ex2;
        } finally {
            // Closes the stream still held if an exception happened between opening and closing
            // it.
            if (stream != null)
                stream.close();
        }
        
        return factory;
    }

    /**
     * A failure to build the factory propagates from here, so no socket is bound without valid SSL
     * material.
     */
    protected ListenerThread createListener(int port, int backlog, InetAddress address) throws IOException {
        ServerSocketFactory factory = getServerSocketFactory();

        // The SSL server socket is bound to the given port, backlog and address.
        ServerSocket server = factory.createServerSocket(port, backlog, address);

        return new BlockingListenerThread(this, "SSLListener", server);
    }

    /**
     * Always true, because this endpoint serves only over SSL.
     */
    public Boolean isSSLEnabled() {
        return true;
    }
}

package com.fensalor.deploy.manager;

import com.fensalor.server.Version;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;

/**
 * Keeps one connected and one disconnected manager per URI key. The static block registers an
 * instance with DeploymentFactoryManager when the class is initialized.
 */
public class DeploymentFactoryImpl
    implements DeploymentFactory {

    private static final String URI_SCHEME = "deployer:fensalor:";

    private static final String VERSION = Version.VERSION;

    private static final String DISPLAY_NAME = "Fensalor Deployment Factory";

    private Map<String, DeploymentManagerImpl> connectedDM;

    private Map<String, DeploymentManagerImpl> disconnectedDM;


    public DeploymentFactoryImpl() {
        this.connectedDM    = Collections.synchronizedMap(new HashMap<String, DeploymentManagerImpl>());
        this.disconnectedDM = Collections.synchronizedMap(new HashMap<String, DeploymentManagerImpl>());
    }


// DeploymentFactory interface implementation

    /** Returns true if the DeploymentFactory can create a DeploymentManager for the given uri.
     * This method does not try to actually reach or use the uri.
     *
     */
    public boolean handlesURI(String uri) {

        try {
           parseURI(uri);
        } catch (URISyntaxException ex) {
            // we don't recognize it.
            return false;
        }

        return true;
    }

    private URI parseURI(String uri) throws URISyntaxException {

        if (!uri.startsWith(URI_SCHEME)) {
            throw new URISyntaxException(uri, "Invalid URI");
        }

        uri = uri.substring(URI_SCHEME.length());
        if (uri.startsWith("//")) {
            uri = uri.substring(2);
        }

        // remove query section if any
        int idx = uri.indexOf('?');
        if (idx != -1) {
            uri = uri.substring(0, idx);
        }

        // remove path section if any
        idx = uri.indexOf('/');
        if (idx != -1) {
            uri = uri.substring(0, idx);
        }

        String host = uri;
        int port = -1;
        String userInfo = null;

        // split userinfo and authority
        idx = uri.indexOf('@');
        if (idx != -1) {
            userInfo = uri.substring(0, idx);
            host = uri.substring(idx+1);
        }

        // get host and port
        idx = host.indexOf(':');
        if (idx >= 0) {
            try {
                // A non-numeric port is ignored and leaves port at -1, which URI treats as
                // undefined.
                port = Integer.parseInt(host.substring(idx+1));
            } catch (NumberFormatException ex) {
            }
            host = host.substring(0, idx);
        }

        // The URI constructor can still throw URISyntaxException, for example for an illegal host,
        // and handlesURI then returns false.
        return new URI(null, userInfo, host, port, null, null, null);
    }

    /** Create and return a DeploymentManager for the host and port given by the uri.
     * Only one connected DeploymentManager is kept per normalized uri.
     * If username is null, the credentials are taken from the user info part of the uri.
     *
     * @param uri - The location of the remote host.
     * @param username - The management username or null.
     * @param password - the management password or null.
     * @return The connected DeploymentManager.
     */
    public DeploymentManager getDeploymentManager(String uri,
                                                  String username,
                                                  String password)
        throws DeploymentManagerCreationException {

        URI u;
        String host;
        int port;

        try {
            u = parseURI(uri);
            host = u.getHost();
            port = u.getPort();

            // An explicit username overrides the URI's user info. Only when it is null are both
            // username and password taken from the URI, split at the first ':'.
            if (username == null) {
                String userInfo = u.getUserInfo();
                int idx = userInfo == null ? -1 : userInfo.indexOf(':');
                if (idx != -1) {
                    username = userInfo.substring(0, idx);
                    password = userInfo.substring(idx+1);
                } else {
                    username = userInfo;
                    password = null;
                }
            }

            String userInfo = null;
            if (username != null) {
                userInfo = username;
                if (password != null) {
                    userInfo += ":" + password;
                }
            }

            // Rebuilds a normalized key such as "//admin:pw@host:6888", so URIs differing only in
            // path, query or the "//" share one manager. Credentials are part of the key, so
            // different users get different managers.
            u = new URI(null, userInfo, host, port, null, null, null);
            uri = u.toString();
        } catch (URISyntaxException ex) {
            throw new DeploymentManagerCreationException("Invalid URI");
        }

        DeploymentManagerImpl dm = connectedDM.get(uri);
        if (dm == null) {
            dm = new DeploymentManagerImpl(host, port, username, password);
            connectedDM.put(uri, dm);
        }

        // A cached manager that was released is marked connected again before being returned.
        if (dm.isConnected() == false) {
            dm.setConnected();
        }

        return dm;
    }

    /** Get a disconnected DeploymentManager.
     * Create and return a disconnected DeploymentManager for interactions that
     * do not require an active connection to the remote server.
     * Only one disconnected DeploymentManager is kept per uri.
     *
     * @param uri - The location of the remote host.
     */
    public DeploymentManager getDisconnectedDeploymentManager(String uri)
        throws DeploymentManagerCreationException {

        if (!handlesURI(uri)) {
            throw new DeploymentManagerCreationException("Invalid URI");
        }

        // The key here is the raw uri string rather than a normalized one, so different spellings
        // of the same address get separate managers.
        DeploymentManagerImpl dm = disconnectedDM.get(uri);
        if (dm == null) {
            dm = new DeploymentManagerImpl();
            disconnectedDM.put(uri, dm);
        }

        // A cached disconnected manager that is found connected is released before it is returned.
        if (dm.isConnected() == true) {
            dm.release();
        }

        return dm;
    }

    public String getDisplayName() {

        return DISPLAY_NAME;
    }

    public String getProductVersion() {

        return VERSION;
    }

    static {
        // Runs when the class is initialized and registers a separate instance with the global
        // DeploymentFactoryManager.
        DeploymentFactoryManager.getInstance()
            .registerDeploymentFactory(new DeploymentFactoryImpl());
    }
}

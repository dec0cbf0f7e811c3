/*
 * Runs the server's security service: on start it sets the JAAS login configuration and the
 * JACC/JASPIC providers, exports a master security controller over CORBA, loads realm definitions
 * and starts every registered security realm. startService fixes the order: the policy provider
 * and controller come before the realms, and msc must exist before localLogin or handleConnection
 * use it. Realms read from the security XML are kept by name in contexts and registered as MBeans.
 * Attribute setters publish JMX change notifications. Connections for the "auth" protocol arrive
 * through the muxer and are handed to a ServerAuthenticator.
 */
package com.fensalor.security;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.config.SecurityConfig;
import com.fensalor.security.jacc.PolicyContextHandlerImpl;
import com.fensalor.security.realm.PasswordCredential2;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.Policy;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class SecurityService extends Service implements SecurityServiceMBean, MuxProtocolHandler
{
    public static final String SERVICE_NAME  = "Security";
    
    /**
     * Fixed JMX name built from SERVICE_NAME; getObjectName returns it whatever name the MBean
     * server proposes.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Null until initializeSecurityController runs during startService; localLogin and
     * handleConnection dereference it.
     */
    private MasterSecurityControllerImpl msc = null;
    
    private String clientRootCA;

    private boolean krb5Enabled   = false;

    private String  krb5Principal = null;

    private String  krb5Password  = null;
    
    private SecurityConfig config;
    
    /**
     * Realm name to realm, filled by loadConfig and read by getSecurityRealm; a later realm with
     * the same name replaces the earlier map entry.
     */
    private ConcurrentMap<String, SecurityRealm> contexts = Utils.concurrentMap();
    
    private static final String LOGIN_CONFIG_PROP =
            "java.security.auth.login.config";

    private static final String POLICY_PROVIDER_PROP =
            "javax.security.jacc.policy.provider";
    
    private static final String POLICY_CONF_FACTORY_PROP =
            "javax.security.jacc.PolicyConfigurationFactory.provider";

    private static final String AUTH_CONFIG_FACTORY_PROP =
            "authconfigprovider.factory";

    private static final String SECURITY_CONFIG_FILE =
            "config/security.xml";

    private static final String TMP_CONFIG_FILE =
            "config/security.tmp";

    public SecurityService()
    {
        super(SERVICE_NAME);
    }
    
    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    public String getClientRootCA()
    {
        return this.clientRootCA;
    }

    public void setClientRootCA(String newValue)
    {
        String oldValue = this.clientRootCA;
        this.clientRootCA = newValue;

        sendAttributeChangeNotification(
            "ClientRootCA", "java.lang.String", oldValue, newValue);
    }

    public boolean isKrb5Enabled()
    {
        return this.krb5Enabled;
    }

    public void setKrb5Enabled(boolean newValue)
    {
        boolean oldValue = this.krb5Enabled;
        this.krb5Enabled = newValue;

        // Notification name is "KerberosEnabled" while the getter and setter use Krb5Enabled, so
        // listeners must match on that string.
        sendAttributeChangeNotification(
            "KerberosEnabled", "java.lang.Boolean",
            new Boolean(oldValue), new Boolean(newValue));
    }

    public String getKrb5Principal()
    {
        return this.krb5Principal;
    }

    public void setKrb5Principal(String newValue)
    {
        String oldValue = this.krb5Principal;
        this.krb5Principal = newValue;

        sendAttributeChangeNotification(
            "Krb5Principal", "java.lang.String", oldValue, newValue);
    }

    public String getKrb5Password()
    {
        return this.krb5Password;
    }

    public void setKrb5Password(String newValue)
    {
        this.krb5Password = newValue;

        // Old and new values are sent as null, so the password itself never appears in the
        // notification.
        sendAttributeChangeNotification("Krb5Password", "java.lang.String", null, null);
    }

    /**
     * Refreshes whichever Policy is installed globally, which after startService is the one
     * created in initializePolicyConfigurationProvider.
     */
    public void refresh()
    {
        Policy policy = Policy.getPolicy();
        policy.refresh();
    }
    
    private static StringManager sm = StringManager.getManager();
    
    protected void initService() throws Exception
    {
        // Defaults the service priority to "L" only when none was configured.
        if (this.servicePriority == null)
            this.servicePriority = "L";
    }

    protected void startService() throws Exception
    {
        initializeLoginConfig();
        initializePolicyConfigurationProvider();
        initializeSecurityController();
        loadConfig();
        // Start security realms.
        MBeanServer mbs = getMBeanServer();
        // Realms are found by querying the MBean server, so this covers every registered
        // SecurityRealm MBean, including those loadConfig just registered; one realm's failure is
        // logged and the loop goes on to the next.
        for (ObjectName resource : getSecurityRealms()) {
            try {
                // JMX wraps the realm's own failure, so each catch below unwraps it to log the
                // real cause.
                mbs.invoke(resource, "start", new Object[0], new String[0]);
            } catch (MBeanException ex) {
                log.error(sm.get("START_SECURITY_REALM_FAILED", resource), ex.getTargetException());
            } catch (RuntimeMBeanException ex) {
                log.error(sm.get("START_SECURITY_REALM_FAILED", resource), ex.getTargetException());
            } catch (RuntimeErrorException ex) {
                log.error(sm.get("START_SECURITY_REALM_FAILED", resource), ex.getTargetError());
            } catch (Exception ex) {
                log.error(sm.get("START_SECURITY_REALM_FAILED", resource), ex); 
            }
        }
    }
    
    private ObjectName[] getSecurityRealms() {
        return findObjectNames("j2ee", "j2eeType=SecurityRealm");
    }
    
    public SecurityRealm getSecurityRealm(String realmName) {
        return this.contexts.get(realmName);
    }
    
    /**
     * Falls back to a default SecurityConfig when the file is missing or is a directory; config is
     * set only here, so getDefaultRealm needs startService to have run first.
     */
    private void loadConfig() throws Exception {
        File configFile = Config.getFile(SECURITY_CONFIG_FILE);
        if (configFile.exists() && configFile.isFile()) {
            config = new SecurityConfig(configFile);
        } else {
            config = new SecurityConfig();
        }
        for (RealmConfig realmConfig : config.getRealmConfigs()) {
            SecurityRealm securityRealm = new SecurityRealm(this, realmConfig);
            contexts.put(securityRealm.getRealmName(), securityRealm);
            getMBeanServer().registerMBean(securityRealm, null);
        }
    }
    
    /**
     * Writes to a temporary file first and replaces the real file only after the whole document
     * was written; if writing fails, the temp file is closed and deleted (only when the writer was
     * opened) and the error is rethrown, leaving the existing config untouched.
     */
    private void saveConfig() throws IOException {
        File tempFile = Config.getFile(TMP_CONFIG_FILE);
        XmlWriter out = null;
        try {
            out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            config.writeXml(out);
            out.close();
        } catch (IOException ex) {
            if (out != null) {
                out.close();
                tempFile.delete();
            }
            throw ex;
        }
        File configFile = Config.getFile(SECURITY_CONFIG_FILE);
        configFile.delete();
        tempFile.renameTo(configFile);
    }
    
    private void initializeLoginConfig() {
        // A login config given on the command line takes priority; the server file is used only if
        // it exists.
        if (System.getProperty(LOGIN_CONFIG_PROP) == null) {
            File conf = Config.getFile("config/auth.cfg");
            if (conf.exists()) {
                System.setProperty(LOGIN_CONFIG_PROP, conf.getPath());
            }
        }
    }

    private void initializePolicyConfigurationProvider() throws Exception {
        String javaPolicy = System.getProperty(POLICY_PROVIDER_PROP);
        if (javaPolicy == null)
            javaPolicy = "com.fensalor.security.jacc.ServerPolicy";
        // Class is chosen by the system property, else the server's own policy; it is instantiated
        // by reflection, so it needs a public no-arg constructor, and any failure aborts
        // startService.
        Policy policy = (Policy) Class.forName(javaPolicy).newInstance();
        Policy.setPolicy(policy);
        policy.refresh();
        // Set only when absent, so an explicitly configured JACC factory is kept.
        String jaccProvider = System.getProperty(POLICY_CONF_FACTORY_PROP);
        if (jaccProvider == null) {
            System.setProperty(POLICY_CONF_FACTORY_PROP,
                    "com.fensalor.security.jacc.PolicyConfigurationFactoryImpl");
        }
        // JASPIC: the server's AuthConfigFactory, unless java.security names one
        if (java.security.Security.getProperty(AUTH_CONFIG_FACTORY_PROP) == null) {
            java.security.Security.setProperty(AUTH_CONFIG_FACTORY_PROP,
                    "com.fensalor.security.jaspic.config.AuthConfigFactoryImpl");
        }

        // One handler serves all five context keys; passing true replaces any handler already
        // registered under those keys.
        PolicyContextHandler pch = PolicyContextHandlerImpl.getInstance();
        PolicyContext.registerHandler("javax.security.auth.Subject.container", pch, true);
        PolicyContext.registerHandler("javax.xml.soap.SOAPMessage", pch, true);
        PolicyContext.registerHandler("javax.servlet.http.HttpServletRequest", pch, true);
        PolicyContext.registerHandler("javax.ejb.EnterpriseBean", pch, true);
        PolicyContext.registerHandler("javax.ejb.arguments", pch, true);
    }

    private void initializeSecurityController()
            throws Exception
    {
        Muxer muxer = Muxer.getMuxer();
        String host = muxer.getHost();
        int port = muxer.getPort();

        ORB orb = ORBManager.getORB();
        POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
        // Transient lifespan, system-assigned ids and retained servants: the controller reference
        // is valid only for this ORB run and the POA keeps the servant after activation.
        org.omg.CORBA.Policy[] policies = new org.omg.CORBA.Policy[3];
        policies[0] = rootPOA.
            create_lifespan_policy(LifespanPolicyValue.TRANSIENT);
        policies[1] = rootPOA.
            create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID);
        policies[2] = rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN);
        POA mscPOA = rootPOA.create_POA("SecurityService", null, policies);
        mscPOA.the_POAManager().activate();

        // The controller is exported through its RMI-IIOP tie, so the tie, not msc itself, is
        // activated on the POA.
        this.msc = new MasterSecurityControllerImpl(this, host, port);
        Tie mscTie = Util.getTie(this.msc);
        byte[] id = mscPOA.activate_object((Servant)mscTie);
        org.omg.CORBA.Object mscRef = mscPOA.id_to_reference(id);

        ORBService orbService = ORBService.getInstance();
        // Publishes the controller as the "SecurityService" initial reference so the ORB can
        // resolve it by that name.
        orbService.registerInitialService("SecurityService", mscRef);

        SecurityControllerImpl sc = (SecurityControllerImpl) orb.
                resolve_initial_references("SecurityController");
        // The local SecurityController is linked to the master controller only after the master is
        // active.
        sc.postInit(this.msc);

        // Registered last, so no "auth" connection reaches handleConnection before msc is set up.
        muxer.registerProtocolHandler("auth", this);
    }
    
    protected void stopService() throws Exception
    {
        
    }
    
    /**
     * A null realm name means the default realm. Unknown users and realms whose lookup does not
     * yield a User fail as FailedAuthenticationException; disabled accounts fail as
     * AccountDisabledException. On success the caller gets a SecurityContext with an access token
     * from msc and a password credential.
     */
    public Object localLogin(String realmName, String username, String password) throws AuthenticationException {
        if (realmName == null)
            realmName = Security.getDefaultRealm();
        
        PrincipalImpl principal = new PrincipalImpl(username, realmName);
        
        // Looks the realm up through SecurityRealm's static lookup, not through this service's
        // contexts map.
        SecurityRealm realm = SecurityRealm.getRealm(realmName);
        Object result = realm.findUser(username);
        
        if (result == null) {
            log.notice(username + ": FAILED LOGON");
            throw new FailedAuthenticationException();
        }
        
        if (!(result instanceof User)) {
            log.notice("Not supported authentication provider.Realm[" + realmName + "]");
            throw new FailedAuthenticationException();
        }
        User user = (User) result;
        if (user.isDisabled()) {
            log.notice(username + ": LOGON DISABLED");
            throw new AccountDisabledException();
        }
        Password pwd = new Password(password);
        // A wrong password fails without a log entry; only the expiry branch below is reached with
        // a matching password.
        if (!user.getPassword().equals(pwd)) {
            throw new FailedAuthenticationException();
        } else if (user.getPassword().isExpired(Long.MAX_VALUE)) {
            log.notice(username + ": Credential expired");
            // An expired credential is always logged but rejected only for users other than the
            // built-in admin, so the admin can still log in.
            if (!user.getUserid().equals(Security.ADMIN.getName()))
                throw new CredentialExpiredException();
        }

        log.notice(username + "[realm:" + realmName + "] : LOGON FROM LOCAL");
        return new SecurityContext(this.msc.createAccessToken(username, principal, ""),
                new PasswordCredential2(user.getUserid(), password.toCharArray()));
    }

    /**
     * Called by the muxer for "auth" connections; any processing error is logged, and the socket
     * is closed in every case.
     */
    public void handleConnection(String protocol, Socket socket)
    {
        try {
            ServerAuthenticator auth;

            auth = new ServerAuthenticator(this.msc, log, socket);
            auth.service();
        } catch (Exception ex) {
            log.error("Error processing authentication request", ex);
        } finally {
            try {
                socket.close();
            } catch (Exception ex) {
                // Ignore the exception.
            }
        }
    }
    /**
     * Reads from config, which is null until loadConfig has run.
     */
    public String getDefaultRealm() {
        return config.getDefaultRealm();
    }

}

/*
 * Describes one outbound connection definition of a resource adapter module and exposes it as a
 * managed object. It holds the descriptor's class names, transaction support and authentication
 * settings. It also holds pool settings, a JNDI name and a map from server principals to connector
 * credentials, which readConfig reads from XML and writeConfig writes back in the same order. The
 * copy constructor copies only the descriptor part, so a copy starts with default pool settings,
 * no JNDI name and an empty principal map. The JNDI name also serves as the managed object name.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.JCAResource;
import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

public class OutboundResourceAdapterModel
        extends J2EEManagedObject
        implements OutboundResourceAdapterModelMBean
{
    private ConnectorModule module = null;
    private String managedConnectionFactoryClass = null;
    private String connectionFactoryInterface = null;
    private String connectionFactoryImplClass = null;
    private String connectionInterface = null;
    private String connectionImplClass = null;
    private String transactionSupport = null;
    private ConfigProperties configProperties = new ConfigProperties();
    private AuthMechanism[] authMechanisms = new AuthMechanism[0];
    private boolean reauthenticationSupport = false;
    private String jndiName = null;
    /**
     * These defaults match the fallbacks in readConfig, so an absent attribute and a model that
     * was never read agree.
     */
    private int idleTimeout =300;
    private int minWaitTime = 2;
    private int maxWaitTime = 60;
    private int minFreePoolSize = 5;
    private int maxFreePoolSize = 30;
    private int maxPoolSize=-1;
    /**
     * Keys are server principal names. Several keys may share one ResourcePrincipal when they were
     * listed in the same principal-map element.
     */
    private Map<String, ResourcePrincipal> principalMap = Utils.newMap();
    
    private JCAResource jcaResource ;
    
    public OutboundResourceAdapterModel(ConnectorModule module) {
        this.module = module;
    }
    
    /**
     * configProperties and authMechanisms are the same objects as in def, so a property changed
     * through one model shows in the other. The pool settings, jndiName, principalMap and
     * jcaResource are not taken from def.
     */
    public OutboundResourceAdapterModel(OutboundResourceAdapterModel def) {
        this.module = def.module;
        this.managedConnectionFactoryClass = def.managedConnectionFactoryClass;
        this.connectionFactoryInterface = def.connectionFactoryInterface;
        this.connectionFactoryImplClass = def.connectionFactoryImplClass;
        this.connectionInterface = def.connectionInterface;
        this.connectionImplClass = def.connectionImplClass;
        this.transactionSupport = def.transactionSupport;
        this.configProperties = def.configProperties;
        this.authMechanisms = def.authMechanisms;
        this.reauthenticationSupport = def.reauthenticationSupport;
    }
    
   

    public ConnectorModule getModule() {
        return module;
    }
    public String getJ2eeType() {
        return "ResourceAdapter";
    }
    /**
     * Returns the JNDI name, which stays null until setName or readConfig sets it.
     */
    public String getName() {
        return jndiName;
    }
    
    void setName(String name) {
        jndiName = name;
    }

    /**
     * The parent is the owning module's object name, so module must be non-null here.
     */
    public ObjectName getParent() {
        return module.objectName();
    }
    
    /**
     * Null when no JCA resource has been attached with setJcaResourceObject.
     */
    public String getJcaResource() {
        if (jcaResource == null)
            return null;
        return jcaResource.getObjectName();
    }

    public JCAResource getJcaResourceObject() {
        return jcaResource;
    }
    
    public void setJcaResourceObject(JCAResource jcaResource) {
        this.jcaResource = jcaResource;
    }

    public String getManagedConnectionFactoryClass() {
        return managedConnectionFactoryClass;
    }
    
    void setManagedConnectionFactoryClass(String className) {
        managedConnectionFactoryClass = className;
    }

    public String getConnectionFactoryInterface() {
        return connectionFactoryInterface;
    }
    
    void setConnectionFactoryInterface(String className) {
        connectionFactoryInterface = className;
    }

    public String getConnectionFactoryImplClass() {
        return connectionFactoryImplClass;
    }

    void setConnectionFactoryImplClass(String className) {
        connectionFactoryImplClass = className;
    }

    public String getConnectionInterface() {
        return connectionInterface;
    }
    
    void setConnectionInterface(String className) {
        connectionInterface = className;
    }

    public String getConnectionImplClass() {
        return connectionImplClass;
    }

    void setConnectionImplClass(String className) {
        connectionImplClass = className;
    }

    public String getTransactionSupport() {
        return transactionSupport;
    }

    void setTransactionSupport(String transactionSupport) {
        this.transactionSupport = transactionSupport;
    }
    
    public ConfigProperties getConfigProperties() {
        return configProperties;
    }
    
    public AuthMechanism[] getAuthenticationMechanisms() {
        return authMechanisms;
    }
    
    void setAuthenticationMechanisms(AuthMechanism[] authMechanisms) {
        this.authMechanisms = authMechanisms;
    }

    public boolean getReauthenticationSupport() {
        return reauthenticationSupport;
    }
    
    void setReauthenticationSupport(boolean reauthenticationSupport) {
        this.reauthenticationSupport = reauthenticationSupport;
    }

    public String getJndiName() {
        return jndiName;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getMinWaitTime() {
        return minWaitTime;
    }

    public int getMaxWaitTime() {
        return maxWaitTime;
    }

    public int getMinFreePoolSize() {
        return minFreePoolSize;
    }

    public int getMaxFreePoolSize() {
        return maxFreePoolSize;
    }
    
    public int getMaxPoolSize()
    {
    	return maxPoolSize;
    }

    public Map<String, ResourcePrincipal> getPrincipalMap() {
        return principalMap;
    }
    
    /**
     * The reader must be positioned on the element whose attributes hold the pool settings.
     * Attributes are taken first, then the jndi-name leaf, the config properties and any
     * principal-map elements, and this order must match the XML. Each absent attribute falls back
     * to the same default as its field.
     */
    void readConfig(XmlReader in) throws IOException, ScanException {
        Attributes atts = in.takeAttributes();
        idleTimeout = atts.getInt("idle-timeout", 300);
        minWaitTime = atts.getInt("min-wait-time", 2);
        maxWaitTime = atts.getInt("max-wait-time", 60);
        minFreePoolSize = atts.getInt("min-free-pool-size", 5);
        maxFreePoolSize = atts.getInt("max-free-pool-size", 30);
        maxPoolSize = atts.getInt("max-pool-size",-1);
        jndiName = in.takeLeaf("jndi-name");
        configProperties.readConfig(in);
        
        // Handles one or more consecutive principal-map elements. Each lists zero or more
        // server-principal names followed by one connector-principal, whose username and password
        // apply to all of them. For example, names a and b with user u both map to the same
        // principal. A later mapping of the same name overwrites an earlier one.
        if (in.atStart("principal-map")) {
        	do{
	            in.takeStart("principal-map");
	            Descriptor.skipDescription(in);
	            List<String> tmplist = Utils.newList();
	            while (in.atStart("server-principal"))
	                tmplist.add(in.takeLeaf("server-principal"));
	            in.takeStart("connector-principal");
	            String userName = in.takeAttribute("username");
	            String password = in.takeAttribute("password");            
	            in.takeEnd("connector-principal");
	            ResourcePrincipal rp = new ResourcePrincipal(userName, password);
	            for (String name: tmplist)
	                principalMap.put(name, rp);
	            in.takeEnd("principal-map");
        	}while(in.atStart("principal-map"));
        }
    }
    
    /**
     * Writes the same pieces in the order readConfig reads them, so the output can be read back.
     * Each map entry becomes its own principal-map with a single server-principal, so names that
     * shared one element on input are written as separate elements.
     */
    public void writeConfig(XmlWriter out) throws IOException {
        out.writeAttribute("idle-timeout", String.valueOf(idleTimeout));
        out.writeAttribute("min-wait-time", String.valueOf(minWaitTime));
        out.writeAttribute("max-wait-time", String.valueOf(maxWaitTime));
        out.writeAttribute("min-free-pool-size", String.valueOf(minFreePoolSize));
        out.writeAttribute("max-free-pool-size", String.valueOf(maxFreePoolSize));
        out.writeAttribute("max-pool-size", String.valueOf(maxPoolSize));
        out.writeTaggedText("jndi-name", jndiName);
        configProperties.writeConfig(out);
        for (Map.Entry <String, ResourcePrincipal> e : principalMap.entrySet()) {
            out.writeStartTag("principal-map");
            out.writeTaggedText("server-principal", e.getKey());
            out.writeStartTag("connector-principal");
            out.writeAttribute("username", e.getValue().getName());
            out.writeAttribute("password", e.getValue().getPassword());
            out.writeEndTag("connector-principal");
            out.writeEndTag("principal-map");
        }
    }
}

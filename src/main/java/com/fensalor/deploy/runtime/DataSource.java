/*
 * Describes an application data source and turns it into a started JDBC resource. The XmlReader
 * constructor fills the settings from a data-source element; the setters fill them otherwise.
 * toConfig copies the non-null settings into a DataSourceConfig. register builds a JDBCResource
 * from that config, registers it with the service's MBean server and starts it. getObject and
 * isResolved give null and false until register has assigned the resource. Equality and the hash
 * code depend on the name only.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.jdbc.JDBCResource;
import com.fensalor.jdbc.JDBCService;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A data source defined by an application (data-source element or @DataSourceDefinition). It is
 * registered with the JDBC service as a resource of its own; a null setting means "not given".
 */
public class DataSource extends NamedObject {
    private String className;
    private String serverName;
    private Integer portNumber;
    private String databaseName;
    private String url;
    private String user;
    private String password;
    private Map<String, String> properties = Utils.newMap();
    private Integer loginTimeout;
    private Boolean transactional;
    private String isolationLevel;
    private Integer initialPoolSize;
    private Integer maxPoolSize;
    private Integer minPoolSize;
    private Integer maxIdleTime;
    private Integer maxStatements;
    /**
     * Not read from XML; only setDelayBind changes it. toConfig always passes it on, even when
     * false.
     */
    private boolean delayBind;
    /**
     * Null until register creates it; isResolved and getObject test this field.
     */
    private JDBCResource resource;

    public DataSource() {
        // Sets the type inherited from NamedObject. The XmlReader constructor calls this
        // constructor first, so parsed sources get the type too.
        type = "javax.sql.DataSource";
    }

    public DataSource(XmlReader in) throws IOException, ScanException {
        this();
        in.takeStart("data-source");
        Descriptor.skipDescription(in);
        // Only the name uses takeLeaf; every other setting uses peekLeaf and stays null when its
        // element is missing.
        name = in.takeLeaf("name");
        className = in.peekLeaf("class-name");
        serverName = in.peekLeaf("server-name");
        String s = in.peekLeaf("port-number");
        // Integer.valueOf throws NumberFormatException on non-numeric text such as abc, which
        // stops the parse; the same holds for the other numeric leaves below.
        if (s != null) portNumber = Integer.valueOf(s);
        databaseName = in.peekLeaf("database-name");
        url = in.peekLeaf("url");
        user = in.peekLeaf("user");
        password = in.peekLeaf("password");
        // The leaves are read in this fixed order, so properties are taken only where they appear
        // between password and login-timeout.
        while (in.atStart("property")) {
            in.takeStart("property");
            Descriptor.skipDescription(in);
            String pname = in.takeLeaf("name");
            String pvalue = in.takeLeaf("value");
            in.takeEnd("property");
            // A property name that repeats keeps the last value read.
            properties.put(pname, pvalue);
        }
        if ((s = in.peekLeaf("login-timeout")) != null) loginTimeout = Integer.valueOf(s);
        // Boolean.valueOf gives TRUE only for the text true, in any letter case; any other text
        // gives FALSE, not null.
        if ((s = in.peekLeaf("transactional")) != null) transactional = Boolean.valueOf(s);
        isolationLevel = in.peekLeaf("isolation-level");
        if ((s = in.peekLeaf("initial-pool-size")) != null) initialPoolSize = Integer.valueOf(s);
        if ((s = in.peekLeaf("max-pool-size")) != null) maxPoolSize = Integer.valueOf(s);
        if ((s = in.peekLeaf("min-pool-size")) != null) minPoolSize = Integer.valueOf(s);
        if ((s = in.peekLeaf("max-idle-time")) != null) maxIdleTime = Integer.valueOf(s);
        if ((s = in.peekLeaf("max-statements")) != null) maxStatements = Integer.valueOf(s);
        in.takeEnd("data-source");
    }

    public void setName(String name) { this.name = name; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public Integer getPortNumber() { return portNumber; }
    public void setPortNumber(Integer portNumber) { this.portNumber = portNumber; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Map<String, String> getProperties() { return properties; }
    public boolean containProperty(String name) { return properties.containsKey(name); }
    public void addProperty(String name, String value) { properties.put(name, value); }
    public Integer getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(Integer loginTimeout) { this.loginTimeout = loginTimeout; }
    public Boolean getTransactional() { return transactional; }
    public void setTransactional(Boolean transactional) { this.transactional = transactional; }
    public String getIsolationLevel() { return isolationLevel; }
    public void setIsolationLevel(String isolationLevel) { this.isolationLevel = isolationLevel; }
    public Integer getInitialPoolSize() { return initialPoolSize; }
    public void setInitialPoolSize(Integer size) { this.initialPoolSize = size; }
    public Integer getMaxPoolSize() { return maxPoolSize; }
    public void setMaxPoolSize(Integer size) { this.maxPoolSize = size; }
    public Integer getMinPoolSize() { return minPoolSize; }
    public void setMinPoolSize(Integer size) { this.minPoolSize = size; }
    public Integer getMaxIdleTime() { return maxIdleTime; }
    public void setMaxIdleTime(Integer seconds) { this.maxIdleTime = seconds; }
    public Integer getMaxStatements() { return maxStatements; }
    public void setMaxStatements(Integer max) { this.maxStatements = max; }
    public boolean isDelayBind() { return delayBind; }
    public void setDelayBind(boolean delayBind) { this.delayBind = delayBind; }

    /**
     * The settings as a JDBC resource configuration. Server, port and database names become
     * connection properties; the resource name is the data source name made safe for an MBean name.
     */
    DataSourceConfig toConfig() {
        // name must be set here. Every character other than letters, digits, dot, underscore,
        // slash and hyphen becomes an underscore; for example, java:app/jdbc/My DS gives
        // java_app/jdbc/My_DS.
        String resName = name.replaceAll("[^A-Za-z0-9._/-]", "_");
        J2EEApplication app = J2EEApplication.getCurrentApplication();
        // When a current application is returned, its name, cleaned the same way, is put in front
        // with a slash. For example, application shop gives shop/java_app/jdbc/My_DS.
        if (app != null)
            resName = app.getName().replaceAll("[^A-Za-z0-9._/-]", "_") + "/" + resName;
        DataSourceConfig config = new DataSourceConfig(resName);
        // The JNDI name keeps the name exactly as given.
        config.setJndiName(name);
        if (className != null) config.setDriverClassName(className);
        if (url != null) config.setConnectionURL(url);
        if (user != null) config.setConnectionProperty("user", user);
        if (password != null) config.setConnectionProperty("password", password);
        // Server, port and database names are passed as connection properties before the
        // properties map is copied, so the map's entries are applied last.
        if (serverName != null) config.setConnectionProperty("serverName", serverName);
        if (portNumber != null) config.setConnectionProperty("portNumber", portNumber.toString());
        if (databaseName != null) config.setConnectionProperty("databaseName", databaseName);
        for (Map.Entry<String, String> e : properties.entrySet())
            config.setConnectionProperty(e.getKey(), e.getValue());
        // login-timeout maps to the maximum wait time, and min-pool-size maps to the minimum free
        // pool size.
        if (loginTimeout != null) config.setMaxWaitTime(loginTimeout);
        if (transactional != null) config.setTransactional(transactional);
        if (isolationLevel != null) config.setIsolationLevel(isolationLevel);
        if (initialPoolSize != null) config.setInitialPoolSize(initialPoolSize);
        if (maxPoolSize != null) config.setMaxPoolSize(maxPoolSize);
        if (minPoolSize != null) config.setMinFreePoolSize(minPoolSize);
        if (maxIdleTime != null) config.setIdleTimeout(maxIdleTime);
        if (maxStatements != null) config.setMaxStatements(maxStatements);
        config.setDelayBind(delayBind);
        return config;
    }

    /**
     * Creates and starts the JDBC resource of this data source.
     */
    public void register() throws Exception {
        // Without a JDBC service instance, this throws IllegalStateException before any resource
        // is created.
        JDBCService service = JDBCService.getInstance();
        if (service == null)
            throw new IllegalStateException("JDBC service not available for data source " + name);
        resource = new JDBCResource(service, toConfig());
        MBeanServer mbs = service.getMBeanServer();
        // This local name shadows the name field of the data source for the rest of the method.
        ObjectName name = resource.objectName();
        // An MBean already under this object name is stopped through its stop operation and
        // unregistered, since registerMBean fails with InstanceAlreadyExistsException on a name
        // that is taken.
        if (mbs.isRegistered(name)) {
            // left by an earlier deployment of the same application
            mbs.invoke(name, "stop", new Object[0], new String[0]);
            mbs.unregisterMBean(name);
        }
        mbs.registerMBean(resource, null);
        resource.start();
    }

    @Override
    public Object getObject() {
        return (resource == null) ? null : resource.getDataSourceObject();
    }

    @Override
    public boolean isResolved() {
        return resource != null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares names only, so sources with different settings but the same name are equal; a
        // source with a null name equals nothing.
        return o instanceof DataSource && name != null && name.equals(((DataSource)o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}

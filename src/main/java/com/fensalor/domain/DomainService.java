/*
 * Keeps the domain's server and cluster configuration in two in-memory maps and forwards JMX
 * operations to the servers named in them. Whether this process is the admin server or a managed
 * one is decided in initService from the com.fensalor.admin.url system property, so initService
 * must run before startService. The admin loads servers.xml when it starts, writes it back when it
 * stops, and fans operations out through cached JMX connectors returned by
 * getMBeanServerConnection. A managed server keeps no configuration. When it starts and stops, it
 * connects to the admin and calls the admin's validate operation, which matches the caller's
 * address and port and emits a domain.start or domain.stop notification. Adding or removing a
 * cluster member drives each member's ServiceManager MBean to register or unregister, start or
 * stop, and configure its cluster, session, JNDI and discovery services.
 */
package com.fensalor.domain;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.jndi.CNContext;
import com.fensalor.net.Muxer;
import com.fensalor.net.PING;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

/**
 * The Domain Service keeps the server and cluster configuration of a domain
 * and forwards MBean operations to the servers of the domain. A managed
 * server joins and leaves the domain by notifying the admin server.
 */
public class DomainService extends Service implements DomainServiceMBean {
    
    /**
     * Used both to build OBJECT_NAME and as the name passed to the Service constructor;
     * OBJECT_NAME is also the remote target a managed server invokes validate on, so admin and
     * managed servers must agree on it.
     */
    public static final String SERVICE_NAME = "Domain";
    public static final ObjectName OBJECT_NAME;

    /* 配置文件位于%serverroot%/servers.xml */
    private static final File serversFile = new File(Config.getServerRoot(),
                                                     "servers.xml");

    //是否为管理服务器
    private boolean adminRole = true;

    //管理服务器url地址
    private String adminUrl = null;

    /**
     * Set from the String the admin's validate returns inside sendNotification2Domain; loadConfig
     * declares a local of the same name and does not touch this field.
     */
    private String name = null;

    //服务器配置
    private Map<String, ServerConfig> servers = Utils.newMap();

    //集群配置
    private Map<String, ClusterConfig> clusters = Utils.newMap();

    //连接缓存
    private Map<String, JMXConnector> connectors = Utils.newMap();

    /**
     * Object name of the ServiceManager MBean on each target server; createService,
     * unregisterService, isRegistered and saveConfig are all invoked on it through a per-target
     * connection.
     */
    private static final String srvMgrName =
        "DefaultDomain:type=ServiceManager";

    static {
        OBJECT_NAME = createServiceName(SERVICE_NAME);
    }

    public DomainService() {
        // The service registers under SERVICE_NAME, which is the same value OBJECT_NAME was
        // derived from in the static block.
        super(SERVICE_NAME); // 命名服务
    }

    public static DomainService getInstance() {
        // Looks the running instance up by OBJECT_NAME in the server configuration and casts it,
        // so it yields the object this service registered.
        return (DomainService) Config.getService(OBJECT_NAME);
    }

    /**
     * 加载配置信息
     */
    private void loadConfig(File file) throws DomainCoreException {

        // Managed servers never fill the maps, so listAllServers and listAllClusters return empty
        // lists on them.
        if (!adminRole) {
            return;
        }
        // The admin's own entry is built from the server-name property and the Muxer's address and
        // port before the file is read, so it exists even without servers.xml; its admin flag
        // later makes getMBeanServerConnection use the local MBean server and makes removeServer
        // refuse it.
        ServerConfig server = new ServerConfig();
        String name = null;
        Muxer muxer = Muxer.getMuxer();
        name = System.getProperty("com.fensalor.server.name");
        server.setAdminRole(true);
        server.setName(System.getProperty("com.fensalor.server.name"));
        server.addAttribute("Address", muxer.getAddress());
        server.addAttribute("Port", String.valueOf(muxer.getPort()));
        // Put before parsing, so a file entry with the same server name overwrites this one,
        // because the later put wins.
        servers.put(name, server);

        ServerConfigParser parser = new ServerConfigParser();
        // A missing file or a directory is not an error: the domain then holds only the admin
        // server and no clusters.
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        try {
            // Scan, URL and I/O failures are all converted to DomainCoreException carrying only
            // the original message, and the start fails.
            parser.parse(file.toURL());
        } catch (ScanException e) {
            throw new DomainCoreException(e.getMessage());
        } catch (MalformedURLException e) {
            throw new DomainCoreException(e.getMessage());
        } catch (IOException e) {
            throw new DomainCoreException(e.getMessage());
        }

        // Entries are keyed by name, so when two parsed servers or clusters share a name, the one
        // listed later replaces the earlier one.
        for (ServerConfig server1 : parser.getServerList()) {
            servers.put(server1.getName(), server1);
        }

        for (ClusterConfig cluster : parser.getClusterList()) {
            clusters.put(cluster.getName(), cluster);
        }
    }

    /**
     * Rewrites servers.xml in full as a CONFIG root holding SERVERS and CLUSTERS, and each config
     * object serializes itself; on a managed server it writes nothing.
     */
    private void saveConfig() throws IOException {
        if (!adminRole) {
            return;
        }
        // The stream is opened before the try, so if opening fails there is nothing to close;
        // UTF-8 here matches the encoding named in the declaration written below.
        Writer out = new OutputStreamWriter(new FileOutputStream(serversFile), "UTF-8");
        XmlWriter writer = new XmlWriter(out);
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.writeln();
            writer.writeStartTag("CONFIG");

            writer.writeStartTag("SERVERS");
            for (ServerConfig server : servers.values()) {
                server.writeXml(writer);
            }
            writer.writeEndTag("SERVERS");

            writer.writeStartTag("CLUSTERS");
            for (ClusterConfig cluster : clusters.values()) {
                cluster.writeXml(writer);
            }
            writer.writeEndTag("CLUSTERS");

            writer.writeEndTag("CONFIG");
        } finally {
            // The XML writer is closed before the stream it wraps, and both are closed even when
            // serialization throws.
            writer.close();
            out.close();
        }
    }

    @Override
    protected void initService() throws Exception {
        adminUrl = System.getProperty("com.fensalor.admin.url");
        if (adminUrl != null && !adminUrl.trim().equals("")) {
            adminRole = false;
        }
        // servicePriority is inherited from Service and is given "N" only when nothing has set it
        // yet.
        if (servicePriority == null) {
            servicePriority = "N";
        }
    }

    @Override
    protected void startService() throws Exception {
        //加载配置
        loadConfig(serversFile);
        
        if(!adminRole){
            System.out.println("********************************************");
            System.out.println("The server started with managed server.");
            System.out.println("Admin URL = " + adminUrl.split(" ")[0]);
            System.out.println("********************************************");
        }
        //发送加入域
        if (!adminRole) {
            // joinDomain throws when the admin cannot be reached or rejects this server, so a
            // managed server fails to start in that case.
            joinDomain();
        }
    }

    @Override
    protected void stopService() throws Exception {
        // Saving has to come before servers.clear(), because saveConfig serializes
        // servers.values(); clearing first would write an empty SERVERS element.
        saveConfig();
        
        servers.clear();
        
        // Closes cached connectors and empties the cache, so a later start opens fresh
        // connections.
        closeConnection();
        
        //发送通知离开域
        if (!adminRole) {
            // leaveDomain returns quietly when the admin no longer answers a ping, so stopping a
            // managed server does not depend on the admin being up.
            leaveDomain();
        }
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
        throws Exception {
        // Ignores the proposed name and always registers under OBJECT_NAME.
        return OBJECT_NAME;
    }

    /**
     * Calls the operation on each target in array order and returns the results in the same
     * positions; the first failure aborts the remaining targets, and calls already made on earlier
     * targets stay in effect.
     */
    @Override
    public Object invoke(ObjectName objectName, String operationName,
                         Object[] params, String[] signatures, String[] targets) throws DomainCoreException {

        // An empty targets array returns an empty result without contacting any server.
        Object[] rtn = new Object[targets.length];
        MBeanServerConnection conn = null;
        try {

            for (int i = 0; i < targets.length; i++) {
                conn = getMBeanServerConnection(targets[i]);
                rtn[i] =
                        conn.invoke(objectName, operationName, params, signatures);
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke setAttributes ",
                                          e);
        }
        return rtn;
    }

    /**
     * For each target, calls the "handle" operation of that target's admin service with the
     * service name, entry, parameters and locale, and collects the results by target position.
     */
    @Override
    public Object setAttributes(String serviceName, String entry,
                                String[] params, Locale locale,
                                String[] targets) throws DomainCoreException {
        Object[] rtnValues = new Object[targets.length];
        MBeanServerConnection conn = null;
        ObjectName adminServiceMBean = null;
        try {
            for (int i = 0; i < targets.length; i++) {
                conn = getMBeanServerConnection(targets[i]);
                // The admin service name is looked up in this process's local MBean server, not on
                // the target; the first name the query returns is then invoked on the target's
                // connection.
                ObjectName searchPattern =
                    new ObjectName("fensalor:name=admin,j2eeType=Service");
                Set searchResult = getMBeanServer().queryNames(searchPattern, null);
                Iterator<ObjectName> ite = searchResult.iterator();
                if (!ite.hasNext()) {
                    // Thrown inside the try, but the DomainCoreException catch rethrows it
                    // unchanged rather than wrapping it.
                    throw new DomainCoreException("The admin service hasn't been installed.");
                } else {
                    adminServiceMBean = ite.next();
                }
                rtnValues[i] =
                        conn.invoke(adminServiceMBean, "handle", new Object[] { serviceName,
                                                                              entry,
                                                                              params,
                                                                              locale },
                                    new String[] { String.class.getName(), String.class.getName(),
                                                   String[].class.getName(), Locale.class.getName() });
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke ",
                                          e);
        }
        return rtnValues;
    }

    /**
     * Refreshes each config's started flag before returning it: the admin entry is always marked
     * started, and every other server is pinged through isStarted with 1000 passed as the timeout,
     * one after another. The list holds the same objects as the map, so the flag change is visible
     * there too.
     */
    @Override
    public List listAllServers() throws DomainCoreException {
        List<ServerConfig> configs = Utils.newList();
        Iterator iter = servers.values().iterator();
        ServerConfig sc = null;
        while (iter.hasNext()) {
            sc = (ServerConfig) iter.next();
            if (sc.isAdminRole()) {
                sc.setStarted(true);
            }else{
                sc.setStarted(isStarted(sc.getName()));
            }
            configs.add(sc);
        }
        return configs;
    }

    @Override
    public synchronized void addServer(ServerConfig target) throws DomainCoreException {
        // Names are unique keys, so adding an existing name fails and leaves the stored config
        // untouched.
        if (servers.containsKey(target.getName())) {
            throw new DomainCoreException("the server already exists", target.getName());
        }
        servers.put(target.getName(), target);
    }

    @Override
    public synchronized void addServers(List targets) throws DomainCoreException {
        // Only an ArrayList is accepted; any other List implementation is rejected even when its
        // contents are valid.
        if (!(targets instanceof ArrayList)) {
            throw new DomainCoreException("Targets should be ArrayList");
        }
        Object obj = null;
        ServerConfig conf = null;
        // The first pass checks every element before anything is inserted, so a non-ServerConfig
        // element or a name already in the map leaves the map unchanged. Two elements sharing a
        // name within the list both pass, and the later one wins in the second pass.
        for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
            obj = iterator.next();
            if (!(obj instanceof ServerConfig)) {
                throw new DomainCoreException("Target should be ServerConfig");
            } else {
                conf = (ServerConfig) obj;
                if (servers.containsKey(conf.getName())) {
                    throw new DomainCoreException("the server already exists.", conf.getName());
                }
            }
        }

        for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
            obj = iterator.next();
            conf = (ServerConfig) obj;
            servers.put(conf.getName(), conf);
        }
    }

    @Override
    public synchronized void removeServer(String target) throws DomainCoreException {
        // Refuses, in this order, an unknown name, the admin server, and any server that is still
        // a member of a cluster; only a server passing all three checks is removed.
        if (!servers.containsKey(target)) {
            throw new DomainCoreException("the server could not be found.", target);
        } else if (servers.get(target).isAdminRole()) {
            throw new DomainCoreException("The admin server could not be removed.");
        }

        for (ClusterConfig cc : clusters.values()) {
            if (cc.containMember(target)) {
                throw new DomainCoreException("The server exists in one cluster,please remove the server from the cluster firstly.",
                                              target);
            }
        }
        servers.remove(target);
    }


    /**
     * Runs on the admin when a managed server joins or leaves. It picks the first stored server
     * whose Port attribute equals port as a string and whose Address, after getWrapperAddress, is
     * in hosts. For example, a config with Address "localhost" and Port "9000" matches a caller
     * sending port 9000 and a host list containing the local host name.
     */
    @Override
    public String validate(List hosts, int port, String type) throws DomainCoreException {
        String name = null;
        DomainNotification notify = null;
        for (ServerConfig config : servers.values()) {
            if (String.valueOf(port).equals(config.getAttribute("Port")) &&
                hosts.contains(getWrapperAddress(config.getAttribute("Address")))) {
                name = config.getName();
                break;
            }
        }
        // No matching config means the caller is unknown to the domain, and validate throws back
        // to the managed server.
        if (name == null) {
            throw new DomainCoreException("The managed server could not be trusted.");
        }

        // Join requests produce a domain.start notification and leave requests a domain.stop
        // notification, each carrying the matched server name.
        if (type.equals("domain.join")) {
            notify = new DomainNotification("domain.start", name, this);
        } else if (type.equals("domain.leave")) {
            notify = new DomainNotification("domain.stop", name, this);
        }

        sendNotification(notify);

        return name;
    }

    private void sendNotification2Domain(String type) throws Exception {
        String[] parts = null;
        String host = null;
        String password = "";
        int port = -1;

        JMXConnector jmxConnector = null;
        if (!adminUrl.startsWith("iiop://")) {
            throw new DomainCoreException("Admin URL format should be \"iiop://{host}:{port} -p {password}\".");
        }
        parts = adminUrl.split(" ");
        parts[0] = parts[0].substring(7);
        if (parts[0].split(":").length != 2) {
            throw new DomainCoreException("Admin URL format should be \"iiop://{host}:{port} -p {password}\".");
        }
        host = parts[0].split(":")[0];
        // A non-numeric port throws NumberFormatException here, before any connection is
        // attempted.
        port = Integer.valueOf(parts[0].split(":")[1]);

        if (parts.length == 3 && parts[1].equals("-p")) {
            password = parts[2];
        }

        // Only leaving is skipped when the admin is down; a join still tries to connect and fails
        // with the connection error below.
        if (type.equals("domain.leave") && !isStarted(host, port)) {
            return;
        }
        //server连接admin服务器
        try {
            final Map env = new HashMap<String, String[]>();
            // The user name is always "admin"; only the password comes from the URL, and it is
            // passed under the standard JMX credentials key as a two-element String array.
            env.put("jmx.remote.credentials",
                    new String[] { "admin", password });

            jmxConnector =
                    connect(ServerConfig.getJMXServiceURL(host, port), env);

            MBeanServerConnection conn = jmxConnector.getMBeanServerConnection();
            // Sends this server's candidate addresses and its Muxer port; these must match an
            // Address/Port pair stored on the admin, or validate rejects the call.
            Object rtn =
                conn.invoke(OBJECT_NAME, "validate", new Object[] {getWrapperAddresses(Muxer.getMuxer().getAddress()),
                                                                   Muxer.getMuxer().getPort(),
                                                                   type },
                            new String[] { List.class.getName(), int.class.getName(),
                                           String.class.getName() });

            name = (String)rtn;

        } catch(IOException e) {
            // Connection failures, including naming failures that connect turns into IOException,
            // are reported as the admin not being started.
            throw new DomainCoreException("Failed to connect admin server. Please start admin server firstly.");
        } catch(InstanceNotFoundException e) {
            throw e;
        } catch(MBeanException e0) {
            // The MBean, reflection and runtime wrappers are unwrapped, so an exception thrown by
            // the admin's validate, such as its DomainCoreException, reaches the caller as itself.
            throw e0.getTargetException();
        } catch(ReflectionException e1) {
            throw e1.getTargetException();
        } catch(RuntimeMBeanException e2) {
            throw e2.getTargetException();
        } finally {
            // Each join or leave uses its own connector and closes it afterwards; errors on close
            // are ignored.
            if (jmxConnector != null) {
                try {
                    jmxConnector.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Connects to the RMI connector server whose IIOP stub the service URL names in JNDI: the JDK
     * has no "iiop" connector protocol, so JMXConnectorFactory cannot take the URL itself.
     */
    private static JMXConnector connect(String serviceURL, Map env) throws IOException {
        // The service URL's path must start with "/jndi/", and everything after that prefix is
        // treated as the JNDI name; a path "/jndi/X" yields X. A shorter path makes substring
        // throw.
        String jndiURL = new JMXServiceURL(serviceURL).getURLPath().substring("/jndi/".length());
        Hashtable<String, Object> naming = new Hashtable<String, Object>();
        // The shared ORB from ORBManager is handed to the naming context so the lookup goes
        // through that ORB.
        naming.put("java.naming.corba.orb", ORBManager.getORB());
        try {
            // CNContext.create resolves as much of the name as it can; the remaining name is then
            // looked up in that context to obtain the RMIServer stub.
            ResolveResult res = CNContext.create(jndiURL, naming);
            RMIServer server = (RMIServer) ((Context) res.getResolvedObj()).lookup(res.getRemainingName());
            JMXConnector connector = new RMIConnector(server, env);
            // Credentials travel in env both to the RMIConnector constructor and to connect; a
            // NamingException is rethrown as IOException so callers treat it like any other
            // connection failure.
            connector.connect(env);
            return connector;
        } catch (NamingException e) {
            throw new IOException(e);
        }
    }

    private void joinDomain() throws Exception {
        // Sends the join request; any failure propagates to startService.
        sendNotification2Domain("domain.join");

    }

    private void leaveDomain() throws Exception {
        sendNotification2Domain("domain.leave");
    }

    private String getWrapperAddress(String host) {
        String name = null;
        if (host != null && (host.equals("127.0.0.1") || host.equals("localhost"))) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                //ignore
            }
        } else {
            name = host;
        }

        return name;
    }

    /**
     * Builds the address list a managed server sends to validate. A null host gives every IP
     * address of the local host name plus the name itself; a loopback host gives only the local
     * name; any other host gives that host followed by the local name. A lookup failure returns
     * whatever was collected so far, possibly nothing.
     */
    private List getWrapperAddresses(String host) {
        List<String> addrList = Utils.newList();
        String local = null;
        try {
            local = InetAddress.getLocalHost().getHostName();
            if (host == null) {
                InetAddress[] addr = InetAddress.getAllByName(local);
                for (InetAddress net : addr) {
                    addrList.add(net.getHostAddress());
                }
                addrList.add(local);
            } else if (host.equals("127.0.0.1") || host.equals("localhost")) {
                addrList.add(local);
            } else {
                addrList.add(host);
                addrList.add(local);
            }
        } catch (UnknownHostException e) {
            //ignore
        }
        return addrList;
    }

    // cluster
    @Override
    public List listAllClusters() throws DomainCoreException {
        // Copies the cluster configs into a new list; the config objects themselves are shared
        // with the map.
        List<ClusterConfig> configs = Utils.newList();
        Iterator iter = clusters.values().iterator();
        while (iter.hasNext()) {
            configs.add((ClusterConfig) iter.next());
        }

        return configs;
    }

    @Override
    public void addClusterMember(String cluster, String target) throws DomainCoreException {
        ClusterConfig cc = null;
        String value = null;
        if (!servers.containsKey(target)) {
            throw new DomainCoreException("the server could not be found.", target);
        }

        if (!clusters.containsKey(cluster)) {
            cc = new ClusterConfig();
            cc.addAttribute("Cluster", "true");
            cc.setName(cluster);
        } else {
            cc = clusters.get(cluster);
        }

        if (cc.containMember(target)) {
            throw new DomainCoreException("the server already exists in the cluster.",
                                          target);
        }

        AttributeList attributes = new AttributeList();
        //handle cluster
        value = cc.getAttribute("Cluster");
        // Values come from the stored cluster attributes and may be null when absent; the handlers
        // read flags with Boolean.valueOf, so null or anything other than "true" in any case
        // counts as false and unregisters that service.
        attributes.add(new Attribute("Cluster", value));
        value = cc.getName();
        attributes.add(new Attribute("ClusterName", value));
        value = cc.getAttribute("LoadWeigth");
        attributes.add(new Attribute("LoadWeigth", value));
        // Only the new target is passed, so existing members of the cluster are not touched again.
        handleCluster(cluster, attributes, new String[] { target });
        attributes = null;

        //handle session.cluster
        attributes = new AttributeList();
        value = cc.getAttribute("Distributable");
        attributes.add(new Attribute("Distributable", value));
        value = cc.getAttribute("Replicable");
        attributes.add(new Attribute("Replicable", value));
        handleSessionCluster(cluster, attributes, new String[] { target });
        attributes = null;


        //handle JNDI.Cluster
        attributes = new AttributeList();
        value = cc.getAttribute("JNDI.Cluster");
        attributes.add(new Attribute("JNDI.Cluster", value));
        handleJNDICluster(cluster, attributes, new String[] { target });
        attributes = null;


        //handle JNDI Discovery Cluster
        attributes = new AttributeList();
        value = cc.getAttribute("JNDI.Discovery.Cluster");
        attributes.add(new Attribute("JNDI.Discovery.Cluster", value));
        value = cc.getAttribute("GroupAddress");
        attributes.add(new Attribute("GroupAddress", value));
        value = cc.getAttribute("GroupPort");
        attributes.add(new Attribute("GroupPort", value));
        handleJNDIDiscoveryCluseter(cluster, attributes, new String[] { target });
        attributes = null;

        cc.addMember(target);
        clusters.put(cluster, cc);
    }

    @Override
    public void removeClusterMember(String cluster, String target) throws DomainCoreException {
        ClusterConfig cc = null;
        if (!servers.containsKey(target)) {
            throw new DomainCoreException("the server could not be found.", target);
        }
        cc = clusters.get(cluster);
        if (cc == null) {
            throw new DomainCoreException("the cluster could not be found.", cluster);
        } else {
            if (!cc.containMember(target)) {
                throw new DomainCoreException("the server could not found in the cluster.",
                                              target);
            }
        }

        AttributeList attributes = new AttributeList();
        //handle cluster
        attributes.add(new Attribute("Cluster", Boolean.valueOf(false)));
        handleCluster(cluster, attributes, new String[] { target });
        attributes = null;

        //handle session.cluster
        attributes = new AttributeList();
        attributes.add(new Attribute("Distributable", Boolean.valueOf(false)));
        // The session handler has no flag of its own, so here Distributable=false is simply set as
        // an attribute on the target's HttpSession service, if that service is registered there.
        handleSessionCluster(cluster, attributes, new String[] { target });
        attributes = null;

        //handle JNDI.Cluster
        attributes = new AttributeList();
        attributes.add(new Attribute("JNDI.Cluster", Boolean.valueOf(false)));
        handleJNDICluster(cluster, attributes, new String[] { target });
        attributes = null;

        //handle JNDI Discovery Cluster
        attributes = new AttributeList();
        attributes.add(new Attribute("JNDI.Discovery.Cluster",
                                     Boolean.valueOf(false)));
        handleJNDIDiscoveryCluseter(cluster, attributes, new String[] { target });
        attributes = null;

        cc.removeMember(target);
        // Removing the last member leaves an empty Members attribute, and the cluster is then
        // dropped from the map; otherwise it is stored back under its name.
        if (cc.getAttribute("Members").length() == 0) {
            clusters.remove(cc.getName());
        } else {
            clusters.put(cc.getName(), cc);
        }

    }

    /**
     * Null targets means every current member of the named cluster, which must then exist; given
     * targets are used as they are, and the cluster need not exist. The "Cluster" flag registers
     * or unregisters the cluster service on each member. All other attributes are collected and
     * set afterwards, so they reach a freshly registered service and are skipped where the service
     * was just removed.
     */
    public void handleCluster(String cluster, AttributeList params,
                              String[] targets) throws DomainCoreException {
        String serviceName = "fensalor:name=Cluster,j2eeType=Service";
        String clsName = "com.fensalor.cluster.ClusterService";
        boolean isCluster;
        String[] members = null;
        AttributeList newParams = new AttributeList();
        if (targets == null) {
            if (!clusters.containsKey(cluster)) {
                throw new DomainCoreException("the cluster could not be found.",
                                              cluster);
            } else {
                members = (clusters.get(cluster)).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            Attribute attr = null;

            for (int i = 0; i < params.size(); i++) {
                attr = (Attribute) params.get(i); 
                if (attr.getName().equals("Cluster")) {
                    Object value = attr.getValue();
                    if (value instanceof Boolean) {
                        // The flag can arrive as a Boolean, as from removeClusterMember, or as a
                        // String, as from addClusterMember, and both forms are accepted here.
                        isCluster = (Boolean) attr.getValue();
                    } else {
                        isCluster = Boolean.valueOf((String) (attr.getValue()));
                    }
                    if (isCluster) {
                        for (String server : members) {
                            registerService(server, clsName, serviceName);
                        }
                    } else {
                        for (String server : members) {
                            unregisterService(server, serviceName);
                        }
                    }
                } else {
                    newParams.add(attr);
                }
            }

            //对其它属性赋值            
            for (String server : members) {
                setCluseterAttributes(server, serviceName, newParams);
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Exception e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleCluster ",
                                          e);
        }
    }

    @Override
    public void handleSessionCluster(String cluster, AttributeList params,
                                     String[] targets) throws DomainCoreException {
        String serviceName =
            "fensalor:name=HttpSession,j2eeType=Service";
        String clsName = "com.fensalor.servlet.http.session.SessionService";
        String[] members = null;
        if (targets == null) {
            if (!clusters.containsKey(cluster)) {
                throw new DomainCoreException("the cluster could not be found.",
                                              cluster);
            } else {
                members = (clusters.get(cluster)).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            //对其它属性赋值            
            for (String server : members) {
                setCluseterAttributes(server, serviceName, params);
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleSessionCluseter ",
                                          e);
        }
    }

    @Override
    public void handleJNDICluster(String cluster, AttributeList params,
                                  String[] targets) throws DomainCoreException {
        String serviceName =
            "fensalor:name=ClusterNaming,j2eeType=Service";
        String clsName = "com.fensalor.naming.cluster.ClusterNameService";
        boolean isCluster;
        String[] members = null;
        if (targets == null) {
            if (!clusters.containsKey(cluster)) {
                throw new DomainCoreException("the cluster could not be found.",
                                              cluster);
            } else {
                members = (clusters.get(cluster)).getClusterMembers();
            }
        } else {
            members = targets;
        }

        try {
            Attribute attr = null;

            for (int i = 0; i < params.size(); i++) {
                attr = (Attribute) params.get(i);
                if (attr.getName().equals("JNDI.Cluster")) {
                    Object value = attr.getValue();
                    if (value instanceof Boolean) {
                        isCluster = (Boolean) attr.getValue();
                    } else {
                        isCluster =
                                Boolean.valueOf((String) (attr.getValue()));
                    }
                    if (isCluster) {
                        for (String server : members) {
                            registerService(server, clsName, serviceName);
                        }
                    } else {
                        for (String server : members) {
                            unregisterService(server, serviceName);
                        }
                    }
                }
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleJNDICluster ",
                                          e);
        }
    }

    @Override
    public void handleJNDIDiscoveryCluseter(String cluster,
                                            AttributeList params,
                                            String[] targets) throws DomainCoreException {
        String serviceName =
            "fensalor:name=Discovery,j2eeType=Service";
        String clsName = "com.fensalor.net.DiscoveryService";
        boolean isCluster;
        String[] members = null;
        AttributeList newParams = new AttributeList();
        if (targets == null) {
            if (!clusters.containsKey(cluster)) {
                throw new DomainCoreException("the cluster could not be found.",
                                              cluster);
            } else {
                members = (clusters.get(cluster)).getClusterMembers();
            }
        } else {
            members = targets;
        }

        try {
            Attribute attr = null;

            for (int i = 0; i < params.size(); i++) {
                attr = (Attribute) params.get(i);
                if (attr.getName().equals("JNDI.Discovery.Cluster")) {
                    Object value = attr.getValue();
                    if (value instanceof Boolean) {
                        isCluster = (Boolean) (attr.getValue());
                    } else {
                        isCluster =
                                Boolean.valueOf((String) (attr.getValue()));
                    }
                    if (isCluster) {
                        for (String server : members) {
                            registerService(server, clsName, serviceName);
                        }
                    } else {
                        for (String server : members) {
                            unregisterService(server, serviceName);
                        }
                    }
                } else {
                    newParams.add(attr);
                }
            }

            //对其它属性赋值            
            for (String server : members) {
                setCluseterAttributes(server, serviceName, newParams);
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Exception e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleJNDIDiscoveryCluseter ",
                                          e);
        }
    }

    /**
     * An unknown server is an error, whereas an unregistered service returns null without any
     * change; otherwise it returns what the remote setAttributes call returns.
     */
    private Object setCluseterAttributes(String target, String serviceName,
                                         AttributeList params) throws Exception {
        Object rtn = null;
        ObjectName name = new ObjectName(serviceName);
        ServerConfig sc = servers.get(target);
        if (sc == null) {
            throw new DomainCoreException("the server could not be found.", target);
        }

        if (!isRegistered(target, serviceName)) {
            return rtn;
        }

        MBeanServerConnection conn = getMBeanServerConnection(target);
        rtn =  conn.setAttributes(name, params);
        return rtn;
    }

    /**
     * Synchronized so that concurrent callers cannot open two connectors for one target. The
     * admin's own entry always maps to the local MBean server and is never cached. Other servers
     * are connected with their User and Password attributes, and the connector is cached by server
     * name and reused as it is on later calls. Any connection failure becomes a
     * DomainCoreException without the cause.
     */
    private synchronized MBeanServerConnection getMBeanServerConnection(String target) throws Exception {

        MBeanServerConnection conn = null;
        JMXConnector connector = connectors.get(target);
        if (connector == null) {
            final Map env = new HashMap<String, String[]>();
            ServerConfig sc = servers.get(target);
            if (sc == null) {
                throw new DomainCoreException("the server could not be found.", target);
            }
            if (sc.isAdminRole()) {
                conn = Config.getMBeanServer();
            } else {
                env.put("jmx.remote.credentials",
                        new String[] { sc.getAttribute("User"), sc.getAttribute("Password") });
                try {
                    connector =
                            connect(sc.getJMXServiceURL(), env);
                } catch (Throwable e) {
                    throw new DomainCoreException("Failed to connect the server.", target);
                }
                connectors.put(target, connector);
                conn = connector.getMBeanServerConnection();
            }
        } else {
            conn = connector.getMBeanServerConnection();
        }
        return conn;
    }

    /**
     * Does nothing when the service is already registered. Otherwise it creates the service from
     * its class name with a null object name, starts it, and asks the target to save its
     * configuration; each of these is a separate remote call.
     */
    private void registerService(String target, String clsName,
                                 String serviceName) throws Exception {

        if (isRegistered(target, serviceName)) {
            return;
        }

        ObjectName srvMgr = new ObjectName(srvMgrName);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        
        conn.invoke(srvMgr, "createService", new Object[] { clsName, null },
                    new String[] { String.class.getName(), ObjectName.class.getName() });
        startService(target, serviceName);
        updateConfig(target);
    }

    /**
     * The service is stopped before it is unregistered, and the target's configuration is then
     * saved; an unregistered service is left alone.
     */
    private void unregisterService(String target, String serviceName) throws Exception {
        if (!isRegistered(target, serviceName)) {
            return;
        }
        stopService(target, serviceName);
        ObjectName srvMgr = new ObjectName(srvMgrName);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        conn.invoke(srvMgr, "unregisterService",
                    new Object[] { new ObjectName(serviceName) },
                    new String[] { ObjectName.class.getName() });
        updateConfig(target);
    }

    /**
     * Asks the target's ServiceManager and returns the Boolean it answers.
     */
    private boolean isRegistered(String target, String serviceName) throws Exception {
        Boolean rtn = false;
        ObjectName srvMgr = new ObjectName(srvMgrName);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        rtn = (Boolean)conn.invoke(srvMgr, "isRegistered",
                    new Object[] { new ObjectName(serviceName) },
                    new String[] { ObjectName.class.getName() });

        return rtn;
    }

    /**
     * Makes the target persist its service configuration, so changes made through registerService
     * and unregisterService are kept on that server.
     */
    private void updateConfig(String target) throws Exception {
        ObjectName srvMgr = new ObjectName(srvMgrName);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        conn.invoke(srvMgr, "saveConfig", new Object[] {},
                    new String[] {});
    }

    private void startService(String target, String service) throws Exception {
        ObjectName name = new ObjectName(service);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        conn.invoke(name, "start", new Object[] {}, new String[] {});
    }

    private void stopService(String target, String service) throws Exception {
        ObjectName name = new ObjectName(service);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        conn.invoke(name, "stop", new Object[] {}, new String[] {});
    }

    private void restartService(String target, String service) throws Exception {
        ObjectName name = new ObjectName(service);
        MBeanServerConnection conn = getMBeanServerConnection(target);
        // Invokes the no-argument restart operation of the named service on the target.
        conn.invoke(name, "restart", new Object[] {}, new String[] {});
    }
    
    private boolean isStarted(String target){
        ServerConfig sc = servers.get(target);
        // Reads the stored Address and Port attributes and pings them; the Port string is parsed
        // with Integer.valueOf.
        return isStarted(sc.getAttribute("Address"),Integer.valueOf(sc.getAttribute("Port")).intValue());
    }
    
    /**
     * Any IOException from PING.query counts as not started; 1000 is passed as the timeout.
     */
    private boolean isStarted(String host,int port) {
        boolean started = false;
        try {
            PING.query(host,port,1000);
            started = true;
        } catch (IOException e) {
            //ignore
        }
        return started;
    }
    
    /**
     * Walks the key and value iterators in step, relying on both following the same map order. A
     * connector whose server still answers the ping is skipped by continue rather than closed,
     * while others are closed. All errors are ignored, and the cache is cleared in every case.
     */
    private void closeConnection(){
        Iterator servers = connectors.keySet().iterator();
        for(JMXConnector connector:connectors.values()){
            try{
                if(isStarted((String)servers.next())){
                    continue;
                }
                connector.close();
            }catch(Throwable e){
                //ignore
            }
        }
        connectors.clear();
    }
}

/*
 * Runs the web tier as a JMX-managed service around two HttpServer instances, a main one and an
 * admin one, both built from one shared HttpServerConfig. The attribute setters write into that
 * config and emit change notifications. startService creates both servers, records the muxer port
 * and the process id under bin, applies an optional default web.xml, starts every registered httpd
 * endpoint and copies their secure ports to the servers. It starts the admin server only when
 * exactly one admin endpoint exists, and stopService undoes the main server, its endpoints and the
 * port file. initService reads a signed license file and verifies it locally or against a remote
 * center, then hands its extra attributes to WebServiceUtil.
 */
package com.fensalor.web;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.ConfigurationException;
import com.fensalor.util.CryptUtilAuthData;
import com.fensalor.util.FileUtil;
import com.fensalor.util.MacMain;
import com.fensalor.util.Utils;
import com.fensalor.util.broker.BrokerMgrFac;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.HttpServerConfigImpl;
import com.fensalor.web.http.IHttpConnectionIntercepter;
import com.fensalor.web.http.mux.MUXEndpoint;
import com.fensalor.web.http.tcp.TCPEndpoint;
import com.fensalor.web.jsp.runtime.JspFactoryImpl;
import com.fensalor.web.resources.Resources;
import com.fensalor.xml.reader.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.jsp.JspFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * JMX service whose config field backs every attribute accessor. httpd and adminHttpd are created
 * from that same config object, so the statistics getters, module loading and interceptor
 * registration all need startService to have run first.
 */
public class WebService extends Service implements WebServiceMBean {

    public static final String SERVICE_NAME = "Web";
    /**
     * Built once from SERVICE_NAME. getObjectName returns it for registration, and getInstance
     * uses it to look the service up in Config.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * The same instance is passed to both HttpServer constructors in startService, so the setters
     * write into the config both servers were created with.
     */
    private HttpServerConfig config = new HttpServerConfigImpl();
    /**
     * Stays null until startService runs. Every statistics getter and the module and interceptor
     * methods dereference it directly.
     */
    private HttpServer httpd = null;
    /**
     * Returned by getWebServiceUtil. initService passes it the license extra attributes through
     * setAllowedApps.
     */
    private WebServiceUtil util = new WebServiceUtil();
    /**
     * Created in startService but started only when exactly one admin endpoint is registered.
     * loadForSystemAdmin and unloadForSystemAdmin branch on its isStarted state.
     */
    private HttpServer adminHttpd = null; // 管理应用专用的HttpServer

    public WebService() {
        super(SERVICE_NAME);
    }

    /**
     * Ignores both the server and the proposed name and always answers OBJECT_NAME, so the service
     * registers under the fixed name.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * Casts whatever Config holds under OBJECT_NAME, so it depends on this service having been
     * registered there.
     */
    public static WebService getInstance() {
       return (WebService)Config.getService(OBJECT_NAME);
    }

    public HttpServer getHttpServer() {
        return httpd;
    }

    public String getServerName() {
        return config.getServerName();
    }
    /**
     * Each setter in this class follows the same order: read the old value, write the new one into
     * config, then send a notification carrying both. The read must come first, because after the
     * write the old value can no longer be recovered.
     */
    public void setServerName(String newValue) {
        String oldValue = config.getServerName();
        config.setServerName(newValue);
        sendAttributeChangeNotification("ServerName", "java.lang.String", oldValue, newValue);
    }

    public int getServerPort() {
       return config.getServerPort();
    }
    public void setServerPort(int newValue) {
        int oldValue = config.getServerPort();
        config.setServerPort(newValue);
        // Primitive values are boxed so the notification can carry them as objects, and the type
        // string names the boxed class.
        sendAttributeChangeNotification("ServerPort", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxWaitingClients() {
        return config.getMaxWaitingClients();
    }

    public void setMaxWaitingClients(int newValue) {
        int oldValue = config.getMaxWaitingClients();
        config.setMaxWaitingClients(newValue);
        sendAttributeChangeNotification("MaxWaitingClients", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getWaitingClientTimeout() {
        return config.getWaitingClientTimeout();
    }

    public void setWaitingClientTimeout(int newValue) {
        int oldValue = config.getWaitingClientTimeout();
        config.setWaitingClientTimeout(newValue);
        sendAttributeChangeNotification("WaitingClientTimeout", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public boolean getKeepAlive() {
        return config.getKeepAlive();
    }

    public void setKeepAlive(boolean newValue) {
        boolean oldValue = config.getKeepAlive();
        config.setKeepAlive(newValue);
        sendAttributeChangeNotification("KeepAlive", "java.lang.Boolean",
                                        new Boolean(oldValue), new Boolean(newValue));
    }

    public int getMaxKeepAliveRequests() {
        return config.getMaxKeepAliveRequests();
    }

    public void setMaxKeepAliveRequests(int newValue) {
        int oldValue = config.getMaxKeepAliveRequests();
        config.setMaxKeepAliveRequests(newValue);
        sendAttributeChangeNotification("MaxKeepAliveRequests", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getKeepAliveNioRequestQueueFactor() {
        return config.getKeepAliveNioRequestQueueFactor();
    }

    public void setKeepAliveNioRequestQueueFactor(int newValue) {
    	// n & (n-1) clears the lowest set bit, so the result is zero only when one bit is set. For
    	// example 8 & 7 = 0 is accepted, while 6 & 5 = 4 is rejected with IllegalArgumentException
    	// before config changes. Zero skips the test through the n > 0 guard.
    	if(newValue>0&&(newValue&(newValue-1))!=0){
    		throw new IllegalArgumentException("KeepAliveNioRequestQueueFactor Must be 0 or 2^n, but your input is "+"\""+newValue+"\"");
    	}
        int oldValue = config.getKeepAliveNioRequestQueueFactor();
        config.setKeepAliveNioRequestQueueFactor(newValue);
        sendAttributeChangeNotification("KeepAliveNioRequestQueueFactor", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getKeepAliveTimeout() {
        return config.getKeepAliveTimeout();
    }

    public void setKeepAliveTimeout(int newValue) {
        int oldValue = config.getKeepAliveTimeout();
        config.setKeepAliveTimeout(newValue);
        sendAttributeChangeNotification("KeepAliveTimeout", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxKeepAliveConnections() {
        return config.getMaxKeepAliveConnections();
    }

    public void setMaxKeepAliveConnections(int newValue) {
        int oldValue = config.getMaxKeepAliveConnections();
        config.setMaxKeepAliveConnections(newValue);
        sendAttributeChangeNotification("MaxKeepAliveConnections", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getNumberSelectors() {
        return config.getNumberSelectors();
    }

    public void setNumberSelectors(int newValue) {
        int oldValue = config.getNumberSelectors();
        config.setNumberSelectors(newValue);
        sendAttributeChangeNotification("NumberSelectors", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public String getURIEncoding() {
        return config.getURIEncoding();
    }

    public void setURIEncoding(String newValue) {
        String oldValue = config.getURIEncoding();
        config.setURIEncoding(newValue);
        sendAttributeChangeNotification("URIEncoding", "java.lang.String", oldValue, newValue);
    }

    public boolean getEnableLog() {
       return config.getEnableLog();
    }
    public void setEnableLog(boolean newValue) {
        boolean oldValue = config.getEnableLog();
        config.setEnableLog(newValue);
        sendAttributeChangeNotification("EnableLog", "java.lang.Boolean",
                                        new Boolean(oldValue), new Boolean(newValue));
    }

    public String getLogFileName() {
        return config.getLogFileName();
    }
    public void setLogFileName(String newValue) {
        String oldValue = config.getLogFileName();
        config.setLogFileName(newValue);
        sendAttributeChangeNotification("LogFileName", "java.lang.String", oldValue, newValue);
    }

    public int getLogFileLimit() {
        return config.getLogFileLimit();
    }

    public void setLogFileLimit(int newValue) {
        int oldValue = config.getLogFileLimit();
        config.setLogFileLimit(newValue);
        sendAttributeChangeNotification("LogFileLimit", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getLogFileCount() {
        return config.getLogFileCount();
    }

    public void setLogFileCount(int newValue) {
        int oldValue = config.getLogFileCount();
        config.setLogFileCount(newValue);
        sendAttributeChangeNotification("LogFileCount", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public String getLogHandler() {
        return config.getLogHandler();
    }

    public void setLogHandler(String newValue) {
        String oldValue = config.getLogHandler();
        config.setLogHandler(newValue);
        sendAttributeChangeNotification("LogHandler", "java.lang.String",
                                        oldValue, newValue);
    }

    public String getLogFormat() {
        return config.getLogFormat();
    }

    public void setLogFormat(String newValue) {
        String oldValue = config.getLogFormat();
        config.setLogFormat(newValue);
        sendAttributeChangeNotification("LogFormat", "java.lang.String",
                                        oldValue, newValue);
    }

    public String getTemporaryDirectory() {
        return config.getTemporaryDirectory();
    }

    public void setTemporaryDirectory(String newValue) {
        String oldValue = config.getTemporaryDirectory();
        config.setTemporaryDirectory(newValue);
        sendAttributeChangeNotification("TemporaryDirectory", "java.lang.String", oldValue, newValue);
    }

    public int getServletReloadCheckInterval() {
        return config.getServletReloadCheckInterval();
    }

    public void setServletReloadCheckInterval(int newValue) {
        int oldValue = config.getServletReloadCheckInterval();
        config.setServletReloadCheckInterval(newValue);
        sendAttributeChangeNotification("ServletReloadCheckInterval", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getFileCacheSize() {
        return config.getFileCacheSize();
    }

    public void setFileCacheSize(int newValue) {
        int oldValue = config.getFileCacheSize();
        config.setFileCacheSize(newValue);
        sendAttributeChangeNotification("FileCacheSize", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public String getEnableGZip() {
        return config.getEnableGZip();
    }

    public void setEnableGZip(String newValue) {
        String oldValue = config.getEnableGZip();
        config.setEnableGZip(newValue);
        sendAttributeChangeNotification("EnableGZip", "java.lang.String",
                                        new Boolean(oldValue), new Boolean(newValue));
    }

    public boolean isSendFile() {
        return config.isSendFile();
    }

    public void setSendFile(boolean sendFile) {
        boolean oldValue = config.isSendFile();
        config.setSendFile(sendFile);
        sendAttributeChangeNotification("SendFile", "java.lang.Boolean",
                                        new Boolean(oldValue), new Boolean(sendFile));
    }

    public String getCompressableMimeTypes() {
        return config.getCompressableMimeTypes();
    }

    public void setCompressableMimeTypes(String newValue) {
        String oldValue = config.getCompressableMimeTypes();
        config.setCompressableMimeTypes(newValue);
        sendAttributeChangeNotification("CompressableMimeTypes", "java.lang.String",
                                        new Boolean(oldValue), new Boolean(newValue));
    }

    public int  getConnectionCount() {
        // Reads live counters from the main server's connection manager, so it fails if
        // startService has not created httpd.
        return httpd.getConnectionManager().getConnectionCount();
    }

    public int  getMaxConnectionCount() {
        return httpd.getConnectionManager().getMaxConnectionCount();
    }

    public long getHitCount() {
        return httpd.getConnectionManager().getHitCount();
    }

    public long getRefuseCount() {
        // Adds the muxer's own refused count when a muxer exists, otherwise adds 0. For example, 3
        // refused by httpd plus 2 refused by the muxer reports 5.
        return httpd.getConnectionManager().getRefuseCount()+(Muxer.getMuxer()!=null?Muxer.getMuxer().getRefuseCount():0);
    }

    public long getBytesTransfered() {
        return httpd.getConnectionManager().getBytesTransfered();
    }

    public void resetStatistics() {
        // Resets counters only on the main server's connection manager. The muxer's refused count
        // in getRefuseCount is not touched here.
        httpd.getConnectionManager().resetStatistics();
    }

    protected void startService() throws Exception {
        // httpd is built only once. A later call reuses the existing server and skips the muxer
        // port-file step entirely.
        if(httpd == null){
            httpd =  new HttpServer(config);
            if(Muxer.getMuxer() != null){
            	// With a Muxer the HTTP server reports the muxer's port, and that port is saved as
            	// "port" in bin/port.fensalor. stopService deletes that file.
            	httpd.setServerPort(Muxer.getMuxer().getPort());
                OutputStream out = null;
                InputStream in = null;
                try {
                    File port = Config.getFile("bin/port.fensalor");
                    // Creating the file first lets load read an empty set. Loading before writing
                    // keeps any other keys already in the file, and the whole set is then stored
                    // back over it.
                    if(!port.exists()) port.createNewFile();
                    in = new FileInputStream(port);
                    Properties pro = new Properties();
                    pro.load(in);
                    pro.setProperty("port",String.valueOf(Muxer.getMuxer().getPort()));
                    // The output stream is opened only after load has finished reading. Both
                    // streams are closed in the finally block, each with its own failure ignored.
                    out =  new FileOutputStream(port);
                    pro.store(out, "fensalor start port");
                }catch(Exception ex){
                    // A failure to record the port is only logged, and startup continues.
                    log.info("write fensalor port fail");
                }finally{
                    if(in!=null)try{in.close();}catch(Exception ex){}
                    if(out!=null)try{out.close();}catch(Exception ex){}
                }
            }
        }
        // Opening the stream creates or empties bin/pid before anything is written. If the part of
        // the runtime name before the first '@' is not an integer, nothing is written and the file
        // stays empty.
        FileOutputStream fos = new FileOutputStream(Config.getFile("bin/pid"));
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    	String[] parts = runtimeMXBean.getName().split("@");
    	try {
    		int pid = Integer.parseInt(parts[0]);   
    		fos.write(String.valueOf(pid).getBytes());
    	} catch (NumberFormatException e) {
    	} catch (IOException e) {
    	}finally{
    		try { fos.close(); } catch (IOException e1) {}
    	}
        if(adminHttpd == null){
            // Created from the same config as httpd, so both servers start from identical
            // settings.
            adminHttpd = new HttpServer(config);
        }

        File file = Config.getFile("config/web.xml");
        // The default descriptor is optional and is read only when config/web.xml is a regular
        // file. A parse error becomes a ConfigurationException carrying the line number, and an
        // I/O error becomes one carrying the message.
        if(file.isFile()) {
            try {
                WebModule desc = new WebModule();
                XmlReader in = XmlReader.open(file, XmlUtil.getDefaultResolver());
                desc.readXml(in);
                in.close();
                // The same parsed descriptor object is set on both servers.
                httpd.setDefaultDescriptor(desc);
                adminHttpd.setDefaultDescriptor(desc);
            }
            catch(SAXParseException ex) {
                throw new ConfigurationException(Resources._T("ERR_DEFAULT_WEBAPP_PARSE_ERROR",
                                                            ex.getLineNumber()));
            }
            catch(IOException ex) {
                throw new ConfigurationException (Resources._T("ERR_DEFAULT_WEBAPP_LOAD_ERROR",
                                                             ex.getMessage()));
            }
        }

        MBeanServer server = getMBeanServer();
        ServiceManager svcmgr = Config.getServiceManager();
        // Matches every registered endpoint whose key includes service=httpd, whatever its type.
        ObjectName pattern = new ObjectName("Endpoint:service=httpd,*");
        Set<ServiceInstance> endpoints = svcmgr.queryServices(pattern, null);
        // With no endpoint registered, one default is created. It is a mux endpoint when a muxer
        // exists, otherwise a TCP endpoint on the configured server port, and it joins the set the
        // start loop iterates.
        if(endpoints.isEmpty()){
            ObjectName name;
            Endpoint endpoint;
            if(Muxer.getMuxer() != null){
                name = new ObjectName("Endpoint:type=mux,service=httpd");
                endpoint = new MUXEndpoint();
            }
            else {
                name = new ObjectName("Endpoint:type=tcp,service=httpd");
                endpoint = new TCPEndpoint();
                ((TCPEndpoint)endpoint).setPort(config.getServerPort());
            }
            endpoints.add(svcmgr.registerService(endpoint, name));
            log.debug("Created default endpoint: " + name);
        }

        // -1 means not found yet. The first endpoint that exposes each attribute supplies the
        // value, and endpoints without it are skipped because their lookup failures are swallowed.
        // Example: endpoint A has no SecurePort and endpoint B reports 8443, so securePort becomes
        // 8443.
        int securePort = -1;
        int mutualAuthPort = -1;
        for (ServiceInstance inst : endpoints) {
            ObjectName name = inst.getObjectName();
            Endpoint endpoint = (Endpoint)inst.getInstance();
            log.debug("Starting " + name);
            // Each endpoint is bound to the main server before it is started. Admin endpoints use
            // a different service key, so they are not matched here.
            endpoint.setServer(httpd);
            endpoint.start();
            if(securePort == -1) {
                try {
                    securePort = ((Integer)server.getAttribute(name, "SecurePort")).intValue();
                }
                catch(Exception e) {
                }
            }
            if(mutualAuthPort == -1) {
                try {
                    mutualAuthPort = ((Integer)server.getAttribute(name, "MutualAuthPort")).intValue();
                }
                catch(Exception e) {
                }
            }
        }

        // Ports are pushed to both servers only when some endpoint reported them, so servers keep
        // their own defaults otherwise.
        if(securePort != -1) {
            httpd.setSecurePort(securePort);
            adminHttpd.setSecurePort(securePort);
            log.debug("Set secure port to " + securePort);
        }
        if(mutualAuthPort != -1) {
            httpd.setMutualAuthPort(mutualAuthPort);
            adminHttpd.setMutualAuthPort(mutualAuthPort);
            log.debug("Set mutualAuth port to " + mutualAuthPort);
        }

        // The JSP factory is installed before httpd starts, so it is already in place once the
        // server is running.
        JspFactory.setDefaultFactory(new JspFactoryImpl());
        log.info("fensalor.web.io.type = "+VMOptions.getWebIoType());
        // The admin server and its endpoint are handled only after the main server is started.
        httpd.start();

        //添加管理界面专用终端
        ObjectName adminPattern = new ObjectName("Endpoint:type=admin,service=httpd-admin");
        Set<ServiceInstance> adminEndpoints = svcmgr.queryServices(adminPattern, null);
        // Zero or several admin endpoints leave adminHttpd unstarted. In that case admin modules
        // are routed to the main server.
        if( adminEndpoints.size()==1){
        	ServiceInstance si = adminEndpoints.iterator().next();
        	Endpoint adminEndpoint = (Endpoint)si.getInstance();
            log.debug("Starting " + si.getObjectName());
            adminEndpoint.setServer(adminHttpd);
            adminEndpoint.start();
            adminHttpd.start();
        }
    }

    protected void stopService() throws Exception {
        // Only the main server and its httpd endpoints are stopped here. Each endpoint is detached
        // from the server before stop, and a failure on one endpoint moves on to the next.
        if(httpd != null) {
            httpd.stop();
            ServiceManager svcmgr = Config.getServiceManager();
            ObjectName pattern = new ObjectName("Endpoint:service=httpd,*");
            Set<ServiceInstance> endpoints = svcmgr.queryServices(pattern, null);
            for (ServiceInstance inst : endpoints) {
                try {
                    ObjectName name = inst.getObjectName();
                    Endpoint endpoint = (Endpoint)inst.getInstance();
                    log.debug("Stopping " + name);
                    endpoint.setServer(null);
                    endpoint.stop();
                } catch (Exception e) {
                    continue;
                }
            }
        }
        File port = Config.getFile("bin/port.fensalor");
        // The port file is removed whether or not a muxer wrote it.
        if(port.exists()) port.delete();
        
        // Relies on startService having created adminHttpd. The admin server is stopped only if it
        // actually started.
        if(adminHttpd.isStarted()){
        	adminHttpd.stop();
        }
    }

    public void loadWebModule(WebModule module) throws Exception {
        // Delegates to the main server, so httpd must exist.
        httpd.loadWebModule(module);
    }

    public void loadForSystemAdmin(WebModule adminModule) throws Exception{
    	// Admin modules go to the dedicated server while it runs. Otherwise they share the main
    	// server.
    	if( adminHttpd.isStarted() ){
    		adminHttpd.loadWebModule(adminModule);
    	}else{
    		loadWebModule(adminModule);
    	}
    }
    
    public void unloadForSystemAdmin(WebModule adminModule) throws Exception{
    	// The routing choice is made again here, so unload reaches the same server as the matching
    	// load only if the admin server's state has not changed in between.
    	if( adminHttpd.isStarted() ){
    		adminHttpd.unloadWebModule(adminModule);
    	}else{
    		unloadWebModule(adminModule);
    	}
    }
    
    public void unloadWebModule(WebModule module) throws Exception {
        httpd.unloadWebModule(module);
    }

    public void registeConnectionIntercepter(IHttpConnectionIntercepter intercepter){
        // Interceptors are registered on the main server only, never on adminHttpd.
        httpd.registeConnectionIntercepter(intercepter);
    }

    public void removeConnectionIntercepter(IHttpConnectionIntercepter intercepter){
        httpd.removeConnectionIntercepter(intercepter);
    }

    public WebServiceUtil getWebServiceUtil() {
        return util;
    }

    /**
     * Verifies a class-file digest, reads and RSA-decodes a signed license file, and parses its
     * fields by version. It then checks the license either against a remote center (virtual
     * edition or center marker) or against local addresses and MAC. Any failure in the main try is
     * printed and not rethrown. The method then ignores the service for one product name, defaults
     * the priority and passes the extra attributes on.
     */
    protected void initService()
        throws Exception
    {
        // Defaults stand for fields a license version does not carry. For example, lic_address
        // stays 0 and lic_addressStr stays empty unless the payload supplies them.
        int lic_version = 0;
        String lic_sn = null;
        String lic_cdkey = null;
        String lic_prodname =null;
        String lic_edition = null;
        String lic_editionAlias = null;
        String lic_prodversion = null;
        String lic_licensee = null;
        String lic_addressStr = "";
        int lic_address = 0;
        int  lic_connections = 0;
        long lic_datefrom = 0;
        int  lic_durationDays = 0;
        int  lic_licenses = 0;
        String lic_extraAttrs = null;
        String lic_ip = null;
        // -1 means no port has been read for center contact.
        int lic_port = -1;
        // Sent as the id in center requests when nothing else sets it.
        String lic_id = "0000000000";
        String signature = null;
        byte[]       lic_input = null;
        File       lic_file = null;
        // Result code of the checks, overwritten by each branch below. Only the time-window logic
        // sets it to 0.
        int      lic_granted = 0x7f000001;

        try {
        /* -------------------------------Check WebService-------------------------------- */
        String verfile = new StringBuffer("com/fensalor/").append("web/WebSe").append("rviceUtil.cl").append("ass").toString();
        InputStream ins = FileUtil.class.getClassLoader().getResourceAsStream(verfile);
        String lic_webstr = FileUtil.md5(ins);
        ins.close();
        if (!lic_webstr.equals("0800dd9e7f008abaa31fa77b212d6093") &&
            !lic_webstr.equals("24061251643cc4eda7a54ace6e378950") &&
            !lic_webstr.equals("037b4ddf120b1d983d526bb052de5d99")
		) {
            throw new Exception(new StringBuffer("er").append("ror!").toString());
        }
		  
        /* **********************   参数动态计算： ***************************************************/        
	     byte[] lic_name = new byte[16];
         byte[] share_lic_name = new byte[16];
         byte[] share_lic_dir = new byte[16];

	     long _xx = 7105912L;
	     long _yy = 3343205216377071980L;
	     for (int _i = 8; _i > 0; _i--) {
	       lic_name[16 - _i] = (byte)_xx;
	       lic_name[8 - _i] = (byte)_yy;
	       _xx >>= 8; 
	       _yy >>= 8;
	     }
	     		     
	     _xx = 0L;
	     _yy = 29401359424121196L;
	     for (int _i = 8; _i > 0; _i--) {
	       share_lic_name[16 - _i] = (byte)_xx;
	       share_lic_name[8 - _i] = (byte)_yy;
	       _xx >>= 8; 
	       _yy >>= 8;
	     }
	     
		 _xx = 3158064L;
	     _yy = 3487320404452927852L;
	     for (int _i = 8; _i > 0; _i--) {
	       share_lic_dir[16 - _i] = (byte)_xx;
	       share_lic_dir[8 - _i] = (byte)_yy;
	       _xx >>= 8; 
	       _yy >>= 8;
	     }
		
	      // The hibyte constructor with hibyte 0 maps each byte to the char of the same unsigned
	      // value. Here the first 7 bytes of share_lic_name form the system property name.
	      String keypath=java.lang.System.getProperty(new String(share_lic_name,0,0,7));
	      
	      // A non-empty property value is tried first as given, then relative to the Fensalor home.
	      // With no property, a fixed path under the home is used, falling back to a second fixed
	      // name there.
	      if(keypath!=null && !keypath.equals("")){
	      	   lic_file = new File(keypath);
			   if(!lic_file.exists()){
				    lic_file = new File(Config.getFensalorHome(), keypath);
			   }
	      } else {
	    	   // Both the directory and the file name come from the first 7 bytes of
	    	   // share_lic_dir. The fallback name uses the first 11 bytes of lic_name.
	    	   lic_file = new File(Config.getFensalorHome(), 
	                   new String(share_lic_dir,0,0,7)+"/"+ new String(share_lic_dir,0,0,7));
			   if(!lic_file.exists()){
				    lic_file = new File(Config.getFensalorHome(), new String(lic_name,0,0,11)  );
			   }
	      }

	      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		  DocumentBuilder builder = dbf.newDocumentBuilder();
		  // Parsed with a default DocumentBuilder, and only the root element's signature attribute
		  // is used from the document.
		  Document doc = builder.parse(lic_file);
		  Element root = doc.getDocumentElement();
          signature = root.getAttribute("signature");
          /****************************************************************************************/

        Class base64Class = null;
        // Base64 is loaded reflectively from the first of two packages that resolves. Any
        // Throwable from the first lookup triggers the second.
        try {
        	base64Class = Class.forName("com.fensalor.util.Base64");
        } catch (Throwable t) {
        	base64Class = Class.forName("com.fensalor.license.util.Base64");
        }
        Method decodeBase64Method = base64Class.getMethod("decodeBase64", byte[].class);
        // The static decodeBase64(byte[]) is invoked with a null receiver. Its bytes are the RSA
        // input decoded below.
        lic_input = (byte[])decodeBase64Method.invoke(null, new Object[]{signature.getBytes("UTF-8")});

        // 公钥格式: 模长(2字节), 指数长(2字节), 模, 指数
        byte[] _key = { /* RSA public key bytes placeholder */ };
        // 声明RSA密钥模长度
        int    _nlen = ((_key[0] & 0xFF) << 8) | (_key[1] & 0xFF);
        // 声明RSA密钥指数长度
        int    _elen = ((_key[2] & 0xFF) << 8) | (_key[3] & 0xFF);
        // Sizes come from the key's 4-byte header. Example: header bytes 0x00 0x80 0x00 0x03 give
        // a 128-byte modulus at offsets 4 to 131 and a 3-byte exponent at 132 to 134.
        byte[] _nbytes = new byte[_nlen];
        byte[] _ebytes = new byte[_elen];
        // 密钥模数字节数组
        System.arraycopy(_key, 4, _nbytes, 0, _nlen);
        // 密钥指数字节数组
        System.arraycopy(_key, 4 + _nlen, _ebytes, 0, _elen);
        // Signum 1 makes both numbers non-negative even when their first byte has the high bit
        // set.
        BigInteger _n = new BigInteger(1, _nbytes);
        BigInteger _e = new BigInteger(1, _ebytes);
        // Key size is the modulus bit length rounded up to whole bytes. Each input block is that
        // many bytes, and each output block is one byte shorter. Example: a 1024-bit modulus gives
        // 128-byte input and 127-byte output blocks. A 300-byte input then needs ceil(300/128) = 3
        // blocks, for 381 output bytes.
        int  _keySize = 8 * ((_n.bitLength() + 7) / 8);
        int  _inputBlockSize = _keySize / 8;
        int  _outputBlockSize = _inputBlockSize - 1;
        int  _outSize = _outputBlockSize * ((lic_input.length + 
                                _inputBlockSize - 1) / _inputBlockSize);
        byte[]  _output = new byte[_outSize];
        int  _inputOffset = 0, _outputOffset = 0;
        // A final short block is copied to the start of a zeroed block, so it is padded with zeros
        // at the end before conversion.
        while (_inputOffset < lic_input.length) {
            byte[]  _block = new byte[_inputBlockSize];

            int  _remainder = lic_input.length - _inputOffset;
            if (_remainder > _inputBlockSize) {
              System.arraycopy(lic_input, _inputOffset, _block, 0, 
                               _inputBlockSize);
            } else {
              System.arraycopy(lic_input, _inputOffset, _block, 0, 
                               _remainder);
            }
            
              BigInteger _x = new BigInteger(1, _block);
              // Raw modular exponentiation with the public exponent on each block, with no padding
              // scheme applied.
              BigInteger _y = _x.modPow(_e, _n);
              _block = _y.toByteArray();
            
            
            // toByteArray can return fewer bytes, or one extra sign byte. Shorter results are
            // right-aligned with leading zeros, and longer ones keep their last outputBlockSize
            // bytes. Example: a 125-byte result in a 127-byte block is written at offset + 2.
            if (_block.length <= _outputBlockSize) {
              System.arraycopy(_block, 0, _output, (_outputOffset + 
                _outputBlockSize) - _block.length, _block.length);
            } else {
              System.arraycopy(_block, _block.length - _outputBlockSize, 
                               _output, _outputOffset, _outputBlockSize);
            }
            // Both offsets move by whole block sizes even after a short last block, which matches
            // how _outSize was computed.
            _inputOffset += _inputBlockSize;
            _outputOffset += _outputBlockSize;
          }
          // The decoded buffer starts with a 2-byte big-endian payload length and a 2-byte start
          // offset. From there each entry is one data byte followed by a 2-byte pointer to the
          // next entry. Example: length 2, start 10 takes out[10], then follows the pointer in
          // out[11..12] to the second byte.
          int lic_len = ((_output[0] & 0xFF) << 8) | (_output[1] & 0xFF);
          int lic_off = ((_output[2] & 0xFF) << 8) | (_output[3] & 0xFF);
          byte[] lic_data = new byte[lic_len];
          for (int _i = 0; _i < lic_len; _i++) {
            lic_data[_i] = _output[lic_off];
            lic_off = ((_output[lic_off + 1] & 0xFF) << 8) | (_output[lic_off + 2] & 0xFF);
          }
          ByteArrayInputStream _bis = new ByteArrayInputStream(lic_data);
          DataInputStream _in = new DataInputStream(_bis);
          // Fields are read in a fixed order that depends on the version number, read first as a
          // short.
          lic_version = _in.readShort();
          lic_sn = _in.readUTF();
          lic_cdkey = _in.readUTF();
          lic_prodname = _in.readUTF();
          if(lic_version >= 4){
  	        lic_edition = _in.readUTF();
  	        lic_editionAlias = _in.readUTF();
  	        lic_prodversion = _in.readUTF();
  	        lic_licensee = _in.readUTF();
  	        // The address is a string for version 32 or any version above 45, otherwise a packed
  	        // int. Example: 46 or 32 read a string, while 45 reads an int.
  	        if(lic_version==32 || lic_version > 45) 
  	          lic_addressStr =  _in.readUTF();
  	        else    
  	          lic_address = _in.readInt();
  	        lic_connections = _in.readInt();
  	        lic_datefrom = _in.readLong();
  	        lic_durationDays = _in.readInt();
  	        lic_licenses = _in.readInt();
  	        // The extra attributes are optional and are read only when bytes remain.
  	        if(_in.available()>0)
  	        	lic_extraAttrs = _in.readUTF();
  		  }else if(lic_version == 3) {
  	        // Version 3 stores licenses before connections and the address after the dates. Its
  	        // licensee is optional.
  	        lic_licenses = _in.readInt();
  	        lic_connections = _in.readInt();
  	        lic_datefrom = _in.readLong();
  	        lic_durationDays = _in.readInt();
  	        lic_address = _in.readInt();
  	        if(_in.available()!=0)
  	          lic_licensee = _in.readUTF();
  	      } else {
  	          // Older payloads store the licence count as text, optionally ending in CPU. For
  	          // example, "4CPU" gives 4 and "8" gives 8. Address -1 then implies 5 connections and
  	          // 15 days, and any other address implies 0 and 0.
  	          String _cpus = _in.readUTF();
  	          if(_cpus.endsWith("CPU"))
  	            lic_licenses = Integer.parseInt(_cpus.substring(0, _cpus.length() - 3));
  	          else
  	            lic_licenses = Integer.parseInt(_cpus);
  	          lic_datefrom = _in.readLong();
  	          lic_address = _in.readInt();
  	          if(lic_address == -1) {
  	            lic_connections = 5;
  	            lic_durationDays = 15;
  	          }else{
  	           lic_connections = 0;
  	           lic_durationDays = 0;
  	          }
  	      }
  
         // Unpacks the int big-endian into dotted form. For example, 0x0A000005 becomes 10.0.0.5.
         lic_ip = ((lic_address >>> 24) & 0xff) + "."
                          + ((lic_address >>> 16) & 0xff) + "."
                          + ((lic_address >>>  8) & 0xff) + "."
                          + ((lic_address >>>  0) & 0xff);
         // The center path runs for the virtual edition or when the extra attributes contain the
         // center marker. A null extras string counts as no marker.
         boolean iscenter = lic_extraAttrs==null?false:lic_extraAttrs.contains("AuthByCenter");
         if( "Virtual Edition".equals(lic_edition) || iscenter ) {
             // Any Throwable in the center path sets lic_granted to -1 and prints its message, and
             // the local check then decides nothing for this license.
             try {
                 if(!"I".equals("I")){
	                    //for validate license.getExtras(). format: [{\'port\':\'1999\'}]
	                    int flag1 = lic_extraAttrs.indexOf("'port':'");
	                    int flag2 = lic_extraAttrs.indexOf("'",flag1+8);
	                    lic_port = Integer.parseInt(lic_extraAttrs.substring(flag1+8,flag2));
	                    flag1 = lic_extraAttrs.indexOf("'id':'");
	                    if(flag1>-1){
	                        flag2 = lic_extraAttrs.indexOf("'",flag1+6);
	                        lic_id = lic_extraAttrs.substring(flag1+6,flag2);
	                    }
	                      
					    if(lic_durationDays>0){
						    long _timediff=System.currentTimeMillis()-lic_datefrom;
						    if(_timediff>=0 && _timediff<(lic_durationDays*86400L*1000L)){
						       lic_granted=0;
						    }else {
						       lic_granted=0x7f000002; //欠费
						       //过期时从中心更新授权文件
						       if( !lic_addressStr.startsWith("255.255.255.255")){
			   	                   Socket socket = null;
			   	                   BufferedOutputStream out = null;
			      	               BufferedInputStream in = null;
			   	                   SecureRandom rand = new SecureRandom();
			   	                   try{
			   	                       StringBuffer ipList = new StringBuffer();
			   	                       String hwmac=null;
			   	                       Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			   	                       while(all.hasMoreElements()){
			   	                           NetworkInterface  nw = all.nextElement();
			   	                           if(nw.isLoopback())continue;
			   	                           byte[] mac = nw.getHardwareAddress();
			   	                           if(mac==null)continue;
			   	                           Enumeration<InetAddress> iparray = nw.getInetAddresses();
			   	                           while(iparray.hasMoreElements()){
			   	                                InetAddress addr =iparray.nextElement();
			   	                                String testaddr = addr.getHostAddress();
			   	                                if(addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress() || testaddr.endsWith(".1") )continue;
			   	                                ipList.append(testaddr);
			   	                                ipList.append(",");
			   	                                if(hwmac==null){
			   	                                    StringBuffer sb  = new StringBuffer();
			   	                                    byte[] tmac = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
			   	                                    for(int i=0; i<tmac.length; i++){
			   	                                          if(i!=0)sb.append("-");
			   	                                          String s = Integer.toHexString(tmac[i]&0xff);
			   	                                          sb.append(s.length()==1?0+s:s);
			   	                                    }
			   	                                    hwmac = sb.toString().toUpperCase();
			   	                                }
			   	                           }
			   	                       }
			   	                       if(ipList.length()==0)throw new IOException(new StringBuffer("client do").append("es NOT hav").append("e any netw").append("ork interf").append("ace!").toString());
		
		                               String pathid = Config.getServerRoot().getCanonicalPath();
		                               long nonce = rand.nextLong();
			   	                       String authIP = (lic_addressStr!=null&&!lic_addressStr.equals(""))?lic_addressStr:lic_ip;
			   	                       int  authPort = lic_port;

			   	                       BrokerMgrFac.setExtraAtts(lic_extraAttrs);
			   	                       boolean usebroker = BrokerMgrFac.useBroker();
			   	                       if(usebroker){
			   	                           String ipPort=BrokerMgrFac.getInstance().getBrokerAddress(ipList.toString());
			   	                           String[] ipPorts=ipPort.split(":");
			   	                           authIP = ipPorts[0];
			   	                           authPort = Integer.parseInt(ipPorts[1]);
			   	                       }
			   
		   	                       //拼装参数
		   	                       StringBuilder reqData = new StringBuilder();
		   	                       reqData.append("version").append("=").append("2.0").append("&");
		   	                       reqData.append("timestamp").append("=").append(String.valueOf(System.currentTimeMillis())).append("&");
		   	                       reqData.append("nonce").append("=").append(String.valueOf(nonce)).append("&");
		   	                       reqData.append("actionFlag").append("=").append("I").append("&");
		   	                       reqData.append("id").append("=").append(lic_id).append("&");
		   	                       reqData.append("ipList").append("=").append(ipList.toString()).append("&");
		   	                       reqData.append("mac").append("=").append(hwmac).append("&");
								   reqData.append("signature").append("=").append(signature).append("&");
								   reqData.append("pathID").append("=").append(pathid).append("&");
								   reqData.append("port").append("=").append(System.getProperty("muxer.port")).append("");
			   					   String encry_reqData = "authData="+CryptUtilAuthData.getEncryptString(reqData.toString());
					                    
								   //拼装HTTP协议头
								   StringBuilder reqMsg = new StringBuilder();
								   reqMsg.append("POST ").append("/update").append(" HTTP/1.1\r\n");
								   reqMsg.append("Cache-Control: no-cache\r\n");
								   reqMsg.append("Pragma: no-cache\r\n");
								   reqMsg.append("User-Agent: JavaSocket/").append(System.getProperty("java.version")).append("\r\n");
								   reqMsg.append("Host: ").append(authIP).append("\r\n");
								   reqMsg.append("Accept: text/html\r\n");
								   reqMsg.append("Connection: close\r\n");
								   reqMsg.append("Content-Type: application/x-www-form-urlencoded; charset=").append("UTF-8").append("\r\n");
								   reqMsg.append("Content-Length: ").append(encry_reqData.getBytes().length).append("\r\n");
								   reqMsg.append("\r\n");
								   reqMsg.append(encry_reqData);
			   		
			                       //向center发起连接
								   socket = new Socket(authIP,authPort);
								   out = new BufferedOutputStream(socket.getOutputStream());
								   in  = new BufferedInputStream(socket.getInputStream());
								   out.write(reqMsg.toString().getBytes());
								   out.flush();
		
								   ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
								   byte[] buffer = new byte[1000];
								   int len = -1;
								   while((len = in.read(buffer)) != -1){
										bytesOut.write(buffer,0,len);
								   }
							   	   byte[] response = bytesOut.toByteArray();
							       byte[] respBuffer0 = Utils.analyseAgentResponse(response);  
							       byte[] respBuffer = CryptUtilAuthData.getDecryptByte(respBuffer0);
								   //possible responses:  okkkk/error
								   String result = new String(respBuffer,0,5);
								   if("error".equals( result )){
									   System.out.println(result);
								   }else  if("okkkk".equals( result )){
									   /* ---------------------- 授权文件下载成功！ ---------------------- */
								       byte [] licname0=new byte[16];
				                       byte [] licname1=new byte[16];
								       long _xx3 = 7105912L;
								       long _yy3 = 3343205216377071980L;
				     				   for (int _i = 8; _i > 0; _i--) {
								            licname1[16 - _i] = (byte)_xx3;
								            licname1[8 - _i] = (byte)_yy3;
								            _xx3 >>= 8; 
								            _yy3>>= 8;
									   }	
                                       _xx3 = 28266723269176696L;
			                           _yy3 = 3343205216377071980L;
			         				   for (int _i = 8; _i > 0; _i--) {
								            licname0[16 - _i] = (byte)_xx3;
								            licname0[8 - _i] = (byte)_yy3;
								            _xx3 >>= 8; 
								            _yy3>>= 8;
								       }	
							     
								       File file0=new File(Config.getFensalorHome(),new String(licname0,0,0,15)  );
								       File file1=new File(Config.getFensalorHome(),new String(licname1,0,0,11));

								       if(file0.exists())file0.delete();
								       file1.renameTo(file0);
									   FileOutputStream fw = new FileOutputStream(file1);
									   fw.write(respBuffer, 5, respBuffer.length-5);
									   fw.close();
									   if("M".equals("I")){
									      lic_granted=0;
									   }
								   }
			   	               }catch(Exception ex) {
			   		                          throw ex;
			   		    }finally{
			   		   	                   if(out!=null)try{out.close();}catch(Exception ex){}
				      	               if(in!=null)try{in.close();}catch(Exception ex){}
			   	                       if(socket!=null)try{socket.close();}catch(Exception ex){}
			   		    }
						}
					  }
				     }
		             // 向授权中心验证
		             if( !lic_addressStr.startsWith("255.255.255.255")){
		                 // The property com.fensalor.license.version picks the wire format. "1.0"
		                 // uses the binary exchange; any other value, or no value, uses the HTTP
		                 // POST exchange.
		                 String licVersion = System.getProperty("com."+"fensalor.licen"+"se.version");
		                 //授权验证模式
		                 if("1.0".equals(licVersion)){
			                 // Binary exchange for property value 1.0, sent over one socket to the
			                 // license address or to a broker.
			                 Socket socket  = null;
							 BufferedOutputStream out = null;
							 BufferedInputStream in = null;
							 SecureRandom rand = new SecureRandom();
							 
							 try{
							      // Collects raw 4-byte addresses from interfaces that are up, not
							      // loopback and have a hardware address. Loopback, wildcard and
							      // multicast addresses, and any whose text ends in .1, are
							      // skipped. ipLen grows by 4 per address, so two addresses give
							      // 8. The MAC comes from the interface of the first accepted
							      // address.
							      List<byte[]> ipList = new ArrayList<byte[]>();
							      int ipLen = 0;
							      byte[] hwmac = null;
						          Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
							      while(all.hasMoreElements()){
							           NetworkInterface nw = all.nextElement();
							           if(nw.isLoopback() || !nw.isUp())continue;
							           byte[] mac = nw.getHardwareAddress();
                                       if(mac==null)continue;
							           Enumeration<InetAddress> iparray = nw.getInetAddresses();
							           while(iparray.hasMoreElements()){
							                  InetAddress addr =iparray.nextElement();
										      String testaddr = addr.getHostAddress();
                                              byte[] binAddr = addr.getAddress();
										      if(binAddr.length!=4 || addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress() || testaddr.endsWith(".1") )continue;
										      ipLen += 4;
										      ipList.add(binAddr);
										      if(hwmac==null)
										    	  hwmac = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
							           }
                                       
							      }
                                  // No usable address aborts with an IOException. The surrounding
                                  // Throwable catch turns that into lic_granted = -1.
                                  if(ipList.isEmpty()) throw new IOException(new StringBuffer("client do").append("es NOT hav").append("e any netw").append("ork interf").append("ace!").toString());
		
		                          String pathid = Config.getServerRoot().getCanonicalPath();
		                          //建立连接
			                      BrokerMgrFac.setExtraAtts(lic_extraAttrs);
								  boolean usebroker = BrokerMgrFac.useBroker();
	                              // Without a broker, the socket goes to the license address
	                              // string when it is non-empty, else to the dotted lic_ip, on
	                              // lic_port. With a broker, the host:port comes from the broker
	                              // for the first collected address.
	                              if(!usebroker){
			                      socket = new Socket((lic_addressStr!=null&&!lic_addressStr.equals(""))?lic_addressStr:lic_ip,lic_port);
	                              }else{
	                              String ipPort=BrokerMgrFac.getInstance().getBrokerAddress(new String(ipList.get(0)));
			                      String[] ipPorts=ipPort.split(":");
	                              socket = new Socket(ipPorts[0],Integer.parseInt(ipPorts[1]));
	                          }
	                              out  = new BufferedOutputStream(socket.getOutputStream());
							      // Frame order is a 10-byte prefix, the version text, then the
							      // nonce and the current time as 8-byte big-endian longs, then
							      // the flag and id. After that come length-prefixed blocks for
							      // license bytes, addresses, MAC and path.
							      byte[] pre = {(byte)'M',(byte)'U',(byte)'X',(byte)' ',(byte)'a',(byte)'c',(byte)'s',(byte)'c',(byte)13,(byte)10};
							      byte[] OKReply = {(byte)'+',(byte)'O',(byte)'K',(byte)13,(byte)10};
							      int waittime = Integer.getInteger("com."+"fensalor.licen"+"se.wait", 300).intValue();
							      ByteBuffer buff = ByteBuffer.allocate(8); 
							      out.write(pre); 
							      out.write("1.0".getBytes());
							      long nonce = rand.nextLong();
							      out.write(buff.putLong(nonce).array());
								  // clear() must precede each putLong. Otherwise the buffer's
								  // position stays at 8 and the next put overflows. array()
								  // returns the whole backing array, so each write sends exactly 8
								  // bytes.
								  buff.clear();
							      out.write(buff.putLong(System.currentTimeMillis()).array());
								  out.write("I".getBytes());
								  out.write(lic_id.getBytes());
								  buff.clear();
							      out.write(buff.putLong(lic_input.length).array());
								  out.write(lic_input);
								  buff.clear();
							      out.write(buff.putLong(ipLen).array());
								  for(byte[] ipAddr: ipList){
								      out.write(ipAddr);
								  }
							      buff.clear();
							      out.write(buff.putLong(hwmac.length).array());
								  out.write(hwmac);
								  buff.clear();
							      out.write(buff.putLong(pathid.length()).array());
								  out.write(pathid.getBytes());

								  out.flush();

							      String[] signMethods = {"HmacSHA1", "HmacSHA256", "HmacSHA512", "HmacMD5"};
							      // The HMAC algorithm is picked from the nonce. For example,
							      // nonce -10 gives 10 % 4 = 2, which selects HmacSHA512. The
							      // nonce's own 8 bytes are the key, and the licensee in UTF-8 is
							      // the message.
							      String methodName = signMethods[(int)(Math.abs(nonce)%signMethods.length)];
							      javax.crypto.Mac mac = javax.crypto.Mac.getInstance(methodName);
				                  mac.init(new javax.crypto.spec.SecretKeySpec(ByteBuffer.allocate(8).putLong(nonce).array(), methodName));
							      byte[] expectedResponse= mac.doFinal(lic_licensee.getBytes(java.nio.charset.Charset.forName("UTF-8")));
							      // The reply length equals the MAC length: 20, 32, 64 or 16 bytes
							      // for the four algorithms in order.
							      int respLen = expectedResponse.length;
							      byte[] response = new byte[respLen];
								  byte[] resTmp = new byte[5];
								  in  = new BufferedInputStream(socket.getInputStream());
								  // The reply may begin with "+OK\r\n", in which case the HMAC
								  // follows. Otherwise those first 5 bytes are already the start
								  // of the HMAC. Short reads are retried at most 3 times, sleeping
								  // com.fensalor.license.wait milliseconds (default 300) between
								  // tries.
								  int len = in.read(resTmp);
								  int offset = len;
								  
								  int loopNum = 3;
								  // Retries a short read of the 5-byte header at most 3 times,
								  // sleeping between tries.
								  while(len < resTmp.length && loopNum>0 ) {
							            int count = in.read(resTmp, offset, resTmp.length - offset);
							            offset += count;
									    loopNum--;
										Thread.sleep(waittime);
								  }
								  // An exact OK header means the MAC follows in full. Otherwise
								  // those 5 bytes are already the first part of the MAC, and only
								  // the remaining respLen - 5 bytes are read.
								  if(java.util.Arrays.equals(resTmp, OKReply)){
								       len = in.read(response);
								  }else{
								    java.lang.System.arraycopy(resTmp, 0, response, 0, 5);
								    len = in.read(response, 5, respLen-5);
								    len += 5;
								  }
							      offset = len;
								  loopNum = 3;
								  // The same three bounded retries fill the rest of the MAC. len
								  // tracks the total bytes received.
								  while(len < respLen && loopNum>0 ) {
							            int count = in.read(response, offset, respLen - offset);
							            len += count;
							            offset += count;
									    loopNum--;
									    Thread.sleep(waittime);
								  }
							      // A length or content mismatch throws with the reply as text.
							      // The Throwable catch then sets lic_granted to -1.
							      if(len!= expectedResponse.length || !java.util.Arrays.equals(response,expectedResponse)) throw new Exception(new String(response));
							}catch(IOException ex) {
									 throw ex;
								}finally{
	
								   	   if(out!=null)try{out.close();}catch(IOException ex){}
			      	               if(in!=null)try{in.close();}catch(IOException ex){}
			   	                   if(socket!=null)try{socket.close();}catch(IOException ex){}
						   }
		                 }else{
		                 /* 非1.0版本 */	
			             Socket socket  = null;
			   	    	 BufferedOutputStream out = null;
			   	    	 BufferedInputStream in = null;
			   	         SecureRandom rand = new SecureRandom();
		
			   	         try{
			   			     // Builds a comma-separated address list with a trailing comma. Unlike
			   			     // the binary branch, addresses are not limited to four bytes.
			   			     StringBuffer ipList = new StringBuffer();
			   			     String hwmac=null;
			   			     Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			   			     while(all.hasMoreElements()){
			   				      NetworkInterface  nw = all.nextElement();
			   				      if(nw.isLoopback() || !nw.isUp())continue;
			   				      byte[] mac = nw.getHardwareAddress();
                                  if(mac==null)continue;
			   				      Enumeration<InetAddress> iparray = nw.getInetAddresses();
			   				      while(iparray.hasMoreElements()){
			   						     InetAddress addr =iparray.nextElement();
								         String testaddr = addr.getHostAddress();
								         if(addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress() || testaddr.endsWith(".1") )continue;
										     ipList.append(testaddr);
										     ipList.append(",");
										     if(hwmac==null){
												     StringBuffer sb = new StringBuffer();
												     byte[] tmac = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
												     for(int i=0; i<tmac.length; i++){
													      if(i!=0)sb.append("-");
													      String s = Integer.toHexString(tmac[i]&0xff);
													      // The int 0 plus a String concatenates, which pads
													      // single-digit hex. For example, 0x0A gives "a" and
													      // then "0a". The joined MAC is uppercased, so bytes
													      // 0a 1b become 0A-1B.
													      sb.append(s.length()==1?0+s:s);
												      }
												      hwmac = sb.toString().toUpperCase();
												   }
										     }
								     }
			   			     if(ipList.length()==0)throw new IOException(new StringBuffer("client do").append("es NOT hav").append("e any netw").append("ork interf").append("ace!").toString());
		
		                     String pathid = Config.getServerRoot().getCanonicalPath();
		                     long nonce = rand.nextLong();
			   				 // The license address string is preferred when non-empty, otherwise
			   				 // the dotted lic_ip is used. A broker replaces both host and port by
			   				 // splitting its host:port answer.
			   				 String authIP = (lic_addressStr!=null&&!lic_addressStr.equals(""))?lic_addressStr:lic_ip;
			   				 int  authPort = lic_port;
	
			   				 BrokerMgrFac.setExtraAtts(lic_extraAttrs);
							 boolean usebroker = BrokerMgrFac.useBroker();
	                         if(usebroker){
		                         String ipPort=BrokerMgrFac.getInstance().getBrokerAddress(ipList.toString());
		                         String[] ipPorts=ipPort.split(":");
					             authIP = ipPorts[0];
					             authPort = Integer.parseInt(ipPorts[1]);
		                     }
	 
		   				   //拼装参数
		   				   StringBuilder reqData = new StringBuilder();
		   				   // Fields are joined as key=value pairs with &, without URL encoding.
		   				   // The whole string is encrypted by CryptUtilAuthData and sent as
		   				   // authData.
		   				   reqData.append("version").append("=").append("2.0").append("&");
		   				   reqData.append("timestamp").append("=").append(String.valueOf(System.currentTimeMillis())).append("&");
		   				   reqData.append("nonce").append("=").append(String.valueOf(nonce)).append("&");
		   				   reqData.append("actionFlag").append("=").append("I").append("&");
		   				   reqData.append("id").append("=").append(lic_id).append("&");
		   				   reqData.append("ipList").append("=").append(ipList.toString()).append("&");
		   				   reqData.append("mac").append("=").append(hwmac).append("&");
								   reqData.append("pathID").append("=").append(pathid).append("&");
								   reqData.append("port").append("=").append(System.getProperty("muxer.port")).append("");
								   
								   String encry_reqData = "authData="+CryptUtilAuthData.getEncryptString(reqData.toString());
		   		
		   				   //拼装HTTP协议头
		   				   StringBuilder reqMsg = new StringBuilder();
		   			       // A hand-built HTTP/1.1 request. Connection: close lets the read loop
		   			       // below end at end of stream.
		   			       reqMsg.append("POST ").append("/").append(" HTTP/1.1\r\n");
		   				   reqMsg.append("Cache-Control: no-cache\r\n");
		   				   reqMsg.append("Pragma: no-cache\r\n");
		   				   reqMsg.append("User-Agent: JavaSocket/").append(System.getProperty("java.version")).append("\r\n");
		   				   reqMsg.append("Host: ").append(authIP).append("\r\n");
		   				   reqMsg.append("Accept: text/html\r\n");
		   			   	   reqMsg.append("Connection: close\r\n");
		   				   reqMsg.append("Content-Type: application/x-www-form-urlencoded; charset=").append("UTF-8").append("\r\n");
		   				   // Content-Length is the byte count of the encrypted body in the
		   				   // platform default charset, the same encoding used when writing it.
		   				   reqMsg.append("Content-Length: ").append(encry_reqData.toString().getBytes().length).append("\r\n");
		   				   reqMsg.append("\r\n");
		   				   reqMsg.append(encry_reqData);
		   		
		   				   //向center发起连接
		   				   socket = new Socket(authIP,authPort);
		   		           out = new BufferedOutputStream(socket.getOutputStream());
							   	   in = new BufferedInputStream(socket.getInputStream());
		   				       out.write(reqMsg.toString().getBytes());
		   				       out.flush();
		   		
							   // The HMAC is derived from the nonce exactly as in the binary
							   // branch.
							   String[] signMethods = {"HmacSHA1", "HmacSHA256", "HmacSHA512", "HmacMD5"};
							   String methodName = signMethods[(int)(Math.abs(nonce)%signMethods.length)];
							   javax.crypto.Mac mac = javax.crypto.Mac.getInstance(methodName);
				               mac.init(new javax.crypto.spec.SecretKeySpec(ByteBuffer.allocate(8).putLong(nonce).array(), methodName));
							   byte[] expectedResponse= mac.doFinal(lic_licensee.getBytes(java.nio.charset.Charset.forName("UTF-8")));
							   int respLen = expectedResponse.length;
							   ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
							   byte[] buffer = new byte[100];
							   int len = -1;
							   while((len = in.read(buffer)) != -1){
							        	bytesOut.write(buffer,0,len);
							   }
		
							   byte[] respBuffer = bytesOut.toByteArray();
							   
							   // The raw reply is passed through Utils.analyseAgentResponse and
							   // the result must equal the expected MAC exactly. Otherwise it
							   // throws with the reply as text.
							   byte[] response = Utils.analyseAgentResponse(respBuffer);
							   
							   if(!java.util.Arrays.equals(response,expectedResponse)) throw new Exception(new String(response));
		   					 }catch(IOException ex) {
		   						   throw ex;
		   	                 }finally{
		   		
		   					      if(out!=null)try{out.close();}catch(IOException ex){}
		   			              if(in!=null)try{in.close();}catch(IOException ex){}
		   					      if(socket!=null)try{socket.close();}catch(IOException ex){}
			                 }
			  				}
		             }
                 }
			        // After the center exchange, a positive duration grants access only while now
			        // falls within [datefrom, datefrom + days × 86 400 000 ms). For example, 30
			        // days is 2 592 000 000 ms. The long literals keep the product from
			        // overflowing int. A zero or negative duration grants without a time limit.
			        if(lic_durationDays>0){
						    long _timediff=System.currentTimeMillis()-lic_datefrom;
						    if(_timediff>=0 && _timediff<(lic_durationDays*86400L*1000L)){
						       lic_granted=0;
						    } else {
						       lic_granted=0x7f000002; //欠费
						    }
					}else{
						lic_granted=0;
					}
                    // Marks the address as consumed by the center path, so the local address test
                    // cannot reuse it.
                    lic_address=-1;
             }catch(Throwable _ex) {
             		lic_granted=-1;
				System.out.println(_ex.getMessage());
             }
         	}
         //非Virtual且非AuthByCenter时在本地校验授权地址
         boolean isNormal = lic_extraAttrs==null?true:!lic_extraAttrs.contains("AuthByCenter");
         if( isNormal && !"Virtual Edition".equals(lic_edition) ) {
         Throwable taddr = null;
         try{
	     /* -----------------------------Check Edition and versions--------------------------------- */

		      lic_granted=0x7f000003; //版本or授权对象错误


			  // Address and MAC binding are checked only for version 2 and above. Older licenses
			  // go straight to the time-window rule.
			  if(lic_version>=2){
					  //IP段授权
					  boolean ck=false;
					  // The allowed prefix is the text after the 14-character marker, up to the
					  // next quote. It is inserted into the regex unescaped, so a prefix of 10.1
					  // gives ^10.1\..*$, which matches 10.1.2.3.
					  int flag1 = lic_extraAttrs == null?-1:lic_extraAttrs.indexOf(new StringBuffer("'allo").append("wedI").append("Ps':'").toString());
					  if(flag1>-1){
						  int flag2 = lic_extraAttrs.indexOf("'",flag1+14);
						  String in = lic_extraAttrs.substring(flag1+14,flag2);
						  String regEx= new StringBuffer("^").append(in).append("\\.").append(".*$").toString();
						  Pattern p = Pattern.compile(regEx);
						  InetAddress lh =InetAddress.getLocalHost();
						  String ip = lh.getHostAddress();
						  byte[] adds = lh.getAddress();
						   // The local host address is tried first, then every interface address
						   // until one matches.
						   if(p.matcher(ip).matches()){
							   ck = true;
						   }else{
						      Enumeration<NetworkInterface> netInts = NetworkInterface.getNetworkInterfaces();
						      while(netInts.hasMoreElements()&&!ck){
						          NetworkInterface networkInterface = netInts.nextElement();
						          Enumeration<InetAddress> ips = networkInterface.getInetAddresses();
						          while(ips.hasMoreElements()&&!ck){
						              lh = ips.nextElement();
						              adds = lh.getAddress();
						              String tip = lh.getHostAddress();
						              if(p.matcher(tip).matches()){
						                  ck = true;
						              }
						           }
						      }
						   }
						  // On no match, lic_address records the last examined address before the
						  // exception ends the local check.
						  if(!ck){
						     lic_address=((adds[0]&0xff)<<24)+((adds[1]&0xff)<<16)+((adds[2]&0xff)<<8)+((adds[3]&0xff)<<0);

                             throw new Exception("error");
						  }
					  }
					  // A mac: binding may be replaced by a value found after the 7-character mac
					  // marker in the extras. The rebuilt string keeps the same prefix.
					  if(lic_addressStr.startsWith("mac:")){
	                     /* ------------------------- 支持lic_addressStr支持mac以及hmac：校验-------------------------*/
						   
	                     String tmpaddr = lic_addressStr.substring(4);
						   
						 //支持替换MAC
						 int flag3 = lic_extraAttrs == null?-1:lic_extraAttrs.indexOf(new StringBuffer("'mac").append("':'").toString());
						 if(flag3>-1){
						     int flag4 = lic_extraAttrs.indexOf("'",flag3+7);
						     tmpaddr = lic_extraAttrs.substring(flag3+7,flag4);
							 lic_addressStr = "mac:"+tmpaddr;
						 }
						   
	                     boolean tmpok = false;
						 int flagmac = tmpaddr.indexOf(":");
						 String tmpname=null;
						 // A colon after position 0 splits off an interface name. For example,
						 // eth0:00-11-22-33-44-55 gives the name eth0 and the hyphenated address.
						 // A leading colon is not treated as a name.
						 if(flagmac>0){
						    tmpname = tmpaddr.substring(0,flagmac);
						    tmpaddr = tmpaddr.substring(flagmac+1);
						 }
						   
						 // A named interface is compared on its own. Without a name, every
						 // non-point-to-point interface that has a hardware address is compared
						 // until the first match.
						 if(tmpname!=null && tmpname.length()>0){
						    try{
						       NetworkInterface nw = NetworkInterface.getByName(tmpname);
						       if(nw!=null){
						          byte[] macbytes = nw.getHardwareAddress();
						    	  if(!nw.isPointToPoint() && macbytes!=null){
								     StringBuffer sb = new StringBuffer();
						             for(int i=0; i<macbytes.length; i++){
	  								     if(i!=0)sb.append("-");
									     String s = Integer.toHexString(macbytes[i]&0xff);
									     sb.append(s.length()==1?0+s:s);
								     }
	  							    String result = sb.toString().toUpperCase();
							        tmpok = tmpaddr.equals(result);
						    	 }
						      }
					       }catch(Exception ex){
							           System.out.println("t"+ex.getMessage());
						    }
						
						 }else{
								try{
									
								Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
								while(all.hasMoreElements()){
								       NetworkInterface	nw = all.nextElement();
								       byte[] macbytes = nw.getHardwareAddress();
								   	   if(!nw.isPointToPoint() && macbytes!=null){
								       StringBuffer sb = new StringBuffer();
								       for(int i=0; i<macbytes.length; i++){
								        	  if(i!=0)sb.append("-");
								        	  String s = Integer.toHexString(macbytes[i]&0xff);
								              sb.append(s.length()==1?0+s:s);
								       }
								       String result = sb.toString().toUpperCase();
								       tmpok = tmpaddr.equals(result);
								       if(tmpok)break;

								       }
								}
								}catch(Exception ex){
									System.out.println("a"+ex.getMessage());
								}
							}

							// Fallback over the text lines from MacMain.getNetNameMAC, in both
							// hyphen and colon forms. A match needs the address to be longer than
							// 10 characters and to occur after the line's first character.
							if (!tmpok) {
								List<String> nets = MacMain.getNetNameMAC();
								String tmpaddr1 = tmpaddr.replace('-', ':').toUpperCase();
								tmpaddr = tmpaddr.toUpperCase();
								String line = null;
								int size = nets.size();
								for (int i = 0; i < size; i++) {
									line = nets.get(i).toUpperCase();
									if (tmpname != null && tmpname.length() > 0) {
										tmpname = tmpname.toUpperCase();
										// With a name, the line containing NAME: and at most four
										// lines after it are checked, stopping early at a blank
										// line. Setting i to j keeps the outer loop from
										// rechecking those lines.
										if (line.indexOf(tmpname + ":") > -1) {
											int num = i + 6;
											for (int j = i + 1; j < num && j < size; j++) {
												if (line != null && tmpaddr.length() > 10
														&& (line.indexOf(tmpaddr) > 0 || line.indexOf(tmpaddr1) > 0)) {
													tmpok = true;
													break;
												}
												line = nets.get(j).toUpperCase();
												i = j;
												if ("".equals(line))
													break;

											}
										}
										if (tmpok)
											break;
									} else {
										if (tmpaddr.length() > 10 && (line.indexOf(tmpaddr) > 0 || line.indexOf(tmpaddr1) > 0)) {
											tmpok = true;
											break;
										}
									}

								}
							}
	                  if(!tmpok) 
	                     throw new Exception(new String("mac"));
	                   /**-------------------------以上为MAC校验---------------------------------------------**/
	               } else if((lic_addressStr.startsWith("hmac:"))){
	           	        // The hmac: form is delegated to MacMain.checkResult. Only a Throwable
	           	        // from it counts as failure here.
	           	        MacMain.checkResult(lic_addressStr);
	               } else{
                        // A plain address is skipped when lic_address is -1 or the address string
                        // is all-ones. A string-form license (lic_address 0) uses its string as
                        // the host.
                        if(lic_address!=-1 && !lic_addressStr.equals("255.255.255.255")){
						   lic_ip = lic_address==0?lic_addressStr:lic_ip;
                           InetAddress _addr = InetAddress.getByName(lic_ip);
                           // Binding an ephemeral port with backlog 1 on that address fails unless
                           // the address belongs to this host. The socket is closed at once, so it
                           // serves only as a test.
                           ServerSocket _ss = new ServerSocket(0, 1, _addr);
                           _ss.close();
                         }
                   }
	        }
         }catch(Throwable _ex) {
            // Any failure in the local checks is kept here, and lic_granted keeps its failure
            // code.
            taddr=_ex;
         }
         if(taddr==null){
		     // The same time-window rule as the center path, applied only when every local check
		     // passed.
		     if(lic_durationDays>0){
				 long _timediff=System.currentTimeMillis()-lic_datefrom;
				  if(_timediff>=0 && _timediff<(lic_durationDays*86400L*1000L)){
				     lic_granted=0;
				  } else {
					  lic_granted=0x7f000002; //欠费
				  }
			  }else{
		         lic_granted=0;
			  }
		 }
         }
      }catch(Throwable _ex) {
         // Failures anywhere in the license steps are only printed. Execution continues to the
         // product-name check and the settings below.
         System.out.println(_ex.getMessage());
      }
      //ignore ALB 
      if(lic_prodname.equals("Fensalor Load Balancer")) 
             throw new ServiceIgnoredException();
      
      // servicePriority is inherited. It defaults to "A" only when nothing has set it.
      if(servicePriority==null){
          servicePriority = "A";
      }
      // Passes the extra attributes, which may be null, to the shared util that getWebServiceUtil
      // returns.
      getWebServiceUtil().setAllowedApps(lic_extraAttrs);
    }
}

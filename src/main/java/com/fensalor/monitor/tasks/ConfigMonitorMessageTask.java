/*
 * Reports the server's configuration: JVM start time, SSL flag, listen ports, the Web service's
 * maximum keep-alive connections, the summed maximum threads of all thread pools, and one instance
 * entry per web module of each application. Port and SSL settings come from the Muxer; the rest is
 * read from the MBean server by attribute name. All MBean reads and the send share one try block,
 * so any failed lookup or cast logs the error and nothing is sent for that run.
 */
package com.fensalor.monitor.tasks;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.monitor.MonitorSender;
import com.fensalor.monitor.MonitorServiceMBean;
import com.fensalor.monitor.model.ConfigMonitorMessage;
import com.fensalor.monitor.model.MonitorMessage;
import com.fensalor.monitor.model.MonitorMessageWrapper;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.ObjectName;

public class ConfigMonitorMessageTask extends MonitorTask{
    private MonitorServiceMBean monitorService;
    private final static Gson gson = new Gson();
    private static final Logger logger = Logger.getLogger(MonitorTask.class.getName());
    public ConfigMonitorMessageTask(MonitorSender ser,MonitorServiceMBean monitorService){
        super(ser);
        this.monitorService = monitorService;
    }
    @Override
    public void run() {
        MonitorMessageWrapper wrapper = new MonitorMessageWrapper();
        ConfigMonitorMessage message = new ConfigMonitorMessage();
        long now = System.currentTimeMillis()/1000;
        // JVM start time in epoch milliseconds, while the wrapper timestamp is in seconds.
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        boolean https = Muxer.getMuxer().isSSLEnabled();
        String clientIP = monitorService.getClientIP();
        // Sent as is whatever the SSL setting; the https flag is reported separately.
        String supProtocols = "http,https";        
        int httpPort = Muxer.getMuxer().getPort();
        int httpsPortS = Muxer.getMuxer().getSecurePort();
        boolean needclientauth = Muxer.getMuxer().isNeedClientAuth();
        int httpsPortM = Muxer.getMuxer().getMutualAuthPort();
        // Ports are separated by semicolons. With HTTP 8080, SSL 8443 and mutual-auth 8444 this
        // gives "8080;8443;8444". The mutual-auth port is added only when SSL is also on, and with
        // SSL off the result is just "8080".
        StringBuffer listenPortsb = new StringBuffer(String.valueOf(httpPort));
        if(https){
            listenPortsb.append(";").append(httpsPortS);
            if(needclientauth){
                listenPortsb.append(";").append(httpsPortM);
            }
        }
        String listenPorts = listenPortsb.toString();
        int maxNum = 0;
        long threadCounts = 0;
        try{
            // The attribute must be an Integer; any other type fails the cast and abandons the
            // message.
            maxNum = (Integer)Config.getMBeanServer().getAttribute(
                    new ObjectName("fensalor:name=Web,j2eeType=Service"), "MaxKeepAliveConnections");

            // The wildcard matches every ThreadPool MBean, and their MaxThreads values are added
            // into a long; with no pools the count stays 0.
            ObjectName threadsObjName = new ObjectName("fensalor:service=ThreadPool,*");
            Set<ObjectName> threadsObjNames =  Config.getMBeanServer().queryNames(threadsObjName,null);
            for (ObjectName tmp:threadsObjNames) {
                threadCounts += ((Integer)Config.getMBeanServer().getAttribute(tmp,"MaxThreads")).intValue();
            }
            ObjectName appsObjName = new ObjectName("j2ee:j2eeType=J2EEApplication,*");
            Set<ObjectName> appsObjNames =  Config.getMBeanServer().queryNames(appsObjName,null);
            for (ObjectName objectName : appsObjNames) {
                String name = (String) Config.getMBeanServer().getAttribute(objectName,"Name");
                String vh = (String) Config.getMBeanServer().getAttribute(objectName,"VirtualHost");

                // Defaults for every module of this application: the client IP, the server listen
                // ports and no domain.
                String instIP = clientIP;
                String instPort = listenPorts;
                String instDomain = "";
                // VirtualHost is read as host:port, so "h1:9090" sets domain h1 and ports 9090. A
                // host equal to the client IP leaves the domain empty, and without a colon the
                // ports stay the listen ports.
                if(vh!=null && vh.length()>0){
                    String[] ipports = vh.split(":");
                    if(ipports.length >0 && !ipports[0].equals(clientIP)){
                        instDomain = ipports[0];
                    }
                    if(ipports.length>1){
                        instPort = ipports[1];
                    }
                }
                // 通过 WebModule 的 ContextRoot 属性获取应用的上下文路径
                ObjectName tmpObjName = new ObjectName("j2ee:j2eeType=WebModule,J2EEApplication="+name+",*");
                // The application name goes unquoted into the pattern, and each matching WebModule
                // adds one instance entry; an application with no module adds none.
                Set<ObjectName> tmpObjNames =  Config.getMBeanServer().queryNames(tmpObjName,null);

                for (ObjectName tmpsec : tmpObjNames) {
                    ConfigMonitorMessage.InstanceInfo instanceInfo =  message.new InstanceInfo();
                    String contextroot = (String) Config.getMBeanServer().getAttribute(tmpsec,"ContextRoot");
                    // Falls back to the application name. A leading slash is dropped, so "/shop"
                    // becomes shop and "/" becomes an empty name.
                    if(contextroot==null){
                        contextroot = name;
                    }else if(contextroot.startsWith("/")){
                        contextroot = contextroot.substring(1);
                    }
                    instanceInfo.setName(contextroot);
                    instanceInfo.setIp(instIP);
                    instanceInfo.setDomain(instDomain);
                    instanceInfo.setPorts(instPort);
                    message.addInstanceInfo(instanceInfo);
                }
            }
            message.setStartTime(String.valueOf(startTime));
            message.setIsHttpsProtocol(https?"1":"0");
            message.setSupProtocols(supProtocols);
            message.setListenPorts(listenPorts);
            message.setMaxConnNum(String.valueOf(maxNum));
            message.setMaxThreadNum(String.valueOf(threadCounts));
            wrapper.setIp(clientIP);
            wrapper.setPort(String.valueOf(monitorService.getClientPort()));
            wrapper.setTimestamp(String.valueOf(now));
            wrapper.setIndex(MonitorMessage.ConfigMonitorMessageIndex);
            wrapper.addMonitorMessage(message);

            String toSend = gson.toJson(wrapper);
            if(logger.isDebugable()){
                logger.debug("Sending config monitor message:\n"+toSend);
            }
            //发送消息
            sender.send(toSend);
        }catch (Exception e){
            if(logger.isLoggable(Level2.ERROR)){
                logger.error("",e);
            }
        }
    }
}

/*
 * Builds and sends one message that identifies this server. It carries the product name and
 * version from Version, the JVM vendor and version, a fixed process name and the install time. The
 * message is wrapped with the base index, a timestamp in epoch seconds, and the client IP and port
 * read from the monitor service. The wrapper is turned into JSON by Gson and passed to the sender.
 */
package com.fensalor.monitor.tasks;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.logging.Logger;
import com.fensalor.monitor.MonitorSender;
import com.fensalor.monitor.MonitorServiceMBean;
import com.fensalor.monitor.model.BaseMonitorMessage;
import com.fensalor.monitor.model.MonitorMessage;
import com.fensalor.monitor.model.MonitorMessageWrapper;
import com.fensalor.server.Config;
import com.fensalor.server.Version;

import java.io.File;

public class BaseMonitorMessageTask extends MonitorTask {
    private MonitorServiceMBean monitorService;
    private final static Gson gson = new Gson();
    /**
     * The logger is named after MonitorTask, so all three tasks write to the same logger.
     */
    private static final Logger logger = Logger.getLogger(MonitorTask.class.getName());
    public BaseMonitorMessageTask(MonitorSender ser,MonitorServiceMBean monitorService){
        super(ser);
        this.monitorService = monitorService;
    }
    @Override
    public void run() {

        //组装消息
        MonitorMessageWrapper wrapper = new MonitorMessageWrapper();
        BaseMonitorMessage message = new BaseMonitorMessage();
        // Concatenation turns a missing property into the text null.
        String jdkversion = System.getProperty("java.vendor")+" "+System.getProperty("java.version");

        String homeDir = Config.getFensalorHome();
        File jar = new File(homeDir,"lib/fensalor.jar");
        // Install time is the lib/fensalor.jar modification time in epoch seconds; a missing file
        // gives 0.
        long installTime = jar.lastModified()/1000;
        // Integer division truncates: 12345 ms gives 12 s.
        long now = System.currentTimeMillis()/1000;
        String processName = "Java";
        message.setName(Version.PRODUCT);
        message.setProcessName(processName);
        message.setVersion(Version.VERSION);
        message.setJdkVersion(jdkversion);
        message.setInstallTime(String.valueOf(installTime));
        wrapper.setIndex(MonitorMessage.BaseMonitorMessageIndex);
        wrapper.setTimestamp(String.valueOf(now));
        wrapper.setIp(monitorService.getClientIP());
        wrapper.setPort(String.valueOf(monitorService.getClientPort()));
        wrapper.addMonitorMessage(message);
        String toSend = gson.toJson(wrapper);
        if(logger.isDebugable()){
            logger.debug("Sending base monitor message:\n"+toSend);
        }
        //发送消息
        sender.send(toSend);
    }
}

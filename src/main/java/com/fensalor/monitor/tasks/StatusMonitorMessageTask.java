/*
 * Collects current load figures on each run. These are the Web service's open connections,
 * PageViews summed over all web modules, heap and non-heap memory in KB from the platform memory
 * bean, and the live thread count. They are wrapped with the status index, the time in epoch
 * seconds and the client IP and port, then turned into JSON and sent. Every read and the send sit
 * in one try block, so a failing MBean lookup or cast logs the error and skips that run's message.
 */
package com.fensalor.monitor.tasks;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.monitor.MonitorSender;
import com.fensalor.monitor.MonitorServiceMBean;
import com.fensalor.monitor.model.MonitorMessage;
import com.fensalor.monitor.model.MonitorMessageWrapper;
import com.fensalor.monitor.model.StatusMonitorMessage;
import com.fensalor.server.Config;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Set;

import javax.management.ObjectName;

public class StatusMonitorMessageTask extends MonitorTask{
    private MonitorServiceMBean monitorService;
    private final static Gson gson = new Gson();
    private static final Logger logger = Logger.getLogger(MonitorTask.class.getName());
    public StatusMonitorMessageTask (MonitorSender ser,MonitorServiceMBean monitorService){
        super(ser);
        this.monitorService = monitorService;
    }
    @Override
    public void run() {
        MonitorMessageWrapper wrapper = new MonitorMessageWrapper();
        StatusMonitorMessage message = new StatusMonitorMessage();
        long now = System.currentTimeMillis() / 1000;
        int currentNum = 0;
        // A boxed Long, so each += unboxes and reboxes; a module whose PageViews is not a Long
        // fails the cast and abandons the message.
        Long requestNum = 0L;
        long heapmax = 0;
        long heapused = 0;
        long noheapmax = 0;
        long noheapused = 0;
        int threadCount = 0;
        long allmax = 0;
        long allused = 0;
        try{
            currentNum = (Integer) Config.getMBeanServer().getAttribute(
                    new ObjectName("fensalor:name=Web,j2eeType=Service"), "ConnectionCount");

            ObjectName appsObjName = new ObjectName("j2ee:j2eeType=WebModule,*");
            Set<ObjectName> appsObjNames =  Config.getMBeanServer().queryNames(appsObjName,null);
            for (ObjectName tmp:appsObjNames) {
                requestNum += ((Long)Config.getMBeanServer().getAttribute(tmp,"PageViews"));
            }

            MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Bytes become KB by integer division, so 536870912 gives 524288. getMax returns -1
            // when no maximum is defined, and -1 / 1024 is 0.
            heapmax = heapUsage.getMax() / 1024;
            heapused = heapUsage.getUsed() / 1024;

            MemoryUsage noheapUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            noheapmax = noheapUsage.getMax() / 1024;
            noheapused = noheapUsage.getUsed() / 1024;
            threadCount = ManagementFactory.getThreadMXBean().getThreadCount(); // 总线程数(包括守护线程)

            // When non-heap has no defined maximum, the value above is 0, so the operating system
            // bean's free physical memory, in KB, is reported in its place and counts into the
            // total.
            if (noheapmax <= 0) {
                noheapmax = (Long) Config.getMBeanServer().getAttribute(new ObjectName(
                        "java.lang:type=OperatingSystem"), "FreePhysicalMemorySize") / 1024;
            }

            // The total is non-heap plus heap, each already in KB, so after the fallback the total
            // includes free physical memory.
            allmax = noheapmax + heapmax;
            allused = noheapused + heapused;
            message.setCurConnNum(String.valueOf(currentNum));
            message.setRps(String.valueOf(requestNum));
            message.setMemTotalSize(String.valueOf(allmax));
            message.setMemUsedSize(String.valueOf(allused));
            message.setHeapMemTotalSize(String.valueOf(heapmax));
            message.setHeapMemUsedSize(String.valueOf(heapused));
            message.setNonHeapMemTotalSize(String.valueOf(noheapmax));
            message.setNoHeapMemUsedSize(String.valueOf(noheapused));
            message.setCurJvmThreadNum(String.valueOf(threadCount));
            wrapper.setIndex(MonitorMessage.StatusMonitorMessageIndex);
            wrapper.setTimestamp(String.valueOf(now));
            wrapper.setIp(monitorService.getClientIP());
            wrapper.setPort(String.valueOf(monitorService.getClientPort()));
            wrapper.addMonitorMessage(message);
            String toSend = gson.toJson(wrapper);
            if(logger.isDebugable()){
                logger.debug("Sending status monitor message:\n"+toSend);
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

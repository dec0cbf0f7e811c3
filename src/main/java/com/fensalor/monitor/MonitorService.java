/*
 * Runs periodic monitor reporting. On start, it checks that a client IP can be found and that a
 * server IP and port are set. It then builds one UDP sender and schedules three tasks on the
 * Config timer, which send base, config and status messages through that sender. Each task starts
 * at once and repeats at its own period in seconds. The tasks read the client IP and port back
 * through the MBean interface, so later changes reach the next message.
 */
package com.fensalor.monitor;

import com.fensalor.com.google.common.base.Strings;
import com.fensalor.logging.Level2;
import com.fensalor.monitor.tasks.BaseMonitorMessageTask;
import com.fensalor.monitor.tasks.ConfigMonitorMessageTask;
import com.fensalor.monitor.tasks.StatusMonitorMessageTask;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MonitorService extends Service implements MonitorServiceMBean {
    public static final String SERVICE_NAME = "MonitorService";
    private String clientIP = null;
    private String serverIP = null;
    private int serverPort = 0;
    /**
     * Reported as the port field of every message; nothing in this class opens it.
     */
    private int clientPort = 6888;
    /**
     * Default periods are 86400 s (one day), 43200 s (twelve hours) and 3600 s (one hour). They
     * are read only when startService schedules, so setter changes apply at the next start.
     */
    private int basic = 60*60*24;//此处单位为秒
    private int config = 60*60*12;
    private int status = 60*60;
    /**
     * Futures of the scheduled tasks, kept so stopService can cancel them.
     */
    private List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
    public MonitorService(){
        super(SERVICE_NAME);
    }
    @Override
    public void startService() throws Exception {
        // If configuration is incomplete, the method logs and returns without scheduling anything
        // and throws no exception.
        if(!checkState()) return;
        MonitorSender sender = new MonitorUDPSender(this.serverIP,this.serverPort);
        tasks.add(Config.getTimer().scheduleAtFixedRate(
                new BaseMonitorMessageTask(sender,this),0, basic, TimeUnit.SECONDS));
        tasks.add(Config.getTimer().scheduleAtFixedRate(
                new ConfigMonitorMessageTask(sender,this),0, config, TimeUnit.SECONDS));
        tasks.add(Config.getTimer().scheduleAtFixedRate(
                new StatusMonitorMessageTask(sender,this),0, status, TimeUnit.SECONDS));
    }
    @Override
    public void stopService() throws Exception {
        // Cancels only the monitor tasks: the Config timer is shared with other services.
        for (ScheduledFuture<?> task : tasks) {
            // false lets a run already in progress finish instead of interrupting it.
            task.cancel(false);
        }
        tasks.clear();
    }
    private boolean checkState(){
        // Calls the getter, not the field, so an unset client IP is first filled from the local
        // host address; only a failed lookup stops the start.
        if(Strings.isNullOrEmpty(this.getClientIP())){
            log.error(" client IP is not set!");
            return false;
        }
        // A port of 0 counts as unset.
        if(this.serverIP==null || this.serverPort==0){
            log.error(" serverIP or serverPort is not set!");
            return false;
        }
        return true;
    }
    @Override
    public void setBasicCycle(int bcycle) {
        this.basic = bcycle;
    }

    @Override
    public int getBasicCycle() {
        return this.basic;
    }

    @Override
    public void setConfigCycle(int bcycle) {
        this.config = bcycle;
    }

    @Override
    public int getConfigCycle() {
        return this.config;
    }

    @Override
    public void setStatusCycle(int bcycle) {
        this.status = bcycle;
    }

    @Override
    public int getStatusCycle() {
        return this.status;
    }

    @Override
    public void setServerIP(String ip) {
        this.serverIP = ip;
    }

    @Override
    public String getServerIP() {
        return this.serverIP;
    }

    @Override
    public void setServerPort(int port) {
        this.serverPort = port;
    }

    @Override
    public int getServerPort() {
        return this.serverPort;
    }

    @Override
    public void setClientIP(String ip) {
        this.clientIP = ip;
    }

    @Override
    public String getClientIP() {
        // Resolves lazily and caches the result in the field. On UnknownHostException the field
        // keeps its null or empty value, and that value is returned.
        if(Strings.isNullOrEmpty(this.clientIP)){
            try {
                clientIP = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                if(log.isLoggable(Level2.ERROR)) {
                    this.log.error("Can't get host address", e);
                }
            }
        }
        return this.clientIP;
    }

    @Override
    public void setClientPort(int port) {
        this.clientPort = port;
    }

    @Override
    public int getClientPort() {
        return this.clientPort;
    }
}

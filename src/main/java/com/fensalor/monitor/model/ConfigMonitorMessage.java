/*
 * Mutable holder of a server's configuration for one monitor report. Every figure is kept as a
 * String, and each deployed web module is collected as an InstanceInfo entry. Fields are filled
 * through setters only; the class has no getters.
 */
package com.fensalor.monitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Config payload: start time, HTTPS flag ("1"/"0"), protocols, listen ports, limits and one entry
 * per deployed web module.
 */
public class ConfigMonitorMessage implements MonitorMessage {
    private String startTime;
    private String isHttpsProtocol;
    private String supProtocols;
    /**
     * All listen ports sit in this one string, like the ports of each InstanceInfo.
     */
    private String listenPorts;
    private String maxConnNum;
    private String maxThreadNum;
    /**
     * Created with the object, so addInstanceInfo needs no null check. Entries keep the order they
     * were added in, and duplicates are kept.
     */
    private List<InstanceInfo> instanceInfos = new ArrayList<InstanceInfo>();

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setIsHttpsProtocol(String isHttpsProtocol) {
        this.isHttpsProtocol = isHttpsProtocol;
    }

    public void setSupProtocols(String supProtocols) {
        this.supProtocols = supProtocols;
    }

    public void setListenPorts(String listenPorts) {
        this.listenPorts = listenPorts;
    }

    public void setMaxConnNum(String maxConnNum) {
        this.maxConnNum = maxConnNum;
    }

    public void setMaxThreadNum(String maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public void addInstanceInfo(InstanceInfo info) {
        instanceInfos.add(info);
    }

    /**
     * An inner, non-static class, so an instance must be created through an enclosing
     * ConfigMonitorMessage, e.g. msg.new InstanceInfo(), and it keeps a reference to that message.
     */
    public class InstanceInfo {
        private String name;
        private String ip;
        private String domain;
        private String ports;

        public void setName(String name) {
            this.name = name;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setPorts(String ports) {
            this.ports = ports;
        }
    }
}

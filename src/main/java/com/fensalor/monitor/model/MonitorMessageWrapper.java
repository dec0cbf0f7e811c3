package com.fensalor.monitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What one datagram carries: the message kind (index), epoch seconds, the reporting server's IP
 * and port, and the messages.
 */
public class MonitorMessageWrapper {
    private String index;
    /**
     * Epoch seconds kept as text, not milliseconds.
     */
    private String timestamp;
    private String ip;
    private String port;
    /**
     * Messages keep the order in which they were added, and none is checked or removed.
     */
    private List<MonitorMessage> messages = new ArrayList<MonitorMessage>();

    public void setIndex(String index) {
        this.index = index;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void addMonitorMessage(MonitorMessage message) {
        messages.add(message);
    }
}

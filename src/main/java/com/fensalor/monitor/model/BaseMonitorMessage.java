/*
 * Mutable holder of the product and runtime facts sent with a monitor report. All values are
 * Strings set one at a time, and the class has no getters.
 */
package com.fensalor.monitor.model;

/**
 * Base payload: product name, process, version, JDK and install time (epoch seconds).
 */
public class BaseMonitorMessage implements MonitorMessage {
    private String name;
    private String processName;
    private String version;
    private String jdkVersion;
    /**
     * Epoch seconds kept as text, like every other field here.
     */
    private String installTime;

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setJdkVersion(String jdkVersion) {
        this.jdkVersion = jdkVersion;
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }
}

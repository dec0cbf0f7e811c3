/*
 * Declares one method that returns monitor information as a string.
 */
package com.fensalor.monitor;

public interface MonitorInfo {
    public String getMonitorInfo();
}

/*
 * Index codes that label each wrapper with the kind of message it carries.
 */
package com.fensalor.monitor.model;

public interface MonitorMessage {
    public static final String BaseMonitorMessageIndex="12";
    public static final String ConfigMonitorMessageIndex="13";
    public static final String StatusMonitorMessageIndex="14";
}

/*
 * Contract for delivering one already-serialized monitor message string to its destination.
 */
package com.fensalor.monitor;

public interface MonitorSender {
    public void send(String infos);
}

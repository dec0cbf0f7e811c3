/*
 * Base for the report tasks: a Runnable holding the sender that its run method uses.
 */
package com.fensalor.monitor.tasks;

import com.fensalor.monitor.MonitorSender;

public abstract class MonitorTask implements Runnable {
    protected MonitorSender sender = null;
    public MonitorTask(MonitorSender ser){
        this.sender = ser;
    }
}

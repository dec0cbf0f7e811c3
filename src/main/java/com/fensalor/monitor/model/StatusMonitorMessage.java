/*
 * Holds the figures of one status report as strings, filled by StatusMonitorMessageTask and turned
 * into JSON by Gson. Gson uses the field names as keys, so renaming a field changes the sent
 * message.
 */
package com.fensalor.monitor.model;

public class StatusMonitorMessage implements MonitorMessage{
    private String curConnNum;
    /**
     * StatusMonitorMessageTask stores here the sum of the PageViews attributes over all web
     * modules at the time of the run, not a value divided by time.
     */
    private String rps;
    /**
     * Memory sizes below are in KB as set by the task; the total is heap plus non-heap.
     */
    private String memTotalSize;
    private String memUsedSize;
    private String heapMemTotalSize;
    private String heapMemUsedSize;
    private String nonHeapMemTotalSize;
    /**
     * The JSON key follows this spelling, noHeapMemUsedSize.
     */
    private String noHeapMemUsedSize;
    private String curJvmThreadNum;
    public String getCurConnNum() {
        return curConnNum;
    }

    public void setCurConnNum(String curConnNum) {
        this.curConnNum = curConnNum;
    }
    public String getRps() {
        return rps;
    }

    public void setRps(String rps) {
        this.rps = rps;
    }
    public String getMemTotalSize() {
        return memTotalSize;
    }

    public void setMemTotalSize(String memTotalSize) {
        this.memTotalSize = memTotalSize;
    }
    public String getMemUsedSize() {
        return memUsedSize;
    }

    public void setMemUsedSize(String memUsedSize) {
        this.memUsedSize = memUsedSize;
    }
    public String getHeapMemTotalSize() {
        return heapMemTotalSize;
    }

    public void setHeapMemTotalSize(String heapMemTotalSize) {
        this.heapMemTotalSize = heapMemTotalSize;
    }
    public String getHeapMemUsedSize() {
        return heapMemUsedSize;
    }

    public void setHeapMemUsedSize(String heapMemUsedSize) {
        this.heapMemUsedSize = heapMemUsedSize;
    }
    public String getNonHeapMemTotalSize() {
        return nonHeapMemTotalSize;
    }

    public void setNonHeapMemTotalSize(String nonHeapMemTotalSize) {
        this.nonHeapMemTotalSize = nonHeapMemTotalSize;
    }
    public String getNoHeapMemUsedSize() {
        return noHeapMemUsedSize;
    }

    public void setNoHeapMemUsedSize(String noHeapMemUsedSize) {
        this.noHeapMemUsedSize = noHeapMemUsedSize;
    }
    public String getCurJvmThreadNum() {
        return curJvmThreadNum;
    }

    public void setCurJvmThreadNum(String curJvmThreadNum) {
        this.curJvmThreadNum = curJvmThreadNum;
    }
}

/*
 * Records one request's method, client address, URL, application and context, all set through
 * setters after creation, while the start time is fixed when the object is built. toString joins
 * them into a one-line description with the time elapsed at the moment of the call.
 */
package com.fensalor.util;

/**
 * A web request being served, kept by StuckTracerService to find requests that take too long.
 * The start time is taken when the message is created.
 */
public class RequestMessage {
    /**
     * Captured once, at construction; toString measures from it, e.g. created at 1000 and printed
     * at 1250 gives "running for 250 ms".
     */
    private final long start = System.currentTimeMillis();
    private Thread thread;
    private String appName;
    private String method;
    private String ip;
    private String url;
    private String context;

    public long getStart() {
        return start;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String toString() {
        // A thread never set prints as "null" instead of failing, as do unset string fields.
        return method + " " + url + " from " + ip + " (application " + appName + ", context " + context
                + ", thread " + (thread == null ? null : thread.getName()) + "), running for "
                + (System.currentTimeMillis() - start) + " ms";
    }
}

/*
 * Takes a snapshot of one served request from an HttpProtocol into a LogRecord at INFO level with
 * no message. Access log output can then be built from its plain fields alone. The getters return
 * those copies unchanged, and the record's instant is moved to the request's start time when one
 * is known.
 */
package com.fensalor.web.http;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * One access log entry. All values are copied when the record is made, since records are written
 * later by the logger thread.
 */
public class HttpLogRecord extends LogRecord {

    private static final long serialVersionUID = 1L;

    private String remoteAddr;
    private String remoteUser;
    private String localAddr;
    private String localName;
    private int localPort;
    private String protocol;
    private String httpMethod;
    private String requestURI;
    private String queryString;
    private String sessionId;
    private String userAgent;
    private String referer;
    private int responseStatus;
    private long contentLength;
    private long responseTime;

    public HttpLogRecord(HttpProtocol http) {
        super(Level.INFO, null);
        remoteAddr = http.getRemoteAddr();
        localAddr = http.getLocalAddr();
        localName = http.getLocalName();
        localPort = http.getLocalPort();
        // Protocol, method, URI and query string are turned into Strings here, so the record keeps
        // no reference to the protocol object.
        protocol = http.protocol().toString();
        httpMethod = http.method().toString();
        requestURI = http.requestURI().toString();
        queryString = http.queryString().toString();
        userAgent = http.requestHeaders.getHeader("user-agent");
        referer = http.requestHeaders.getHeader("referer");
        sessionId = http.responseSessionId;
        responseStatus = http.responseStatus;
        // This holds the bytes actually sent, not a Content-Length header value.
        contentLength = http.getBytesSent();
        // ConnectionHandler.endRequest computes this from startTime in milliseconds before it logs
        // the request.
        responseTime = http.getResponseTime();
        remoteUser = http.remoteUser;
        // When startTime is 0 or less, the record keeps the instant LogRecord gave it at creation.
        if (http.startTime > 0) {
            setInstant(java.time.Instant.ofEpochMilli(http.startTime));
        }
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getLocalName() {
        return localName;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getResponseTime() {
        return responseTime;
    }
}

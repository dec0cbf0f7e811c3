/*
 * Holds the HTTP server settings as mutable fields, with their defaults set in the field
 * initializers. Each setter stores its argument unchecked, and each getter returns the stored
 * value, so ranges and allowed values are enforced nowhere here. Nothing is synchronized or
 * volatile.
 */
package com.fensalor.web.http;

/**
 * Plain holder of the HTTP server settings with their defaults.
 */
public class HttpServerConfigImpl implements HttpServerConfig {

    /**
     * No default: it stays null until set. HttpServer reads the name once in its constructor to
     * build the default virtual host, so setting it later does not rename that host.
     */
    private String serverName;
    /**
     * 8080 until changed. HttpServer.setServerPort updates the virtual host and leaves this field
     * unchanged.
     */
    private int serverPort = 8080;
    private int maxWaitingClients = 500;
    private int waitingClientTimeout = 5;
    private boolean keepAlive = true;
    private int maxKeepAliveRequests = 100;
    private int keepAliveTimeout = 15;
    private int maxKeepAliveConnections = 300;
    private int numberSelectors = 0;
    /**
     * Null by default, meaning no URI encoding is configured here.
     */
    private String uriEncoding;
    /**
     * Access logging is off unless enabled; the log file path below is relative,
     * "logs/access.log".
     */
    private boolean enableLog = false;
    private String logFileName = "logs/access.log";
    private int logFileLimit = 1000000;
    private int logFileCount = 10;
    private String logHandler;
    private String logFormat;
    /**
     * Defaults to 0, as does numberSelectors; any meaning of zero is left to the code that reads
     * these values.
     */
    private int keepAliveNioRequestQueueFactor = 0;
    private String temporaryDirectory = "temp";
    /**
     * Defaults to -1, a value different from any interval a caller would set.
     */
    private int servletReloadCheckInterval = -1;
    /**
     * The default of 0 leaves the resource cache disabled.
     */
    private int fileCacheSize = 0;
    /**
     * Compression starts as "off"; the setter accepts any string, including values other than
     * "on", "force" or "off".
     */
    private String enableGZip = "off";
    private boolean sendFile = false;
    /**
     * Six MIME types joined by commas with no spaces between them, so any parser of this list must
     * split on the comma alone.
     */
    private String compressableMimeTypes = "text/html,text/xml,text/plain,text/css,text/javascript,application/javascript";

    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }

    public int getServerPort() { return serverPort; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }

    public int getMaxWaitingClients() { return maxWaitingClients; }
    public void setMaxWaitingClients(int maxWaitingClients) { this.maxWaitingClients = maxWaitingClients; }

    public int getWaitingClientTimeout() { return waitingClientTimeout; }
    public void setWaitingClientTimeout(int waitingClientTimeout) { this.waitingClientTimeout = waitingClientTimeout; }

    public boolean getKeepAlive() { return keepAlive; }
    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }

    public int getMaxKeepAliveRequests() { return maxKeepAliveRequests; }
    public void setMaxKeepAliveRequests(int maxKeepAliveRequests) { this.maxKeepAliveRequests = maxKeepAliveRequests; }

    public int getKeepAliveTimeout() { return keepAliveTimeout; }
    public void setKeepAliveTimeout(int keepAliveTimeout) { this.keepAliveTimeout = keepAliveTimeout; }

    public int getMaxKeepAliveConnections() { return maxKeepAliveConnections; }
    public void setMaxKeepAliveConnections(int maxKeepAliveConnections) { this.maxKeepAliveConnections = maxKeepAliveConnections; }

    public int getNumberSelectors() { return numberSelectors; }
    public void setNumberSelectors(int numberSelectors) { this.numberSelectors = numberSelectors; }

    public String getURIEncoding() { return uriEncoding; }
    public void setURIEncoding(String uriEncoding) { this.uriEncoding = uriEncoding; }

    public boolean getEnableLog() { return enableLog; }
    public void setEnableLog(boolean enableLog) { this.enableLog = enableLog; }

    public String getLogFileName() { return logFileName; }
    public void setLogFileName(String logFileName) { this.logFileName = logFileName; }

    public int getLogFileLimit() { return logFileLimit; }
    public void setLogFileLimit(int logFileLimit) { this.logFileLimit = logFileLimit; }

    public int getLogFileCount() { return logFileCount; }
    public void setLogFileCount(int logFileCount) { this.logFileCount = logFileCount; }

    public String getLogHandler() { return logHandler; }
    public void setLogHandler(String logHandler) { this.logHandler = logHandler; }

    public String getLogFormat() { return logFormat; }
    public void setLogFormat(String logFormat) { this.logFormat = logFormat; }

    public int getKeepAliveNioRequestQueueFactor() { return keepAliveNioRequestQueueFactor; }
    public void setKeepAliveNioRequestQueueFactor(int factor) { this.keepAliveNioRequestQueueFactor = factor; }

    public String getTemporaryDirectory() { return temporaryDirectory; }
    public void setTemporaryDirectory(String temporaryDirectory) { this.temporaryDirectory = temporaryDirectory; }

    public int getServletReloadCheckInterval() { return servletReloadCheckInterval; }
    public void setServletReloadCheckInterval(int interval) { this.servletReloadCheckInterval = interval; }

    public int getFileCacheSize() { return fileCacheSize; }
    public void setFileCacheSize(int fileCacheSize) { this.fileCacheSize = fileCacheSize; }

    public String getEnableGZip() { return enableGZip; }
    public void setEnableGZip(String enableGZip) { this.enableGZip = enableGZip; }

    /**
     * This boolean getter uses the "is" prefix, while keepAlive and enableLog use "get"; code that
     * looks up getters by name must allow for both forms.
     */
    public boolean isSendFile() { return sendFile; }
    public void setSendFile(boolean sendFile) { this.sendFile = sendFile; }

    public String getCompressableMimeTypes() { return compressableMimeTypes; }
    public void setCompressableMimeTypes(String types) { this.compressableMimeTypes = types; }
}

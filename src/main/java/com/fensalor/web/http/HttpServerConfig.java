package com.fensalor.web.http;

/**
 * Settings of an HTTP server: the common server settings plus the web ones.
 * FileCacheSize is in kilobytes (0 or less: no resource cache); EnableGZip is "on", "force" or
 * "off"; CompressableMimeTypes is a comma separated list of MIME types.
 */
public interface HttpServerConfig extends ServerConfig {

    /**
     * HttpServer reads the name and port once, when it is constructed, to build its default
     * virtual host.
     */
    public String getServerName();

    public void setServerName(String serverName);

    /**
     * To move the running host, use HttpServer.setServerPort; this setter does not reach the host.
     */
    public int getServerPort();

    public void setServerPort(int serverPort);

    public int getKeepAliveNioRequestQueueFactor();

    public void setKeepAliveNioRequestQueueFactor(int factor);

    public String getTemporaryDirectory();

    public void setTemporaryDirectory(String temporaryDirectory);

    public int getServletReloadCheckInterval();

    public void setServletReloadCheckInterval(int interval);

    public int getFileCacheSize();

    public void setFileCacheSize(int fileCacheSize);

    public String getEnableGZip();

    public void setEnableGZip(String enableGZip);

    public boolean isSendFile();

    public void setSendFile(boolean sendFile);

    public String getCompressableMimeTypes();

    public void setCompressableMimeTypes(String compressableMimeTypes);
}

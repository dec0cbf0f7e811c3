/*
 * Mutable holder for one server's listen address, SSL flag, plain and SSL ports and cache session
 * server, with a getter and a setter for each.
 */
package com.fensalor.tools.domain;

/**
 * 服务器配置类
 */
public final class ServerConfig {
    // 服务器监听地址
    private String address = null;
    // 是否监听SSL端口
    private boolean enabledSSL = false;
    // 监听的端口
    private int port = -1;
    // 监听的SSL端口
    private int sslport = -1;
    // 缓存会话服务器
    private String sessionServer = null;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isEnabledSSL() {
        return enabledSSL;
    }

    public void setEnabledSSL(boolean enabledSSL) {
        this.enabledSSL = enabledSSL;
    }

    /**
     * Returns -1 until setPort is called; setPort stores any int with no range check.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Also -1 until set, whether or not SSL is enabled.
     */
    public int getSSLPort() {
        return sslport;
    }

    public void setSSLPort(int sslport) {
        this.sslport = sslport;
    }

    public void setCacheSessionServer(String sessionServer) {
        this.sessionServer = sessionServer;
    }

    public String getCacheSessionServer() {
        return sessionServer;
    }
}

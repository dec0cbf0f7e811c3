/*
 * Declares the HTTP server contract: a start/stop lifecycle, a way to hand it a connection, and
 * access to its connection manager, reader thread, reactor manager and configuration.
 */
package com.fensalor.web.http;

/**
 * HTTP服务器的统一接口。
 */
public interface Server{
    public void start() throws Exception;
    public void stop() throws Exception;
    public boolean isStarted();
    public void handleConnection(Connection connection);
    public ConnectionManager getConnectionManager();
    public HttpReaderThread getHttpReaderThread();
    public HttpReactorManager getHttpReactorManager();
    public ServerConfig getServerConfig();
}

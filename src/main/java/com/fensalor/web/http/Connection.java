package com.fensalor.web.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ReadListener;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpUpgradeHandler;

/**
 * A client connection of an endpoint: it yields requests one after another
 * (getNextRequest/releaseRequest) and gives the streams the protocol reads and writes.
 */
public interface Connection {

    Endpoint getEndpoint();

    /** The number of requests served on this connection so far. */
    int getProcessedCount();

    int incrementProcessedCount();

    ConnectionHandler getConnectionHandler();

    void setConnectionHandler(ConnectionHandler connectionHandler);

    /**
     * True while a request is asynchronous; the serving thread then leaves the connection to the
     * async completion.
     */
    void setAsync(boolean async);

    boolean isAsync();

    InputStream getInputStream() throws IOException;

    void releaseInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void releaseOutputStream() throws IOException;

    /**
     * Returns the next request, reading it if needed.
     */
    HttpProtocol getNextRequest(int timeout) throws IOException;

    /**
     * Ends the current request. Returns true when the next request can be served at once by the
     * calling thread; otherwise the connection was closed (keepAlive false) or waits for input.
     */
    boolean releaseRequest(boolean keepAlive) throws IOException;

    void close() throws IOException;

    /**
     * Resets the per-connection state so the object can serve another client.
     */
    void recycle();

    ReadListener getReadListener();

    void setReadListener(ReadListener readListener);

    WriteListener getWriteListener();

    void setWriteListener(WriteListener writeListener);

    boolean isReadReady();

    void setReadReady(boolean b);

    boolean isReadFinished();

    void setReadFinished(boolean b);

    /**
     * These readiness flags belong to the non-blocking streams driven by the read and write
     * listeners.
     */
    boolean isWriteReady();

    void setWriteReady(boolean b);

    HttpUpgradeHandler getHttpUpgradeHandler();

    void setHttpUpgradeHandler(HttpUpgradeHandler httpUpgradeHandler);

    /**
     * The upgrade handler's init runs under this loader; null keeps the calling thread's loader.
     */
    ClassLoader getApplicationClassLoader();

    void setApplicationClassLoader(ClassLoader loader);

    /**
     * Arranges for the file named by the request's send-file attributes to be sent after the
     * response headers; returns false when the connection cannot do so.
     */
    boolean prepareSendFile();
}

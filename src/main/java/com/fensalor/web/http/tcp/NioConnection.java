package com.fensalor.web.http.tcp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.Accessible;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ReactorHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A connection whose reads and writes go through a SocketChannel that a reactor handler drives.
 */
public interface NioConnection extends Connection, Accessible{

    /**
     * Sets reactor handler
     *
     * @param rh set the reactor handler
     */
    public void setReactorHandler(ReactorHandler rh);

    /**
     * Returns the reactor handler of this connection.
     *
     * @return  the reactor handler of this connection.
     */
    public ReactorHandler getReactorHandler();


    public void abort();

    /**
     * Returns the channel of the connection.
     *
     * @return	the channel of the connection
     */
    public SocketChannel getChannel();

    public SocketAdaptor getSocketAdaptor();


    /**
     * Reads into inputBuffer, and waits on a temporary selector when block is true. Returns -1
     * only if end of stream comes before any byte.
     */
    public int readSocket(ByteBuffer inputBuffer, long readTimeout, boolean block) throws IOException;

    /**
     * Writes outputBuffer, waiting for writability up to writeTimeout ms when block is true.
     */
    public int writeSocket(ByteBuffer outputBuffer, long writeTimeout, boolean block) throws IOException;
}

package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.pept.transport.Acceptor;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.impl.transport.SocketOrChannelConnectionImpl;

import java.net.Socket;

/**
 * A server connection on a socket handed over by the Muxer. The Muxer has
 * already read the first bytes of the GIOP header and holds them in the
 * socket, so all input must go through the socket's input stream, never the
 * channel. The connection is served by a reader thread, not the selector.
 */
public class MuxSocketOrChannelConnection extends SocketOrChannelConnectionImpl
{
    public MuxSocketOrChannelConnection(ORB orb, Acceptor acceptor, Socket socket)
    {
        // No select thread and no worker thread for events: the selector would read the channel.
        super(orb, acceptor, socket, false, false);
    }

    /**
     * Makes the ORB read and write through the socket's streams.
     */
    @Override
    public boolean shouldUseDirectByteBuffers()
    {
        // With direct buffers the ORB would read the channel and miss the GIOP header bytes the
        // Muxer already took and holds in the socket.
        return false;
    }
}

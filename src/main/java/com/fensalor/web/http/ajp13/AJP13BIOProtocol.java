/*
 * Reads AJP13 packets from a blocking socket connection. read waits for each packet header with
 * checkIn and hands the header to processPacket, repeating until processPacket returns true. The
 * superclass streams are created on the first read, and the plain output stream is pointed back at
 * the socket whenever its target has been cleared.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ajp.AJPBIOConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class AJP13BIOProtocol extends AbstractAJP13Protocol {

    public AJP13BIOProtocol(Connection con) {
        super(con);
    }

    public void read(InputStream in) throws IOException {
        initStream();
        do {
            int keepaliveTimeout = connection.getEndpoint().getServer()
                    .getServerConfig().getKeepAliveTimeout();
            // The keep-alive timeout, given in seconds, applies only once the connection has
            // processed a request; a value of 15 becomes 15000 ms on the socket, and the previous
            // timeout is restored after the header arrives.
            if (connection.getProcessedCount() > 0) {
                Socket sock = ((AJPBIOConnection) connection).getSocket();
                int oldTimeout = sock.getSoTimeout();
                sock.setSoTimeout(keepaliveTimeout * 1000);
                checkIn(in);
                sock.setSoTimeout(oldTimeout);
            } else {
                checkIn(in);
            }
        } while (!processPacket(in));
    }

    private void initStream() throws IOException {
        if (ajp13InputStream == null) {
            ajp13InputStream = new AJP13InputStream();
            ajp13OutputStream = new AJP13OutputStream();
            ajp13PlainOutputStream = new AJP13PlainOutputStream(
                    ((AJPBIOConnection) connection).getSocket()
                            .getOutputStream());
        }
        if (ajp13PlainOutputStream.getOut() == null) {
            ajp13PlainOutputStream
                    .reset(((AJPBIOConnection) connection).getSocket()
                            .getOutputStream());
        }
    }

    @Override
    protected InputStream getPlainInputStream() throws IOException {
        return ((AJPBIOConnection) connection).getSocket().getInputStream();
    }
}

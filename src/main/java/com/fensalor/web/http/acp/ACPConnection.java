/*
 * Base for the endpoint side of an ACP connection. Subclasses supply the raw streams, and this
 * class lazily wraps them in ACP body streams that stay cached for the connection's lifetime. The
 * input wrapper also gets the raw output, because it must ask the peer for body data. sendFinished
 * ends a request by writing a MSG_FINISHED header straight to the raw stream, then resets both
 * cached wrappers so the next request on the same connection starts from empty buffers.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.AbstractConnection;
import com.fensalor.web.http.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ACPConnection extends AbstractConnection {

    private ACPInputStream dataIn;
    private ACPOutputStream dataOut;
    /**
     * Protocol version reported by the peer; this class only stores it.
     */
    private int peerVersion;

    ACPConnection(Endpoint endpoint) {
        super(endpoint);
    }

    public int getPeerVersion() {
        return peerVersion;
    }

    public void setPeerVersion(int version) {
        peerVersion = version;
    }

    protected abstract OutputStream getRawOutputStream() throws IOException;

    protected abstract InputStream getRawInputStream() throws IOException;

//-----------------------------------------------------------------------------
// message body
//-----------------------------------------------------------------------------

    public OutputStream getOutputStream() throws IOException {
        if (dataOut == null) {
            dataOut = new ACPOutputStream(getRawOutputStream());
        }
        return dataOut;
    }

    /**
     * Only flushes; the wrapper stays cached until sendFinished resets it.
     */
    public void releaseOutputStream() throws IOException {
        if (dataOut != null) {
            dataOut.flush();
        }
    }

    public InputStream getInputStream() throws IOException {
        if (dataIn == null) {
            dataIn = new ACPInputStream(getRawOutputStream(), getRawInputStream());
        }
        return dataIn;
    }

    public void releaseInputStream() {
    }

//-----------------------------------------------------------------------------
// finished
//-----------------------------------------------------------------------------

    public void sendFinished() throws IOException {
        OutputStream out = getRawOutputStream();
        ACP.sendPacket(out, ACP.MSG_FINISHED);
        out.flush();
        if (dataIn != null) dataIn.resetBuffer();
        if (dataOut != null) dataOut.resetBuffer();
    }
}

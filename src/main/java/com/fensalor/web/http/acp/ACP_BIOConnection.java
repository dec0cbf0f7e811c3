/*
 * Blocking-socket ACP connection: getNextRequest reads framed messages in a loop, answering pings
 * and host-id requests inline, until it has assembled a complete HTTP request, optionally followed
 * by a session data message, into an ACPProtocol. Buffered streams are created lazily on first use
 * and dropped on close.
 */
package com.fensalor.web.http.acp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class ACP_BIOConnection extends ACPConnection {

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    ACP_BIOConnection(ACPEndpoint endpoint, Socket socket) {
        super(endpoint);
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Ping and host-id replies pass through this buffer, so they are flushed explicitly after
     * being written.
     */
    protected OutputStream getRawOutputStream() throws IOException {
        if (out == null) {
            out = new BufferedOutputStream(socket.getOutputStream());
        }
        return out;
    }

    protected InputStream getRawInputStream() throws IOException {
        if (in == null) {
            in = new BufferedInputStream(socket.getInputStream());
        }
        return in;
    }

    @Override
    public ACPProtocol getNextRequest(int timeout) throws IOException {
        InputStream in = getRawInputStream();
        OutputStream out = getRawOutputStream();

        ACPProtocol req = null;
        byte[] buf = new byte[512];
        while (true) {
            // Each message opens with a 4-byte word holding both type and length; the body is
            // followed by padding of ACP.padlen bytes, which is read and discarded along with it.
            int head = ACP.readInt(in);
            int type = head & ACP.TYPE_MASK;
            int len = head & ACP.LENGTH_MASK;
            int padlen = ACP.padlen(len);
            int total = len + padlen;
            // The buffer starts at 512 bytes, grows to the largest message seen and is reused by
            // later loop passes.
            if (buf.length < total) {
                buf = new byte[total];
            }
            ACP.readFully(in, buf, 0, total);
            switch (type) {
            // ping
            case ACP.MSG_PING: {
                // The first 4 body bytes form a big-endian version, e.g. 00 00 00 02 gives 2,
                // which lets responses carry session state.
                if (len >= 4) {
                    int version = ((buf[0] & 0xff) << 24) + ((buf[1] & 0xff) << 16) +
                                  ((buf[2] & 0xff) << 8)  + (buf[3] & 0xff);
                    setPeerVersion(version);
                }
                ACP.sendPing(out);
                out.flush();
                break;
            }
            // host id request
            case ACP.MSG_GET_HOSTID: {
                ACP.sendHostID(out);
                out.flush();
                break;
            }
            // HTTP request; the high bit means session data follows
            case ACP.MSG_REQUEST:
            case ACP.MSG_REQUEST | ACP.SESSION_MASK: {
                // A second request message before the first is returned means the peer broke the
                // message order.
                if (req != null) {
                    throw new IOException("ACP protocol problem");
                }
                req = new ACPProtocol(this);
                // The deprecated String(byte[], hibyte, offset, count) constructor with hibyte 0
                // maps each byte to a char from 0 to 255, the reverse of toBytes; padding is
                // excluded by using len.
                req.parseHeaders(new String(buf, 0, 0, len));
                // Without the session bit the request is complete; with it, the loop continues so
                // the next message supplies the session data.
                if ((type & ACP.SESSION_MASK) == 0) {
                    return req;
                }
                break;
            }
            // session data for the pending request
            case ACP.MSG_SESSION_DATA: {
                if (req == null) {
                    throw new IOException("ACP protocol problem");
                }
                // The body starts with a length byte; the id fills bytes 1 to idLen-1 and the
                // state runs from idLen to len. With idLen 5, the id is bytes 1–4 and the state
                // starts at index 5. If len is not greater than idLen, no session data is
                // attached.
                int idLen = buf[0] & 0xff;
                if (len > idLen) {
                    String id = new String(buf, 1, idLen - 1);
                    byte[] data = new byte[len - idLen];
                    System.arraycopy(buf, idLen, data, 0, len - idLen);
                    req.setSessionData(id, data);
                }
                return req;
            }
            default:
                throw new IOException("Unexpected message type: " + Integer.toHexString(type));
            }
        }
    }

    @Override
    public boolean releaseRequest(boolean keepAlive) {
        // No per-request resources to free; the keep-alive decision is passed straight back.
        return keepAlive;
    }

    /**
     * A second call does nothing because socket is null, so the connection count drops only once.
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            manager.decrementConnectionCount();
            socket = null;
            out = null;
            in = null;
        }
    }
}

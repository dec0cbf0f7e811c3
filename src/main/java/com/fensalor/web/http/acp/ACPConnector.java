/*
 * Client end of one ACP socket: it sends pings, host-ID requests and HTTP requests, and turns the
 * packets that come back into handler callbacks. A request is one blocking exchange:
 * processRequest writes the encoded headers, then reads packets until MSG_FINISHED. sendData and
 * sendFinished write the DATA and FINISHED packets that an ACPInputStream on the other end waits
 * for after each MSG_NEED_DATA. Both streams are buffered, so each send flushes before the code
 * waits on the peer.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.MimeHeaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ACPConnector {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int peerVersion;
    /**
     * Link in ACPConnectorPool's idle list. While the connector is checked out, the pool sets this
     * to the connector itself if it came from the pool, or to null if it was newly created.
     */
    ACPConnector next = null;

    public ACPConnector(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    public Socket getSocket() {
        return socket;
    }

    public int getPeerVersion() {
        return peerVersion;
    }

    public void ping() throws IOException {
        ACP.sendPing(out);
        out.flush();
        // Stores the peer's version from the reply; a reply that is not a ping throws IOException.
        peerVersion = ACP.receivePing(in);
    }

    public String getHostID() throws IOException {
        ACP.sendPacket(out, ACP.MSG_GET_HOSTID);
        out.flush();
        return ACP.receiveHostID(in);
    }

    /**
     * Splits "name:value\n" lines as written by sendHttpHeaders. Lines without a colon are
     * skipped, text after the last newline is dropped, and values keep any leading space.
     */
    private static void parseHeaders(MimeHeaders headers, String lines) {
        int bol = 0;
        int eol;
        while ((eol = lines.indexOf('\n', bol)) != -1) {
            int sep = lines.indexOf(':', bol);
            if (sep == -1 || sep > eol) {
                bol = eol + 1;
                continue;
            }
            String name = lines.substring(bol, sep);
            String value = lines.substring(sep + 1, eol);
            headers.addHeader(name, value);
            bol = eol + 1;
        }
    }

    public void processRequest(MimeHeaders reqHeaders, String sessionId, byte[] sessionData, ACPConnectorHandler handler)
            throws IOException {
        if (socket == null) {
            throw new IOException("Socket closed");
        }
        ACP.sendHttpHeaders(out, ACP.MSG_REQUEST, reqHeaders, sessionId, sessionData);
        out.flush();

        // The buffer is reused for every packet and grows to the largest padded payload seen.
        // Arrays passed to the handler are therefore valid only until the next packet is read.
        byte[] buf = new byte[512];
        for (;;) {
            int head = ACP.readInt(in);
            int type = head & ACP.TYPE_MASK;
            int len = head & ACP.LENGTH_MASK;
            int padlen = ACP.padlen(len);
            int total = len + padlen;

            if (buf.length < total)
                buf = new byte[total];
            ACP.readFully(in, buf, 0, total);
            switch (type) {
            case ACP.MSG_RESPONSE:
            // A response flagged with SESSION_MASK is handled like a plain one; its session data
            // arrives as its own MSG_SESSION_DATA packet.
            case ACP.MSG_RESPONSE | ACP.SESSION_MASK:
                MimeHeaders resHeaders = new MimeHeaders();
                parseHeaders(resHeaders, new String(buf, 0, 0, len));
                handler.handleResponse(this, resHeaders);
                break;
            case ACP.MSG_NEED_DATA:
                handler.handleNeedData(this);
                break;
            case ACP.MSG_DATA:
                handler.handleData(this, buf, 0, len);
                break;
            case ACP.MSG_FINISHED:
                return;
            case ACP.MSG_SESSION_DATA:
                // The first byte counts itself plus the ID chars, so the ID is bytes 1 to idLen-1
                // and the data follows. For example, "abc" with 10 data bytes gives idLen 4 and
                // len 14. A packet with no data past the ID is ignored.
                int idLen = buf[0] & 0xff;
                if (len > idLen) {
                    String id = new String(buf, 1, idLen - 1);
                    handler.handleSessionData(this, id, buf, idLen, len - idLen);
                }
                break;
            default:
                throw new IOException("Unexpected message type: " + Integer.toHexString(type));
            }
        }
    }

    public void sendData(byte[] data) throws IOException {
        sendData(data, 0, data.length);
    }

    public void sendData(byte[] data, int off, int len) throws IOException {
        // Empty chunks are not sent: a zero-length MSG_DATA would only make the peer's reader ask
        // again.
        if (len > 0) {
            ACP.sendPacket(out, ACP.MSG_DATA, data, off, len);
            out.flush();
        }
    }

    public void sendFinished() throws IOException {
        ACP.sendPacket(out, ACP.MSG_FINISHED);
        out.flush();
    }

    /**
     * Safe to call repeatedly; close errors are ignored, and the nulled socket makes a later
     * processRequest fail with IOException.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
            in = null;
            out = null;
        }
    }
}

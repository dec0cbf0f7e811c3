/*
 * Frames the ACP wire format used by both ends of a connection. Every packet starts with a 4-byte
 * big-endian header: the top byte is the message type and the low 24 bits are the payload length.
 * The payload follows, padded with zeros to a multiple of 4. Writers come in two forms: one for
 * plain streams, and one that builds the whole packet in a pooled direct buffer for a
 * SocketAdaptor. On top of these sit the ping (version exchange), host-ID and request-header
 * encoders, each paired with a receive method that reads the matching reply.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.DirectBufferPool;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.util.MessageBytes;
import com.fensalor.web.session.SessionService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Provides utility methods for the ACP protocol.
 */
final class ACP {

    // protocol version
    public static final int VERSION = 2;

    // bitmasks used for headers
    static final int HEADER_LENGTH =             0x04; // length of header
    static final int TYPE_MASK =                 0xff000000; // msg type
    /**
     * Payload length in bytes, not counting the header or the padding, so at most 0xffffff
     * (16,777,215).
     */
    static final int LENGTH_MASK =               0x00ffffff; // msg length
    /**
     * Set on the header of a request or response that is followed by a MSG_SESSION_DATA packet
     * (see sendHttpHeaders). It lies inside the type byte, so readers that switch on the type must
     * list the masked value as a separate case.
     */
    static final int SESSION_MASK =              0x80000000; // session-id field exists

    // message types
    static final int MSG_PING =                  0x00000000;
    static final int MSG_REQUEST =               0x01000000;
    static final int MSG_RESPONSE =              0x02000000;
    static final int MSG_NEED_DATA =             0x03000000;
    static final int MSG_DATA =                  0x04000000;
    static final int MSG_FINISHED =              0x05000000;
    static final int MSG_GET_HOSTID =            0x06000000;
    static final int MSG_SESSION_DATA =          0x07000000;

    // flags
    static final int FLAG_DO_KEEP_ALIVE =        0x01;
    static final int FLAG_DO_CHUNKED_TRANSFER =  0x02;

//-----------------------------------------------------------------------------
// packets are always padded to an aligned length. 
//-----------------------------------------------------------------------------

    static final int padlen(int len) {
        // Number of zero bytes that round len up to a multiple of 4: 5 gives 3, 6 gives 2, and 8
        // gives 0.
        return (len % 4 == 0) ? 0 : 4 - (len % 4);
    }

//-----------------------------------------------------------------------------
// basic i/o routines
//-----------------------------------------------------------------------------

    static final int readInt(InputStream in) throws IOException {
        // read() returns -1 only at end of stream, so OR-ing the four results is negative exactly
        // when a byte was missing. A truncated header therefore becomes an EOFException rather
        // than a garbage value.
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * Big-endian counterpart of readInt, writing the high byte first.
     */
    static final void writeInt(OutputStream out, int v) throws IOException {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>>  8) & 0xff);
        out.write((v >>>  0) & 0xff);
    }

    /**
     * Loops because read may return fewer bytes than asked. It throws EOFException if the stream
     * ends before len bytes arrive, so callers never work on a partly filled frame.
     */
    static final void readFully(InputStream in, byte[] b, int off, int len)
        throws IOException
    {
        int n = 0;
        while (n < len) {
            int count = in.read(b, off + n, len - n);
            if (count < 0)
                throw new EOFException();
            n += count;
        }
    }

//-----------------------------------------------------------------------------
// create and send a packet - normal runtime
//-----------------------------------------------------------------------------

    static final void sendPacket(OutputStream out, int type,
                                 byte[] data, int off, int len)
        throws IOException
    {
        // Type and length are OR-ed into one header word, so type may use only the top byte and
        // len only the low 24 bits.
        assert ((type & TYPE_MASK) == type);
        assert ((len & LENGTH_MASK) == len);

        writeInt(out, type | len);

        if (len > 0) {
            out.write(data, off, len);
            // align the packet
            switch (padlen(len)) {
                // Fall-through writes exactly padlen(len) zero bytes, for example 3 for len 5, so
                // the next header starts on a 4-byte boundary.
                case 3: out.write(0); // fall...
                case 2: out.write(0); // fall...
                case 1: out.write(0);
                default:
            }
        }
    }

    static final void sendPacket(SocketAdaptor sock, int type,
                                 byte[] data, int off, int len)
        throws IOException
    {
        assert ((type & TYPE_MASK) == type);
        assert ((len & LENGTH_MASK) == len);

        // Header, payload and padding go into one pooled direct buffer so the socket gets the
        // whole packet in a single write. For example, len 6 gives total 4 + 6 + 2 = 12.
        int total = HEADER_LENGTH + len + padlen(len);
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(total);

        try {
            buf.putInt(type | len);
            if (len > 0) {
                buf.put(data, off, len);
                // align the packet
                switch (padlen(len)) {
                    case 3: buf.put((byte)0); // fall...
                    case 2: buf.put((byte)0); // fall...
                    case 1: buf.put((byte)0);
                    default:
                }
            }
            // flip sets the limit to the bytes just put and rewinds to position 0, so write sends
            // only the packet.
            buf.flip();
            sock.write(buf);
        } finally {
            // Released in finally so the pooled buffer is returned even when the write throws.
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    /**
     * Sends a header-only packet with zero length, used for MSG_FINISHED, MSG_NEED_DATA and the
     * host-ID request. The type must carry no length bits.
     */
    static final void sendPacket(OutputStream out, int type) throws IOException {
        writeInt(out, type);
    }

    /**
     * Socket form of the header-only packet, written from a pooled 4-byte direct buffer.
     */
    static final void sendPacket(SocketAdaptor sock, int type) throws IOException {
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(HEADER_LENGTH);

        try {
            buf.putInt(type);
            buf.flip();
            sock.write(buf);
        } finally {
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    static final void sendPing(OutputStream out) throws IOException {
        // Because MSG_PING is 0, the header word is just the length 4. The single payload word is
        // this side's VERSION, so no padding is needed.
        writeInt(out, HEADER_LENGTH);
        writeInt(out, VERSION);
    }

    static final int receivePing(InputStream in) throws IOException {
        // Accepts only a ping carrying exactly one int, which is the peer's version. Any other
        // packet has its padded payload skipped before the IOException is raised.
        int head = readInt(in);
        int type = head & TYPE_MASK;
        int len = head & LENGTH_MASK;
        if (type == MSG_PING && len == HEADER_LENGTH)
            return readInt(in);
        in.skip(len + padlen(len));
        throw new IOException("ACP protocol problem");
    }

    static final void sendPing(SocketAdaptor sock) throws IOException {
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(HEADER_LENGTH*2);

        try {
            buf.putInt(HEADER_LENGTH);
            buf.putInt(VERSION);
            buf.flip();
            sock.write(buf);
        } finally {
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    static final void sendHostID(OutputStream out) throws IOException {
        // The deprecated getBytes keeps the low 8 bits of each char, so the byte count equals the
        // string length and the ID is sent as single-byte text.
        String hostID = SessionService.getInstance().getHostID();
        byte[] bytes = new byte[hostID.length()];
        hostID.getBytes(0, bytes.length, bytes, 0);
        sendPacket(out, MSG_GET_HOSTID, bytes, 0, bytes.length);
    }

    static final String receiveHostID(InputStream in) throws IOException {
        int head = readInt(in);
        int type = head & TYPE_MASK;
        int len = head & LENGTH_MASK;
        // The payload is read together with its padding so the stream stays aligned on the next
        // header; only the first len bytes form the string.
        int padded = len + padlen(len);
        if (type != MSG_GET_HOSTID) {
            in.skip(padded);
            throw new IOException("ACP protocol problem");
        }
        byte[] bytes = new byte[padded];
        readFully(in, bytes, 0, padded);
        // The deprecated constructor with high byte 0 maps each byte to the char of the same
        // value, mirroring the encoding in sendHostID.
        return new String(bytes, 0, 0, len);
    }

    static final void sendHostID(SocketAdaptor sock) throws IOException {
        String hostID = SessionService.getInstance().getHostID();
        byte[] bytes = new byte[hostID.length()];
        hostID.getBytes(0, bytes.length, bytes, 0);
        // Same encoding as the stream version, but sent through the pooled-buffer socket path.
        sendPacket(sock, MSG_GET_HOSTID, bytes, 0, bytes.length);
    }

//-----------------------------------------------------------------------------
// some specialized MIME/HTTP encoders and decoders.
//-----------------------------------------------------------------------------

    static final void sendHttpHeaders(OutputStream out, int type,
                                      MimeHeaders headers, String sessionId,
                                      byte[] sessionData)
        throws IOException
    {
        // calulate the required size for storage
        int headerLen = 0;
        boolean hasCokie = false;
        boolean hasSessionId = false;
        int size = headers.size();
        // First pass sizes the buffer. Each header becomes name, ':', value and '\n', with the
        // name in the platform charset and the value in UTF-8. The pass also notes whether an
        // HTTP_Cookie header exists and whether it already holds JSESSIONID=sessionId.
        for (int i = 0; i < size; i++) {
            String name, value;
            name = headers.getName(i).toString();
            value = headers.getValue(i).toString();
            if (sessionId != null && name.equals("HTTP_Cookie")) {
                hasCokie = true;
                if (value.indexOf("JSESSIONID=" + sessionId) > -1) {
                    hasSessionId = true;
                }
            }
            headerLen += name.getBytes().length + 1 + value.getBytes("utf-8").length + 1;
        }

        // The session ID is added as a cookie only when no session data is sent with the request
        // and no cookie already carries it. It is then appended to an existing cookie, or added as
        // a new HTTP_Cookie header if there is none.
        if (sessionId != null && sessionData == null && !hasSessionId) {
            if (hasCokie) {
                headerLen += ("; JSESSIONID=").getBytes().length +
                              sessionId.getBytes().length + 1;
            } else {
                headerLen += "HTTP_Cookie: JSESSIONID=".getBytes().length +
                              1 + sessionId.getBytes().length + 1;
            }
        }

        int sessionLen = 0;
        // Session packet size is one length byte plus the ID chars plus the raw session data. For
        // example, ID "abc" with 10 data bytes gives 1 + 3 + 10 = 14.
        if (sessionId != null && sessionData != null)
            sessionLen = 1 + sessionId.length() + sessionData.length;

        // One buffer, sized for the larger of the two packets, is reused: the headers are sent
        // first, then the same array is overwritten with the session packet.
        int len = headerLen > sessionLen ? headerLen : sessionLen;

        byte[] buf = new byte[len];
        int off = 0;

        size = headers.size();
        for (int i = 0; i < size; i++) {
            MessageBytes nameMB  = headers.getName(i);
            byte[] name = nameMB.toString().getBytes();
            MessageBytes valueMB = headers.getValue(i);
            byte[] value = valueMB.toString().getBytes("utf-8");
            // Appends "; JSESSIONID=" and the ID to each HTTP_Cookie value, under the same
            // conditions that reserved room for it in the first pass.
            if (nameMB.getString().equals("HTTP_Cookie") && sessionId != null &&
                 sessionData == null && !hasSessionId) {
                 value = (valueMB.getString() + "; JSESSIONID=" + sessionId).getBytes();
            }
            System.arraycopy(name, 0, buf, off, name.length); off += name.length;
            buf[off++] = ':';
            System.arraycopy(value, 0, buf, off, value.length); off += value.length;
            buf[off++] = '\n';
        }

        // No cookie header was present, so a new one is written after all the request headers.
        if (sessionId != null && sessionData == null && !hasCokie) {
            byte[] name = "HTTP_Cookie".getBytes();
            System.arraycopy(name, 0, buf, off, name.length); off += name.length;
            buf[off++] = ':';
            byte[] value = (" JSESSIONID=" + sessionId).getBytes();
            System.arraycopy(value, 0, buf, off, value.length); off += value.length;
            buf[off++] = '\n';
        }

        // Without session data only the header packet is sent; headerLen, not the buffer length,
        // bounds what goes out.
        if (sessionLen == 0) {
            sendPacket(out, type, buf, 0, headerLen);
        } else {
            // The session bit on this header tells the reader that a MSG_SESSION_DATA packet
            // follows.
            sendPacket(out, type | SESSION_MASK, buf, 0, headerLen);
            int idLen = 1 + sessionId.length();
            // The leading byte counts itself plus the ID chars, for example 4 for "abc", so the
            // data starts at offset idLen. It is a single byte, read back as 0 to 255.
            buf[0] = (byte) idLen;
            sessionId.getBytes(0, idLen - 1, buf, 1);
            System.arraycopy(sessionData, 0, buf, idLen, sessionData.length);
            sendPacket(out, MSG_SESSION_DATA, buf, 0, sessionLen);
        }
    }
}

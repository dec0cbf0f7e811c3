/*
 * Parses each packet the web server sends into one shared buffer with a read cursor. A forward
 * request becomes the inherited request fields and starts the body stream, and a ping gets an
 * immediate reply. The response goes back as framed packets. checkIn must run before processPacket
 * for every packet, because processPacket reads only from the length onward; the body stream's
 * receive performs both steps itself. One PacketWriter buffer is shared by the header, end,
 * ping-reply and body-request packets, so each is built and sent before the next starts. Body data
 * bypasses that writer and goes straight to the buffered socket stream, so packets reach the
 * socket in call order.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.web.container.Response;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.HttpInputStream;
import com.fensalor.web.http.ajp.AJPProtocol;
import com.fensalor.web.http.util.MessageBytes;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * The Apache JServ Protocol 1.3 (container side). The web server sends packets starting with
 * 0x12 0x34 and a two-byte length: a FORWARD_REQUEST (method, URI, addresses, headers,
 * attributes), then body chunks, the first unasked and the rest on GET_BODY_CHUNK. The answer
 * goes back in packets starting with "AB": SEND_HEADERS, SEND_BODY_CHUNK and END_RESPONSE.
 * CPING is answered with CPONG. Integers are two bytes big-endian; a string is its length, its
 * bytes and a 0 byte, length 0xFFFF meaning null.
 */
public abstract class AbstractAJP13Protocol extends AJPProtocol {

    /**
     * Size of the receive buffer, the body chunk buffer and the writer's starting buffer; it is
     * also the buffer size given to the superclass and to the plain output stream.
     */
    static final int MAX_PACKET_SIZE = 8192;

    /** Largest data part of a SEND_BODY_CHUNK packet (4 header and 4 framing bytes). */
    private static final int MAX_SEND_SIZE = MAX_PACKET_SIZE - 8;

    /**
     * Packet type codes, the first payload byte of each packet; processPacket acts only on
     * FORWARD_REQUEST and CPING, and the others are written by this class.
     */
    private static final int FORWARD_REQUEST = 2;
    private static final int SEND_BODY_CHUNK = 3;
    private static final int SEND_HEADERS = 4;
    private static final int END_RESPONSE = 5;
    private static final int GET_BODY_CHUNK = 6;
    private static final int CPONG_REPLY = 9;
    private static final int CPING = 10;

    /**
     * Indexed by the method byte of a forward request; code 0 maps to null, and a code at or past
     * the table length leaves the method as it was.
     */
    private static final String[] METHODS = {
        null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "PROPFIND", "PROPPATCH",
        "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL", "CHECKIN",
        "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE", "UPDATE", "LABEL", "MERGE",
        "BASELINE-CONTROL", "MKACTIVITY"
    };

    /** Request header names sent as codes 0xA001.. */
    private static final String[] REQUEST_HEADERS = {
        null, "accept", "accept-charset", "accept-encoding", "accept-language", "authorization",
        "connection", "content-type", "content-length", "cookie", "cookie2", "host", "pragma",
        "referer", "user-agent"
    };

    /** Response header names sent as codes 0xA001.. */
    private static final String[] RESPONSE_HEADERS = {
        null, "Content-Type", "Content-Language", "Content-Length", "Date", "Last-Modified",
        "Location", "Set-Cookie", "Set-Cookie2", "Servlet-Engine", "Status", "WWW-Authenticate"
    };

    /**
     * Not assigned in this class; the null checks in recycleRequest and recycle allow them to be
     * unset there.
     */
    protected AJP13InputStream ajp13InputStream;
    protected AJP13OutputStream ajp13OutputStream;
    protected AJP13PlainOutputStream ajp13PlainOutputStream;

    /**
     * Holds one payload after its length bytes. It is replaced by a larger array when a packet
     * announces more than it holds, and it never shrinks. packetLen is the payload length, and
     * ppos is the cursor that readByte, readInt and readBytes advance.
     */
    private byte[] packet = new byte[MAX_PACKET_SIZE];
    private int packetLen;
    private int ppos;
    /**
     * Shared by every packet built here except body chunks, so starting one packet discards any
     * other not yet sent.
     */
    private final PacketWriter writer = new PacketWriter();

    public AbstractAJP13Protocol(Connection con) {
        super(con, MAX_PACKET_SIZE);
    }

    /** The socket input the packets come from. */
    protected abstract InputStream getPlainInputStream() throws IOException;

    public InputStream getAJPInputStream() {
        return ajp13InputStream;
    }

    public OutputStream getAJPOutputStream() {
        return ajp13OutputStream;
    }

    protected Response createResponse() {
        return new AJP13Response(this);
    }

    // ------------------------------------------------------------------ input

    /**
     * Reads the two magic bytes that start every packet from the web server.
     */
    protected void checkIn(InputStream in) throws IOException {
        // A -1 from either read makes the OR negative, so a stream that ends before a packet gives
        // EOFException instead of the bad-magic error.
        int b1 = in.read();
        int b2 = in.read();
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        if (b1 != 0x12 || b2 != 0x34) {
            throw new IOException("Invalid AJP13 packet start: " + b1 + "," + b2);
        }
    }

    /**
     * Reads the rest of a packet (length and payload) and acts on it. Returns true when it was a
     * request, which is then ready to serve.
     */
    protected boolean processPacket(InputStream in) throws IOException {
        // readPacket resets ppos to 0, so the first byte read below is the payload's type.
        readPacket(in);
        // An empty payload has no type byte and is ignored.
        if (packetLen == 0) {
            return false;
        }
        int type = readByte();
        if (type == FORWARD_REQUEST) {
            parseForwardRequest();
            return true;
        }
        // A ping is answered at once and flushed; any other type, such as a stray body packet, is
        // dropped and false is returned.
        if (type == CPING) {
            writer.start(CPONG_REPLY);
            writer.send(ajp13PlainOutputStream);
            ajp13PlainOutputStream.flush();
        }
        return false;
    }

    private void readPacket(InputStream in) throws IOException {
        readFully(in, packet, 0, 2);
        // Big-endian length: bytes 0x01,0x2C give 300. The payload read next overwrites these two
        // bytes.
        int len = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
        // The length is at most 0xFFFF, so the buffer grows to at most 65535 bytes and keeps that
        // size for later packets.
        if (len > packet.length) {
            packet = new byte[len];
        }
        readFully(in, packet, 0, len);
        packetLen = len;
        ppos = 0;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // read may return fewer bytes than asked, so this loops until len bytes have arrived;
            // -1 before that means the stream ended mid-packet.
            int c = in.read(b, off + n, len - n);
            if (c < 0) throw new EOFException();
            n += c;
        }
    }

    private int readByte() throws IOException {
        // Bounded by packetLen, not by the array length, so bytes left over from an earlier,
        // longer packet are never read.
        if (ppos >= packetLen) throw new IOException("AJP13 packet too short");
        return packet[ppos++] & 0xff;
    }

    private int readInt() throws IOException {
        // Java evaluates left to right, so the high byte is read first: 0x00,0x50 gives 80.
        return (readByte() << 8) | readByte();
    }

    /** Reads a string as a copy of its bytes; null for length 0xFFFF. */
    private byte[] readBytes() throws IOException {
        int len = readInt();
        if (len == 0xffff) {
            return null;
        }
        // The +1 counts the terminating 0 byte, which is skipped without being checked. Example:
        // length 3 at ppos 10 needs packetLen of at least 14 and leaves ppos at 14.
        if (ppos + len + 1 > packetLen) throw new IOException("AJP13 packet too short");
        byte[] b = new byte[len];
        // The bytes are copied, so the result stays valid after the packet buffer is refilled by
        // the next packet.
        System.arraycopy(packet, ppos, b, 0, len);
        ppos += len + 1;
        return b;
    }

    private String readString() throws IOException {
        byte[] b = readBytes();
        // ISO-8859-1 turns each byte into exactly one char.
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    private static void set(MessageBytes mb, byte[] b) {
        // A null string leaves the field as it was instead of clearing it.
        if (b != null) {
            mb.setBytes(b, 0, b.length);
        }
    }

    /**
     * Fields are read in the fixed order the packet lays them out, so each read depends on the
     * ones before it having consumed exactly their bytes.
     */
    private void parseForwardRequest() throws IOException {
        int m = readByte();
        if (m < METHODS.length) {
            methodMB.setString(METHODS[m]);
        }
        set(protoMB, readBytes());
        set(requestURIMB, readBytes());
        remoteAddr = readString();
        remoteHost = readString();
        serverNameMB.setString(readString());
        serverPort = readInt();
        isSecure = readByte() != 0;
        // The scheme comes only from the secure flag.
        schemeMB.setString(isSecure ? "https" : "http");
        int count = readInt();
        for (int i = 0; i < count; i++) {
            String name;
            // A name whose first byte is 0xA0 is a header code; any other name is a
            // length-prefixed string. The peek leaves ppos unchanged. Example: bytes 0xA0,0x0B
            // give code 11, "host".
            if (ppos < packetLen && (packet[ppos] & 0xff) == 0xA0) {
                int code = readInt() & 0xff;
                // Code 0 and codes past the table are rejected, so a name is never null here.
                if (code >= REQUEST_HEADERS.length || code == 0) throw new IOException("Bad AJP13 header code " + code);
                name = REQUEST_HEADERS[code];
            } else {
                name = readString();
            }
            set(requestHeaders.addValue(name), readBytes());
        }
        // Attributes run until a 0xFF byte; without that byte, readByte eventually throws the "too
        // short" IOException.
        for (;;) {
            int attr = readByte();
            if (attr == 0xFF) {
                break;
            }
            switch (attr) {
                case 0x05:
                    set(queryMB, readBytes());
                    break;
                case 0x07:
                    setCertificates(readBytes());
                    break;
                case 0x08:
                    request.setAttribute("javax.servlet.request.cipher_suite", readString());
                    break;
                case 0x09:
                    request.setAttribute("javax.servlet.request.ssl_session_id", readString());
                    break;
                case 0x0A: {
                    String n = readString();
                    // Names under these prefixes are never set from the packet; their value is
                    // still read so the cursor stays aligned.
                    if (n != null && (n.startsWith("java.") || n.startsWith("javax.")
                            || n.startsWith("sun.") || n.startsWith("com.sun.")
                            || n.startsWith("com.fensalor."))) {
                        readBytes(); // reserved name: value skipped
                        break;
                    }
                    request.setAttribute(n, readString());
                    break;
                }
                case 0x0B:
                    // The key size is stored as an Integer object.
                    request.setAttribute("javax.servlet.request.key_size", Integer.valueOf(readInt()));
                    break;
                case 0x0D:
                    methodMB.setString(readString());
                    break;
                default: // context, servlet path, remote user, auth type, route, secret
                    // Every other code is read as one string and discarded, which moves the cursor
                    // to the next code.
                    readBytes();
            }
        }
        // The body is set up from the limit the HTTP input stream holds after prepareRequest.
        prepareRequest();
        HttpInputStream body = getHttpInputStream();
        if (body.isChunked()) {
            // the web server removed the chunking; the body ends with an empty chunk
            body.setChunked(false);
            // Long.MAX_VALUE marks an unknown length, which becomes -1 for the body stream below.
            body.setLimit(Long.MAX_VALUE);
        }
        long limit = body.getLimit();
        // Example: a limit of 100 gives init(100), and the chunked case gives init(-1).
        ajp13InputStream.init(limit == Long.MAX_VALUE ? -1 : limit);
        // The web server sends the first chunk unasked, so it is read now for any expected body,
        // including one of unknown length; a limit of 0 reads nothing.
        if (limit > 0) {
            ajp13InputStream.receive();
        }
    }

    private void setCertificates(byte[] pem) {
        if (pem == null) {
            return;
        }
        try {
            // Every certificate in the bytes is parsed. An empty result or a parse failure leaves
            // the attribute unset.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends java.security.cert.Certificate> c =
                cf.generateCertificates(new ByteArrayInputStream(pem));
            if (!c.isEmpty()) {
                request.setAttribute("javax.servlet.request.X509Certificate",
                                     c.toArray(new X509Certificate[c.size()]));
            }
        } catch (CertificateException ex) {
            // no usable client certificate
        }
    }

    // ------------------------------------------------------------------ output

    public boolean canChunkTransfer() {
        // Always false: body data goes out in SEND_BODY_CHUNK packets instead.
        return false;
    }

    protected boolean canKeepAlive() {
        return true;
    }

    /**
     * No keep-alive headers are added; reuse is signalled by the flag in END_RESPONSE.
     */
    protected void setHttpKeepAliveResponseHeaders() {
    }

    /**
     * Sends the status and headers as a SEND_HEADERS packet.
     */
    protected void fillHeadBytes() throws IOException {
        // This runs before the count is taken, so headers it changes are included in the packet.
        fixResponseHeaders();
        writer.start(SEND_HEADERS);
        writer.appendInt(responseStatus);
        writer.appendString(getStatusPhrase(responseStatus));
        int count = responseHeaders.size();
        writer.appendInt(count);
        for (int i = 0; i < count; i++) {
            String name = responseHeaders.getName(i).toString();
            int code = 0;
            // A case-insensitive search with no early exit. A known name is sent as 0xA000 plus
            // its index (Location, at 6, becomes 0xA006); any other name is sent as a string.
            for (int k = 1; k < RESPONSE_HEADERS.length; k++) {
                if (RESPONSE_HEADERS[k].equalsIgnoreCase(name)) code = k;
            }
            if (code > 0) {
                writer.appendInt(0xA000 | code);
            } else {
                writer.appendString(name);
            }
            // Value chars above 255 are written as '?' by appendString.
            writer.appendString(responseHeaders.getValue(i).toString());
        }
        writer.send(ajp13PlainOutputStream);
    }

    /**
     * Ends the response with END_RESPONSE (connection reusable).
     */
    public void sendFinished() throws IOException {
        writer.start(END_RESPONSE);
        writer.appendByte(1);
        writer.send(ajp13PlainOutputStream);
        // Flushed so the web server gets the end of the response without waiting for more output.
        ajp13PlainOutputStream.flush();
    }

    protected void recycleRequest() {
        super.recycleRequest();
        if (ajp13InputStream != null) {
            // init(0) sets eof, so body reads return -1 until the next request starts a body.
            ajp13InputStream.init(0);
        }
    }

    public void recycle() {
        super.recycle();
        if (ajp13PlainOutputStream != null) {
            ajp13PlainOutputStream.reset(null);
        }
    }

    /**
     * Builds one container-to-server packet ("AB", length, payload).
     */
    private static final class PacketWriter {
        /**
         * Grows by doubling and never shrinks; bytes 0 to 3 are left for the header that send
         * writes.
         */
        private byte[] b = new byte[MAX_PACKET_SIZE];
        private int len;

        void start(int type) {
            // Skips 'A', 'B' and the two length bytes; the type becomes the first payload byte.
            len = 4;
            appendByte(type);
        }

        void appendByte(int v) {
            if (len == b.length) {
                byte[] nb = new byte[b.length * 2];
                System.arraycopy(b, 0, nb, 0, len);
                b = nb;
            }
            b[len++] = (byte) v;
        }

        void appendInt(int v) {
            appendByte(v >>> 8);
            appendByte(v);
        }

        void appendString(String s) {
            if (s == null) {
                appendInt(0xffff);
                return;
            }
            appendInt(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // One byte per char, so the length prefix, counted in chars, matches the bytes
                // written.
                appendByte(c > 255 ? '?' : c);
            }
            appendByte(0);
        }

        void send(OutputStream out) throws IOException {
            b[0] = 'A';
            b[1] = 'B';
            // The length excludes the 4 header bytes: a CPONG has len 5, so its length field is 1.
            b[2] = (byte) ((len - 4) >>> 8);
            b[3] = (byte) (len - 4);
            out.write(b, 0, len);
        }
    }

    /**
     * The request body: the data of the body chunks the web server sends. After the first
     * chunk, each further one is asked for with GET_BODY_CHUNK, until the announced length is
     * read (or, for an unknown length, an empty chunk arrives).
     */
    protected class AJP13InputStream extends InputStream {
        /**
         * After receive, bytes 0 to 1 hold the data length and the data lies at cpos up to clen.
         */
        private final byte[] chunk = new byte[MAX_PACKET_SIZE];
        private int cpos;
        private int clen;
        private long remaining;
        /**
         * Starts true, so reads return -1 until init begins a body.
         */
        private boolean eof = true;

        /** Starts a body of the given length (-1: unknown). */
        void init(long length) {
            cpos = clen = 0;
            remaining = length;
            // A length of -1 never counts down, so for an unknown length eof comes only from an
            // empty or invalid chunk.
            eof = length == 0;
        }

        /**
         * Reads one body packet. Returns false at the end of the body.
         */
        boolean receive() throws IOException {
            InputStream in = getPlainInputStream();
            checkIn(in);
            readFully(in, chunk, 0, 2);
            int len = ((chunk[0] & 0xff) << 8) | (chunk[1] & 0xff);
            if (len > chunk.length) throw new IOException("AJP13 body packet too long: " + len);
            readFully(in, chunk, 0, len);
            // The payload starts with a two-byte data length. A zero length, a missing one, or one
            // longer than the payload ends the body. Example: payload length 102 with data length
            // 100 gives cpos 2 and clen 102.
            int n = len < 2 ? 0 : ((chunk[0] & 0xff) << 8) | (chunk[1] & 0xff);
            if (n == 0 || n > len - 2) {
                eof = true;
                cpos = clen = 0;
                return false;
            }
            cpos = 2;
            clen = 2 + n;
            // Only a known length counts down; once the announced bytes have arrived, read sends
            // no further GET_BODY_CHUNK.
            if (remaining > 0) {
                remaining -= n;
                if (remaining <= 0) eof = true;
            }
            return true;
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            // Goes through the block read, so single-byte reads share its chunk requests.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // When the current chunk is used up and more is expected, this asks for up to
            // MAX_SEND_SIZE (8184) bytes and blocks until the reply arrives.
            if (cpos >= clen) {
                if (eof) {
                    return -1;
                }
                writer.start(GET_BODY_CHUNK);
                writer.appendInt(MAX_SEND_SIZE);
                writer.send(ajp13PlainOutputStream);
                ajp13PlainOutputStream.flush();
                if (!receive()) {
                    return -1;
                }
            }
            // Returns at most what is left of the current chunk, which may be fewer than len.
            int n = Math.min(len, clen - cpos);
            System.arraycopy(chunk, cpos, b, off, n);
            cpos += n;
            return n;
        }

        public int available() {
            // Counts only buffered bytes and never requests a chunk.
            return clen - cpos;
        }
    }

    /**
     * The response body as SEND_BODY_CHUNK packets.
     */
    protected class AJP13OutputStream extends OutputStream {

        public void write(int c) throws IOException {
            write(new byte[] {(byte) c}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            OutputStream out = ajp13PlainOutputStream;
            while (len > 0) {
                // Example: 10000 bytes go out as 8184 and then 1816. The length field is the data
                // plus 4 (the type, two length bytes and the trailing 0), so each packet is at
                // most 8192 bytes in total.
                int n = Math.min(len, MAX_SEND_SIZE);
                int plen = n + 4;
                out.write('A');
                out.write('B');
                out.write(plen >>> 8);
                out.write(plen);
                out.write(SEND_BODY_CHUNK);
                out.write(n >>> 8);
                out.write(n);
                out.write(b, off, n);
                out.write(0);
                off += n;
                len -= n;
            }
        }

        public void flush() throws IOException {
            // Sends what is buffered; no packet is added.
            ajp13PlainOutputStream.flush();
        }
    }
}

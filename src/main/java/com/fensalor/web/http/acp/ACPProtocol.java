/*
 * Adapts the generic HTTP protocol handler to ACP. A connection reads an ACP request message and
 * passes its text to parseHeaders, which maps "NAME:value" lines onto the request line, headers,
 * server fields and remote fields, then prepares the request. If the connection then supplies a
 * session id and exported state, they are kept on this instance, and the inner request class uses
 * them to rebuild a clustered session when validity is checked. On output, sendHeaders writes the
 * status and headers as one ACP response message, attaching exported session state for clustered
 * sessions when the peer version is at least 2. The response's close sends a finished message
 * once.
 */
package com.fensalor.web.http.acp;

import com.fensalor.logging.Logger;
import com.fensalor.util.Hex;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.session.Session;
import com.fensalor.web.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A simple class to decouple the <code>Request</code> and <code>Response</code>
 * classes from the protocol peculiarities of ACP.
 */
final class ACPProtocol extends HttpProtocol {

    protected static final Logger log = Logger.getLogger("web.ACPProtocol");

    /**
     * Bits taken from the ACP_FLAGS header; they decide whether keep-alive response headers are
     * added and whether chunked transfer is allowed.
     */
    private int flags = 0;

    // Only used by cluster environment.
    private String sessionId = null;

    /**
     * Raw exported session state from a session data message; it is set to null once import fails
     * or the manager is not clustered, so later validity checks return false straight away.
     */
    private byte[] sessionData = null;

    /**
     * Set before sendFinished is called so that repeated close calls send the finished message at
     * most once.
     */
    private boolean sentFinished = false;

    ACPProtocol(ACPConnection con) {
        super(con);
    }

    /**
     * Every line must end in '\n'; trailing text without a newline is ignored. The name is the
     * text before the first ':' and the value is everything after it, untrimmed, so
     * "HTTP_Host:example\n" adds header "Host" with value "example". prepareRequest runs last, so
     * all fields are set before the base class uses them.
     */
    void parseHeaders(String lines) throws IOException {
        int bol = 0, eol, sep;
        while ((eol = lines.indexOf('\n', bol)) != -1) {
            // The search starts at the current line but can find a colon on a later line, so a
            // result beyond eol means this line has no separator and is skipped.
            sep = lines.indexOf(':', bol);
            if (sep == -1 || sep > eol) {
                bol = eol + 1;
                continue;
            }
            String name = lines.substring(bol, sep);
            String value = lines.substring(sep + 1, eol);
            bol = eol + 1;
            if (name.startsWith("HTTP_")) {
                name = name.substring(5);
                byte[] valueBytes = toBytes(value);
                requestHeaders.addValue(name).setBytes(valueBytes, 0, valueBytes.length);
            } else if (name.equals("ACP_FLAGS")) {
                // A non-numeric value throws NumberFormatException out of parseHeaders, as
                // SERVER_PORT does; only REMOTE_PORT falls back, to -1.
                flags = Integer.parseInt(value);
            } else if (name.equals("REQUEST_METHOD")) {
                method().setString(value);
            } else if (name.equals("REQUEST_URI")) {
                byte[] uriBytes = toBytes(value);
                requestURI().setBytes(uriBytes, 0, uriBytes.length);
            } else if (name.equals("QUERY_STRING")) {
                byte[] queryStringBytes = toBytes(value);
                queryString().setBytes(queryStringBytes, 0, queryStringBytes.length);
            } else if (name.equals("SERVER_SCHEME")) {
                scheme().setString(value);
            } else if (name.equals("SERVER_PROTOCOL")) {
                protocol().setString(value);
            } else if (name.equals("SERVER_NAME")) {
                serverName().setString(value);
            } else if (name.equals("SERVER_PORT")) {
                serverPort = Integer.parseInt(value);
            } else if (name.equals("REMOTE_HOST")) {
                remoteHost = value;
            } else if (name.equals("REMOTE_ADDR")) {
                remoteAddr = value;
            } else if (name.equals("REMOTE_PORT")) {
                try {
                    remotePort = Integer.parseInt(value);
                } catch (Exception ex) {
                    remotePort = -1;
                }
            } else if (name.equals("CLIENT_CERTIFICATE")) {
                // decodeCertChain gives null when no certificate decodes, and the attribute is
                // then set to null.
                java.security.cert.Certificate[] certs = decodeCertChain(value);
                request.setAttribute("javax.servlet.request.X509Certificate", certs);
            }
        }
        super.prepareRequest();
    }

    /**
     * The String.getBytes(int, int, byte[], int) overload keeps only the low 8 bits of each char,
     * giving one byte per char: 'é' (U+00E9) becomes 0xE9, and chars above U+00FF lose their high
     * byte.
     */
    public static byte[] toBytes(String value) {
        byte[] bytes = new byte[value.length()];
        value.getBytes(0, value.length(), bytes, 0);
        return bytes;
    }

    /**
     * The hex text decodes to a run of entries, each a 3-byte big-endian length followed by that
     * many certificate bytes. For example, 00 01 F4 announces a 500-byte certificate and the next
     * entry starts 503 bytes later. A truncated last entry ends the loop, and any
     * CertificateException makes the whole result null.
     */
    private java.security.cert.Certificate[] decodeCertChain(String header) {
        byte[] encoded = Hex.fromHexString(header);
        int len;
        try {
            java.security.cert.CertificateFactory certFact =
                java.security.cert.CertificateFactory.getInstance("X509");
            List<java.security.cert.Certificate> certs =
                new ArrayList<java.security.cert.Certificate>();
            // len is assigned in the body before the increment uses it; the bound means an entry
            // is read only when at least one byte follows its 3-byte prefix.
            for (int i = 0; i < encoded.length - 3; i += 3 + len) {
                len = ((encoded[i] & 0xff) << 16) +
                      ((encoded[i + 1] & 0xff) << 8) +
                      (encoded[i + 2] & 0xff);
                if (i + 3 + len > encoded.length) break;
                ByteArrayInputStream in = new ByteArrayInputStream(encoded, i + 3, len);
                certs.add(certFact.generateCertificate(in));
            }
            // An empty list gives null rather than an empty array.
            return certs.isEmpty() ? null :
                   certs.toArray(new X509Certificate[certs.size()]);
        } catch (java.security.cert.CertificateException ex) {
            return null;
        }
    }

    /**
     * Called by the connection after parseHeaders, when a session data message follows the
     * request.
     */
    void setSessionData(String id, byte[] data) {
        sessionId = id;
        sessionData = data;
    }

    protected void sendHeaders() throws IOException {
        fixResponseHeaders();
        // Gives, for example, "Status: 404 " followed by the phrase for 404.
        responseHeaders.addHeader("Status", responseStatus + " " + getStatusPhrase(responseStatus));

        /* send response headers. In cluster environment, export session
         * information to client so that client can use it next time.
         */
        String sessionId = null;
        byte[] sessionData = null;
        // Peers that reported a version below 2 in their ping get no session data.
        if (((ACPConnection) connection).getPeerVersion() >= 2) {
             Session session = (Session)request.getSession(false);
             if (session != null && ((WebContainer) session.getServletContext()).isClustered()) {
                 try {
                     sessionId = session.getId();
                     sessionData = session.exportState();
                } catch (Throwable t) {
                }
            }
        }
        // Headers are written as a single ACP message on the connection's raw stream, not as HTTP
        // header text.
        OutputStream out = ((ACPConnection) connection).getRawOutputStream();
        // HTTP response message
        ACP.sendHttpHeaders(out, ACP.MSG_RESPONSE, responseHeaders, sessionId, sessionData);
    }

    @Override
    protected void fillHeadBytes() throws IOException {
        sendHeaders();
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "send headers for protocol:" + this);
        }
    }

    @Override
    protected boolean canKeepAlive() {
        // The connection is always reusable; HTTP keep-alive headers are added only when the flags
        // ask for them.
        return true;
    }

    @Override
    protected void setHttpKeepAliveResponseHeaders() {
        if ((flags & ACP.FLAG_DO_KEEP_ALIVE) != 0) {
            super.setHttpKeepAliveResponseHeaders();
        }
    }

    @Override
    public boolean canChunkTransfer() {
        // Chunking needs both the ACP flag and the base class's own conditions.
        if ((flags & ACP.FLAG_DO_CHUNKED_TRANSFER) == 0) {
            return false;
        }
        return super.canChunkTransfer();
    }

    private class ACPRequest extends Request {
        ACPRequest(HttpProtocol protocol) {
            super(protocol);
        }

        @Override
        public String getRequestedSessionId() {
            // An id delivered over ACP takes precedence over whatever the base request would find.
            if (ACPProtocol.this.sessionId != null) {
                return ACPProtocol.this.sessionId;
            }
            return super.getRequestedSessionId();
        }

        @Override
        public boolean isRequestedSessionIdValid() {
            if (ACPProtocol.this.sessionId == null) {
                return super.isRequestedSessionIdValid();
            }
            if (ACPProtocol.this.sessionData == null) {
                return false;
            }
            WebContainer context = getContext();
            if (context == null) {
                return false;
            }
            SessionManager sessionMgr = context.getSessionManager();
            // Shipped state cannot be used without clustering, so it is dropped and later calls
            // fail at the null check.
            if (!sessionMgr.isClustered()) {
                ACPProtocol.this.sessionData = null;
                return false;
            }
            try {
                Session session = sessionMgr.createSession(ACPProtocol.this.sessionId);
                session.importState(ACPProtocol.this.sessionData);
                return true;
            } catch (Exception ex) {
                ACPProtocol.this.sessionData = null;
                return false;
            }
        }
    }

    private class ACPResponse extends Response {
        ACPResponse(HttpProtocol protocol) {
            super(protocol);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Runs after super.close so the finished message follows the completed response.
            if (!ACPProtocol.this.sentFinished) {
                ACPProtocol.this.sentFinished = true;
                ((ACPConnection) ACPProtocol.this.connection).sendFinished();
            }
        }
    }

    @Override
    protected Request createRequest() {
        // These overrides make the base protocol build the ACP-aware request and response classes.
        return new ACPRequest(this);
    }

    @Override
    protected Response createResponse() {
        return new ACPResponse(this);
    }
}

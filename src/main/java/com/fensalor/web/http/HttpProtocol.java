/*
 * Holds the state of one HTTP exchange, shared by a wire-format subclass, the servlet Request and
 * Response, and HttpOutputStream. A subclass fills the request-line MessageBytes and
 * requestHeaders from buf, then prepareRequest checks version, method and URI, resolves scheme,
 * host and port, and binds the body stream with a length limit or chunking; decodeURI and
 * normalize then turn the raw URI into a decoded path. On the response side, setters record
 * status, type, length, locale and cookies. When HttpOutputStream commits, it asks useGzip and
 * isNoBody, sets chunked, and calls fillHeadBytes, while fixResponseHeaders turns this state into
 * headers and decides keepAlive. Between exchanges, recycleForNextRequest keeps read-ahead bytes
 * and clears the rest.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.tcp.TCPConnection;
import com.fensalor.web.http.util.B2CConverter;
import com.fensalor.web.http.util.ByteChunk;
import com.fensalor.web.http.util.CharChunk;
import com.fensalor.web.http.util.Constants;
import com.fensalor.web.http.util.HexUtils;
import com.fensalor.web.http.util.MessageBytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * One request/response exchange on a connection: the parsed request line and headers, the
 * servlet Request and Response built on them, and the response state the headers are made from.
 * Subclasses read a request in their wire format, call prepareRequest, and write the response
 * head in fillHeadBytes. An instance is reused for the following requests of its connection.
 */
public abstract class HttpProtocol {

    /**
     * Versions are coded as major times ten plus minor, so a check such as version >= HTTP_1_1
     * orders them.
     */
    public static final int HTTP_0_9 = 9;
    public static final int HTTP_1_0 = 10;
    public static final int HTTP_1_1 = 11;

    /** Size of the request header buffer; a longer request head gets 414. */
    static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /** Unread request body beyond this is not read away; the connection is closed instead. */
    private static final int MAX_SWALLOW_SIZE = 2 * 1024 * 1024;

    /**
     * Used by decodeURI when no charset is passed in.
     */
    private static final String DEFAULT_URI_ENCODING = "UTF-8";

    protected static Logger log = Logger.getLogger("web.HttpProtocol");

    /**
     * A subclass may replace the connection; updateServerConfig and the keep-alive checks read it
     * on each request.
     */
    protected Connection connection;
    /**
     * Null when the endpoint, server or config is missing or is not an HttpServerConfig; useGzip
     * then returns false.
     */
    protected HttpServerConfig serverConfig;

    // request head buffer: bytes pos..lastValid are read but not parsed; end marks the body start
    protected byte[] buf;
    /**
     * recycleForNextRequest moves the unparsed bytes pos..lastValid to the front of buf.
     */
    protected int pos;
    protected int lastValid;
    protected int end;
    protected boolean parsingHeader = true;
    protected boolean isSecure;
    /**
     * -1 means unset; prepareRequest keeps any value a subclass set before it runs.
     */
    protected long startTime = -1;
    /**
     * Stays 1.1 until parseVersion sets it from protoMB.
     */
    protected int version = HTTP_1_1;

    protected String localAddr;
    protected String localName;
    protected String remoteAddr;
    protected String remoteHost;
    protected int localPort = -1;
    protected int remotePort = -1;

    /**
     * decodedURIMB holds chars only after decodeURI has run.
     */
    protected final MessageBytes methodMB = new MessageBytes();
    protected final MessageBytes unparsedURIMB = new MessageBytes();
    protected final MessageBytes queryMB = new MessageBytes();
    protected final MessageBytes requestURIMB = new MessageBytes();
    protected final MessageBytes protoMB = new MessageBytes();
    protected final MessageBytes schemeMB = new MessageBytes();
    protected final MessageBytes serverNameMB = new MessageBytes();
    protected final MessageBytes decodedURIMB = new MessageBytes();

    /** The response head in wire form, filled by fillHeadBytes. */
    protected final HeaderBytes responseHeaderBytes = new HeaderBytes();

    public final MimeHeaders requestHeaders = new MimeHeaders();
    public final MimeHeaders responseHeaders = new MimeHeaders();
    public Request request;
    public Response response;
    /**
     * isNoBody and canKeepAlive both read this, so it must be final before the response commits.
     */
    public int responseStatus = 200;
    /**
     * -1 until prepareRequest or parseHost sets it; an unparsable port in Host also leaves -1, so
     * the scheme default applies.
     */
    public int serverPort = -1;
    public Locale responseLocale;
    public String responseSessionId;
    /** The name of the user the request was authenticated as, kept for the access log. */
    public String remoteUser;
    /**
     * Null means no cookies; addResponseCookie creates the list on first use.
     */
    public List<Cookie> responseCookies;

    private ContentType responseType;
    private String responseEncoding;
    /**
     * -1 means unknown. HttpOutputStream overwrites it at commit, with the buffered byte count on
     * finish or with -1 when gzip is used.
     */
    private long responseLength = -1;
    private long responseTime = -1;
    /**
     * Both streams are created on first use, kept for later requests and recycled in
     * recycleRequest.
     */
    private HttpInputStream httpInputStream;
    private HttpOutputStream httpOutputStream;
    /**
     * Scratch buffer reused by decodeURI for the %-decoded bytes.
     */
    private final ByteChunk uriBytes = new ByteChunk();

    /** The charset the request URI was decoded with. */
    String uriEncoding;
    /** Whether the connection stays open after this response; fixed when the head is made. */
    boolean keepAlive;
    /** Whether the response body is sent with chunked transfer coding. */
    boolean chunked;

    protected HttpProtocol(Connection con) {
        this(con, DEFAULT_BUFFER_SIZE);
    }

    /**
     * maxPacketSize sizes buf, which bounds the request head. The config is looked up before the
     * overridable factories run, and those run before any subclass field is initialized.
     */
    protected HttpProtocol(Connection con, int maxPacketSize) {
        connection = con;
        buf = new byte[maxPacketSize];
        updateServerConfig();
        request = createRequest();
        response = createResponse();
    }

    /** Pooled connections may move between servers, so the settings are looked up again. */
    private void updateServerConfig() {
        // Each link may be null, so the lookup stops at the first missing one.
        Endpoint ep = connection.getEndpoint();
        Server server = ep == null ? null : ep.getServer();
        ServerConfig conf = server == null ? null : server.getServerConfig();
        serverConfig = conf instanceof HttpServerConfig ? (HttpServerConfig) conf : null;
    }

    /**
     * Runs inside the constructor, so an override sees its own subclass fields not yet
     * initialized.
     */
    protected Request createRequest() {
        return new Request(this);
    }

    protected Response createResponse() {
        return new Response(this);
    }

    /**
     * Must write the head into responseHeaderBytes. HttpOutputStream resets those bytes before the
     * call and sends a head only when this leaves their length above zero.
     */
    protected abstract void fillHeadBytes() throws IOException;

    // ------------------------------------------------------------------ request

    public Connection getConnection() {
        return connection;
    }

    public MessageBytes method() {
        return methodMB;
    }

    public MessageBytes requestURI() {
        return requestURIMB;
    }

    public MessageBytes unparsedURI() {
        return unparsedURIMB;
    }

    public MessageBytes queryString() {
        return queryMB;
    }

    public MessageBytes protocol() {
        return protoMB;
    }

    public MessageBytes scheme() {
        return schemeMB;
    }

    public MessageBytes serverName() {
        return serverNameMB;
    }

    /** The request URI %-decoded, charset-decoded and normalized (as chars). */
    public MessageBytes decodedURI() {
        return decodedURIMB;
    }

    public MimeHeaders requestHeaders() {
        return requestHeaders;
    }

    public String getURIEncoding() {
        return uriEncoding;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getLocalName() {
        return localName;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public HttpInputStream getHttpInputStream() {
        if (httpInputStream == null) {
            // Created without a stream; prepareRequest binds the connection input on each request.
            httpInputStream = new HttpInputStream(null, this);
        }
        return httpInputStream;
    }

    public boolean hasInputBufferRemaining() {
        // True when bytes of a following pipelined request have already been read.
        return pos < lastValid;
    }

    protected boolean isSendFile() {
        return false;
    }

    /**
     * Completes the parsed request: version, request line checks, host, scheme, and the body
     * stream (length or chunked). Called once the head has been read.
     */
    protected void prepareRequest() throws IOException {
        // A start time taken when reading began is kept; only an unset one is taken here.
        if (startTime < 0) {
            startTime = System.currentTimeMillis();
        }
        // Looked up again per request, because the connection may have moved to another server.
        updateServerConfig();
        // The version is settled first, so a bad protocol gives 505 or 400 before the method is
        // checked.
        parseVersion();
        // The method must be non-empty and use only token characters: "GET" passes, "GE T" fails
        // at the space.
        if (methodMB.isNull() || methodMB.getLength() == 0 || !isToken(methodMB.toString())) {
            throw new HttpParserException(this, 400, "Invalid request method");
        }
        if (requestURIMB.isNull() || requestURIMB.getLength() == 0) {
            throw new HttpParserException(this, 400, "Missing request URI");
        }
        Integer maxLines = VMOptions.getRequestHttpMaxHeaderLine();
        // Applied only when the VM option is set and positive: with a limit of 100, a request with
        // 101 headers gets 400.
        if (maxLines != null && maxLines.intValue() > 0 && requestHeaders.size() > maxLines.intValue()) {
            throw new HttpParserException(this, 400, "Too many header lines");
        }
        if (schemeMB.isNull()) {
            // A scheme set by a subclass is kept; otherwise isSecure picks it.
            schemeMB.setString(isSecure ? "https" : "http");
        }
        // An absolute target sets the server name first, so the Host header is then not consulted.
        parseAbsoluteURI();
        if (serverNameMB.isNull()) {
            String host = requestHeaders.getHeader("host");
            if (host != null && host.trim().length() > 0) {
                // A value "host:8080" gives server name "host" and port 8080.
                parseHost(host.trim());
            } else {
                // With no usable Host header, the local name stands in, and the local port stands
                // in when no port is known yet.
                serverNameMB.setString(getLocalName());
                if (serverPort == -1) serverPort = getLocalPort();
            }
        }
        if (serverPort == -1) {
            // For example, "https" with no port gives 443, and anything else gives 80.
            serverPort = schemeMB.equals("https") ? 443 : 80;
        }

        HttpInputStream in = getHttpInputStream();
        in.bind(connection.getInputStream());
        String te = requestHeaders.getHeader("transfer-encoding");
        if (te != null) {
            // Transfer-Encoding wins over Content-Length. The value must end in "chunked": "gzip,
            // chunked" is accepted and "gzip" gets 501.
            if (!te.trim().toLowerCase(Locale.ENGLISH).endsWith("chunked")) {
                throw new HttpParserException(this, 501, "Unsupported transfer encoding: " + te);
            }
            in.setChunked(true);
        } else {
            MessageBytes cl = requestHeaders.getValue("content-length");
            if (cl != null) {
                long len;
                try {
                    // A non-numeric value gets 400 instead of a stream with no usable limit.
                    len = cl.getLong();
                } catch (NumberFormatException ex) {
                    throw new HttpParserException(this, 400, "Invalid Content-Length");
                }
                in.setLimit(len);
            }
        }
        if (isSendFile()) {
            request.setAttribute("fensalor.send.file.supported", Boolean.TRUE);
        }
        // Clears the previous response's commit, counters and gzip state before this request's
        // response is written.
        getHttpOutputStream().recycle();
    }

    private void parseVersion() throws HttpParserException {
        if (protoMB.isNull() || protoMB.getLength() == 0) {
            // A request line with no protocol token is taken as HTTP/0.9.
            version = HTTP_0_9;
        } else if (protoMB.equals("HTTP/1.1")) {
            version = HTTP_1_1;
        } else if (protoMB.equals("HTTP/1.0")) {
            version = HTTP_1_0;
        } else {
            String p = protoMB.toString();
            // Other "HTTP/d.d" forms are judged by the major digit: "HTTP/1.2" is treated as 1.1,
            // "HTTP/2.0" gets 505, and "HTTP/11" gets 400.
            if (p.length() == 8 && p.startsWith("HTTP/") && p.charAt(6) == '.'
                && Character.isDigit(p.charAt(5)) && Character.isDigit(p.charAt(7))) {
                if (p.charAt(5) != '1') {
                    throw new HttpParserException(this, 505, "Unsupported protocol " + p);
                }
                version = HTTP_1_1;
            } else {
                throw new HttpParserException(this, 400, "Invalid protocol " + p);
            }
        }
    }

    /**
     * For "http://host:port/path" request targets, takes host and port from the target and
     * keeps only the path as request URI.
     */
    private void parseAbsoluteURI() {
        // Origin-form targets and ones with no colon need no work.
        if (requestURIMB.startsWithIgnoreCase("/", 0) || requestURIMB.indexOf(':') < 0) {
            return;
        }
        String uri = requestURIMB.toString();
        int sep = uri.indexOf("://");
        // Rejects targets such as "://x" where no scheme comes before the separator.
        if (sep <= 0 || uri.charAt(0) == '/') {
            return;
        }
        String scheme = uri.substring(0, sep);
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return;
        }
        int slash = uri.indexOf('/', sep + 3);
        String host = slash < 0 ? uri.substring(sep + 3) : uri.substring(sep + 3, slash);
        requestURIMB.setString(slash < 0 ? "/" : uri.substring(slash));
        if (host.length() > 0) {
            parseHost(host);
        }
    }

    private void parseHost(String host) {
        int colon = host.lastIndexOf(':');
        // The last colon is a port separator only when no ']' follows it: "[::1]" keeps the whole
        // name, and "[::1]:8080" gives "[::1]" and 8080.
        if (colon > 0 && host.indexOf(']', colon) < 0) {
            serverNameMB.setString(host.substring(0, colon));
            try {
                serverPort = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException ex) {
                // Reset so prepareRequest falls back to the scheme's default port.
                serverPort = -1;
            }
        } else {
            serverNameMB.setString(host);
        }
    }

    private static boolean isToken(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters 128 and above fail before the table is indexed.
            if (c >= 128 || !Constants.HTTP_TOKEN_CHAR[c]) return false;
        }
        return true;
    }

    /**
     * Fills decodedURI from requestURI: %XX sequences are decoded, the bytes are read with enc
     * (UTF-8 when null) and the path is normalized ("//", "/./" and "/../" resolved).
     *
     * @exception HttpParserException (400) for a bad escape, a NUL, or a path above the root
     */
    void decodeURI(String enc) throws IOException {
        uriEncoding = enc == null ? DEFAULT_URI_ENCODING : enc;
        // Makes sure the URI has a byte form, so escapes decode to raw bytes before the charset is
        // applied.
        requestURIMB.toBytes();
        ByteChunk raw = requestURIMB.getByteChunk();
        byte[] b = raw.getBytes();
        uriBytes.recycle();
        if (uriBytes.getBuffer() == null) {
            // Allocated once, at least 64 bytes or the raw URI length, then reused by later
            // requests.
            uriBytes.allocate(Math.max(64, raw.getLength()), -1);
        }
        for (int i = raw.getStart(); i < raw.getEnd(); i++) {
            int c = b[i];
            if (c == '%') {
                // Two characters must follow '%': "%2F" gives h=2 and l=15, so c=0x2F, '/', which
                // normalize then treats as a separator; "%2" at the end gets 400.
                int h = i + 2 < raw.getEnd() ? HexUtils.getDec(b[i + 1]) : -1;
                int l = h < 0 ? -1 : HexUtils.getDec(b[i + 2]);
                if (l < 0) {
                    throw new HttpParserException(this, 400, "Invalid URI escape");
                }
                c = (h << 4) | l;
                i += 2;
            }
            // Both a literal and an escaped NUL are rejected.
            if (c == 0) {
                throw new HttpParserException(this, 400, "Invalid URI character");
            }
            uriBytes.append((byte) c);
        }
        CharChunk cc = decodedURIMB.getCharChunk();
        cc.recycle();
        // Only after all escapes are resolved are the bytes read with the charset, so multi-byte
        // sequences split over several %XX decode as one character.
        B2CConverter.convert(uriBytes, cc, B2CConverter.getCharset(uriEncoding));
        // decodedURIMB now points at the char chunk's own buffer, which normalize shortens in
        // place.
        decodedURIMB.setChars(cc.getBuffer(), cc.getStart(), cc.getLength());
        if (!normalize(decodedURIMB.getCharChunk())) {
            throw new HttpParserException(this, 400, "Invalid URI");
        }
    }

    /**
     * Normalizes a decoded path in place. Returns false when it does not start with '/', holds
     * a backslash (unless allowed, then it counts as '/') or goes above the root.
     */
    static boolean normalize(CharChunk cc) {
        char[] c = cc.getBuffer();
        int start = cc.getStart();
        int end = cc.getEnd();
        // A lone "*" is accepted unchanged.
        if (end - start == 1 && c[start] == '*') {
            return true;
        }
        if (end == start || c[start] != '/') {
            return false;
        }
        // Backslashes are handled in their own pass first, so the segment walk below sees only
        // '/'.
        for (int i = start; i < end; i++) {
            if (c[i] == '\\') {
                if (!VMOptions.isAllowBackSLASH()) return false;
                c[i] = '/';
            }
        }
        // w is the write index and i the read index at a '/'. w never passes i, so the path is
        // rewritten in place.
        int w = start;
        int i = start;
        while (i < end) {
            int segStart = i + 1;
            int j = segStart;
            while (j < end && c[j] != '/') j++;
            int segLen = j - segStart;
            // An empty segment not at the end is dropped, so "/a//b" becomes "/a/b". A trailing
            // empty segment goes to the last branch and keeps the trailing slash.
            if (segLen == 0 && j < end) {
                // "//"
            } else if (segLen == 1 && c[segStart] == '.') {
                // "." is dropped, and at the end it leaves a slash: "/a/." becomes "/a/".
                if (j == end) c[w++] = '/';
            } else if (segLen == 2 && c[segStart] == '.' && c[segStart + 1] == '.') {
                // ".." with nothing written yet would climb above the root, as in "/../x".
                if (w == start) return false;
                // Steps w back to the previous '/': in "/a/b/../c", w drops from after "/a/b" to
                // after "/a", then "/c" is written, giving "/a/c".
                int k = w - 1;
                while (c[k] != '/') k--;
                w = k;
                if (j == end) c[w++] = '/';
            } else {
                c[w++] = '/';
                System.arraycopy(c, segStart, c, w, segLen);
                w += segLen;
            }
            i = j;
        }
        // Makes sure the result is at least "/".
        if (w == start) {
            c[w++] = '/';
        }
        cc.setEnd(w);
        return true;
    }

    /**
     * Removes a ";name=value" path parameter carrying the session id (name = the session cookie
     * name, any case) from the decoded URI.
     */
    public void removeSessionIdFromURI() {
        // Only a char-form URI, as decodeURI leaves it, is searched.
        if (decodedURIMB.getType() != MessageBytes.T_CHARS) {
            return;
        }
        CharChunk cc = decodedURIMB.getCharChunk();
        // With cookie name JSESSIONID, "/a;jsessionid=xyz/b" becomes "/a/b". The value ends at the
        // next '/' or ';', and only the first match is removed.
        String key = ";" + getSessionCookieName() + "=";
        char[] c = cc.getBuffer();
        int klen = key.length();
        for (int i = cc.getStart(); i + klen <= cc.getEnd(); i++) {
            if (c[i] == ';' && key.regionMatches(true, 0, new String(c, i, klen), 0, klen)) {
                int j = i + klen;
                while (j < cc.getEnd() && c[j] != '/' && c[j] != ';') j++;
                System.arraycopy(c, j, c, i, cc.getEnd() - j);
                cc.setEnd(cc.getEnd() - (j - i));
                return;
            }
        }
    }

    /**
     * Reads away the unread rest of the request body so the next request can be parsed. Only
     * plain HTTP connections carry the body inline. Returns false when that failed or the rest
     * was too long.
     */
    boolean finishRequest() {
        // Connections that are not TCPConnection, or a body stream never bound, have nothing to
        // drain.
        if (!(connection instanceof TCPConnection) || httpInputStream == null || httpInputStream.in == null) {
            return true;
        }
        try {
            byte[] tmp = new byte[4096];
            long total = 0;
            int n;
            // Reads until read returns zero or less. After more than 2 MiB it gives up and returns
            // false.
            while ((n = httpInputStream.read(tmp, 0, tmp.length)) > 0) {
                total += n;
                if (total > MAX_SWALLOW_SIZE) return false;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    // ------------------------------------------------------------------ response

    public HttpOutputStream getHttpOutputStream() {
        if (httpOutputStream == null) {
            httpOutputStream = new HttpOutputStream(this);
        }
        return httpOutputStream;
    }

    public HttpWriter getHttpWriter() throws IOException {
        String enc = getResponseEncoding();
        // With no response encoding set, the writer uses ISO-8859-1.
        return HttpWriter.createWriter(getHttpOutputStream(), enc == null ? "ISO-8859-1" : enc);
    }

    public HttpLogRecord getLogRecord() {
        // Each call makes a new record from the current state.
        return new HttpLogRecord(this);
    }

    public void setResponseStatus(int status) {
        responseStatus = status;
    }

    public void setResponseLength(int length) {
        responseLength = length;
    }

    public void setResponseLength(long length) {
        responseLength = length;
    }

    public long getResponseLength() {
        return responseLength;
    }

    /**
     * Sets the content type; its charset parameter (or none) becomes the response encoding.
     */
    public void setResponseType(String type) {
        if (type == null) {
            // Clearing the type also clears the encoding taken from it.
            responseType = null;
            responseEncoding = null;
        } else {
            responseType = ContentTypeFactory.getContentType(type);
            // A type without a charset parameter leaves the encoding null.
            responseEncoding = responseType.getCharset();
        }
    }

    public String getResponseType() {
        return responseType == null ? null : responseType.toString();
    }

    public void setResponseEncoding(String encoding) {
        responseEncoding = encoding;
        if (responseType != null) {
            // Keeps the charset parameter of the content type in step with the encoding.
            responseType = ContentTypeFactory.resetEncoding(responseType, encoding);
        }
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseLocale(Locale locale) {
        responseLocale = locale;
    }

    public void setResponseTime(long time) {
        responseTime = time;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void addResponseCookie(Cookie cookie) {
        if (responseCookies == null) {
            responseCookies = new ArrayList<Cookie>(4);
        }
        responseCookies.add(cookie);
    }

    public String getSessionCookieName() {
        // The context's session cookie name is used when set and non-empty, otherwise
        // "JSESSIONID".
        WebContainer context = request == null ? null : request.getContext();
        if (context != null) {
            String name = context.getSessionCookieConfig().getName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        return "JSESSIONID";
    }

    /** True once the response head has been made (the response is committed). */
    public boolean isResponsePrepared() {
        // False while the output stream has not yet been created.
        return httpOutputStream != null && httpOutputStream.isCommitted();
    }

    /** Body bytes sent so far for this response. */
    public long getBytesSent() {
        return httpOutputStream == null ? 0 : httpOutputStream.getBodyBytesSent();
    }

    public boolean canChunkTransfer() {
        // Chunking needs HTTP/1.1 or later and must not be turned off by the VM option.
        return version >= HTTP_1_1 && !VMOptions.isNoChunked();
    }

    boolean isHeadRequest() {
        // Compares the method exactly, so only uppercase "HEAD" matches.
        return methodMB.equals("HEAD");
    }

    /** Whether the response must not carry a body (HEAD, 1xx, 204, 304). */
    boolean isNoBody() {
        int s = responseStatus;
        // HEAD with status 200 has no body; so do 101, 204 and 304 for any method.
        return isHeadRequest() || (s >= 100 && s < 200) || s == 204 || s == 304;
    }

    /**
     * Whether the body is to be gzip-compressed: gzip enabled ("force" also for clients that did
     * not ask for it), a compressible type, and no encoding or send-file set already.
     */
    boolean useGzip() {
        // Without config, a content type, or room for a body, nothing is compressed.
        if (serverConfig == null || responseType == null || isNoBody()) {
            return false;
        }
        String mode = serverConfig.getEnableGZip();
        // The mode "force", "on" or "true" turns gzip on, in any case; any other value leaves it
        // off.
        boolean force = "force".equalsIgnoreCase(mode);
        if (!force && !"on".equalsIgnoreCase(mode) && !"true".equalsIgnoreCase(mode)) {
            return false;
        }
        // An encoding the application set, or a send-file attribute, rules compression out.
        if (responseHeaders.containsHeader("Content-Encoding")
            || request.getAttribute("fensalor.send.file.name") != null) {
            return false;
        }
        if (!force) {
            String ae = requestHeaders.getHeader("accept-encoding");
            // The request must name gzip anywhere in Accept-Encoding, unless the mode is "force".
            if (ae == null || ae.toLowerCase(Locale.ENGLISH).indexOf("gzip") < 0) return false;
        }
        String types = serverConfig.getCompressableMimeTypes();
        String base = responseType.getBaseType();
        if (types == null || base == null) {
            return false;
        }
        // A list "text/html, text/css" with base type "text/css" matches after trimming and case
        // folding.
        for (String t : types.split(",")) {
            if (t.trim().equalsIgnoreCase(base.trim())) return true;
        }
        return false;
    }

    /**
     * Adds the headers the response state implies: type, language, length or chunking, date,
     * cookies, server headers and the keep-alive headers.
     */
    protected void fixResponseHeaders() {
        // noEntity holds for no-body statuses other than HEAD, so a HEAD response still gets the
        // type and length its body would have had.
        boolean noEntity = isNoBody() && !isHeadRequest();
        if (responseType != null && !noEntity) {
            responseHeaders.setHeader("Content-Type", responseType.toString());
        }
        if (responseLocale != null && !responseHeaders.containsHeader("Content-Language")) {
            String lang = responseLocale.getLanguage();
            if (lang.length() > 0) {
                String country = responseLocale.getCountry();
                // Locale fr_CA gives "fr-CA"; a locale with no language adds nothing.
                responseHeaders.setHeader("Content-Language", country.length() > 0 ? lang + "-" + country : lang);
            }
        }
        if (!noEntity) {
            // A known length wins over chunking. With neither, canKeepAlive returns false, so the
            // body ends when the connection closes.
            if (responseLength >= 0) {
                responseHeaders.setHeader("Content-Length", Long.toString(responseLength));
            } else if (chunked) {
                responseHeaders.setHeader("Transfer-Encoding", "chunked");
            }
        }
        if (!responseHeaders.containsHeader("Date")) {
            // A Date set by the application is kept.
            responseHeaders.addHeader("Date", FastHttpDateFormat.getCurrentDate());
        }
        if (responseCookies != null) {
            for (Cookie c : responseCookies) {
                responseHeaders.addHeader("Set-Cookie", formatCookie(c));
            }
        }
        if (VMOptions.isHttpHeaderServerEnabled() && !responseHeaders.containsHeader("Server")) {
            responseHeaders.addHeader("Server", HttpServer.SERVER_NAME);
        }
        if (VMOptions.isHttpHeaderXPowerByEnabled() && !responseHeaders.containsHeader("X-Powered-By")) {
            responseHeaders.addHeader("X-Powered-By", "Servlet/3.1");
        }
        if (VMOptions.isHeaderXFrameOptionsEnable() && !responseHeaders.containsHeader("X-Frame-Options")) {
            responseHeaders.addHeader("X-Frame-Options", VMOptions.getHeaderXFrameOptions());
        }
        // Custom headers from the VM options only fill names the response does not already have.
        for (Map.Entry<String, String> e : VMOptions.getHttpCustomHeaders().entrySet()) {
            if (!responseHeaders.containsHeader(e.getKey())) {
                responseHeaders.addHeader(e.getKey(), e.getValue());
            }
        }
        // Runs last, after the length and chunked decisions that canKeepAlive depends on.
        keepAlive = canKeepAlive();
        setHttpKeepAliveResponseHeaders();
    }

    private static String formatCookie(Cookie c) {
        StringBuilder sb = new StringBuilder();
        sb.append(c.getName()).append('=');
        if (c.getValue() != null) sb.append(c.getValue());
        // Version and Comment are written only for version 1 or later cookies.
        if (c.getVersion() > 0) {
            sb.append("; Version=").append(c.getVersion());
            if (c.getComment() != null) sb.append("; Comment=\"").append(c.getComment()).append('"');
        }
        if (c.getDomain() != null) sb.append("; Domain=").append(c.getDomain());
        int maxAge = c.getMaxAge();
        // A negative max age writes neither Max-Age nor Expires. Otherwise Expires is now plus
        // maxAge seconds, where 1000L makes the product a long, and zero uses a fixed instant near
        // the epoch.
        if (maxAge >= 0) {
            sb.append("; Max-Age=").append(maxAge);
            sb.append("; Expires=").append(FastHttpDateFormat.formatDate(
                maxAge == 0 ? 10000L : System.currentTimeMillis() + maxAge * 1000L, null));
        }
        if (c.getPath() != null) sb.append("; Path=").append(c.getPath());
        if (c.getSecure()) sb.append("; Secure");
        if (c.isHttpOnly()) sb.append("; HttpOnly");
        return sb.toString();
    }

    private ConnectionManager getConnectionManager() {
        Endpoint ep = connection.getEndpoint();
        Server server = ep == null ? null : ep.getServer();
        return server == null ? null : server.getConnectionManager();
    }

    /**
     * Whether the connection may serve another request after this one: the client asked for it
     * (HTTP/1.1 unless "close", HTTP/1.0 with "keep-alive"), the server allows it, the body end
     * is known to the client and the status is no fatal error.
     */
    protected boolean canKeepAlive() {
        // HTTP/0.9 never keeps the connection.
        if (version < HTTP_1_0) {
            return false;
        }
        ConnectionManager m = getConnectionManager();
        if (m != null) {
            if (!m.getKeepAlive() || !m.canKeepAlive()) return false;
            int max = m.getMaxKeepAliveRequests();
            // With max 100 and 99 requests already processed, 99 + 1 >= 100, so this response
            // closes the connection.
            if (max > 0 && connection.getProcessedCount() + 1 >= max) return false;
        }
        String reqCon = requestHeaders.getHeader("connection");
        // A "close" in the request, or a Connection header the application set on the response,
        // ends the connection.
        if (hasToken(reqCon, "close") || hasToken(responseHeaders.getHeader("Connection"), "close")) {
            return false;
        }
        // HTTP/1.0 clients must ask for keep-alive explicitly.
        if (version == HTTP_1_0 && !hasToken(reqCon, "keep-alive")) {
            return false;
        }
        switch (responseStatus) {
            // These error statuses always close the connection.
            case 400: case 408: case 411: case 413: case 414: case 500: case 501: case 503:
                return false;
            default:
        }
        // The client must be able to find the end of the body, by chunking, a length, or having no
        // body at all.
        return chunked || responseLength >= 0 || isNoBody();
    }

    private static boolean hasToken(String value, String token) {
        // This is a case-insensitive substring test, not a parse of the comma list.
        return value != null && value.toLowerCase(Locale.ENGLISH).indexOf(token) >= 0;
    }

    protected void setHttpKeepAliveResponseHeaders() {
        if (keepAlive) {
            if (version == HTTP_1_0) {
                // HTTP/1.1 keeps connections by default, so only 1.0 clients get the header
                // echoed.
                responseHeaders.setHeader("Connection", "keep-alive");
            }
            ConnectionManager m = getConnectionManager();
            if (VMOptions.isHttpHeaderKeepAliveEnabled() && m != null) {
                // Timeout 15, max 100 and 10 processed give "timeout=15, max=89"; the count never
                // goes below 0.
                responseHeaders.setHeader("Keep-Alive", "timeout=" + m.getKeepAliveTimeout()
                    + ", max=" + Math.max(0, m.getMaxKeepAliveRequests() - connection.getProcessedCount() - 1));
            }
        } else {
            // Any connection not kept gets an explicit close header.
            responseHeaders.setHeader("Connection", "close");
        }
    }

    public String getStatusPhrase(int status) {
        String s = PHRASES.get(Integer.valueOf(status));
        // Codes not in the table get "Unknown".
        return s == null ? "Unknown" : s;
    }

    private static final Map<Integer, String> PHRASES = new HashMap<Integer, String>();

    static {
        String[] p = {
            "100", "Continue", "101", "Switching Protocols", "200", "OK", "201", "Created",
            "202", "Accepted", "203", "Non-Authoritative Information", "204", "No Content",
            "205", "Reset Content", "206", "Partial Content", "300", "Multiple Choices",
            "301", "Moved Permanently", "302", "Found", "303", "See Other", "304", "Not Modified",
            "305", "Use Proxy", "307", "Temporary Redirect", "400", "Bad Request",
            "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden", "404", "Not Found",
            "405", "Method Not Allowed", "406", "Not Acceptable", "407", "Proxy Authentication Required",
            "408", "Request Timeout", "409", "Conflict", "410", "Gone", "411", "Length Required",
            "412", "Precondition Failed", "413", "Request Entity Too Large", "414", "Request-URI Too Long",
            "415", "Unsupported Media Type", "416", "Requested Range Not Satisfiable",
            "417", "Expectation Failed", "500", "Internal Server Error", "501", "Not Implemented",
            "502", "Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout",
            "505", "HTTP Version Not Supported"
        };
        // The array alternates code and phrase, so it is read two entries at a time.
        for (int i = 0; i < p.length; i += 2) {
            PHRASES.put(Integer.valueOf(p[i]), p[i + 1]);
        }
    }

    /**
     * Answers a request that could not be parsed with the given status and an empty-ish body,
     * and marks the connection to be closed.
     */
    void sendParserError(int status) throws IOException {
        responseStatus = status;
        // Set before the response commits, so canKeepAlive sees it and the connection is not kept.
        responseHeaders.setHeader("Connection", "close");
        HttpOutputStream out = getHttpOutputStream();
        if (!out.isCommitted()) {
            // Buffered output is discarded. The length is set to the page size, so the commit
            // sends Content-Length instead of chunks.
            out.reset();
            setResponseType("text/html");
            byte[] body = ("<html><body><h1>" + status + " " + getStatusPhrase(status)
                           + "</h1></body></html>").getBytes("ISO-8859-1");
            setResponseLength(body.length);
            out.write(body);
        }
        response.close();
    }

    // ------------------------------------------------------------------ recycling

    /**
     * Clears the state of one request/response.
     */
    protected void recycleRequest() {
        // recycleRequest clears every request-line field, so a subclass parsing the next request
        // starts from null MessageBytes.
        methodMB.recycle();
        unparsedURIMB.recycle();
        queryMB.recycle();
        requestURIMB.recycle();
        protoMB.recycle();
        schemeMB.recycle();
        serverNameMB.recycle();
        decodedURIMB.recycle();
        requestHeaders.clear();
        responseHeaders.clear();
        responseHeaderBytes.reset();
        parsingHeader = true;
        isSecure = false;
        startTime = -1;
        version = HTTP_1_1;
        localAddr = localName = remoteAddr = remoteHost = null;
        localPort = remotePort = -1;
        responseStatus = 200;
        serverPort = -1;
        responseLocale = null;
        responseSessionId = null;
        remoteUser = null;
        responseCookies = null;
        responseType = null;
        responseEncoding = null;
        responseLength = -1;
        responseTime = -1;
        uriEncoding = null;
        keepAlive = false;
        chunked = false;
        // The streams are kept and recycled rather than dropped, along with their buffers.
        if (httpInputStream != null) {
            httpInputStream.recycle();
        }
        if (httpOutputStream != null) {
            httpOutputStream.recycle();
        }
        // Request and Response are recycled last, after the protocol state they read.
        request.recycle();
        response.recycle();
    }

    /**
     * Gets ready for the next request on the same connection; bytes already read beyond the
     * current request are kept.
     */
    public void recycleForNextRequest() {
        // With lastValid 120 and pos 80, 40 pipelined bytes move to index 0 and lastValid becomes
        // 40.
        int remain = lastValid - pos;
        // When pos is 0 the bytes are already at the front.
        if (remain > 0 && pos > 0) {
            System.arraycopy(buf, pos, buf, 0, remain);
        }
        pos = 0;
        end = 0;
        lastValid = remain > 0 ? remain : 0;
        recycleRequest();
    }

    /**
     * Clears everything, for reuse on another connection.
     */
    public void recycle() {
        // Any read-ahead bytes are dropped, since they belong to the old connection.
        pos = 0;
        end = 0;
        lastValid = 0;
        recycleRequest();
    }

    /**
     * The response head under construction, in wire form (ISO-8859-1; control chars in header
     * text become spaces).
     */
    protected static final class HeaderBytes {
        /**
         * Starts at 512 bytes and grows as needed; reset keeps the larger array.
         */
        private byte[] buff = new byte[512];
        private int len;

        private void ensure(int n) {
            if (len + n > buff.length) {
                // Grows to double or to the exact need, whichever is larger: len 500 with n 100
                // gives max(1024, 600) = 1024.
                byte[] nb = new byte[Math.max(buff.length * 2, len + n)];
                System.arraycopy(buff, 0, nb, 0, len);
                buff = nb;
            }
        }

        public void appendToBuff(byte[] b, int off, int n) {
            ensure(n);
            System.arraycopy(b, off, buff, len, n);
            len += n;
        }

        public void appendToBuff(char c) {
            ensure(1);
            // Characters above 255 become '?', and control characters other than tab become
            // spaces, so header text cannot break a line.
            buff[len++] = (byte) (c > 255 ? '?' : (c < 32 && c != '\t') ? ' ' : c);
        }

        public void appendToBuff(String s) {
            if (s == null) {
                return;
            }
            // Each char becomes exactly one byte, so reserving s.length() bytes is enough.
            ensure(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                buff[len++] = (byte) (c > 255 ? '?' : (c < 32 && c != '\t') ? ' ' : c);
            }
        }

        public void appendToBuff(MessageBytes mb) {
            // Byte-form values are copied raw, without the control-character replacement applied
            // to strings.
            if (mb.getType() == MessageBytes.T_BYTES) {
                ByteChunk bc = mb.getByteChunk();
                appendToBuff(bc.getBytes(), bc.getStart(), bc.getLength());
            } else {
                appendToBuff(mb.toString());
            }
        }

        public byte[] getBuffer() {
            // Returns the live array; only the first getLength() bytes are valid.
            return buff;
        }

        public int getLength() {
            return len;
        }

        public void reset() {
            len = 0;
        }
    }
}

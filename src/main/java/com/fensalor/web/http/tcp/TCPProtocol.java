package com.fensalor.web.http.tcp;

import com.fensalor.logging.Level2;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.util.Constants;
import com.fensalor.web.http.util.MessageBytes;
import com.fensalor.web.resources.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * HTTP/1.x request parsing and response head writing over one TCP connection. Input sits in buf:
 * pos is the next unread byte and lastValid is one past the last valid byte. Subclasses supply
 * doRead().
 */
public abstract class TCPProtocol extends HttpProtocol {

//-------------------------------------------------------------------------
// protected

    /**
     * Create a TCPProtocol.
     *
     * @param con the TCPConnection owns us
     */
    protected TCPProtocol(TCPConnection con) {
        super(con);
    }

    /**
     * Each address getter caches its value in a field and asks the connection only while the field
     * is still unset.
     */
    public String getLocalAddr() {
        if (localAddr == null) {
            InetAddress address = ((TCPConnection)connection).getLocalAddress();
            localAddr = address.getHostAddress();
        }

        return localAddr;
    }

    public String getLocalName() {
        if (localName == null) {
            InetAddress address = ((TCPConnection)connection).getLocalAddress();
            // A reverse lookup happens only when enabled. If it is off, or getHostName() left the
            // field null, the numeric address is used.
            if (VMOptions.enableLookups()) {
                localName = address.getHostName();
            }
            if (localName == null) {
                localName = address.getHostAddress();
            }
        }

        return localName;
    }

    public int getLocalPort() {
        if (localPort == -1) {
            localPort = ((TCPConnection)connection).getLocalPort();
        }

        return localPort;
    }

    public String getRemoteAddr() {
        if (remoteAddr == null) {
            String header = requestHeaders.getHeader("X-Forwarded-For");
            if (header != null) {
                remoteAddr = header.split(",")[0];
            }
        }

        if (remoteAddr == null) {
            remoteAddr = ((TCPConnection)connection).getRemoteAddr();
        }

        return remoteAddr;
    }

    public String getRemoteHost() {
        if (remoteHost == null) {
            remoteHost = ((TCPConnection)connection).getRemoteHost();
        }

        return remoteHost;
    }

    public int getRemotePort() {
        if (remotePort == -1) {
            remotePort = ((TCPConnection)connection).getRemotePort();
        }

        return remotePort;
    }

    /**
     * Fill 'headers' in all the HTTP headers.
     */
    protected void fillHeadBytes() throws IOException {
        // not recognize http/0.9.
        if (version < HTTP_1_0) return;

        // Runs before the header list is walked below, so any change it makes is written out.
        fixResponseHeaders();

        int status = responseStatus;
        // Status 200 uses a prebuilt status line. Any other status is built as "HTTP/1.1 " + code
        // + " " + phrase + CRLF, e.g. "HTTP/1.1 404 ...". The version written is always 1.1.
        if (status == 200) {
            responseHeaderBytes.appendToBuff(Constants.COMMON_HEADER_LINE_BYTES,
                                             0,
                                             Constants.COMMON_HEADER_LINE_BYTES.length);
        } else {
            responseHeaderBytes.appendToBuff("HTTP/1.1 ");

            // Use a fast path for 304.
            if (status == 304) {
                responseHeaderBytes.appendToBuff(Constants._304_BYTES, 0, Constants._304_BYTES.length);
            } else {
                responseHeaderBytes.appendToBuff(String.valueOf(status));
            }

            responseHeaderBytes.appendToBuff(' ');
            responseHeaderBytes.appendToBuff(getStatusPhrase(status));

            responseHeaderBytes.appendToBuff(Constants.CRLF_BYTES, 0, Constants.CRLF_BYTES.length);
        }

        int size = responseHeaders.size();
        for (int i=0; i<size; i++) {
            writeHeader(responseHeaders.getName(i), responseHeaders.getValue(i));
        }

        // An empty line ends the response head.
        responseHeaderBytes.appendToBuff(Constants.CRLF_BYTES, 0, Constants.CRLF_BYTES.length);
    }

    /**
     * Appends one "name: value" line ending in CRLF.
     */
    public void writeHeader(MessageBytes name, MessageBytes value) throws IOException {
        responseHeaderBytes.appendToBuff(name);
        responseHeaderBytes.appendToBuff(':');
        responseHeaderBytes.appendToBuff(' ');
        responseHeaderBytes.appendToBuff(value);
        responseHeaderBytes.appendToBuff(Constants.CRLF_BYTES, 0, Constants.CRLF_BYTES.length);
    }

    /**
     * Read the request line. This function is meant to be used during the
     * HttpProtocol (Header) parsing. When the request line is not valid an
     * exception is thrown; otherwise true is returned.
     */
    public boolean parseRequestLine() throws IOException {
        //
        // Skipping blank lines
        //

        byte[] buf = this.buf; // for a local variable 
        byte chr = 0;

        // CR and LF bytes before the request line are skipped. startTime is stamped when the first
        // byte is examined.
        do {
            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            // Setting the start of the request if new.
            if (startTime < 0) startTime = System.currentTimeMillis();

            chr = buf[pos++];
        } while ((chr == 13) || (chr == 10));
        // Step back so pos points at the first byte of the method.
        pos--;

        //
        // Reading the method name
        // Method name is always US-ASCII
        //

        boolean space = false;
        int start = pos;

        while (!space) {

            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            // The method ends at the first SP or HTAB. A CR or LF before that gives 400.
            if (buf[pos] == 32 || buf[pos] == 9) {
                space = true;
                methodMB.setBytes(buf, start, pos - start);
            } else if (buf[pos] == 13 || buf[pos] == 10) {
                // A line break inside the method name is a bad request.
                throw new HttpParserException
                    (this,
                     /*SC_BAD_REQUEST*/ 400,
                     Resources._T("ERR_REQUEST_INVALID_METHOD"));
            }

            pos++;
        }

        // Spec says there is only a single SP but it also says be lenient
        // if we get more than one
        while (space) {
            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            if (buf[pos] == 32 || buf[pos] == 9) {
                pos++;
            } else {
                space = false;
            }
        }

        //
        // Reading the URI
        //

        space = false;
        start = pos;
        int end = 0;
        int questionPos = -1;
        boolean eol = false;

        // The URI ends at SP/HTAB, or at CR/LF for a request with no protocol. Only the first '?'
        // splits it. For example, "/a?x=1&y=?" gives a request URI of "/a" and a query of
        // "x=1&y=?". The unparsed URI keeps the whole thing.
        while (!space) {

            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            if (buf[pos] == 32 || buf[pos] == 9) {
                space = true;
                end = pos;
            } else if ((buf[pos] == 13)
                       || (buf[pos] == 10)) {
                // HTTP/0.9 style request
                eol = true;
                space = true;
                end = pos;
            } else if ((buf[pos] == '?')
                       && (questionPos == -1)) {
                questionPos = pos;
            }

            pos++;
        }

        unparsedURIMB.setBytes(buf, start, end - start);
        if (questionPos >= 0) {
            queryMB.setBytes(buf, questionPos+1, end - questionPos - 1);
            requestURIMB.setBytes(buf, start, questionPos - start);
        } else {
            requestURIMB.setBytes(buf, start, end - start);
        }

        // Spec says there is only a single SP but also says be lenient if we get
        // more than one
        while (space) {
            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            if (buf[pos] == 32 || buf[pos] == 9) {
                pos++;
            } else {
                space = false;
            }
        }

        //
        // Reading the protocol
        // Protocol is always US-ASCII
        //
        start = pos;
        end = 0;

        // The protocol runs up to LF. A CR before it marks the end, so "HTTP/1.1\r\n" and
        // "HTTP/1.1\n" both give "HTTP/1.1".
        while (!eol) {

            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            if (buf[pos] == 13) {
                end = pos;
            } else if (buf[pos] == 10) {
                if (end == 0) end = pos;
                eol = true;
            }

            pos++;
        }

        // An empty protocol is stored as "", not left unset.
        if ((end - start) > 0) {
            protoMB.setBytes(buf, start, end - start);
        } else {
            protoMB.setString("");
        }

        return true;
    }

    /**
     * Read the HTTP header. The parsing of all headers occurs here.
     */
    public boolean parseHeaders() throws IOException {
        // Valid only once per request. parsingHeader must still be true, which also controls how
        // fill() treats the buffer.
        if (!parsingHeader) {
            throw new HttpParserException
                (this,
                 /*SC_BAD_REQUEST*/ 400,
                 "Unexpected state: headers already parsed. Buffer not recycled?");
        }

        while (parseHeader()) {
            // Loop until there are no more headers
        }

        // From here fill() switches to body mode. end marks where the head stops in buf.
        parsingHeader = false;
        end = pos;

        return true;
    }

    /**
     * Parse a single header line. Returns false on the blank line that
     * ends the headers.
     */
    private boolean parseHeader() throws IOException {
        //
        // Check for blank line
        //
        byte[] buf = this.buf; // for a local variable 
        byte chr = 0;

        // CR bytes at the start of a line are skipped. A LF there is the blank line that ends the
        // head, and it is consumed.
        while (true) {
            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            chr = buf[pos];

            if (chr == 13) {
                // Skip
            } else if (chr == 10) {
                pos++;
                return false;
            } else {
                break;
            }

            pos++;
        }

        // Mark the current buffer position
        int start = pos;

        //
        // Reading the header name
        // Header name is always US-ASCII
        //

        boolean colon = false;
        MessageBytes header_itr = null;

        while (!colon) {

            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            // Header names are stored in lowercase: ASCII A-Z is changed in place before the name
            // is added, e.g. "Content-Type" becomes "content-type".
            if (buf[pos] == ':') {
                colon = true;
                header_itr = requestHeaders.addValue(buf, start, pos - start);
            } else if (buf[pos] < 0 || !Constants.HTTP_TOKEN_CHAR[buf[pos]]) {
                // An invalid char in the header field name: the whole line
                // is ignored and parsing continues with the next field.
                //
                // RFC 2616, 4.2 - message-header field allow only token chars
                skipLine(start);
                return true;
            }

            chr = buf[pos];

            if ((chr >= 'A') && (chr <= 'Z')) {
                buf[pos] = (byte) (chr + 32);
            }

            pos++;
        }

        // Mark the current buffer position
        start = pos;
        // The value is compacted in place: realPos writes behind pos, and never passes it. Leading
        // SP/HTAB of each line is dropped, CR is dropped, and trailing spaces are cut back to
        // lastSignificantChar. For example, "X: a  b  \r\n  c\r\n" gives "a  b c".
        int realPos = pos;

        //
        // Reading the header value (which can be spanned over multiple lines)
        //
        boolean eol = false;
        boolean validLine = true;

        int lastSignificantChar = realPos;

        while (validLine) {

            boolean space = true;

            // Skipping spaces
            while (space) {
                // Read new bytes if needed
                if (pos >= lastValid) {
                    if (fill() == -1) {
                        throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                    }
                }

                if (buf[pos] == 32 || buf[pos] == 9) {
                    pos++;
                } else {
                    space = false;
                }
            }

            lastSignificantChar = realPos;

            // Reading bytes until the end of the line
            while (!eol) {
                // Read new bytes if needed
                if (pos >= lastValid) {
                    if (fill() == -1) {
                        throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                    }
                }

                if (buf[pos] == 13) {
                    // Skip
                } else if (buf[pos] == 10) {
                    eol = true;
                } else if (buf[pos] == 32) {
                    buf[realPos] = buf[pos];
                    realPos++;
                } else {
                    buf[realPos] = buf[pos];
                    realPos++;
                    lastSignificantChar = realPos;
                }

                pos++;
            }

            realPos = lastSignificantChar;

            // Checking the first character of the new line. If the character
            // is a LWS, then it's a multiline header

            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            chr = buf[pos];
            // On a continuation line, its first byte (SP or HTAB) is kept as the single separator
            // between the joined parts.
            if (chr == 32 || chr == 9) {
                eol = false;
                // Copying one extra space in the buffer (since there must
                // be at least one space inserted between the lines)
                buf[realPos] = chr;
                realPos++;
            } else {
                validLine = false;
            }

        }

        // Set the header value
        header_itr.setBytes(buf, start, realPos - start);

        return true;
    }

    /**
     * Consumes the rest of a bad header line up to and including LF. lastRealByte tracks the last
     * byte that is not CR or LF, for the debug text.
     */
    private void skipLine(int start) throws IOException {
        byte[] buf = this.buf;
        boolean eol = false;
        int lastRealByte = start;

        if (pos - 1 > start) {
            lastRealByte = pos - 1;
        }

        while (!eol) {
            // Read new bytes if needed
            if (pos >= lastValid) {
                if (fill() == -1) {
                    throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
                }
            }

            if (buf[pos] == 13) {
                // Skip
            } else if (buf[pos] == 10) {
                eol = true;
            } else {
                lastRealByte = pos;
            }
            pos++;
        }

        if (log.isLoggable(Level2.DEBUG)) {
            // ISO-8859-1 maps each byte to one char, so the logged text matches the raw bytes.
            log.debug("The HTTP header line ["
                      + new String(buf, start, lastRealByte - start + 1,
                                   Charset.forName("ISO-8859-1"))
                      + "] does not conform to RFC 2616 and has been ignored");
        }
    }

    /**
     * Fill the internal buffer with data from the underlying
     * stream.
     *
     * @return the number of bytes read, or -1 at the end of the stream
     * @exception IOException If an I/O error has occurred.
     */
    protected int fill() throws IOException {
        return fill(true);
    }

    /**
     * While the head is parsed, data is never moved. Once buf is full, 414 is thrown, so the
     * request line plus all headers must fit in buf.length bytes.
     */
    protected int fill(boolean block) throws IOException {
        if (parsingHeader) {
            if (lastValid >= buf.length) {
                String msg = Resources._T("ERR_REQUEST_URI_TOO_LONG",
                                                  Integer.valueOf(buf.length));
                log.warning(msg);
                // URI too long
                throw new HttpParserException
                    (this,
                     414,
                     msg);
            } 
        } else {
            // Body reads reuse the space after end and leave the head bytes before end alone. If
            // fewer than 4500 bytes remain, a new array of the same size is taken and reading
            // starts at 0.
            if (buf.length - end < 4500) {
                // Not enough room left after the request header, so
                // continue with a fresh buffer.
                buf = new byte[buf.length];
                end = 0;
            }
            // Each body fill restarts the window at end, dropping bytes already consumed. The
            // callers shown fill only once pos has reached lastValid.
            pos = end;
            lastValid = pos;
        }

        int cnt = doRead(block);
        // A count of 0 leaves lastValid unchanged. -1 is passed back to the caller as end of
        // stream.
        if (cnt > 0) {
            lastValid = pos + cnt;
        }

        return cnt;
    }

    /**
     * Must read into buf starting at pos, and return the byte count or -1 at end of stream.
     */
    protected abstract int doRead(boolean block) throws IOException;

//-------------------------------------------------------------------------
// The class used to read HTTP entity data

    protected class BufferedInputStream extends InputStream {

        public int read() throws IOException {
            if (pos >= lastValid) {
                if (fill() == -1) return -1;
            }
            // Masked to 0..255 so that -1 stays reserved for end of stream.
            return buf[pos++] & 0xff;
        }

        public int read(byte b[], int off, int len) throws IOException {
            // A negative off, len, sum or remainder sets the sign bit of the OR. For example,
            // off=5, len=10, b.length=12 gives 12-15=-3 and throws.
            if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }

            if (pos >= lastValid) {
                if (fill() == -1) return -1;
            }

            int avail = lastValid - pos;
            if (avail <= 0) return -1;
            int cnt = (avail < len) ? avail : len;
            System.arraycopy(buf, pos, b, off, cnt);
            pos += cnt;

            return cnt;
        }

        public int available() throws IOException {
            // Counts bytes still buffered plus bytes the socket reports as readable.
            return (lastValid - pos) +
                ((TCPConnection)connection).socketInputStreamAvailable();
        }

        public void close() throws IOException {
        }
    }
}

/*
 * Parses one AJP 1.2 request from a blocking connection's socket as a sequence of marker bytes,
 * filling the method, URI, query, server, client and header fields, and writes the response head
 * as a CGI-style Status line. read first calls initStream, which builds the wrapped socket streams
 * once and rebinds the output after recycle has detached it. Keep-alive is reported as
 * unsupported, so each request needs its own connection.
 */
package com.fensalor.web.http.ajp12;

import com.fensalor.util.BufferedOutputStream2;
import com.fensalor.web.container.Response;
import com.fensalor.web.http.ajp.AJPBIOConnection;
import com.fensalor.web.http.ajp.AJPProtocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AJP12Protocol extends AJPProtocol {
    private Ajp12InputStream inputStream;

    private BufferedOutputStream2 outputStream;

    public AJP12Protocol(AJPBIOConnection con) {
	super(con);
    }

    /**
     * Read next AJP request from underlying InputStream.
     * 
     * @param inStream The underlying input stream
     */
    public void read(InputStream inStream) throws IOException {
	initStream();

	int marker = 0;
	String token1 = null;
	String token2 = null;
	String queryString = null;

	// Loops over marker bytes until 4 or 255 ends the request; 0 is skipped, and end of stream or
	// an unknown marker raises an exception.
	L: for (;;) {
	    switch (marker = inputStream.read()) {
		case -1:
		    throw new EOFException("Stream closed prematurely");
		case 0:
		    break;
		// Fields arrive in a fixed order, and readString returns its argument when a field is
		// absent, so remoteHost falls back to remoteAddr and the method falls back to GET.
		case 1:
		    // request fields; unused ones are skipped
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    queryString = inputStream.readString(null);
		    remoteAddr = inputStream.readString(null);
		    remoteHost = inputStream.readString(remoteAddr);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    setBytes(method(), inputStream.readString("GET"));
		    setBytes(requestURI(), inputStream.readString(""));
		    // A missing or blank query string leaves the query unset rather than storing an empty
		    // one.
		    if (queryString != null && queryString.trim().length() > 0) {
			setBytes(queryString(), queryString);
		    }
		    inputStream.readString(null);
		    inputStream.readString(null);
		    setBytes(serverName(), inputStream.readString(""));
		    // An absent port reads as 80, while a non-numeric value makes parseInt throw
		    // NumberFormatException.
		    serverPort = Integer.parseInt(inputStream.readString("80"));
		    setBytes(protocol(), inputStream.readString(null));
		    inputStream.readString(null);
		    inputStream.readString(null);
		    inputStream.readString(null);
		    break;

		case 3: // marker == 0x03: read headers
		    token1 = inputStream.readString(null); // read a header
		    // name
		    token2 = inputStream.readString(""); // read the value
		    setBytes(requestHeaders.addValue(token1), token2);
		    break;

		case 4: // marker == 0x04: ends the request like 0xFF
		case 255: // marker == 0xFF: A packet has ended
		    break L;

		case 254: // control signal
		    // signal 0 is answered with a 0 byte; others are ignored
		    int signal = inputStream.read();
		    if (signal == 0) {
			try {
			    connection.getOutputStream().write(0);
			} catch (IOException e) {
			} finally {
			    connection.close();
			}
		    } else {
			try {
			    connection.close();
			} catch (IOException e) {
			}
			System.err.println("Ignored signal: " + 
			    signal);
		    }
		    // Returns without any request fields filled, after both branches have closed the
		    // connection.
		    return;

		default: // Doesn't look like an AJP12 stream.
		    throw new IOException("Stream broken");
	    }
	}

    }

    /**
     * The streams are created on the first read and reused afterwards; the output is rebound to
     * the current socket when recycle has cleared it.
     */
    private void initStream() throws IOException {
	if (this.inputStream == null) {
	    inputStream = new Ajp12InputStream(((AJPBIOConnection) connection)
		    .getSocket().getInputStream());
	    outputStream = new BufferedOutputStream2(((AJPBIOConnection) connection)
		    .getSocket().getOutputStream());
	}

	if (outputStream.getOut() == null)
	    outputStream.reset(((AJPBIOConnection) connection)
		    .getSocket().getOutputStream());
    }

    /**
     * Both keep-alive checks answer false whatever the argument.
     */
    public boolean canHttpKeepAlive(boolean keep) {
	return false;
    }

    public boolean canKeepAlive() {
	return false;
    }

    protected void setHttpKeepAliveHeaders() {
    }

    protected void fillHeadBytes() throws IOException {
	fixResponseHeaders();

	// For status 404 this yields "Status: 404 " plus the phrase and CRLF; the header lines follow,
	// and an empty line ends the head.
	String statusLine = "Status: " + responseStatus + " " + getStatusPhrase(responseStatus) + "\r\n";

	final String headerLines = responseHeaders.toString();
	// The head is encoded with the platform default charset.
	byte[] message = (statusLine + headerLines + "\r\n").getBytes();

	responseHeaderBytes.appendToBuff(message, 0, message.length);
    }

    protected Response createResponse() {
	return new AJP12Response(this);
    }

    public InputStream getAJPInputStream() throws IOException {
	return inputStream;
    }

    public OutputStream getAJPOutputStream() {
	return outputStream;
    }

    public void recycle() {
	super.recycle();
	// Detaches the socket output so that the next initStream binds the next socket's output
	// stream.
	outputStream.reset(null);
    }

}

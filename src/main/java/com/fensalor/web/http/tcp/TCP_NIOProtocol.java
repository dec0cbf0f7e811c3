package com.fensalor.web.http.tcp;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.HttpInputStream;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.util.Constants;
import com.fensalor.web.http.util.MessageBytes;
import com.fensalor.web.resources.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TCP_NIOProtocol extends TCPProtocol {
    /** The log */
    private static final Logger log = Logger.getLogger("web.TCP_NIOProtocol");
    
    /**current connection*/
    private TCP_NIOConnection nioCon = null;
    
    /** A ByteBuffer which wraps the #buf */
    private ByteBuffer inputBuffer = ByteBuffer.wrap(buf);
    
	/** input socket adaptor */
    private SocketAdaptor socketAdaptor = null;
    
    /**  input stream for parsing the post data*/
    private InputStream inStream = null;
    
    /**
     * ISO-8859-1 maps each byte to one char, so logged request bytes are never rejected as
     * malformed.
     */
    private final static Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");
    
	  /**
	   * create a server side TCP protocol object.
	   */
	TCP_NIOProtocol(TCPConnection con) {
		super(con);
		//Set the connection
		nioCon = (TCP_NIOConnection)getConnection();
		// init() resets all resumable parser state; the connection also calls it when a pooled
		// instance is reused.
		init();
	}

	public void init() {
		parsingRequestLine = true;
		parsingHeader = true;
		parsingRequestLinePhase = 0;
		parsingRequestLineEol = false;
		parsingRequestLineStart = 0;
		parsingRequestLineQPos = -1;
		headerParsePos = HeaderParsePosition.HEADER_START;
		socketAdaptor = nioCon.getSocketAdaptor();
	}

	public boolean read() throws IOException {
	   return parse();
	}
	
	/**
	 * parse input: http request line, http request header, prepare to receive post data 
	 * @return return true when all data of http request line/header have been read out.
	 * @throws IOException 
	 */
	public boolean parse() throws IOException {
	    // Parsing resumes: false means call again when more data arrives, and the state fields
	    // keep the progress.
	    if (!parseRequestLine()) {
	        // Haven't finished reading the request, so we need to try again
	        // later.
	        return false;
	    }
	    if (!parseHeaders()) {
	        // Haven't finished reading the headers, so we need to try again
	        // later.
	        return false;
	    }
	    // Must run after headers are parsed, because fillBuffer relies on the stream limit and on
	    // end marking the body start.
	    prepareRequest();
	    if (!fillBuffer()) {
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * Pre-reads the body into buf until Content-Length bytes are present. For example, with
	 * end=300, lastValid=400 and limit=250, only 100 bytes are buffered, so more is read.
	 */
	private boolean fillBuffer() throws IOException{
		HttpInputStream httpIn = getHttpInputStream();
		long limit = httpIn.getLimit();
		// Chunked bodies and unknown length (-1) are not pre-read.
		if(httpIn.isChunked() || limit == -1 || lastValid - end >= limit) {
			return true;
		}
		int rst = doRead(false);
		if(rst > 0) {
			lastValid += rst;
		}
		// A full buffer counts as done even if the body is longer; EOF while still short is an
		// error.
		if(lastValid - end  < limit && inputBuffer.hasRemaining()) {
			if(rst == -1) {
				throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean parseRequestLine() throws IOException {
		if (!parsingRequestLine)
			return true;

		// Phases: 0 skips blank lines, 2 reads the method, 3 skips spaces, 4 reads the URI, 5
		// skips spaces, 6 reads the protocol. When fill returns 0, the phase is kept so the next
		// call resumes there.
		byte chr = 0;
		if (parsingRequestLinePhase == 0) {

			// Skipping blank lines
			do {
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0) {
						return false;
					} else if (rst == -1) {
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
					}
				}

				// Set the start time once we've got some data to process
				readSomeForRequest = true;
				// The start time is taken only once, at the first byte of the request.
				if (startTime < 0) {
					startTime = System.currentTimeMillis();
				}

				chr = buf[pos++];
			} while ((chr == 13) || (chr == 10));
			// Steps back onto the first byte that is not CR or LF.
			pos--;

			// Mark the current buffer position
			parsingRequestLineStart = pos;
			parsingRequestLinePhase = 2;
			if (log.isLoggable(Level2.FINE)) {
				log.log(Level2.FINE, "Received ["
						+ new String(buf, pos, lastValid - pos, DEFAULT_CHARSET)
						+ "]");
			}
		}
		if (parsingRequestLinePhase == 2) {
			//
			// Reading the method name
			// Method name is a token
			//
			boolean space = false;
			while (!space) {
				// Read new bytes if needed
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0) {
						return false;
					} else if (rst == -1) {
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
					}
				}
				// CR or LF inside the method name is rejected with 400.
				if (buf[pos] == 13 || buf[pos] == 10) {
					throw new HttpParserException(this, 400,
							"Invalid character (CR or LF) found in method name");
				} else if (buf[pos] == 32 || buf[pos] == 9) {
					// Spec says single SP but it also says be tolerant of HT
					space = true;
					// The stored method excludes the separating space.
					method().setBytes(buf, parsingRequestLineStart,
							pos - parsingRequestLineStart);
				}
				pos++;
			}
			parsingRequestLinePhase = 3;
		}
		if (parsingRequestLinePhase == 3) {
			// Spec says single SP but also be tolerant of multiple SP and/or HT
			boolean space = true;
			while (space) {
				// Read new bytes if needed
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0) {
						return false;
					} else if (rst == -1) {
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
					}
				}
				if (buf[pos] == 32 || buf[pos] == 9) {
					pos++;
				} else {
					space = false;
				}
			}
			parsingRequestLineStart = pos;
			parsingRequestLinePhase = 4;
		}
		if (parsingRequestLinePhase == 4) {
			// Mark the current buffer position
			int end = 0;

			//
			// Reading the URI
			//
			boolean space = false;
			// Inside this block, end is a local copy; the field end is untouched.
			while (!space) {
				// Read new bytes if needed
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0) {
						return false;
					} else if (rst == -1) {
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
					}
				}
				if (buf[pos] == 32 || buf[pos] == 9) {
					space = true;
					end = pos;
				} else if (buf[pos] == 13 || buf[pos] == 10) {
					// HTTP/0.9 style request
					parsingRequestLineEol = true;
					space = true;
					end = pos;
				} else if ((buf[pos] == 63) && (parsingRequestLineQPos == -1)) {
					parsingRequestLineQPos = pos;
				}
				pos++;
			}
			unparsedURI().setBytes(buf, parsingRequestLineStart,
					end - parsingRequestLineStart);
			if (parsingRequestLineQPos >= 0) {
				// For "GET /a?x=1 HTTP/1.1", start=4, qPos=6 and end=10, giving query "x=1"
				// (offset 7, length 3) and URI "/a" (offset 4, length 2).
				queryString().setBytes(buf, parsingRequestLineQPos + 1,
						end - parsingRequestLineQPos - 1);
				requestURI().setBytes(buf, parsingRequestLineStart,
						parsingRequestLineQPos - parsingRequestLineStart);
			} else {
				requestURI().setBytes(buf, parsingRequestLineStart,
						end - parsingRequestLineStart);
			}
			parsingRequestLinePhase = 5;
		}
		if (parsingRequestLinePhase == 5) {
			// Spec says single SP but also be tolerant of multiple SP and/or HT
			boolean space = true;
			while (space) {
				// Read new bytes if needed
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0) {
						return false;
					} else if (rst == -1) {
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
					}
				}
				if (buf[pos] == 32 || buf[pos] == 9) {
					pos++;
				} else {
					space = false;
				}
			}
			parsingRequestLineStart = pos;
			parsingRequestLinePhase = 6;

			// Mark the current buffer position
			end = 0;
		}
		if (parsingRequestLinePhase == 6) {
			//
			// Reading the protocol
			//
			while (!parsingRequestLineEol) {
				// Read new bytes if needed
				if (pos >= lastValid) {
					int rst = fill(false);
					if (rst == 0)
						return false;
					else if (rst == -1)
						throw new EOFException(
								Resources._T("ERR_EOF_IN_REQUEST"));
				}
				// CR marks the end of the protocol; a bare LF with no CR sets end only if no CR
				// was seen.
				if (buf[pos] == 13) {
					end = pos;
				} else if (buf[pos] == 10) {
					if (end == 0)
						end = pos;
					parsingRequestLineEol = true;
				}
				pos++;
			}

			if ((end - parsingRequestLineStart) > 0) {
				protocol().setBytes(buf, parsingRequestLineStart,
						end - parsingRequestLineStart);
			} else {
				protocol().setString("");
			}

			// Resets the phase so the next request starts by skipping blank lines;
			// parsingRequestLineQPos is reset in recycleForNextRequest.
			parsingRequestLine = false;
			parsingRequestLinePhase = 0;
			parsingRequestLineEol = false;
			parsingRequestLineStart = 0;
			return true;
		}
		// Reached only for phase values that no block handles, such as 1.
		throw new IllegalStateException("Invalid request line parse phase:"
				+ parsingRequestLinePhase);
	}

	public boolean parseHeaders() throws IOException {
		if (!parsingHeader) {
			return true;
		}

		HeaderParseStatus status = HeaderParseStatus.HAVE_MORE_HEADERS;

		do {
			status = parseHeader();
		} while (status == HeaderParseStatus.HAVE_MORE_HEADERS);

		if (status == HeaderParseStatus.DONE) {
			parsingHeader = false;
			// end marks where the body starts in buf; fillBuffer measures buffered body bytes from
			// it.
			end = pos;
			return true;
		} else {
			return false;
		}
	}

	private HeaderParseStatus parseHeader() throws IOException {
		//
		// Check for blank line
		//
		byte chr = 0;
		// A line made only of CR then LF ends the headers; a stray CR is skipped.
		while (headerParsePos == HeaderParsePosition.HEADER_START) {
			if (pos >= lastValid) {
				int rst = fill(false);
				if (rst == 0) {
					headerParsePos = HeaderParsePosition.HEADER_START;
					return HeaderParseStatus.NEED_MORE_DATA;
				} else if (rst == -1) {
					throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
				}
			}
			chr = buf[pos];
			if (chr == 13) {
				// Skip
				pos++;
			} else if (chr == 10) {
				pos++;
				return HeaderParseStatus.DONE;
			} else {
				break;
			}
		}

		if (headerParsePos == HeaderParsePosition.HEADER_START) {
			headerData.start = pos;
			headerParsePos = HeaderParsePosition.HEADER_NAME;
		}

		//
		// Reading the header name
		// Header name is always US-ASCII
		//
		while (headerParsePos == HeaderParsePosition.HEADER_NAME) {
			// Read new bytes if needed
			if (pos >= lastValid) {
				int rst = fill(false);
				if (rst == 0) {
					return HeaderParseStatus.NEED_MORE_DATA;
				} else if (rst == -1) {
					throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
				}
			}

			chr = buf[pos];
			// Byte 58 is ':'. The name is stored before the value, and headerValue is filled once
			// the whole value is read.
			if (chr == 58) {
				headerParsePos = HeaderParsePosition.HEADER_VALUE_START;
				headerData.headerValue = requestHeaders.addValue(buf,
						headerData.start, pos - headerData.start);
				pos++;
				// Mark the current buffer position
				headerData.start = pos;
				headerData.realPos = pos;
				headerData.lastSignificantChar = pos;
				break;
			} else if (chr < 0 || chr >= Constants.HTTP_TOKEN_CHAR.length
					|| !Constants.HTTP_TOKEN_CHAR[chr]) {
				// If a non-token header is detected, skip the line and
				// ignore the header
				headerData.lastSignificantChar = pos;
				// The line is dropped, but the state stays in skip mode, so a resumed call keeps
				// skipping.
				return skipLine();
			}

			// chr is next byte of header name. Convert to lowercase.
			if ((chr >= 'A') && (chr <= 'Z')) {
				// Header names are lowercased in place in buf before the parser moves past them.
				buf[pos] = (byte) (chr - ('A' - 'a'));
			}
			pos++;
		}

		// Skip the line if in skipping mode
		if (headerParsePos == HeaderParsePosition.HEADER_SKIPLINE) {
			return skipLine();
		}

		// Reading the header value (which can be spanned over multiple lines)
		while (headerParsePos == HeaderParsePosition.HEADER_VALUE_START
				|| headerParsePos == HeaderParsePosition.HEADER_VALUE
				|| headerParsePos == HeaderParsePosition.HEADER_MULTI_LINE) {
			if (headerParsePos == HeaderParsePosition.HEADER_VALUE_START) {
				// Skipping spaces
				while (true) {
					// Read new bytes if needed
					if (pos >= lastValid) {
						int rst = fill(false);
						if (rst == 0) {
							return HeaderParseStatus.NEED_MORE_DATA;
						} else if (rst == -1) {
							throw new EOFException(
									Resources._T("ERR_EOF_IN_REQUEST"));
						}
					}

					chr = buf[pos];
					if ((chr == 32) || (chr == 9)) {
						pos++;
						// Continue parsing the header
					} else {
						headerParsePos = HeaderParsePosition.HEADER_VALUE;
						break;
					}
				}
			}
			// The value is packed in place: realPos is a write cursor behind pos, CR bytes are
			// dropped, and lastSignificantChar trims trailing whitespace.
			if (headerParsePos == HeaderParsePosition.HEADER_VALUE) {
				// Reading bytes until the end of the line
				boolean eol = false;
				while (!eol) {
					// Read new bytes if needed
					if (pos >= lastValid) {
						int rst = fill(false);
						if (rst == 0) {
							return HeaderParseStatus.NEED_MORE_DATA;
						} else if (rst == -1) {
							throw new EOFException(
									Resources._T("ERR_EOF_IN_REQUEST"));
						}
					}

					chr = buf[pos];
					if (chr == 13) {
						// Skip
					} else if (chr == 10) {
						eol = true;
					} else if (chr == 32 || chr == 9) {
						buf[headerData.realPos] = chr;
						headerData.realPos++;
					} else {
						buf[headerData.realPos] = chr;
						headerData.realPos++;
						headerData.lastSignificantChar = headerData.realPos;
					}
					pos++;
				}

				// Ignore whitespaces at the end of the line
				headerData.realPos = headerData.lastSignificantChar;

				// Checking the first character of the new line. If the
				// character
				// is a LWS, then it is an multiline header
				headerParsePos = HeaderParsePosition.HEADER_MULTI_LINE;
			}

			// Read new bytes if needed
			if (pos >= lastValid) {
				int rst = fill(false);
				if (rst == 0) {
					return HeaderParseStatus.NEED_MORE_DATA;
				} else if (rst == -1) {
					throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
				}
			}

			chr = buf[pos];
			if (headerParsePos == HeaderParsePosition.HEADER_MULTI_LINE) {
				if ((chr != 32) && (chr != 9)) {
					// Normal Header processing mode
					headerParsePos = HeaderParsePosition.HEADER_START;
					break;
				} else {
					// Multiline Header processing mode
					// Copying one extra space in the buffer (since there must
					// be at least one space inserted between the lines)
					buf[headerData.realPos] = chr;
					headerData.realPos++;
				}
				headerParsePos = HeaderParsePosition.HEADER_VALUE_START;
			}
		}
		// Set the header value
		headerData.headerValue.setBytes(buf, headerData.start,
				headerData.lastSignificantChar - headerData.start);
		// Clears the per-header cursors so the next header starts fresh.
		headerData.recycle();
		return HeaderParseStatus.HAVE_MORE_HEADERS;
	}
	
	public int getParsingRequestLinePhase() {
		return parsingRequestLinePhase;
	}

	/**
	 * When <code>true</code>, the request line has not been fully parsed yet.
	 */
	private boolean parsingRequestLine;

	/**
	 * Parsing state - used for non blocking parsing so that when more data
	 * arrives, we can pick up where we left off.
	 */
	private int parsingRequestLinePhase = 0;

	/**
	 * Parsing state - used for non blocking parsing so that when more data
	 * arrives, we can pick up where we left off.
	 */
	private boolean parsingRequestLineEol = false;

	/**
	 * Parsing state - used for non blocking parsing so that when more data
	 * arrives, we can pick up where we left off.
	 */
	private int parsingRequestLineStart = 0;

	/**
	 * Parsing state - used for non blocking parsing so that when more data
	 * arrives, we can pick up where we left off.
	 */
	private int parsingRequestLineQPos = -1;

	/**
	 * Parsing state - used for non blocking parsing so that when more data
	 * arrives, we can pick up where we left off.
	 */
	private HeaderParsePosition headerParsePos;

	/**
	 * Set to true once some data of the current request has been read.
	 */

	private boolean readSomeForRequest = false;

	/**
	 * Skip the line from the beginning until CRLF
	 */
	private HeaderParseStatus skipLine() throws IOException {
		// The skip state is set first, so a call resumed after NEED_MORE_DATA carries on skipping
		// the same line.
		headerParsePos = HeaderParsePosition.HEADER_SKIPLINE;
		boolean eol = false;

		while (!eol) {
			// Read new bytes if needed
			if (pos >= lastValid) {
				int rst = fill(false);
				if (rst == 0) {
					return HeaderParseStatus.NEED_MORE_DATA;
				} else if (rst == -1) {
					throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
				}
			}

			if (buf[pos] == 13) {
			} else if (buf[pos] == 10) {
				eol = true;
			} else {
				// Tracks the last non-CR/LF byte so the log shows the ignored line without its
				// line ending.
				headerData.lastSignificantChar = pos;
			}
			pos++;
		}
		if (log.isLoggable(Level2.DEBUG)) {
			log.debug("The HTTP header line "
					+ "["
					+ new String(buf, headerData.start,
							headerData.lastSignificantChar
									- headerData.start + 1, DEFAULT_CHARSET)
					+ "] does not conform to RFC 2616 "
					+ "and has been ignored");
		}

		headerParsePos = HeaderParsePosition.HEADER_START;
		return HeaderParseStatus.HAVE_MORE_HEADERS;
	}

	/**
	 * Used to record the start, the write position and the last significant
	 * char of the header currently being parsed.
	 */
	public static class HeaderParseData {
		int start = 0;
		int realPos = 0;
		int lastSignificantChar = 0;
		MessageBytes headerValue = null;

		public void recycle() {
			start = 0;
			realPos = 0;
			lastSignificantChar = 0;
			headerValue = null;
		}
	}

	/**
	 * State of the header currently being parsed. Kept as a field so that it
	 * survives across partial reads and can be recycled.
	 */
	private HeaderParseData headerData = new HeaderParseData();

	/**
	 * Used for the return value for the parseHeader() method.
	 */
	enum HeaderParseStatus {
		/**
		 * successfully returned header
		 */
		DONE,
		/**
		 * More headers remaining
		 */
		HAVE_MORE_HEADERS,
		/**
		 * Need more data is returned when the header have not been read fully
		 * yet.
		 */
		NEED_MORE_DATA
	}

	/**
	 * Positions of the header parser within the current header line.
	 */
	enum HeaderParsePosition {
		HEADER_START, HEADER_NAME, HEADER_VALUE_START, HEADER_VALUE, HEADER_MULTI_LINE, HEADER_SKIPLINE
	}
	
	/**actual read method*/
	@Override
	protected int doRead(boolean block) throws IOException {
		int c;
		//read socket data
		if (inputBuffer.array() != buf) inputBuffer = ByteBuffer.wrap(buf); // fill() may replace buf
		inputBuffer.position(lastValid);
		c = socketAdaptor.read(inputBuffer);
	    if (c == 0 && block){
	    	c = nioCon.readSocket(inputBuffer, socketAdaptor.getSoTimeout(), block);
	    } else {
		    nioCon.access();
	    }
	    return c;
	}
	
	/**
	 * Returns false when no bytes are available and throws on end of stream.
	 */
	private boolean fillThrowEOF() throws IOException{
	    int rst = fill(false);
	    if (rst == 0) {
            return false;
        } else if (rst == -1) {
            throw new EOFException(
                    Resources._T("ERR_EOF_IN_REQUEST"));
        }
	    return true;
	}

	
	public InputStream getInputStream() {
		if(inStream == null) {
			inStream = new BufferedInputStream();
		}
		return inStream;
	}

	/**
	 * Recycle the parser state to process another request.
	 */
	@Override
	public void recycleForNextRequest() {
		// Resets the parser for the next request on the same connection; recycle() also drops the
		// socket adaptor.
		super.recycleForNextRequest();
		parsingRequestLine = true;
		parsingRequestLinePhase = 0;
		parsingRequestLineEol = false;
		parsingRequestLineStart = 0;
		parsingRequestLineQPos = -1;
		headerParsePos = HeaderParsePosition.HEADER_START;
		headerData.recycle();
		readSomeForRequest = false;
	}

	/**
	 * Recycle the TCP protocol
	 */
	@Override
	public void recycle() {
		super.recycle();
		socketAdaptor = null;
		parsingRequestLine = true;
		parsingRequestLinePhase = 0;
		parsingRequestLineEol = false;
		parsingRequestLineStart = 0;
		parsingRequestLineQPos = -1;
		headerParsePos = HeaderParsePosition.HEADER_START;
		headerData.recycle();
		readSomeForRequest = false;
	}
	
	@Override
	protected boolean isSendFile() {
		return serverConfig == null? false: serverConfig.isSendFile();
	}

	/**
	 * Returns true if some data has been read by Protocol and request process
	 * is not triggered
	 */
	public boolean isReadSomeForRequest() {
		// Set once the first request-line byte is processed, and cleared by either recycle method.
		return readSomeForRequest;
	}
}

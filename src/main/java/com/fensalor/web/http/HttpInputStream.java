/*
 * Reads a request body from the connection's raw stream, either up to a set byte limit or as a
 * chunked body. In chunked mode, the first chunk header is parsed lazily by checkInitChunk. Later
 * headers are parsed by nextChunk(true), which first consumes the CRLF after the chunk data. A
 * zero-size chunk sets endChunk, and parseEndChunk then reads trailer lines into trailingHeaders.
 * Only names in allowedTrailerHeaders are added to the protocol's request headers. A stream that
 * is neither chunked nor limited reads as empty. recycle resets all state, bind swaps the source,
 * and the async methods delegate to the connection.
 */
package com.fensalor.web.http;

import com.fensalor.web.http.util.ByteChunk;
import com.fensalor.web.http.util.HexUtils;
import com.fensalor.web.http.util.MessageBytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class HttpInputStream extends ServletInputStream {

	/**
	 * Http请求输入流，支持按长度限制读取以及chunk协议的解析。
	 */
	public static final int MAX_BUFFER_SIZE = 8*1024;

	public InputStream in = null;
	/**
	 * -1 means no length is set; bytesRead counts bytes consumed against it.
	 */
	private long limit = -1;
	private long bytesRead = 0;
	private long bytesAccpeted = 0;
	private HttpProtocol http = null;
	private boolean chunked = false;
	private boolean chunkInited = false;
	/**
	 * Bytes left in the current chunk; -1 until the first header is parsed.
	 */
	private int chunkSize = -1;
	private long extensionSize;
	/**
	 * One-character lookahead shared by the parse methods; each one expects curCh to hold the
	 * character it starts from.
	 */
	private int curCh;
	/**
	 * True when parseHeader has already read the first character of the next trailer line into
	 * curCh, so the next call must not read again.
	 */
	private boolean trailerCharPending = false;
	private int maxExtensionSize = MAX_BUFFER_SIZE;
	private int maxTrailerSize = MAX_BUFFER_SIZE;
	private final Set<String> allowedTrailerHeaders = new HashSet<String>();
	protected boolean endChunk = false;
	protected ByteChunk trailingHeaders = new ByteChunk();


	public HttpInputStream(InputStream in, HttpProtocol http) {
		this.in = in;
		this.http = http;
		this.limit = -1;
		this.bytesRead = 0;
		this.chunked = false;
		this.chunkInited = false;
		this.endChunk = false;
		this.chunkSize = -1;
		// Caps the trailer buffer at maxTrailerSize bytes.
		trailingHeaders.setLimit(maxTrailerSize);
	}

	void recycle() {
		in = null;
		limit = -1;
		bytesRead = 0;
		bytesAccpeted = 0;
		chunked = false;
		chunkInited = false;
		chunkSize = -1;
		extensionSize = 0L;
		endChunk = false;
		trailerCharPending = false;
		trailingHeaders.recycle();
	}

	public long getLimit() {
		return limit;
	}

	/**
	 * Restarts the count, so the limit applies from this call on.
	 */
	public void setLimit(long limit) {
		this.limit = limit;
		this.bytesRead = 0;
	}

	public boolean isChunked() {
		return chunked;
	}

	public void setChunked(boolean b) {
		this.chunked = b;
	}

	private void checkInitChunk() throws IOException {
		if (!chunkInited) {
			chunkSize = nextChunk(false);
			chunkInited = true;
		}
	}

	/**
	 * Reads one character into curCh and, when skipCRLF is set, requires it to start the CRLF
	 * ending the previous chunk's data. A header is parsed only when the current chunk is used up.
	 * Returns 0 once the terminating chunk and its trailers have been read.
	 */
	private int nextChunk(boolean skipCRLF) throws IOException {
		if (endChunk) {
			return 0;
		}

		ensureNotEnd();
		if (skipCRLF) {
			parseCRLF(false);
			ensureNotEnd();
		}

		if (chunkSize <= 0) {
			if (!parseChunkHeader()) {
				throw new IOException("Invalid chunk header");
			}
			if (endChunk) {
				parseEndChunk();
				return 0;
			}
		}
		return chunkSize;
	}

	private void ensureNotEnd() throws IOException {
		curCh = in.read();
		if (curCh == -1) {
			throw new IOException("Invalid end of line sequence (no data available to read)");
		}
	}

	/**
	 * Accepts CR LF, or a bare LF only when tolerant; CR CR or any other character throws. curCh
	 * is left on the LF.
	 */
	protected void parseCRLF(boolean tolerant) throws IOException {
		boolean crfound = false;
		while (curCh == '\r') {
			if (crfound) {
				throw new IOException("Invalid end of line sequence (CRCR)");
			}
			crfound = true;
			curCh = in.read();
			if (curCh == -1) {
				throw new IOException("Invalid end of line sequence (no data available to read)");
			}
		}

		if (curCh == '\n') {
			if (!tolerant && !crfound) {
				throw new IOException("Invalid end of line sequence (No CR before LF)");
			}
			return;
		} else {
			throw new IOException("Invalid end of line sequence (character other than CR or LF found)");
		}
	}

	/**
	 * Accumulates up to 8 hex digits: "1a;x=y\r\n" gives 26 with 4 extension bytes. A ninth digit
	 * or a non-hex character before ';' returns false. "ffffffff" overflows to a negative int and
	 * is rejected. extensionSize is not reset per chunk, so it accumulates over every chunk until
	 * recycle.
	 */
	protected boolean parseChunkHeader() throws IOException {
		int result = 0;
		boolean eol = false;
		int readDigit = 0;
		boolean extension = false;
		while (!eol) {
			if (curCh == '\r' || curCh == '\n') {
				parseCRLF(false);
				eol = true;
			} else if (curCh == ';' && !extension) {
				extension = true;
				extensionSize++;
			} else if (!extension) {
				int charValue = HexUtils.getDec(curCh);
				if (charValue != -1 && readDigit < 8) {
					readDigit++;
					result = (result << 4) | charValue;
				} else {
					return false;
				}
			} else {
				extensionSize++;
				if (maxExtensionSize > -1 && extensionSize > maxExtensionSize) {
					throw new IOException("maxExtensionSize exceeded");
				}
			}
			if (!eol) {
				curCh = in.read();
				if (curCh == -1) {
					return false;
				}
			}
		}
		if (readDigit == 0 || result < 0) {
			return false;
		}
		if (result == 0) {
			endChunk = true;
		}
		chunkSize = result;
		if (chunkSize < 0) {
			return false;
		}
		return true;
	}

	protected void parseEndChunk() throws IOException {
		while (parseHeader()) {
		}
	}

	/**
	 * Reads one trailer line and returns false on the blank line that ends the trailers. The name
	 * is lowercased up to the colon; a line starting with space or tab continues the value.
	 */
	private boolean parseHeader() throws IOException {

		MimeHeaders headers = http.requestHeaders;
		int startPos = 0;
		int colonPos = 0;

		if (trailerCharPending) {
			trailerCharPending = false;
		} else {
			curCh = in.read();
		}
		if (curCh == -1) {
			 throw new EOFException("Premature end of chunked stream.");
		}

		int chr = curCh;
		if (chr == '\r' || chr == '\n') {
			parseCRLF(false);
			return false;
		} else {
			startPos = trailingHeaders.getEnd();
			boolean colon = false;
			while (!colon) {
				chr = in.read();
				if (chr == -1) {
					throw new EOFException("Premature end of chunked stream.");
				}
				if (chr >= 'A' && chr <= 'Z') {
					chr += 'a' - 'A';
				}
				if (chr == ':') {
					colon = true;
				} else {
					trailingHeaders.append((byte) chr);
				}
			}
			colonPos = trailingHeaders.getEnd();
		}

		boolean eol = false;
		boolean validLine = true;
		int lastSignificantChar = 0;
		while (validLine) {
			boolean space = true;
			while (space) {
				chr = in.read();
				if (chr == -1) {
					throw new EOFException("Unexpected end of stream while reading trailer headers");
				}
				if (chr == ' ' || chr == '\t') {
					// Each leading space or tab lowers the buffer limit by one, so skipped
					// whitespace still counts toward maxTrailerSize.
					int newlimit = trailingHeaders.getLimit() - 1;
					if (trailingHeaders.getEnd() > newlimit) {
						throw new IOException("maxTrailerSize exceeded");
					}
					trailingHeaders.setLimit(newlimit);
				} else {
					space = false;
				}
			}
			while (!eol) {
				chr = in.read();
				if (chr == -1) {
					throw new EOFException("Unexpected end of stream while reading trailer headers");
				}
				if (chr == '\r' || chr == '\n') {
					curCh = chr;
					parseCRLF(true);
					eol = true;
				} else {
					if (chr == ' ') {
						trailingHeaders.append((byte) chr);
					} else {
						trailingHeaders.append((byte) chr);
						lastSignificantChar = trailingHeaders.getEnd();
					}
				}
			}
			chr = in.read();
			if (chr == -1) {
				throw new EOFException("Unexpected end of stream while reading trailer headers");
			}
			// A following space or tab folds the next line into this value; any other character is
			// kept in curCh for the next call.
			if (chr == ' ' || chr == '\t') {
				eol = false;
				trailingHeaders.append((byte) chr);
			} else {
				validLine = false;
				curCh = chr;
				trailerCharPending = true;
			}
		}

		// Decoded as ISO-8859-1 so each byte maps to one char.
		String headerName = new String(trailingHeaders.getBytes(), startPos, colonPos - startPos, "ISO_8859_1");
		if (allowedTrailerHeaders.contains(headerName.trim().toLowerCase(Locale.ENGLISH))) {
			MessageBytes headerValue = headers.addValue(headerName);
			headerValue.setBytes(trailingHeaders.getBytes(), colonPos, lastSignificantChar - colonPos);
		}
		return true;
	}

	/**
	 * In chunked mode, a spent chunk triggers parsing of the next header, and -1 is returned after
	 * the zero chunk. In limit mode, reading stops at limit.
	 */
	public int read() throws IOException {
		if (chunked) {
			checkInitChunk();
			if (chunkSize <= 0) {
				if (endChunk || (chunkSize = nextChunk(true)) == 0) {
					return -1;
				}
			}
			chunkSize--;
			return in.read();
		}
		if (limit != -1) {
			if (bytesRead < limit) {
				bytesRead++;
				return in.read();
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * When the chunk holds more than len bytes, one underlying read is done. Otherwise the loop
	 * crosses chunk boundaries. For example, with 3 bytes left, len 10 and a next chunk of 20, it
	 * returns 10 and leaves 13.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (chunked) {
			checkInitChunk();
			if (endChunk) {
				return -1;
			}
			if (chunkSize > len) {
				int count = in.read(b, off, len);
				if (count == -1) {
					throw new IOException("Chunked stream read aborted");
				}
				chunkSize -= count;
				return count;
			} else {
				int copied = 0;
				while (len > 0) {
					if (chunkSize <= 0 && (chunkSize = nextChunk(true)) == 0) {
						return (copied == 0) ? -1 : copied;
					}
					int got = in.read(b, off, Math.min(chunkSize, len));
					if (got == -1) {
						throw new IOException("Chunked stream read aborted");
					}
					copied += got;
					len -= got;
					chunkSize -= got;
					off += got;
				}
				return copied;
			}
		} else {
			if (limit != -1) {
				if (bytesRead == limit) {
					return -1;
				}
				// Example: limit 100, bytesRead 90 and len 32 shrink len to 10.
				if (bytesRead + len > limit) {
					len = (int) (limit - bytesRead);
				}
				int count = in.read(b, off, len);
				if (count > 0) {
					bytesRead += count;
				}
				return count;
			} else {
				return -1;
			}
		}
	}

	/**
	 * In chunked mode, reports only what remains of the current chunk.
	 */
	public int available() throws IOException {
		if (chunked) {
			checkInitChunk();
			return chunkSize;
		}

        int n = in.available();
        if (limit != -1 && (bytesRead + n) > limit) {
		    n = (int)(limit - bytesRead);
        }
        return n;
	}

	public long skip(long n) throws IOException {
		if (chunked) {
			// InputStream.skip reads through this class's read methods, so chunk boundaries are
			// still honoured.
			return super.skip(n);
		}
		if (limit != -1) {
			if (bytesRead == limit) {
				return 0;
			}
			if (bytesRead + n > limit) {
				n = limit - bytesRead;
			}
			long skipped = in.skip(n);
			bytesRead += (int) skipped;
			return skipped;
		} else {
			return in.skip(n);
		}
	}

	/**
	 * Leaves the underlying stream open; the connection owns it.
	 */
	public void close() throws IOException { // do nothing.
	}

	/*
	 * ====================== async ==============================
	 */
	@Override
	public void setReadListener(ReadListener listener) {
		// Async state lives on the connection, not on this stream.
		http.getConnection().setReadListener(listener);
	}

	@Override
	public boolean isFinished() {
		return http.getConnection().isReadFinished();
	}

	@Override
	public boolean isReady() {
		return http.getConnection().isReadReady();
	}

	/**
	 * 绑定HttpInputStream对象中的inputStream，使得inputStream对象可被更改。
	 */
	public void bind(InputStream inputStream) {
		this.in = inputStream;
	}

}

/*
 * Wraps an InputStream in a Reader whose charset is chosen from the first bytes and, for some byte
 * patterns, from the encoding value in the XML declaration. The constructor peeks at four bytes
 * using mark and reset, matches them against byte-order marks and declaration starts, and then
 * calls either useEncoding directly or parseEncodingDecl. parseEncodingDecl decodes up to 512
 * lookahead bytes and runs a small state machine over key=value pairs. useEncoding records the
 * name and builds the delegate through createReader, which uses the nested UTF-8, ASCII or
 * ISO-8859-1 readers or falls back to InputStreamReader; every Reader method then forwards to that
 * delegate.
 */
package com.fensalor.xml.parser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A reader that pre-scans the XML text for the &quot;encoding&quot;
 * parameter in the &quot;&lt;?xml ...?&gt;&quot; declaration.
 *
 */

final class XmlReader extends Reader {
    public static Reader createReader(InputStream in) throws IOException {
	return new XmlReader(in);
    }

    /**
     * A null name returns a sniffing XmlReader, names are matched ignoring case, and any
     * unrecognised name is passed to InputStreamReader, which throws UnsupportedEncodingException
     * if the platform does not support it.
     */
    public static Reader createReader(InputStream in, String encoding)
	throws IOException
    {
	if (encoding == null) {
	    return new XmlReader(in);
	} else if ("UTF-8".equalsIgnoreCase(encoding) ||
		   "UTF8".equalsIgnoreCase(encoding)) {
	    return new UTF8Reader(in);
	} else if ("US-ASCII".equalsIgnoreCase(encoding) ||
		   "ASCII".equalsIgnoreCase(encoding)) {
	    return new ASCIIReader(in);
	} else if ("ISO-8859-1".equalsIgnoreCase(encoding)) {
	    return new ISO8859_1Reader(in);
	} else {
	    // "UTF-16" is renamed to "Unicode" before the name reaches InputStreamReader.
	    if ("UTF-16".equalsIgnoreCase(encoding)) {
		encoding = "Unicode";
	    }
	    return new InputStreamReader(in, encoding);
	}
    }

    /** The underlying reader. */
    private Reader in;
    /** The encoding name. */
    private String encoding;

    // Look ahead this number of bytes for encoding decl
    private static final int LOOKAHEAD_SIZE = 512;

    // States of the encoding declaration scanner
    private static final int START = 0;
    private static final int BEFORE_KEY = 1;
    private static final int IN_KEY = 2;
    private static final int AFTER_KEY = 3;
    private static final int BEFORE_VALUE = 4;
    private static final int IN_VALUE = 5;

    private XmlReader(InputStream stream) throws IOException {
	// Peeking needs mark and reset so that no bytes are consumed, so a stream without mark support
	// is wrapped in a BufferedInputStream.
	if (!stream.markSupported()) {
	    stream = new BufferedInputStream(stream);
	}

	byte[] buf = new byte[4];
	stream.mark(4);
	int len = stream.read(buf);
	// Rewinding means the declaration bytes are still delivered to the chosen reader; only the
	// UTF-8 BOM branch consumes any of them.
	stream.reset();
	// If fewer than four bytes arrive, no pattern is tried and UTF-8 is used.
	if (len == 4) {
	    switch (buf[0] & 0xFF) {
	    case 0:
		if (buf[1] == '<' && buf[2] == 0 && buf[3] == '?') {
		    useEncoding(stream, "UnicodeBig");
		    return;
		}
		break;
	    case '<':
		if (buf[1] == 0 && buf[2] == '?' && buf[3] == 0) {
		    useEncoding(stream, "UnicodeLittle");
		    return;
		}
		if (buf[1] == '?' && buf[2] == 'x' && buf[3] == 'm') {
		    parseEncodingDecl(stream, "UTF-8");
		    return;
		}
		break;
	    case 'L':
		// This four-byte pattern selects CP037 for decoding the declaration scan.
		if (buf[1] == 'o' && (buf[2] & 0xFF) == 0xa7 &&
		    (buf[3] & 0xFF) == 0x94) {
		    parseEncodingDecl(stream, "CP037");
		    return;
		}
		break;
	    // The bytes EF BB BF form the UTF-8 byte-order mark; they are read away so that they never
	    // appear as a character.
	    case 0xef:
		if ((buf[1] & 0xFF) == 0xbb && (buf[2] & 0xFF) == 0xbf) {
		    // Skip the three byte BOM
		    stream.read(buf, 0, 3);
		    useEncoding(stream, "UTF-8");
		    return;
		}
		break;
	    // An FE FF or FF FE prefix selects UTF-16, and the prefix bytes are left in the stream for
	    // that reader.
	    case 0xfe:
		if ((buf[1] & 0xFF) != 0xff) {
		    break;
		}
		useEncoding(stream, "UTF-16");
		return;
	    case 0xff:
		if ((buf[1] & 0xFF) != 0xfe) {
		    break;
		}
		useEncoding(stream, "UTF-16");
		return;
	    }
	}

	useEncoding(stream, "UTF-8");
    }

    private void parseEncodingDecl(InputStream stream, String encoding)
	throws IOException
    {
	byte[] buffer = new byte[LOOKAHEAD_SIZE];
	stream.mark(LOOKAHEAD_SIZE);
	int len = stream.read(buffer, 0, buffer.length);
	stream.reset();
	// Decoding starts at the fifth byte, skipping the four already matched, so the first decoded
	// character must be 'l' to complete "<?xml"; otherwise UTF-8 is used.
	Reader r = new InputStreamReader
	    (new ByteArrayInputStream(buffer, 4, len - 4), encoding);
	if (r.read() != 'l') {
	    useEncoding(stream, "UTF-8");
	    return;
	}
	// Example: for ` version="1.0" encoding='ISO-8859-1'`, the space moves START to BEFORE_KEY,
	// "version" fills buf, '=' sets key and moves to BEFORE_VALUE, and the double quote enters
	// IN_VALUE. The closing quote returns to START because the key is not encoding, and the same
	// steps for encoding end in useEncoding with "ISO-8859-1".
	int state = START;
	SBuf buf = new SBuf();
	String key = null;
	String value = null;
	int quote = 0;

	// Any unexpected character ends the scan and falls back to UTF-8
	scan:
	for (int c; (c = r.read()) != -1;) {
	    switch (state) {
	    case START:
		if (EntityReader.isSpace(c)) {
		    state = BEFORE_KEY;
		    break;
		}
		break scan;
	    case BEFORE_KEY:
		if (EntityReader.isSpace(c)) {
		    break;
		}
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
		    buf.clear();
		    buf.append((char) c);
		    state = IN_KEY;
		    break;
		}
		break scan;
	    case IN_KEY:
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
		    buf.append((char) c);
		    break;
		} else if (c == '=') {
		    key = buf.toString();
		    state = BEFORE_VALUE;
		    break;
		} else if (EntityReader.isSpace(c)) {
		    key = buf.toString();
		    state = AFTER_KEY;
		    break;
		}
		break scan;
	    case AFTER_KEY:
		if (c == '=') {
		    state = BEFORE_VALUE;
		} else if (EntityReader.isSpace(c)) {
		    break;
		} else {
		    break scan;
		}
		break;
	    case BEFORE_VALUE:
		if (EntityReader.isSpace(c)) {
		    break;
		} else if (c == '"' || c == '\'') {
		    // The opening quote character is remembered, so only the same kind of quote closes the
		    // value and the other kind can appear inside it.
		    quote = c;
		    buf.clear();
		    state = IN_VALUE;
		    break;
		}
		break scan;
	    case IN_VALUE:
		if (c == quote) {
		    if (key.equals("encoding")) {
			value = buf.toString();
			// The value must start with a letter and may then contain only letters, digits, '.',
			// '_' or '-'. "UTF-8" passes, while "8bit" fails at its first character, which stops
			// the scan and falls back to UTF-8.
			for (int i = 0; i < value.length(); i++) {
			    c = value.charAt(i);
			    if ((c >= 'A' && c <= 'Z') ||
				(c >= 'a' && c <= 'z')) {
				continue;
			    } else if (i != 0 &&
				       ((c >= '0' && c <= '9') ||
					c == '.' || c == '_' || c == '-')) {
				continue;
			    }
			    break scan;
			}
			useEncoding(stream, value);
			return;
		    }
		    // Going back to START means whitespace is required before the next key.
		    state = START;
		    break;
		}
		buf.append((char) c);
		break;
	    }
	}
	// Reached when the lookahead runs out or any break leaves the scan loop without an encoding
	// value.
	useEncoding(stream, "UTF-8");
    }

    private void useEncoding(InputStream stream, String encoding)
	throws IOException
    {
	// The recorded name is what getEncoding later reports, including fallbacks such as "UTF-8".
	this.encoding = encoding;
	in = createReader(stream, encoding);
    }

    public String getEncoding() {
	return encoding;
    }

    /**
     * A null delegate, as left after close, reads as end of stream.
     */
    public int read(char[] buf, int off, int len) throws IOException {
	return in == null ? -1 : in.read(buf, off, len);
    }

    public int read() throws IOException {
	return in == null ? -1 : in.read();
    }

    public boolean markSupported() {
	return in == null ? false : in.markSupported();
    }

    public void mark(int limit) throws IOException {
	if (in != null) {
	    in.mark(limit);
	}
    }

    public void reset() throws IOException {
	if (in != null) {
	    in.reset();
	}
    }

    public long skip(long n) throws IOException {
	return in == null ? 0 : in.skip(n);
    }

    public boolean ready() throws IOException {
	return in == null ? false : in.ready();
    }

    public void close() throws IOException {
	in.close();
	in = null;
    }

    // Decodes UTF-8 even when a multi-byte sequence is split across
    // buffer boundaries.
    static final class UTF8Reader extends Reader {
	private static final byte B0 = 0;

	private InputStream stream;
	private byte[] buffer;
	/**
	 * Holds a low surrogate still waiting to be returned because the caller's buffer had no room
	 * for it, or -1 when none is pending.
	 */
	private int surrogate = -1;

	UTF8Reader(InputStream stream) throws IOException {
	    this.stream = stream;
	    buffer = new byte[DEFAULT_BUFFER_SIZE];
	}

	public int read(char[] buf, int offset, int length)
	    throws IOException
	{
	    if (length <= 0) {
		return 0;
	    } else if (offset + length > buf.length || offset < 0) {
		throw new ArrayIndexOutOfBoundsException();
	    }

	    // A pending low surrogate is returned on its own before any new bytes are read.
	    if (surrogate != -1) {
		buf[offset] = (char) surrogate;
		surrogate = -1;
		return 1;
	    }

	    if (stream == null) {
		return -1;
	    }

	    byte[] buffer = this.buffer;
	    int in = 0;
	    int out = offset;
	    // Reading at most length bytes keeps the output within length chars, since no sequence
	    // yields more chars than it has bytes.
	    if (length > buffer.length) {
		length = buffer.length;
	    }
	    int count = stream.read(buffer, 0, length);
	    if (count == -1) {
	        close();
	        return -1;
	    } else if (count == 0) {
	        return 0;
	    }

	    // Copy leading ASCII bytes directly
	    while (in < count) {
		// Bytes of 0x80 and above are negative as Java bytes, so the first one ends the fast ASCII
		// copy and is re-read by the decoding loop.
		byte b = buffer[in++];
		if (b < 0) {
		    in--;
		    break;
		}
		buf[out++] = (char) b;
	    }
	    while (in < count) {
		int c1 = buffer[in++] & 0xFF;
		int c2, c3, c4;
		int c;
		// The high nibble of the lead byte gives the sequence length; values 8 to 11 are
		// continuation bytes and reach default.
		switch (c1 >> 4) {
		case 0: case 1: case 2: case 3:
		case 4: case 5: case 6: case 7:
		    // Single byte
		    c = c1;
		    break;
		case 12: case 13:
		    // Two-byte sequence
		    c2 = in < count ? buffer[in++] : readNoEOF();
		    // Example: C3 A9 gives (0x03 << 6) + 0x29 = 0xE9.
		    c = ((c1 & 0x1F) << 6) + (c2 & 0x3F);
		    break;
		case 14:
		    // Three-byte sequence
		    c2 = in < count ? buffer[in++] : readNoEOF();
		    c3 = in < count ? buffer[in++] : readNoEOF();
		    c = ((c1 & 0x0F) << 12) + ((c2 & 0x3F) << 6) +
			((c3 & 0x3F) << 0);
		    break;
		case 15:
		    // Surrogate pair
		    if ((c1 & 0xF8) == 0xF0) {
			c2 = in < count ? buffer[in++] : readNoEOF();
			c3 = in < count ? buffer[in++] : readNoEOF();
			c4 = in < count ? buffer[in++] : readNoEOF();
			c = ((c1 & 0x7) << 18) + ((c2 & 0x3F) << 12) +
			    ((c3 & 0x3F) << 6) + (c4 & 0x3F);
			if (c > 0x10FFFF) {
			    throw new CharConversionException(
				"UTF-8 encoding of character 0x00" +
				Integer.toHexString(c) +
				" cannot be converted to Unicode.");
			} else if (c > 0xFFFF) {
			    // Convert to UTF16 surrogates
			    c -= 0x10000;
			    // low surrogate
			    surrogate = (char)(0xDC00 + (c & 0x3FF));
			    // high surrogate
			    c = 0xD800 + (c >> 10);
			}
			break;
		    }
		default:
		    throw new CharConversionException("UTF-8 conversion failed.");
		}
		buf[out++] = (char) c;
		// The low surrogate is written only if the output still has room; otherwise it stays in
		// surrogate for the next call.
		if (surrogate != -1 && out - offset < length) {
		    buf[out++] = (char) surrogate;
		    surrogate = -1;
		}
	    }
	    return out - offset;
	}

	/**
	 * Setting stream to null makes later reads return -1 and makes repeated close calls do
	 * nothing.
	 */
	public void close() throws IOException {
	    if (stream != null) {
		stream.close();
		stream = null;
		buffer = null;
	    }
	}

	private int readNoEOF() throws IOException {
	    int c = stream.read();
	    if (c == -1) {
		throw new EOFException();
	    }
	    return c;
	}
    }

    static final class ASCIIReader extends Reader {
	private InputStream stream;
	private byte[] buffer;

	ASCIIReader(InputStream stream) {
	    this.stream = stream;
	    this.buffer = new byte[DEFAULT_BUFFER_SIZE];
	}

	/**
	 * At end of stream count is -1, so the loop is skipped and -1 is returned.
	 */
	public int read(char[] buf, int offset, int len) throws IOException {
	    if (stream == null) {
		return -1;
	    } else if (offset + len > buf.length || offset < 0) {
		throw new ArrayIndexOutOfBoundsException();
	    }

	    byte[] buffer = this.buffer;
	    if (len > buffer.length) {
		len = buffer.length;
	    }
	    int c, count = stream.read(buffer, 0, len);
	    for (int i = 0; i < count; i++) {
		// Any byte with the high bit set is negative here and is rejected as non-ASCII.
		if ((c = buffer[i]) < 0) {
		    throw new CharConversionException(
			"Illegal ASCII character, 0x" +
			Integer.toHexString(c & 255));
		}
		buf[offset + i] = (char) c;
	    }
	    return count;
	}

	public void close() throws IOException {
	    if (stream != null) {
		stream.close();
		stream = null;
	    }
	}
    }

    static final class ISO8859_1Reader extends Reader {
	private InputStream stream;
	private byte[] buffer;

	ISO8859_1Reader(InputStream stream) {
	    this.stream = stream;
	    this.buffer = new byte[DEFAULT_BUFFER_SIZE];
	}

	public int read(char[] buf, int offset, int len) throws IOException {
	    if (stream == null) {
		return -1;
	    } else if (offset + len > buf.length || offset < 0) {
		throw new ArrayIndexOutOfBoundsException();
	    }

	    byte[] buffer = this.buffer;
	    if (len > buffer.length) {
		len = buffer.length;
	    }
	    int count = stream.read(buffer, 0, len);
	    for (int i = 0; i < count; i++) {
		// Masking with 255 maps each byte to the char with the same value, from 0 to 255.
		buf[offset + i] = (char) (buffer[i] & 255);
	    }
	    return count;
	}

	public void close() throws IOException {
	    if (stream != null) {
		stream.close();
		stream = null;
	    }
	}
    }

    /**
     * The three nested readers share this size for their byte buffers, and it also caps how many
     * bytes one read call takes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;
}

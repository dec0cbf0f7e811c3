package com.fensalor.xml.parser;

import java.io.CharConversionException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class encapsulates an <emph>XML</emph> entity and its reader. It is
 * used to implement a stack of entity readers by the parser.
 * 
 * <p>
 * The entity reader provides various methods to scan the entity being read. Its
 * operation is relied heavily by the parser to implement the lexical analysis
 * of the document.
 * </p>
 * 
 * <p>
 * The entity reader reads characters from the input source, and implements the
 * conversions for line ends defined in section 2.11 of the specification.
 * </p>
 */

public final class EntityReader implements Locator {
	/** The parser using this entity reader. */
	private Parser parser;
	/** The input source from which the entity is read. */
	private InputSource input;
	/** The character stream reader. */
	private Reader reader;
	/** The look-ahead buffer. */
	private char[] buf;
	/**
	 * Index of next character to consume in buffer. Since the buffer contains the
	 * looked-ahead characters, pos always points to position of next character to
	 * consume. If pos >= count, no more character is available from buffer and
	 * more should be read.
	 */
	private int pos;
	/**
	 * Total number of characters stored in buffer. Note that buffer.length >= count.
	 */
	private int count;
	/** Current line number. */
	private int lineNumber = 1;
	/** Close stream flag. */
	private boolean closed = false;
	/** Set after a high surrogate has been read and its low surrogate is expected. */
	private boolean sawSurrogate = false;
	/** XML Version, either XML_1_0 or XML_1_1. */
	private int version = XML_1_0;
	/**
	 * The link to next entity reader.
	 */
	private EntityReader next;
	/** The name of the entity for which this reader is bound. */
	private String name;
	/**
	 * The depth of element nesting within this entity.
	 */
	int elementDepth;
	/** The size of the reader buffer. */
	private static final int BUFFER_SIZE = 8193;
	/** XML version number. */
	static final int XML_1_0 = 0x100, XML_1_1 = 0x101;
	/** The NEL character. */
	static final char NEL = '\u0085';
	/** The Unicode line separator. */
	static final char LINE_SEPARATOR = '\u2028';
	/** Optimize performance. */
	private static final boolean optimize = "true".equalsIgnoreCase(System.getProperty(
					"com.fensalor.xml.parser.EntityReader.optimize", "true"));

	/**
	 * Constructs an entity reader with an <code>InputSource</code>.
	 * 
	 * @param parser
	 *          The parser using this reader.
	 * @param in
	 *          The <code>InputSource</code> for the entity.
	 * @param name
	 *          The name of the entity.
	 * @param current
	 *          The current entity reader.
	 * @throws SAXException
	 *           If recursion detected.
	 * @throws java.io.IOException
	 *           If I/O error occurs.
	 */
	EntityReader(Parser parser, InputSource in, String name, EntityReader current) throws SAXException, IOException {
		this.parser = parser;
		this.input = in;
		this.name = name;

		checkRecursion(current, name);

		reader = in.getCharacterStream();
		if (reader == null) {
			InputStream stream = in.getByteStream();
			if (stream == null) {
				String systemId = in.getSystemId();
				URL url;
				try {
					// A system id that is not a URL is treated as a file path, and the input's
					// system id is replaced so that locators report the resolved URL.
					url = new URL(systemId);
				} catch (MalformedURLException e) {
					// Not a URL: treat the system id as a file path.
					url = new File(systemId).toURL();
					in.setSystemId(url.toString());
				}
				reader = XmlReader.createReader(url.openStream());
			} else {
				// An encoding given on the InputSource is used as is; otherwise XmlReader works
				// out the encoding from the stream.
				if (in.getEncoding() != null) {
					reader = XmlReader.createReader(stream, in.getEncoding());
				} else {
					reader = XmlReader.createReader(stream);
				}
			}
		}
		buf = new char[BUFFER_SIZE];
		this.next = current;
	}

	/**
	 * Constructs an entity reader with a character buffer.
	 * 
	 * @param parser
	 *          The parser using this reader.
	 * @param b
	 *          The character buffer containing the entity text.
	 * @param name
	 *          The name of the entity.
	 * @param current
	 *          The current entity reader.
	 * @throws SAXException
	 *           If recursion detected.
	 * @throws java.io.IOException
	 *           If I/O error occurs.
	 */
	EntityReader(Parser parser, char[] b, String name, EntityReader current) throws SAXException, IOException {
		this.parser = parser;
		this.name = name;

		checkRecursion(current, name);

		buf = b;
		// The whole entity text is already in the buffer, and reader stays null, so fillBuffer
		// never adds more.
		count = b.length;
		next = current;
	}

	/**
	 * Checks if an entity is referenced recursively.
	 * 
	 * @param current
	 *          The current entity reader.
	 * @param name
	 *          The name of the entity.
	 * @throws SAXException
	 *           If recursive reference detected.
	 */
	private void checkRecursion(EntityReader current, String name) throws SAXException {
		if (current == null)
			return;

		// Walks the whole stack of open entities; opening an entity whose name is already on the
		// stack would recurse for ever, so it is fatal. Unnamed readers are skipped.
		for (; current != null; current = current.next) {
			if (current.name == null)
				continue;

			if (current.name.equals(name)) {
				fatal("DOC-017", name);
			}
		}
	}

	/**
	 * Pops this reader off the stacks.
	 * 
	 * @throws java.io.IOException
	 *           if I/O error occurs.
	 */
	public EntityReader pop() throws IOException {
		close();
		return next;
	}

	/**
	 * Returns whether or not this entity reader is reading an internal entity.
	 * 
	 * @return true if it is, false otherwise.
	 */
	public boolean isInternal() {
		return (input == null);
	}

	/**
	 * Returns whether or not this entity reader is reading a document entity.
	 * 
	 * @return true if it is, false otherwise.
	 */
	public boolean isDocument() {
		// Only the document reader is at the bottom of the stack, with no next.
		return (next == null);
	}

	/**
	 * Returns the name of the entity this entity reader is reading.
	 * 
	 * @return the name of the entity.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the character encoding of this entity reader if known, null
	 * otherwise.
	 * 
	 * @return the character encoding.
	 */
	public String getEncoding() {
		if (reader == null)
			return null;

		if (reader instanceof XmlReader) {
			return ((XmlReader) reader).getEncoding();
		} else if (reader instanceof InputStreamReader) {
			return ((InputStreamReader) reader).getEncoding();
		}
		return null;
	}

	/**
	 * Tests if the end of the entity has been reached. This method returns false
	 * if the entity returned zero length data.
	 * 
	 * @return true if the end of the entity is reached, false otherwise.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public boolean isEOF() throws SAXException, IOException {
		if (pos >= count) {
			fillBuffer();
			return pos >= count;
		}
		return false;
	}

	/**
	 * Sets the XML version of the entity being currently read.
	 * 
	 * @param version
	 *          The version string, either "1.0" or "1.1".
	 */
	public void setXmlVersion(String version) {
		// A missing version declaration means XML 1.0; any other value than "1.0" is treated as
		// 1.1.
		if (version == null || version.equals("1.0")) {
			this.version = XML_1_0;
		} else {
			this.version = XML_1_1;
		}
	}

	/**
	 * Returns the XML version of the entity being currently read.
	 * 
	 * @return XML version, either XML_1_0 or XML_1_1.
	 */
	public int getXmlVersion() {
		return version;
	}

	/**
	 * Reads a character from the entity after converting all line end characters
	 * as defined in XML specification.
	 * 
	 * @return the next character.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public char readChar() throws SAXException, IOException {
		char c;

		if (pos >= count) {
			fillBuffer();
			if (pos >= count)
				throw new EndOfInputException();
		}
		c = buf[pos++];

		// Fast path: printable ASCII needs no line-end or validity handling. It is skipped while a
		// low surrogate is expected, so a bad pair is still reported.
		if (optimize && c >= 32 && c <= 126 && !sawSurrogate)
			return c;

		// A high surrogate must be followed at once by a low surrogate in the range DC00 to DFFF.
		// Both halves are returned one per call, without isValidChar, which takes one char at a
		// time.
		if (sawSurrogate) {
			if (c >= 0xDC00 && c <= 0xDFFF) {
				sawSurrogate = false;
			} else {
				fatal("XML-003", Integer.toHexString(c));
			}
			return c;
		} else if (c >= 0xD800 && c < 0xDC00) {
			sawSurrogate = true;
			return c;
		}
		// Line-end conversion and line counting apply only to external entities. Internal entity
		// text returns CR and LF unchanged and does not move the line number.
		if (!isInternal()) {
			if (c == '\r') {
				// #xD#xA ===> #xA
				if (!peekChar('\n') && version > XML_1_0)
					peekChar(NEL);
				lineNumber++;
				return '\n';
			} else if (c == '\n') {
				lineNumber++;
				return '\n';
			} else if (version > XML_1_0 && (c == NEL || c == LINE_SEPARATOR)) {
				lineNumber++;
				return '\n';
			}
		} else if (c == '\r' || c == '\n') {
			return c;
		}
		if (!isValidChar(c)) {
			fatal("XML-002", Integer.toHexString(c));
		}
		return c;
	}

	/**
	 * Pushes the last read character back to this entity reader.
	 * 
	 * @throws java.lang.InternalError
	 *           If too many read characters have been pushed back. For the time
	 *           being, we can unread only one character.
	 */
	public void unreadChar() {
		// Only one character can be pushed back. After a refill, index 0 holds that character,
		// kept by fillBuffer, so pos is never 0 straight after a read.
		if (pos == 0)
			throw new InternalError("unreadChar");
		pos--;
		// Pushing back a high surrogate clears the pending-pair flag. The line number is not
		// touched, since a surrogate never counts as a line end.
		if (sawSurrogate)
			sawSurrogate = false;
		else if (!isInternal()) {
			char c = buf[pos];
			// Undo the line count made by readChar. A CR/LF pair that readChar consumed as one is
			// only stepped back by one char, which puts pos on the LF.
			if (c == '\n' || c == '\r') {
				lineNumber--;
			} else if (version > XML_1_0 && (c == NEL || c == LINE_SEPARATOR))
				lineNumber--;
		}
	}

	/**
	 * Tests if the next character of the entity is equal to the specified
	 * character. If it is equal, the character is consumed. Otherwise it stays
	 * on the entity.
	 * 
	 * @return true if it is, false otherwise.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public boolean peekChar(char c) throws SAXException, IOException {
		if (pos >= count) {
			fillBuffer();
			if (pos >= count)
				return false;
		}
		if (buf[pos] == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Ensures that the next character of the entity is equal to the specified
	 * character. The character is consumed. Otherwise an error is reported.
	 * 
	 * @param c
	 *          The character to match.
	 * @throws SAXException
	 *           If an application error occurs, or the character did not match.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public void skipChar(char c) throws SAXException, IOException {
		if (!peekChar(c)) {
			fatal("XML-005", Character.valueOf(c));
		}
	}

	/**
	 * Skips zero or more white space characters. A white space character is
	 * either a space (#x20), a carriage return (#xD), a carriage return/line feed
	 * pair (#xD#xA), or a tab (#x9).
	 * 
	 * @return true if one or more such characters were found, false otherwise.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public boolean peekSpaces() throws SAXException, IOException {
		char c;
		char[] buf = this.buf;
		boolean isInternal = isInternal();
		boolean isSpace = false;

		if (optimize) {
			if (pos < count) {
				// Fast exit when the next character is visible ASCII: it cannot be white space,
				// and the buffer is not touched.
				if ((c = buf[pos]) > 32 && c <= 126)
					return false;
			}
		}

		boolean sawCR = false;

		while (!isEOF()) {
			switch (c = buf[pos++]) {
			// A CR counts a line only when another line end comes after it, or when a non-space
			// character comes after it. If the CR is followed by LF, the LF counts the line, so a
			// CR/LF pair counts once.
			case '\r':
				if (!isInternal && sawCR)
					lineNumber++;
				sawCR = true;
				isSpace = true;
				break;

			// Falls through to the space case, so LF also clears sawCR and marks that white space
			// was seen.
			case '\n':
				if (!isInternal)
					lineNumber++;
			case ' ':
			case '\t':
				sawCR = false;
				isSpace = true;
				break;

			default:
				if (version > XML_1_0 && (c == NEL || c == LINE_SEPARATOR)) {
					if (!isInternal)
						lineNumber++;
					sawCR = false;
					isSpace = true;
				} else {
					pos--; // Push back
					if (!isInternal && sawCR)
						lineNumber++;
					return isSpace;
				}
				break;
			}
		}

		// At end of entity a trailing lone CR has not been counted as a line.
		return isSpace;
	}

	/**
	 * Skips one or more white space characters. A white space character is either
	 * a space (#x20), a carriage return (#D), a carriage return/line feed pair
	 * (#xD#xA), or a tab (#x9).
	 * 
	 * @throws SAXException
	 *           If an application error occurs, or there are no white space
	 *           characters to match.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public void skipSpaces() throws SAXException, IOException {
		if (!peekSpaces()) {
			fatal("XML-006");
		}
	}

	/**
	 * Tests if the next string the entity equals the specified string. If the
	 * string matches, it is consumed. Otherwise it stays on the entity.
	 * 
	 * @return true if it matches, false otherwise.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public boolean peek(String str) throws SAXException, IOException {
		char[] buf = this.buf;
		int len = str.length();
		int i;

		// Refill when fewer than len characters remain, so short strings can be compared in one
		// pass.
		if (count - pos < len) {
			fillBuffer();
		}
		if (pos >= count) // EOF
			return false;

		for (i = 0; i < len && pos + i < count; i++) {
			if (buf[pos + i] != str.charAt(i))
				return false;
		}
		// The buffer ran out part way through a match. Refill and retry; a string longer than the
		// whole buffer could never fit, so that case is reported first.
		if (i < len) {
			// fill buffer and try again.
			if (reader == null || closed)
				return false;
			if (len > buf.length)
				fatal("XML-011", String.valueOf(buf.length));
			fillBuffer();
			return peek(str);
		}
		pos += len;
		return true;
	}

	/**
	 * Ensures that the next string of the entity equals the specified string. The
	 * string is consumed. Otherwise an error is reported.
	 * 
	 * @param str
	 *          The string to match.
	 * @throws SAXException
	 *           If an application error occurs, or the string did not match.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public void skip(String str) throws SAXException, IOException {
		if (!peek(str)) {
			fatal("XML-005", str);
		}
	}

	/**
	 * Reads and unquotes a quoted string. Legal quotes are ' (#x27) or " (#x22).
	 * 
	 * @return the string between the quotes.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 * @throws SAXException
	 *           If no quote is found.
	 */
	public String scanQuotedString() throws IOException, SAXException {
		char quoteChar = readChar();

		if (quoteChar != '\'' && quoteChar != '\"') {
			fatal("XML-007");
		}

		int startLine = getLineNumber();
		SBuf buf = new SBuf();

		try {
			char c;

			// readChar throws EndOfInputException at end of entity. This is reported together with
			// the line where the quoted string started.
			while ((c = readChar()) != quoteChar) {
				buf.append(c);
			}
		} catch (EndOfInputException e) {
			fatal("XML-008", Integer.valueOf(startLine));
		}

		return buf.toString();
	}

	/**
	 * Reads and unquotes an ATTValue production. Only proceeds execution if the
	 * optimizing flag is turned on.
	 * <p>
	 * It gives up if a character or entity reference is found within the
	 * ATTValue string, if a line end is found, if the value is not complete in
	 * the buffer, or if the string contains a character outside the ranges
	 * [#x20-#x7E] and [#xA0-#xD7FF].
	 * </p>
	 * 
	 * @param iSBuf
	 *          The destination string buffer to which the read attribute string
	 *          is to be stored.
	 * @return true if the optimized operation has been done, false otherwise.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 * @throws SAXException
	 *           If an illegal character was encountered.
	 */
	public boolean scanAttValue(SBuf iSBuf) throws IOException, SAXException {
		// Returns false whenever the fast path cannot finish; pos is then unchanged apart from a
		// refill, so the caller can fall back to a general scan. The opening quote is consumed
		// only on success.
		if (!optimize)
			return false;
		if (pos >= count) {
			fillBuffer();
			if (pos >= count) // EOF
				return false;
		}
		char[] buf = this.buf;
		char quote = buf[pos];

		if (quote != '\'' && quote != '"') {
			fatal("DOC-007");
		}
		iSBuf.clear();
		// The scan never refills, so a value that does not end inside the current buffer returns
		// false.
		for (int i = pos + 1; i < count; i++) {
			char c = buf[i];

			switch (c) {
			case '\'':
			case '"':
				if (c == quote) {
					pos = i + 1;
					return true;
				} else {
					iSBuf.append(c);
				}
				break;

			case '&': // AttValue contains reference.
				return false;

			case '<':
				fatal("DOC-008", "<");
				break;

			// Tab and space are both stored as a single space, which is attribute-value
			// normalization for these characters.
			case '\t':
			case ' ':
				iSBuf.append(' ');
				break;

			// Line ends need conversion and line counting, which the slow path does.
			case '\n':
			case '\r':
				return false;

			default:
				if ((c >= 0x20 && c <= 0x7E)
						|| (c >= 0xA0 && c <= 0xD7FF))
					iSBuf.append(c);
				else
					return false;
				break;
			}
		}
		// The closing quote was not found in the buffer.
		return false;
	}

	/**
	 * Reads the next character if a name character is found.
	 * 
	 * @return the next character or '\0' if no name character is available.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 * @throws SAXException
	 *           If a fatal or application error occurs.
	 */
	public char readNameChar() throws IOException, SAXException {
		if (pos >= count)
			fillBuffer();

		// If no name character follows, the character is put back and '\0' is returned; this also
		// happens at end of entity.
		if (pos < count) {
			char c = buf[pos++];

			if (isNameChar(c))
				return c;
			pos--;
		}
		return '\0';
	}

	/**
	 * Scans a <em>XML</em> Name. A name must start with a valid initial name
	 * char followed by a sequence of (possibly zero) additional valid name chars.
	 * 
	 * @param pool
	 *          The string pool to be used to "internalize" the name string.
	 * @return the name scanned or null if a name is not found.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 * @see #scanQName
	 */
	public String scanName(StringPool pool) throws SAXException, IOException {
		if (pos >= count) {
			fillBuffer();
			if (pos >= count) // EOF
				return null;
		}
		if (!isInitialNameChar(buf[pos]))
			return null;

		return scanNameString(pool);
	}

	/**
	 * Scans a <em>XML</em> Nmtoken. An Nmtoken may begin with any valid name
	 * characters and continue with any number (including zero) of valid name
	 * characters.
	 * 
	 * @param pool
	 *          The string pool to be used to "internalize" the nmtoken string.
	 * @return the Nmtoken scanned or null if an Nmtoken is not found.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 * @see #scanName
	 */
	public String scanNmtoken(StringPool pool) throws SAXException, IOException {
		if (pos >= count) {
			fillBuffer();
			if (pos >= count) // EOF
				return null;
		}
		if (!isNameChar(buf[pos]))
			return null;

		return scanNameString(pool);
	}

	/**
	 * Does the real job for name and nmtoken scanning.
	 */
	private String scanNameString(StringPool pool) throws SAXException, IOException {
		char[] buf = this.buf;
		// The first character was already checked by the caller, so at least one character is
		// taken.
		int len = 1; // At least
		char c;

		if (optimize) {
			// Fast pass over ASCII letters and '-' inside the buffer, with no refill. It stops at
			// the first other character, which the loop below checks with isNameChar. If the
			// buffer ends first, len stays at its old value and the loop below rescans from there.
			for (int i = pos + 1; i < count; i++) {
				c = buf[i];
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-') {
					continue;
					// valid name character.
				} else {
					// not an ASCII letter or '-'.
					len = i - pos;
					break;
				}
			}
		}

		for (;;) {
			// Refilling moves the data to the front and changes pos, so indexes are always taken
			// relative to pos.
			if (pos + len >= count) {
				fillBuffer();
				if (pos + len >= count) // EOF
					break;
			}
			if (!isNameChar(buf[pos + len])) {
				break;
			}
			len += 1;
		}

		// The name is taken from buf through the pool before pos moves past it.
		String name = pool.get(buf, pos, len);

		pos += len;

		return name;
	}

	/**
	 * Scans a qualified name. A qualified name is specified in the <em>Namespaces
	 * in XML</em> Recommendation (section 4), and must conform to the following
	 * constraints:
	 * 
	 * <ol>
	 * <li>It starts with a letter or an underscore.</li>
	 * <li>It cannot include more than one colon.</li>
	 * <li>If includes a colon, the first character following the colon is a
	 * letter or an underscore.</li>
	 * </ol>
	 * 
	 * @param pool
	 *          The string pool to be used to "internalize" the name string.
	 * @return the name scanned or null if a name is not found.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public String scanQName(StringPool pool) throws SAXException, IOException {
		char[] buf = this.buf;
		char c;

		if (pos >= count) {
			fillBuffer();
			if (pos >= count) // EOF
				return null;
		}
		c = buf[pos];
		// A colon cannot start a qualified name.
		if (c == ':') {
			fatal("NS-001");
		}
		if (!isLetter(c) && c != '_') {
			return null;
		}

		int len = 0;
		boolean sawColon = false;
		boolean justSawColon = false;
		boolean againOptimize = true;

		// Restarts the fast pass after a refill triggered by a colon at the end of the buffer,
		// because it could not yet look at the character after that colon. Counters are reset,
		// since the refill changed pos.
		while (againOptimize) {
			againOptimize = false;

			if (optimize) {
				for (int i = pos + 1; i < count; i++) {
					c = buf[i];
					// len counts the characters after the first one that have been looked at. The
					// character that stops the loop is counted too, and the loop below checks it
					// again.
					len++;
					if (c == ':') {
						if (sawColon) {
							fatal("NS-002"); // more than one colon.
						}
						justSawColon = true;
						sawColon = true;

						if (i == count - 1 && reader != null && !closed) {
							// colon at the end of the buffer: re-fill the
							// buffer and scan again.
							fillBuffer();
							if (pos >= count) // EOF
								return null;
							len = 0;
							sawColon = false;
							justSawColon = false;
							againOptimize = true;
							break; // re-scan in optimize mode.
						}
					} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
						justSawColon = false;
					} else {
						break; // out of optimize loop.
					}
				}
			}
		}

		// A name of one character, or a fast pass that saw nothing, leaves len 0. Start after the
		// first character, which was checked above.
		if (len == 0)
			len = 1;

		for (;; len++) {
			if (pos + len >= count) {
				fillBuffer();
				if (pos + len >= count) // EOF
					break;
			}
			c = buf[pos + len];
			if (c == ':') {
				if (sawColon) {
					fatal("NS-002"); // more than one colon.
				}
				justSawColon = true;
				sawColon = true;
			} else if (justSawColon) {
				if (!isLetter(c) && c != '_') {
					fatal("NS-003"); // expected a letter or underscore.
				}
				justSawColon = false;
			} else if (!isNameChar(c)) {
				break;
			}
		}

		String name = pool.get(buf, pos, len);
		pos += len;

		return name;
	}

	/**
	 * Scans the character data between the starting tag and the end tag of an
	 * element. Advances the buffer pointer without a concatenation of bytes
	 * returned by successive <code>read</code> calls on the input stream.
	 * 
	 * @param ignoreSpace
	 *          true if leading white spaces should be ignored, false otherwise.
	 * @param inCDSect
	 *          true if we are in a CDATA section.
	 * @return true if '&lt;' or '&amp;' or the end of the CDATA section has been
	 *         encountered, false if EOF has been reached.
	 * @throws SAXException
	 *           If an application error occurs.
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	public boolean scanCharData(boolean ignoreSpace, boolean inCDSect)
			throws SAXException, IOException {
		char c;
		char[] buf = this.buf;
		boolean isInternal = isInternal();
		boolean isSpace = ignoreSpace;
		// last is how far the scan has got; the characters from pos to last have been checked but
		// not yet passed to the parser.
		int last = pos;

		// Fast pass over printable ASCII and BMP characters below the surrogates. It stops without
		// reporting at ']', at any control or line-end character, or at a surrogate, and the
		// general loop below carries on from last.
		if (optimize && !inCDSect) {
			scan: for (; last < count; last++) {
				c = buf[last];

				if (c >= 0x20 && c <= 0x7E) {
					// Valid characters in 7-bit ASCII except for '&',
					// '<', and ']'
					switch (c) {
					// A space leaves isSpace unchanged, so a run made only of spaces can still be
					// reported as white space.
					case ' ':
						break;

					case '<':
					case '&':
						// interested characters.
						if (last > pos) {
							parser.characters(buf, pos, last - pos, isSpace);
							pos = last;
						}
						return true;

					case ']':
						// may start "]]>", checked below.
						break scan;

					default:
						isSpace = false;
						break;
					}
				} else if (c >= 0xA0 && c <= 0xD7FF) { // Except surrogate
					isSpace = false;
				} else { // Less than 0x20, 0x7F-0x9F, or greater than 0xD7FF
					break; // Purge
				}
			}
		}
		for (;;) {
			if (last >= count) {
				// Flush the checked characters before a refill, because the refill shifts the
				// buffer and so changes pos.
				parser.characters(buf, pos, last - pos, isSpace);
				pos = last;
				fillBuffer();
				if (pos >= count) // EOF
					return false;
				last = pos;
				continue;
			}
			c = buf[last];
			if (!isInternal) {
				if (c == '\n') {
					lineNumber++;
					last++;
					continue;
				} else if (version > XML_1_0 && (c == NEL || c == LINE_SEPARATOR)) {
					lineNumber++;
					// In XML 1.1, NEL and LINE SEPARATOR are rewritten in the buffer as LF before
					// they are passed on.
					buf[last++] = '\n';
					continue;
				} else if (c == '\r') {
					// For CR the next character is needed to decide between a CR/LF pair and a
					// lone CR. If CR is the last character in the buffer and more input can
					// follow, the text so far is flushed and the buffer refilled first.
					if (last + 1 < count) {
						lineNumber++;
						last++;
						if (buf[last] == '\n'
								|| (version > XML_1_0 && buf[last] == NEL)) {
							// Flushes the text before the CR and drops the CR, so the pair is
							// passed on as a single LF.
							parser.characters(buf, pos, last - 1 - pos, isSpace);
							buf[last++] = '\n';
							pos = last - 1;
						} else {
							buf[last - 1] = '\n';
						}
					} else if (reader == null || closed) {
						lineNumber++;
						buf[last++] = '\n'; // EOF: the carriage return becomes a line feed
					} else {
						parser.characters(buf, pos, last - pos, isSpace);
						pos = last;
						fillBuffer();
						last = pos;
					}
					continue;
				}
			}
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				last++;
				continue;
			} else if (!inCDSect && (c == '<' || c == '&')) { // Interested
																													// characters
				if (last > pos) {
					parser.characters(buf, pos, last - pos, isSpace);
					pos = last;
				}
				return true;
			} else if (c == ']') {
				// Two more characters are needed to tell whether ']' starts "]]>". If the buffer
				// is too short, flush and refill, then loop again without moving last.
				if (last + 2 < count) {
					if ((buf[last + 1] != ']') || (buf[last + 2] != '>')) {
						last++;
						continue;
					} else if (inCDSect) {
						// found the end of the CDATA section.
						parser.characters(buf, pos, last - pos, isSpace);
						pos = last + 3;
						return true;
					} else {
						fatal("DOC-025"); // character content may not contain
															// ]]>
						continue;
					}
				} else if (reader == null || closed) {
					last++; // EOF: no "]]>" can follow
					continue;
				} else {
					parser.characters(buf, pos, last - pos, isSpace);
					pos = last;
					fillBuffer();
					last = pos;
				}
			} else {
				isSpace = false;
				if (c >= 0xD800 && c <= 0xDFFF) { // Part of surrogate pair?
					// The low half of a surrogate pair must be in the buffer as well; refill first
					// if the high half is the last character. A pair cut off by the end of entity
					// is fatal.
					if (last + 1 >= count) {
						parser.characters(buf, pos, last - pos, isSpace);
						pos = last;
						fillBuffer();
						last = pos;
						if (last + 1 >= count) {
							fatal("XML-003", Integer.toHexString(c));
						}
					}
					// The character after the first half must be a low surrogate; a lone low
					// surrogate also fails here.
					if (buf[last + 1] < 0xDC00 || buf[last + 1] > 0xDFFF) {
						fatal("XML-004", Integer.toHexString(c),
								Integer.toHexString(buf[last]));
					}
					// skip the surrogate pair
					last += 2;
					continue;
				}
				if (isValidChar(c)) {
					last++;
					continue;
				}
				fatal("XML-002", Integer.toHexString(c));
			}
		}
	}

	/**
	 * Tests if a character is a valid <em>XML</em> Char. A char is defined in
	 * the XML specification (section 2.2) as follow:
	 * 
	 * <pre>
	 * Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] |
	 *          [#x10000-#x10FFFF]
	 * </pre>
	 * <p>
	 * If the XML version is "1.1", the characters [#x7F-#x9F] other than #x85
	 * are not accepted.
	 * 
	 * @param ch
	 *          The character to test.
	 * @return true if <code>ch</code> is valid otherwise false.
	 * @see #isValidCharRef
	 */
	public boolean isValidChar(int ch) {
		// XML 1.1 also accepts NEL and rejects the other characters from 7F to 9F.
		if (version == XML_1_0) {
			return (ch >= 0x20 && ch <= 0xD7FF) || ch == 0x9 || ch == 0xA ||
							ch == 0xD || (ch >= 0xE000 && ch <= 0xFFFD) ||
							(ch >= 0x10000 && ch <= 0x10FFFF);
		} else {
			return ((ch >= 0x20 && ch <= 0x7E) || ch == 0x9 /* tab */ ||
							ch == 0xA /* new line */ || ch == 0xD /* return */ ||
							ch == 0x85 /* next line */ ||
							(ch >= 0xA0 && ch <= 0xD7FF) ||
							(ch >= 0xE000 && ch <= 0xFFFD) ||
							(ch >= 0x10000 && ch <= 0x10FFFF));
		}
	}

	/**
	 * Tests if an Unicode reference is a valid character reference. The character
	 * reference has the following syntax:
	 * 
	 * <pre>
	 * CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
	 * </pre>
	 * <p>
	 * For XML 1.0 the referenced character must be a valid Char. For XML 1.1 it
	 * may be any of [#x1-#xD7FF], [#xE000-#xFFFD] or [#x10000-#x10FFFF].
	 * </p>
	 * 
	 * @param ch
	 *          The character to test.
	 * @return true if <code>ch</code> is valid otherwise false.
	 * @see #isValidChar
	 */
	public boolean isValidCharRef(int ch) {
		if (version == XML_1_0) {
			return (ch >= 0x20 && ch <= 0xD7FF) || ch == 0x9 || ch == 0xA ||
							ch == 0xD || (ch >= 0xE000 && ch <= 0xFFFD) ||
							(ch >= 0x10000 && ch <= 0x10FFFF);
		} else {
			return (ch >= 0x1 && ch <= 0xD7FF) ||
							(ch >= 0xE000 && ch <= 0xFFFD) ||
							(ch >= 0x10000 && ch <= 0x10FFFF);
		}

	}

	/**
	 * Collapses white space characters in a string. White space characters are
	 * tab, line feed, carriage return, and space. Each occurence of a sequence of
	 * white space characters is collapsed into a single space.
	 * 
	 * @param str
	 *          the string to be collapsed.
	 * @return the string whose white space characters have been collapsed.
	 */
	public static String collapse(String str) {
		// Leading and trailing white space is removed with trim, which also drops other control
		// characters at the ends.
		str = str.trim();

		SBuf stringBuf = null;
		int len = str.length();

		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (isSpace(c)) {
				int pos = i;
				do {
					i += 1;
				} while (i < len && isSpace(str.charAt(i)));
				// An SBuf is only made once the string must change, that is, a run longer than one
				// or a single non-space white space character. If nothing changes, the trimmed
				// string itself is returned. Example: "a  b" becomes "a b", while "a b" is
				// returned as is.
				if ((i - pos > 1) || (c != ' ')) {
					if (stringBuf == null) {
						stringBuf = new SBuf(len);
						stringBuf.append(str, 0, pos);
					}
				}
				if (stringBuf != null) {
					stringBuf.append(' ');
				}
				// The do-while stopped one character past the run; the outer i++ would skip it.
				i--;
			} else {
				if (stringBuf != null) {
					stringBuf.append(c);
				}
			}
		}

		return (stringBuf != null ? stringBuf.toString() : str);
	}

	/**
	 * Converts white space characters in a string into spaces. White space
	 * characters are replaced by spaces as long as they would be returned by
	 * Attribute Value Normalization.
	 * 
	 * @param str
	 *          the string to normalize.
	 * @return the normalized string.
	 */
	public static String normalize(String str) {
		SBuf stringBuf = null;
		int len = str.length();

		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			// Each tab, CR or LF becomes one space, and the length stays the same. A copy is only
			// made once the first such character is found.
			if (isSpace(c) && c != ' ') {
				if (stringBuf == null) {
					stringBuf = new SBuf(len);
					stringBuf.append(str, 0, i);
				}
				c = ' ';
			}
			if (stringBuf != null) {
				stringBuf.append(c);
			}
		}

		return stringBuf != null ? stringBuf.toString() : str;
	}

	/**
	 * Gets the Locator of the nearest external entity in the reader chain,
	 * starting with this reader. Returns this reader if there is none.
	 */
	public Locator getLocator() {
		EntityReader where = this;

		// Internal entities have no InputSource, so location data comes from the nearest enclosing
		// external entity.
		while (where != null) {
			if (where.input != null)
				break;
			where = where.next;
		}
		return (where == null) ? (Locator) this : (Locator) where;
	}

	/**
	 * Returns the public identifier for the current document event.
	 * 
	 * <p>
	 * The return value is the public identifier of the document entity or of the
	 * external parsed entity in which the markup triggering the event appears.
	 * </p>
	 * 
	 * @return A string containing the public identifier, or null if none is
	 *         available.
	 * @see #getSystemId
	 */
	@Override
	public String getPublicId() {
		Locator where = getLocator();

		// where is this only when this reader has an input or none in the chain does; in the
		// second case input is null here.
		return (where == this) ? input.getPublicId() : where.getPublicId();
	}

	/**
	 * Returns the system identifier for the current document event.
	 * 
	 * <p>
	 * The return value is the system identifier of the document entity or of the
	 * external parsed entity in which the markup triggering the event appears.
	 * </p>
	 * 
	 * @return A string containing the system identifier, or null if none is
	 *         available.
	 * @see #getPublicId
	 */
	@Override
	public String getSystemId() {
		Locator where = getLocator();

		return (where == this) ? input.getSystemId() : where.getSystemId();
	}

	/**
	 * Returns the line number where the current document event ends.
	 * 
	 * <p>
	 * <strong>Warning:</strong> The return value from the method is intended only
	 * as an approximation for the sake of error reporting; it is not intended to
	 * provide sufficient information to edit the character content of the
	 * original XML document.
	 * </p>
	 * 
	 * <p>
	 * The return value is an approximation of the line number in the document
	 * entity or external parsed entity where the markup triggering the event
	 * appears. The first line is line 1.
	 * </p>
	 * 
	 * @return The line number.
	 * @see #getColumnNumber
	 */
	@Override
	public int getLineNumber() {
		Locator where = getLocator();

		return (where == this) ? lineNumber : where.getLineNumber();
	}

	/**
	 * Returns the column number where the current document event ends. Column
	 * numbers are not tracked.
	 * 
	 * @return -1, since no column number is available.
	 * @see #getLineNumber
	 */
	@Override
	public int getColumnNumber() {
		return -1;
	}

	/**
	 * Fills the buffer with more data.
	 * 
	 * @throws java.io.IOException
	 *           If an I/O error occurs.
	 */
	private void fillBuffer() throws IOException, SAXException {
		// Internal entities have no reader, so for them the buffer already holds the whole text
		// and fillBuffer never changes pos or count.
		if (reader == null || closed)
			return; // EOF

		// Step pos back one so the last consumed character survives the shift to the front of the
		// buffer; unreadChar needs buf[pos - 1] to still hold it after a refill. Example: count
		// 8193, pos 8193 gives len 1, so one character is kept at index 0 and pos ends at 1.
		boolean extra = (count > 0) && (pos > 0); // Keep the last consumed character
		if (extra)
			pos--;

		// Number of characters that must be kept, which is the unconsumed tail plus the kept
		// character. It is always at most buf.length, so the read below asks for buf.length - len
		// characters.
		int len = count - pos;

		// Shift unconsumed data to front to reclaim buffer
		System.arraycopy(buf, pos, buf, 0, len);

		pos = 0;
		count = len;

		try {
			len = buf.length - len;
			len = reader.read(buf, count, len);
		} catch (CharConversionException e) {
			fatal("XML-012", e.getMessage());
		}

		// A read of zero or -1 means the stream has nothing left, so the reader is closed and
		// later calls to fillBuffer return at once.
		if (len > 0)
			count += len;
		else
			close(); // All done if nothing more to read.
		// Undo the step back, so pos again points at the next unconsumed character.
		if (extra)
			pos++;
	}

	/**
	 * Closes the reader.
	 */
	public void close() {
		try {
			if (reader != null && !closed) {
				reader.close();
			}
			closed = true;
		} catch (IOException x) {
		}
	}

	/**
	 * Reports a SAX error.
	 * 
	 * @param code
	 *          The message code.
	 * @throws SAXException
	 *           If an application error occurs.
	 */
	private void error(String code) throws SAXException {
		parser.error(code);
	}

	/**
	 * Reports a SAX error.
	 * 
	 * @param code
	 *          The message code.
	 * @param params
	 *          The parameters of the message.
	 * @throws SAXException
	 *           If an application error occurs.
	 */
	private void error(String code, Object... params) throws SAXException {
		parser.error(code, params);
	}

	/**
	 * Reports a SAX fatal error.
	 * 
	 * @param code
	 *          The message code.
	 * @throws SAXException
	 *           If an application error occurs.
	 */
	private void fatal(String code) throws SAXException {
		parser.fatal(code);
	}

	/**
	 * Reports a SAX fatal error.
	 * 
	 * @param code
	 *          The message code.
	 * @param params
	 *          The parameters of the message.
	 * @throws SAXException
	 *           If an application error occurs.
	 */
	private void fatal(String code, Object... params) throws SAXException {
		parser.fatal(code, params);
	}

	/**
	 * Inclusive start/end pairs of code points, read two at a time by setCharRangeFlags. Each
	 * table must have an even length.
	 */
	private static char[] BaseChar = {
					'A', 'Z', 'a', 'z', 192, 214, 216, 246, 248, 255, 256, 305, 308, 318, 321, 328, 330,
					382, 384, 451, 461, 496, 500, 501, 506, 535, 592, 680, 699, 705, 902, 902, 904, 906,
					908, 908, 910, 929, 931, 974, 976, 982, 986, 986, 988, 988, 990, 990, 992, 992, 994,
					1011, 1025, 1036, 1038, 1103, 1105, 1116, 1118, 1153, 1168, 1220, 1223, 1224, 1227, 1228,
					1232, 1259, 1262, 1269, 1272, 1273, 1329, 1366, 1369, 1369, 1377, 1414, 1488, 1514, 1520,
					1522, 1569, 1594, 1601, 1610, 1649, 1719, 1722, 1726, 1728, 1742, 1744, 1747, 1749, 1749,
					1765, 1766, 2309, 2361, 2365, 2365, 2392, 2401, 2437, 2444, 2447, 2448, 2451, 2472, 2474,
					2480, 2482, 2482, 2486, 2489, 2524, 2525, 2527, 2529, 2544, 2545, 2565, 2570, 2575, 2576,
					2579, 2600, 2602, 2608, 2610, 2611, 2613, 2614, 2616, 2617, 2649, 2652, 2654, 2654, 2674,
					2676, 2693, 2699, 2701, 2701, 2703, 2705, 2707, 2728, 2730, 2736, 2738, 2739, 2741, 2745,
					2749, 2749, 2784, 2784, 2821, 2828, 2831, 2832, 2835, 2856, 2858, 2864, 2866, 2867, 2870,
					2873, 2877, 2877, 2908, 2909, 2911, 2913, 2949, 2954, 2958, 2960, 2962, 2965, 2969, 2970,
					2972, 2972, 2974, 2975, 2979, 2980, 2984, 2986, 2990, 2997, 2999, 3001, 3077, 3084, 3086,
					3088, 3090, 3112, 3114, 3123, 3125, 3129, 3168, 3169, 3205, 3212, 3214, 3216, 3218, 3240,
					3242, 3251, 3253, 3257, 3294, 3294, 3296, 3297, 3333, 3340, 3342, 3344, 3346, 3368, 3370,
					3385, 3424, 3425, 3585, 3630, 3632, 3632, 3634, 3635, 3648, 3653, 3713, 3714, 3716, 3716,
					3719, 3720, 3722, 3722, 3725, 3725, 3732, 3735, 3737, 3743, 3745, 3747, 3749, 3749, 3751,
					3751, 3754, 3755, 3757, 3758, 3760, 3760, 3762, 3763, 3773, 3773, 3776, 3780, 3904, 3911,
					3913, 3945, 4256, 4293, 4304, 4342, 4352, 4352, 4354, 4355, 4357, 4359, 4361, 4361, 4363,
					4364, 4366, 4370, 4412, 4412, 4414, 4414, 4416, 4416, 4428, 4428, 4430, 4430, 4432, 4432,
					4436, 4437, 4441, 4441, 4447, 4449, 4451, 4451, 4453, 4453, 4455, 4455, 4457, 4457, 4461,
					4462, 4466, 4467, 4469, 4469, 4510, 4510, 4520, 4520, 4523, 4523, 4526, 4527, 4535, 4536,
					4538, 4538, 4540, 4546, 4587, 4587, 4592, 4592, 4601, 4601, 7680, 7835, 7840, 7929, 7936,
					7957, 7960, 7965, 7968, 8005, 8008, 8013, 8016, 8023, 8025, 8025, 8027, 8027, 8029, 8029,
					8031, 8061, 8064, 8116, 8118, 8124, 8126, 8126, 8130, 8132, 8134, 8140, 8144, 8147, 8150,
					8155, 8160, 8172, 8178, 8180, 8182, 8188, 8486, 8486, 8490, 8491, 8494, 8494, 8576, 8578,
					12353, 12436, 12449, 12538, 12549, 12588, 44032, 55203};

	private static final char[] Ideographic = {19968, 40869, 12295, 12295, 12321, 12329};

	private static final char[] CombiningChar = {768, 837, 864, 865, 1155, 1158, 1425, 1441, 1443,
					1465, 1467, 1469, 1471, 1471, 1473, 1474, 1476, 1476, 1611, 1618, 1648, 1648, 1750,
					1756, 1757, 1759, 1760, 1764, 1767, 1768, 1770, 1773, 2305, 2307, 2364, 2364, 2366,
					2380, 2381, 2381, 2385, 2388, 2402, 2403, 2433, 2435, 2492, 2492, 2494, 2495, 2496,
					2500, 2503, 2504, 2507, 2509, 2519, 2519, 2530, 2531, 2562, 2562, 2620, 2620, 2622,
					2623, 2624, 2626, 2631, 2632, 2635, 2637, 2672, 2673, 2689, 2691, 2748, 2748, 2750,
					2757, 2759, 2761, 2763, 2765, 2817, 2819, 2876, 2876, 2878, 2883, 2887, 2888, 2891,
					2893, 2902, 2903, 2946, 2947, 3006, 3010, 3014, 3016, 3018, 3021, 3031, 3031, 3073,
					3075, 3134, 3140, 3142, 3144, 3146, 3149, 3157, 3158, 3202, 3203, 3262, 3268, 3270,
					3272, 3274, 3277, 3285, 3286, 3330, 3331, 3390, 3395, 3398, 3400, 3402, 3405, 3415,
					3415, 3633, 3633, 3636, 3642, 3655, 3662, 3761, 3761, 3764, 3769, 3771, 3772, 3784,
					3789, 3864, 3865, 3893, 3893, 3895, 3895, 3897, 3897, 3902, 3903, 3953, 3972, 3974,
					3979, 3984, 3989, 3991, 3991, 3993, 4013, 4017, 4023, 4025, 4025, 8400, 8412, 8417,
					8417, 12330, 12335, 12441, 12441, 12442, 12442};

	private static char[] Digit = {48, 57, 1632, 1641, 1776, 1785, 2406, 2415, 2534, 2543, 2662,
					2799, 2918, 2927, 3047, 3055, 3174, 3183, 3302, 3311, 3430, 3439, 3664, 3673, 3792, 3801,
					3872, 3881};

	private static char[] Extender = {183, 183, 720, 721, 903, 903, 1600, 1600, 3654, 3654, 3782,
					3782, 12293, 12293, 12337, 12341, 12445, 12446, 12540, 12542};

	private static final byte CF_BASE_CHAR = 0x01;

	private static final byte CF_IDEOGRAPHIC = 0x02;

	private static final byte CF_COMBINING_CHAR = 0x04;

	private static final byte CF_DIGIT = 0x08;

	private static final byte CF_EXTENDER = 0x10;

	private static final byte CF_NAME_CHAR_X = 0x20;

	private static final byte CF_LETTER = CF_BASE_CHAR | CF_IDEOGRAPHIC;

	private static final byte CF_NAME_CHAR = CF_LETTER | CF_COMBINING_CHAR
					| CF_DIGIT | CF_EXTENDER | CF_NAME_CHAR_X;

	/** Character flags. */
	private static final byte[] charFlags = new byte[65536];

	static {
		setCharRangeFlags(BaseChar, CF_BASE_CHAR);
		setCharRangeFlags(Ideographic, CF_IDEOGRAPHIC);
		setCharRangeFlags(CombiningChar, CF_COMBINING_CHAR);
		setCharRangeFlags(Digit, CF_DIGIT);
		setCharRangeFlags(Extender, CF_EXTENDER);
		// These punctuation characters are name characters but not letters; isInitialNameChar lets
		// only '_' and ':' start a name.
		charFlags[(int) '.'] |= CF_NAME_CHAR_X;
		charFlags[(int) '-'] |= CF_NAME_CHAR_X;
		charFlags[(int) '_'] |= CF_NAME_CHAR_X;
		charFlags[(int) ':'] |= CF_NAME_CHAR_X;
	}

	private static void setCharRangeFlags(char[] buffer, byte flag) {
		for (int i = 0; i < buffer.length; i += 2) {
			int ch = (int) buffer[i];
			int endch = (int) buffer[i + 1];
			while (ch <= endch)
				charFlags[ch++] |= flag;
		}
	}

	public static final boolean isSpace(int ch) {
		// The ch <= 32 test rejects most characters with one comparison.
		return ch <= 32 && (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
	}

	public static final boolean isLetter(int ch) {
		return (charFlags[ch] & CF_LETTER) != 0;
	}

	public static final boolean isDigit(int ch) {
		return (charFlags[ch] & CF_DIGIT) != 0;
	}

	public static final boolean isInitialNameChar(int ch) {
		return isLetter(ch) || ch == '_' || ch == ':';
	}

	public static final boolean isNameChar(int ch) {
		return (charFlags[ch] & CF_NAME_CHAR) != 0;
	}

	public static final boolean isName(String str) {
		return isName(str, 0, str.length());
	}

	public static final boolean isName(String str, int pos, int len) {
		// Here len is used as the end index, not a length. An empty range is never a name.
		if (pos != len && isInitialNameChar(str.charAt(pos))) {
			for (int i = pos + 1; i < len; i++) {
				if (!isNameChar(str.charAt(i)))
					return false;
			}
			return true;
		}
		return false;
	}

	public static final boolean isNmtoken(String str) {
		return isNmtoken(str, 0, str.length());
	}

	/**
	 * As in isName, len is the end index; an empty range is never an Nmtoken.
	 */
	public static final boolean isNmtoken(String str, int pos, int len) {
		if (pos == len)
			return false;
		for (int i = pos; i < len; i++) {
			if (!isNameChar(str.charAt(i)))
				return false;
		}
		return true;
	}
}

package com.fensalor.util;

import java.io.IOException;
import java.io.StringReader;

/**
 * SQL LIKE matcher. 'any' matches a sequence and 'single' matches one character; a sep value other
 * than -1 marks a character that neither wildcard may cross.
 */
public class LikeMatcher {
	private int any;
	private int single;
	private int sep;

	public LikeMatcher() {
		any = '%';
		single = '_';
		sep = -1;
	}

	public LikeMatcher(int any, int single, int sep) {
		this.any = any;
		this.single = single;
		this.sep = sep;
	}

	public boolean match(String pattern, String string) {
		return this.match(pattern, string, -1);
	}

	/**
	 * Test an SQL-like pattern.
	 * 
	 * @param esc
	 *            指定Where子句中存在ESCAPE字句时的转义符
	 */
	public boolean match(String pattern, String string, int esc) {
		try {
			return doMatch(new StringReader(pattern), new StringReader(string),
					esc);
		} catch (IOException e) {
			// A StringReader over a String does not throw here.
			return false; // Should be never occured
		}
	}

	/**
	 * Test an SQL-like pattern.
	 */
	private boolean doMatch(StringReader pattern, StringReader string, int esc)
			throws IOException {
		final int any = this.any;
		final int single = this.single;
		final int sep = this.sep;

		int c = string.read();
		for (int x; (x = pattern.read()) != -1; c = string.read()) {
			if (x == single) { // single character
				if (c == -1)
					return false; // need one character
				if (sep != -1 && c == sep)
					return false; // shall not across separator
			} else if (esc != -1 && x == esc) {
				x = pattern.read();
				if (x != c)
					return false; // need specific character
			} else if (x == any) { // any sequence
				// A run of wildcards is collapsed: each single consumes one character now, and
				// each any adds nothing further.
				for (x = pattern.read(); x == single || x == any; x = pattern
						.read()) {
					if (sep != -1 && c == sep)
						return false; // shall not across separator
					if (x == single) {
						if (c == -1)
							return false; // need one character
						c = string.read();
					}
				}
				if (x == -1) {
					// A trailing wildcard with a separator set matches only when no separator
					// remains in the rest of the string.
					if (sep != -1) {
						for (; c != -1 && c != sep; c = string.read())
							;
						return c == -1;
					} else
						return true;
				}
				if (esc != -1 && x == esc)
					x = pattern.read();
				for (; c != -1; c = string.read()) {
					if (x == c) {
						// Backtracking: try the rest of the pattern from this position on readers of
						// its own, so a nested wildcard cannot move this position, and on failure try
						// a later occurrence.
						if (doMatch(rest(pattern), rest(string), esc))
							return true;
					}
					// The sequence wildcard cannot extend past a separator.
					if (sep != -1 && c == sep)
						return false;
				}
				return false;
			} else if (x != c)
				return false;
		}
		return (c == -1) ? true : false;
	}

	/**
	 * A new reader over what is left in r; r itself stays where it is.
	 */
	private static StringReader rest(StringReader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		r.mark(0);
		for (int ch; (ch = r.read()) != -1;)
			sb.append((char) ch);
		r.reset();
		return new StringReader(sb.toString());
	}
}

package com.fensalor.xml.parser;

// Interns strings by content rather than object identity, like the intern()
// method of java.lang.String. Unlike using a HashMap, this implementation
// does not require allocating any objects for lookups.
//
// This implementation use the String.hashCode() implementation, which is
// guaranteed by the Java API specification.

final class StringPool {
    /**
     * Bucket node holding the pooled characters, their interned string and the next node in the
     * same hash chain.
     */
    private static class Entry {
        char[] chars;
	String string;
	Entry next;

	boolean matches(char[] value, int off, int len) {
	    if (chars.length != len) {
		return false;
	    }
	    for (int i = 0; i < len; i++) {
		if (value[off + i] != chars[i]) {
		    return false;
		}
	    }
	    return true;
	}
    }

    private Entry[] table;

    public StringPool() {
	// Fixed table size; the table is never resized, so long chains simply grow longer as more
	// distinct strings are added.
	table = new Entry[541];
    }

    public String add(String str) {
	Entry entry = lookupEntry(str);
	return entry.string;
    }

    public String get(char[] value, int off, int len) {
	Entry entry = lookupEntry(value, off, len);
	return entry.string;
    }

    public String substring(String value, int beginIndex) {
	return substring(value, beginIndex, value.length());
    }

    public String substring(String value, int beginIndex, int endIndex) {
	Entry entry = lookupEntry(value);
	// A full-range substring reuses the pooled string directly; any other range goes through the
	// char array path.
	if (beginIndex == 0 && endIndex == value.length()) {
	    return entry.string;
	} else {
	    // Use the pooled characters of the input string to create a substring
	    return get(entry.chars, beginIndex, endIndex - beginIndex);
	}
    }

    private Entry lookupEntry(char[] value, int off, int len) {
	int index = 0;
	for (int i = 0; i < len; i++) {
	    // Same polynomial as String.hashCode(), so both lookupEntry overloads put equal content in
	    // the same bucket.
	    index = index * 31 + value[off + i];
	}
	// Get a positive value
	index = index & 0x7FFFFFFF;
	// Example: a hash of 1000 maps to bucket 1000 % 541 = 459.
	index %= table.length;

	Entry entry = table[index];
	while (entry != null) {
	    if (entry.matches(value, off, len)) {
		return entry;
	    }
	    entry = entry.next;
	}

	// No match; create new entry, intern and add to front of list
	entry = new Entry();
	entry.chars = new char[len];
	System.arraycopy(value, off, entry.chars, 0, len);
	// The char array version interns its own copy, so a match here returns the same object as
	// String.intern() would.
	entry.string = new String(entry.chars).intern();
	entry.next = table[index];
	table[index] = entry;
	return entry;
    }

    private Entry lookupEntry(String value) {
	int len = value.length();
	int index = 0;
	for (int i = 0; i < len; i++) {
	    index = index * 31 + value.charAt(i);
	}
	// Get a positive value
	index = index & 0x7FFFFFFF;
	index %= table.length;

	Entry entry = table[index];
	while (entry != null) {
	    if (entry.string.equals(value)) {
		return entry;
	    }
	    entry = entry.next;
	}

	// No match; create new entry and add to front of list
	entry = new Entry();
	entry.chars = new char[len];
	value.getChars(0, len, entry.chars, 0);
	// The caller's string is stored as given, not interned, so add() returns the first instance
	// seen with this content.
	entry.string = value;
	entry.next = table[index];
	table[index] = entry;
	return entry;
    }
}

/*
 * Holds an ordered list of namespace prefix-to-URI mappings in a flat array, two slots per
 * mapping, with the same block layout and doubling growth as the attribute list. Mappings are
 * copied from another Namespaces or collected from xmlns attributes, and lookups in either
 * direction scan from the first mapping, so with a repeated prefix or URI the earliest entry wins.
 */
package com.fensalor.xml.parser;

import org.xml.sax.Attributes;

public class Namespaces {
    private int length;
    // Each mapping occupies MAX_FIELD consecutive slots.
    private String[] data;

    private static final int PREFIX_FIELD = 0;
    private static final int URI_FIELD = 1;
    private static final int MAX_FIELD = 2;

    public Namespaces() {
	length = 0;
	data = null;
    }

    public Namespaces(Namespaces namespaces) {
	setNamespaces(namespaces);
    }

    /**
     * Collects only the namespace declarations among the attributes; all other attributes are
     * skipped.
     */
    public Namespaces(Attributes attributes) {
	setNamespaces(attributes);
    }

    public int getLength() {
	return length;
    }

    private String get(int index, int field) {
	if (index >= 0 && index < length)
	    return data[index * MAX_FIELD + field];
	else
	    return null;
    }

    private void set(int index, int field, String value) {
	if (index >= 0 && index < length)
	    data[index * MAX_FIELD + field] = value;
	else
	    throw new ArrayIndexOutOfBoundsException(index);
    }

    public String getPrefix(int index) {
	return get(index, PREFIX_FIELD);
    }

    public String getNamespaceURI(int index) {
	return get(index, URI_FIELD);
    }

    /**
     * Scans mappings in insertion order and returns null when the prefix is not mapped.
     */
    public String getNamespaceURI(String prefix) {
	int max = length * MAX_FIELD;
	for (int i = 0; i < max; i += MAX_FIELD) {
	    if (data[i+PREFIX_FIELD].equals(prefix))
		return data[i+URI_FIELD];
	}
	return null;
    }

    // Returns any prefix associated with the namespace URI.
    public String getPrefix(String uri) {
 	int max = length * MAX_FIELD;
 	for (int i = 0; i < max; i += MAX_FIELD) {
 	    if (data[i+URI_FIELD].equals(uri))
 		return data[i+PREFIX_FIELD];
 	}
 	return null;
    }

    public void clear() {
	length = 0;
    }

    /**
     * Replaces the contents with an exact-size copy of the other list's mappings.
     */
    public void setNamespaces(Namespaces namespaces) {
	clear();
	length = namespaces.getLength();
	data = new String[length * MAX_FIELD];
	for (int i = 0; i < length; i++) {
	    data[i*MAX_FIELD+PREFIX_FIELD] = namespaces.getPrefix(i);
	    data[i*MAX_FIELD+URI_FIELD] = namespaces.getNamespaceURI(i);
	}
    }

    /**
     * Appends after any existing mappings rather than replacing them. A plain xmlns attribute maps
     * the empty prefix; for xmlns:foo the prefix is the text after the six-character xmlns:
     * marker, here foo.
     */
    public void setNamespaces(Attributes attributes) {
	int len = attributes.getLength();
	for (int i = 0; i < len; i++) {
	    String qName = attributes.getQName(i);
            String value = attributes.getValue(i);
	    if (qName.equals("xmlns"))
                addNamespace("", value);
            else if (qName.startsWith("xmlns:")) {
		String prefix = qName.substring(6);
		addNamespace(prefix, value);
	    }
	}
    }

    public void addNamespace(String prefix, String uri) {
	ensureCapacity(length + 1);
	data[length*MAX_FIELD+PREFIX_FIELD] = prefix;
	data[length*MAX_FIELD+URI_FIELD] = uri;
	length++;
    }

    /**
     * Removing shifts every later mapping down one block so indexes stay dense.
     */
    public void removeNamespace(int index) {
	if (index >= 0 && index < length) {
	    data[index*MAX_FIELD+PREFIX_FIELD] = null;
	    data[index*MAX_FIELD+URI_FIELD] = null;
	    if (index < length - 1) {
		System.arraycopy(data, (index+1)*MAX_FIELD,
				 data, index*MAX_FIELD,
				 (length-index-1)*MAX_FIELD);
	    }
	    length--;
	} else {
	    throw new ArrayIndexOutOfBoundsException(index);
	}
    }

    public void setPrefix(int index, String prefix) {
	set(index, PREFIX_FIELD, prefix);
    }

    public void setNamespaceURI(int index, String uri) {
	set(index, URI_FIELD, uri);
    }

    /**
     * Unlike the attribute list, a first allocation returns at once with room for exactly n
     * mappings.
     */
    private void ensureCapacity(int n) {
	if (n > 0 && data == null) {
	    data = new String[n * MAX_FIELD];
	    return;
	}
	int max = data.length;
	if (max >= n * MAX_FIELD)
	    return;
	if (max == 0)
	    max = n * MAX_FIELD;
	while (max < n * MAX_FIELD)
	    max *= 2;
	String[] newData = new String[max];
	System.arraycopy(data, 0, newData, 0, length * MAX_FIELD);
	data = newData;
    }
}

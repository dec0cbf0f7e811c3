/*
 * Stores SAX attributes in one flat string array, six slots per attribute, and serves them through
 * the Attributes interface plus setters for editing. Every accessor finds a slot as index *
 * MAX_FIELD + field; reads out of range give null, while writes out of range throw. Each attribute
 * keeps a specified and a default value apart, and the value getters return the specified one
 * unless it is null, then the default. The array grows by doubling as attributes are appended, and
 * removal shifts later attributes down so indexes stay contiguous.
 */
package com.fensalor.xml.parser;

import org.xml.sax.Attributes;

public class AttributesImpl implements Attributes {
    /**
     * Number of attributes in use; every read is bounded by length * MAX_FIELD, so slots past that
     * are ignored.
     */
    private int length;
    // Each attribute occupies MAX_FIELD consecutive slots.
    private String[] data;

    /**
     * Offsets within an attribute's block; for attribute 2 the qualified name sits at 2 * 6 + 2 =
     * 14.
     */
    private static final int URI_FIELD = 0;
    private static final int LOCALNAME_FIELD = 1;
    private static final int QNAME_FIELD = 2;
    private static final int TYPE_FIELD = 3;
    private static final int SPECIFIED_VALUE_FIELD = 4;
    private static final int DEFAULT_VALUE_FIELD = 5;
    private static final int MAX_FIELD = 6;

    public AttributesImpl() {
	length = 0;
	data = null;
    }

    /**
     * Copies atts at construction; setAttributes allocates an array of exactly atts.getLength() *
     * MAX_FIELD slots.
     */
    public AttributesImpl(Attributes atts) {
	setAttributes(atts);
    }

    public int getLength() {
	return length;
    }

    /**
     * Returns null rather than throwing for an index outside 0..length-1.
     */
    private String get(int index, int field) {
	if (index >= 0 && index < length)
	    return data[index * MAX_FIELD + field];
	else
	    return null;
    }

    /**
     * Unlike get, an out-of-range index throws, so setters can only edit existing attributes.
     */
    private void set(int index, int field, String value) {
	if (index >= 0 && index < length)
	    data[index * MAX_FIELD + field] = value;
	else
	    throw new ArrayIndexOutOfBoundsException(index);
    }

    public String getURI(int index) {
	return get(index, URI_FIELD);
    }

    public String getLocalName(int index) {
	return get(index, LOCALNAME_FIELD);
    }

    public String getQName(int index) {
	return get(index, QNAME_FIELD);
    }

    public String getType(int index) {
	return get(index, TYPE_FIELD);
    }

    public String getSpecifiedValue(int index) {
	return get(index, SPECIFIED_VALUE_FIELD);
    }

    public String getDefaultValue(int index) {
	return get(index, DEFAULT_VALUE_FIELD);
    }

    /**
     * A null specified value means none was given, so the default is reported instead; when both
     * are null the result is null.
     */
    public String getValue(int index) {
	String value = get(index, SPECIFIED_VALUE_FIELD);
	if (value == null)
	    value = get(index, DEFAULT_VALUE_FIELD);
	return value;
    }

    /**
     * Linear search over the first length attributes, returning the first one whose URI and local
     * name both match, or -1 when none does or the list is empty.
     */
    public int getIndex(String uri, String localName) {
	for (int i = 0; i < length; i++) {
	    if (data[i*MAX_FIELD+URI_FIELD].equals(uri) &&
		data[i*MAX_FIELD+LOCALNAME_FIELD].equals(localName))
		return i;
	}
	return -1;
    }

    public int getIndex(String qName) {
	for (int i = 0; i < length; i++) {
	    if (data[i*MAX_FIELD+QNAME_FIELD].equals(qName))
		return i;
	}
	return -1;
    }

    /**
     * Steps straight through block starts, MAX_FIELD slots at a time up to length * MAX_FIELD, and
     * returns the type of the first match.
     */
    public String getType(String uri, String localName) {
	int max = length * MAX_FIELD;
	for (int i = 0; i < max; i += MAX_FIELD) {
	    if (data[i+URI_FIELD].equals(uri) &&
		data[i+LOCALNAME_FIELD].equals(localName))
		return data[i+TYPE_FIELD];
	}
	return null;
    }

    public String getType(String qName) {
	int max = length * MAX_FIELD;
	for (int i = 0; i < max; i += MAX_FIELD) {
	    if (data[i+QNAME_FIELD].equals(qName))
		return data[i+TYPE_FIELD];
	}
	return null;
    }

    /**
     * Same specified-then-default fallback as getValue by index, applied to the first attribute
     * matching both names.
     */
    public String getValue(String uri, String localName) {
	int max = length * MAX_FIELD;
	for (int i = 0; i < max; i += MAX_FIELD) {
	    if (data[i+URI_FIELD].equals(uri) &&
		data[i+LOCALNAME_FIELD].equals(localName)) {
		String value = data[i+SPECIFIED_VALUE_FIELD];
		if (value == null)
		    value = data[i+DEFAULT_VALUE_FIELD];
		return value;
	    }
	}
	return null;
    }

    public String getValue(String qName) {
	int max = length * MAX_FIELD;
	for (int i = 0; i < max; i += MAX_FIELD) {
	    if (data[i+QNAME_FIELD].equals(qName)) {
		String value = data[i+SPECIFIED_VALUE_FIELD];
		if (value == null)
		    value = data[i+DEFAULT_VALUE_FIELD];
		return value;
	    }
	}
	return null;
    }

    /**
     * Resets only the count; the array and its old strings stay and are overwritten by later
     * additions.
     */
    public void clear() {
	length = 0;
    }

    /**
     * Replaces all contents with a fresh array sized to atts. Another AttributesImpl gives its
     * specified and default values separately; any other Attributes only offers getValue, so that
     * value is stored as specified and the default is left null.
     */
    public void setAttributes(Attributes atts) {
	clear();
	length = atts.getLength();
	data = new String[length * MAX_FIELD];
	for (int i = 0; i < length; i++) {
	    data[i*MAX_FIELD+URI_FIELD] = atts.getURI(i);
	    data[i*MAX_FIELD+LOCALNAME_FIELD] = atts.getLocalName(i);
	    data[i*MAX_FIELD+QNAME_FIELD] = atts.getQName(i);
	    data[i*MAX_FIELD+TYPE_FIELD] = atts.getType(i);
	    if (atts instanceof AttributesImpl) {
		data[i*MAX_FIELD+SPECIFIED_VALUE_FIELD] =
		    ((AttributesImpl) atts).getSpecifiedValue(i);
		data[i*MAX_FIELD+DEFAULT_VALUE_FIELD] =
		    ((AttributesImpl) atts).getDefaultValue(i);
	    } else {
		data[i*MAX_FIELD+SPECIFIED_VALUE_FIELD] = atts.getValue(i);
		data[i*MAX_FIELD+DEFAULT_VALUE_FIELD] = null;
	    }
	}
    }

    /**
     * Adds an attribute with no default value.
     */
    public void addAttribute(String uri, String localName, String qName,
			     String type, String value) {
	addAttribute(uri, localName, qName, type, value, null);
    }

    public void addAttribute(String uri, String localName, String qName,
			     String type, String specifiedValue,
			     String defaultValue) {
	// Grows first so the block at length * MAX_FIELD exists, fills it, and only then raises
	// length.
	ensureCapacity(length + 1);
	data[length*MAX_FIELD+URI_FIELD] = uri;
	data[length*MAX_FIELD+LOCALNAME_FIELD] = localName;
	data[length*MAX_FIELD+QNAME_FIELD] = qName;
	data[length*MAX_FIELD+TYPE_FIELD] = type;
	data[length*MAX_FIELD+SPECIFIED_VALUE_FIELD] = specifiedValue;
	data[length*MAX_FIELD+DEFAULT_VALUE_FIELD] = defaultValue;
	length++;
    }

    public void setAttribute(int index, String uri, String localName,
			     String qName, String type, String value) {
	setAttribute(index, uri, localName, qName, type, value, null);
    }

    /**
     * Overwrites all six fields of an existing attribute; an index outside the list throws instead
     * of appending.
     */
    public void setAttribute(int index, String uri, String localName,
			     String qName, String type, String specifiedValue,
			     String defaultValue) {
	if (index >= 0 && index < length) {
	    data[index*MAX_FIELD+URI_FIELD] = uri;
	    data[index*MAX_FIELD+LOCALNAME_FIELD] = localName;
	    data[index*MAX_FIELD+QNAME_FIELD] = qName;
	    data[index*MAX_FIELD+TYPE_FIELD] = type;
	    data[index*MAX_FIELD+SPECIFIED_VALUE_FIELD] = specifiedValue;
	    data[index*MAX_FIELD+DEFAULT_VALUE_FIELD] = defaultValue;
	} else {
	    throw new ArrayIndexOutOfBoundsException(index);
	}
    }

    /**
     * Nulls the block, then slides every later block down by MAX_FIELD slots: removing index 1 of
     * 3 copies block 2 into block 1 and leaves length 2.
     */
    public void removeAttribute(int index) {
	if (index >= 0 && index < length) {
	    data[index*MAX_FIELD+URI_FIELD] = null;
	    data[index*MAX_FIELD+LOCALNAME_FIELD] = null;
	    data[index*MAX_FIELD+QNAME_FIELD] = null;
	    data[index*MAX_FIELD+TYPE_FIELD] = null;
	    data[index*MAX_FIELD+SPECIFIED_VALUE_FIELD] = null;
	    data[index*MAX_FIELD+DEFAULT_VALUE_FIELD] = null;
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

    public void setURI(int index, String uri) {
	set(index, URI_FIELD, uri);
    }

    public void setLocalName(int index, String localName) {
	set(index, LOCALNAME_FIELD, localName);
    }

    public void setQName(int index, String qName) {
	set(index, QNAME_FIELD, qName);
    }

    public void setType(int index, String type) {
	set(index, TYPE_FIELD, type);
    }

    /**
     * Writes the same slot as setSpecifiedValue and leaves the default value untouched.
     */
    public void setValue(int index, String value) {
	set(index, SPECIFIED_VALUE_FIELD, value);
    }

    public void setSpecifiedValue(int index, String value) {
	set(index, SPECIFIED_VALUE_FIELD, value);
    }

    public void setDefaultValue(int index, String value) {
	set(index, DEFAULT_VALUE_FIELD, value);
    }

    /**
     * Makes room for n attributes. A null array is allocated at exactly n blocks; otherwise
     * capacity doubles until it fits, e.g. room for 2 attributes (12 slots) and n = 3 grows 12 to
     * 24, copying only the first length blocks.
     */
    private void ensureCapacity(int n) {
	if (n > 0 && data == null)
	    data = new String[n * MAX_FIELD];
	int max = data.length;
	if (max >= n * MAX_FIELD)
	    return;
	// A zero-length array cannot grow by doubling, so it starts from the needed size.
	if (max == 0)
	    max = n * MAX_FIELD;
	while (max < n * MAX_FIELD)
	    max *= 2;
	String[] newData = new String[max];
	System.arraycopy(data, 0, newData, 0, length * MAX_FIELD);
	data = newData;
    }
}

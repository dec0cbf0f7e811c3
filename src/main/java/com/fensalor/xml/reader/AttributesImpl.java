package com.fensalor.xml.reader;

import java.util.List;

import org.xml.sax.Locator;

/**
 * Default Attributes implementation.
 */
public class AttributesImpl implements Attributes {
    /**
     * Construct an empty attributes object, its initial capacity is 
     * ten entries.
     */
    public AttributesImpl() {
	this(10);
    }

    /**
     * Construct an empty attributes object.
     */
    public AttributesImpl(int initialCapacity) {
	if (initialCapacity < 0)
	    throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
	// Names and values are stored interleaved in one array, the name of entry i at 2*i and its
	// value at 2*i+1, so the array holds two slots per attribute.
	this.data = new String[initialCapacity * 2];
	this.length = 0;
    }

    /**
     * Return the number of attributes.
     */
    public int getLength() {
	return length;
    }

    /**
     * Return a name of attributes.
     */
    public String getName(int index) {
	if (index < 0 || index >= length)
	    throw new ArrayIndexOutOfBoundsException(index);
	return data[index * 2];	    
    }

    /**
     * Return a value of attributes.
     */
    public String getValue(int index) {
	if (index < 0 || index >= length)
	    throw new ArrayIndexOutOfBoundsException(index);
	return data[index * 2 + 1];	    
    }

    /**
     * Return a value of attribute named <code>name</code>.
     * If no such attribute is found, return null.
     */
    public String getValue(String name) {
	for (int i = 0; i < length; i++) {
	    // A null name argument never matches, so the lookup returns null. A null stored name would
	    // throw here, so addAttribute and setAttribute callers must not store one.
	    if (data[i * 2].equals(name))
		return data[i * 2 + 1];
	}
	return null;
    }

    /**
     * Return a value of attribute named <code>name</code>.
     * If no such attribute is found, return default value.
     */
    public String getValue(String name, String deflt) {
	String value = getValue(name);
	return value == null ? deflt : value;
    }

    /**
     * Return a boolean value of attribute, 
     * return default value if no such attribute.
     */
    public boolean getBoolean(String name, boolean deflt) {
	String value = getValue(name);
	// Boolean.valueOf gives true only for "true" in any case, so any other present value, such as
	// "yes", yields false rather than the default and never throws.
	return value == null ? deflt : Boolean.valueOf(value).booleanValue();
    }

    /**
     * Return a short value of attribute, 
     * return default value if no such attribute.
     */
    public short getShort(String name, short deflt) 
	throws ScanException {
	String value = getValue(name);
	if (value == null)
	    return deflt;
	try {
	    // A value outside -32768..32767, or one with surrounding spaces, fails to parse and
	    // becomes a ScanException naming the attribute.
	    return Short.parseShort(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("Attribute '" + name + "' must have a short value");
	}
    }
    
    /**
     * Return a int value of attribute, 
     * return default value if no such attribute.
     */
    public int getInt(String name, int deflt) throws ScanException {
	String value = getValue(name);
	if (value == null)
	    return deflt;
	try {
	    return Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("Attribute '" + name + "' must have an integer value");
	}
    }

    /**
     * Return a long value of attribute, 
     * return default value if no such attribute.
     */
    public long getLong(String name, long deflt) throws ScanException {
	String value = getValue(name);
	if (value == null)
	    return deflt;
	try {
	    return Long.parseLong(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("Attribute '" + name + "' must have a long value");
	}
    }

    /**
     * Return a float value of attribute, 
     * return default value if no such attribute.
     */
    public float getFloat(String name, float deflt) throws ScanException {
	String value = getValue(name);
	if (value == null)
	    return deflt;
	try {
	    return Float.parseFloat(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("Attribute '" + name + "' must have a float value");
	}
    }

    /**
     * Return a double value of attribute, 
     * return default value if no such attribute.
     */
    public double getDouble(String name, double deflt) throws ScanException {
	String value = getValue(name);
	if (value == null)
	    return deflt;
	try {
	    return Double.parseDouble(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("Attribute '" + name + "' must have a double value");
	}
    }

    /**
     * Clear the attributes.
     */
    public void clear() {
	// Only the count is reset, and old strings stay referenced in the array until they are
	// overwritten. This keeps the array for reuse on the next start tag.
	length = 0;
    }

    /**
     * Add a new name&value to the end of attributes list.
     */
    public void addAttribute(String name, String value) {
	// Capacity is counted in attributes. ensureCapacity turns this into array slots by doubling
	// it.
	ensureCapacity(length + 1);
	data[length * 2] = name;
	data[length * 2 + 1] = value;
	length++;
    }

    /**
     * Set the <code>index</code>'s item name and value.
     */
    public void setAttribute(int index, String name, String value) {
	if (index < 0 || index >= length)
	    throw new ArrayIndexOutOfBoundsException(index);
	data[index * 2] = name;
	data[index * 2 + 1] = value;
    }

    private void ensureCapacity(int requiredCount) {
	int minCapacity = requiredCount * 2;
	int oldCapacity = data.length;
	if (minCapacity > oldCapacity) {
	    String oldData[] = data;
	    // Growth doubles the slot count, so 20 slots become 40. When the array was built with
	    // capacity zero, doubling gives zero, and the required minimum is used instead.
	    int newCapacity = (oldCapacity * 2);
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    data = new String[newCapacity];
	    // Only the 2*length slots in use are copied. Slots past that point may hold strings left
	    // over from before a clear().
	    System.arraycopy(oldData, 0, data, 0, length * 2);
	}
    }

    /**
     * If attribute names don't much entries in the names list, 
     * throw the ScanException.
     */
    public void validate(Locator pos, List<String> names) 
	throws ScanException {
	// A null or empty list means no restriction, and every attribute is accepted.
	if (names != null && names.size() > 0) {
	    for (int i = 0; i < length; i++) {
		if (!names.contains(data[i * 2])) {
		    // Checking stops at the first attribute whose name is missing from the list, so only
		    // that one is reported.
		    throw new ScanException("The attribute '" + data[i * 2] + "' is not allowed here.", pos);
		}
	    }
	}
    }

    private int length;
    private String data[];
}

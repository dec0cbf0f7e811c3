package com.fensalor.xml.reader;

import java.util.List;

import org.xml.sax.Locator;

/**
 * Attributes of a start tag.
 */
public interface Attributes {
    /**
     * Return the number of attributes.
     */
    int getLength();

    /**
     * Return a name of attributes.
     */
    String getName(int index);

    /**
     * Return a value of attributes.
     */
    String getValue(int index);

    /**
     * Return a value of attribute named <code>name</code>.
     * If no such attribute is found, return null.
     */
    String getValue(String name);

    /**
     * Return a value of attribute named <code>name</code>.
     * If no such attribute is found, return default value.
     */
    String getValue(String name, String deflt);

    /**
     * Return a boolean value of attribute, 
     * return default value if no such attribute.
     */
    boolean getBoolean(String name, boolean deflt) 
	throws ScanException;

    /**
     * Return a short value of attribute, 
     * return default value if no such attribute.
     */
    short getShort(String name, short deflt) 
	throws ScanException;
    
    /**
     * Return a int value of attribute, 
     * return default value if no such attribute.
     */
    int getInt(String name, int deflt) 
	throws ScanException;

    /**
     * Return a long value of attribute, 
     * return default value if no such attribute.
     */
    long getLong(String name, long deflt) 
	throws ScanException;

    /**
     * Return a float value of attribute, 
     * return default value if no such attribute.
     */
    float getFloat(String name, float deflt) 
	throws ScanException;

    /**
     * Return a double value of attribute, 
     * return default value if no such attribute.
     */
    double getDouble(String name, double deflt) 
	throws ScanException;

    /**
     * If attribute names don't much entries in the names list, 
     * throw the ScanException.
     */
    void validate(Locator pos, List<String> names) 
	throws ScanException;
}

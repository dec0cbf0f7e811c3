/*
 * Static string helpers for building and splitting qualified XML names and xmlns attribute names.
 */
package com.fensalor.xml.stream;

public class XMLUtil {
    /**
     * The prefix is kept only when both uri and prefix are non-empty: ("urn:a", "b", "p") gives
     * "p:b", while a null uri gives "b".
     */
    public static String makeQName(String uri, String localPart, String prefix) {
	if (uri == null || uri.length() == 0)
	    return localPart;
	if (prefix == null || prefix.length() == 0)
	    return localPart;
	else
	    return prefix + ":" + localPart;
    }

    public static String makeXMLNS(String prefix) {
	if (prefix == null || prefix.length() == 0)
	    return "xmlns";
	else 
	    return "xmlns:" + prefix;
    }

    /**
     * Splits at the first colon: "a:b" gives prefix "a" and local part "b", and "b" gives "" and
     * "b".
     */
    public static String prefixOf(String qName) {
	int pos = qName.indexOf(':');
	return pos == -1? "": qName.substring(0, pos);
    }

    public static String localPartOf(String qName) {
	int pos = qName.indexOf(':');
	return pos == -1? qName: qName.substring(pos + 1);
    }
}

package com.fensalor.util;

/**
 * A configuration names an attribute that the managed object does not have.
 */
public class UnknownAttributeException extends Exception {

    public UnknownAttributeException(String objectName, String attribute) {
        // E.g. attribute "port" of "server" gives "Unknown attribute 'port' of server".
        super("Unknown attribute '" + attribute + "' of " + objectName);
    }
}

/*
 * A checked exception for fields of a time expression that are invalid, unknown or out of range.
 */
package com.fensalor.util;

public class TimeExpressionParseException extends Exception {

    public TimeExpressionParseException() {
    }

    public TimeExpressionParseException(String msg) {
        super(msg);
    }
}

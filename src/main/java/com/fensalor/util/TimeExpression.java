/*
 * Declares one operation: produce the next scheduled time as a Date.
 */
package com.fensalor.util;

import java.util.Date;

public interface TimeExpression {

    public Date getNextTime() throws TimeExpressionParseException;
}

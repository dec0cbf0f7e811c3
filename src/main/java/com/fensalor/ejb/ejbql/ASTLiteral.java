/*
 * Types a literal and places it in the SQL. Strings start with a quote and booleans are TRUE or
 * FALSE in any case. Anything else is a number, typed as double, long or int from its text.
 */
package com.fensalor.ejb.ejbql;

/**
 * A literal. Numbers are written into the SQL; string and boolean values are passed as
 * parameters (QueryParameter.IS_LITERAL_VALUE).
 */
class ASTLiteral extends Expression
{
    public ASTLiteral(QueryParser p, int i)
    {
	super(p, i);
    }

    private boolean isString()
    {
	return text.startsWith("'");
    }

    private boolean isBoolean()
    {
	return text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE");
    }

    private boolean isFloating()
    {
	if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
	    return true;
	// Without a dot or exponent, an F or D suffix still marks a floating literal, as in "2F".
	char last = Character.toUpperCase(text.charAt(text.length() - 1));
	return last == 'F' || last == 'D';
    }

    /**
     * The number without its type suffix (L, F or D).
     */
    private String numberText()
    {
	// Any trailing letter is dropped, so "10L" becomes "10" and "2.5d" becomes "2.5".
	if (Character.isLetter(text.charAt(text.length() - 1)))
	    return text.substring(0, text.length() - 1);
	return text;
    }

    /**
     * The value of a string or boolean literal.
     */
    Object getValue()
    {
	if (isString())
	    return text.substring(1, text.length() - 1).replace("''", "'");
	return Boolean.valueOf(text);
    }

    public Class getType()
    {
	if (isString())
	    return Types.STRING_OBJECT_TYPE;
	if (isBoolean())
	    return Types.BOOLEAN_PRIMITIVE_TYPE;
	if (isFloating())
	    return Types.DOUBLE_PRIMITIVE_TYPE;
	long value = Long.parseLong(numberText());
	// A number is long when it has an L suffix or does not fit in an int. For example, 3000000000
	// becomes long and 42 stays int.
	if (text.endsWith("l") || text.endsWith("L") || value != (int)value)
	    return Types.LONG_PRIMITIVE_TYPE;
	return Types.INTEGER_PRIMITIVE_TYPE;
    }

    public void toSQL(StringBuffer buf)
    {
	// Strings and booleans are bound as parameters behind "?". Numbers go into the SQL inline,
	// without their suffix.
	if (isString() || isBoolean()) {
	    QueryParameter param = new QueryParameter();
	    param.flag = QueryParameter.IS_LITERAL_VALUE;
	    param.paramData = getValue();
	    param.paramType = isString() ? Types.STRING_OBJECT_TYPE : Types.BOOLEAN_OBJECT_TYPE;
	    parser.addParameter(param);
	    buf.append("?");
	} else {
	    buf.append(numberText());
	}
    }
}

package com.fensalor.ejb.ejbql;

/**
 * AVG, MAX, MIN or SUM (the node text) over a cmp-field path. AVG gives Double; SUM gives Long
 * for integral fields and Double otherwise; MAX and MIN give the field type.
 */
class ASTAggregateExpression extends Expression
{
    boolean distinct;

    public ASTAggregateExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	// Upper-cased so that lower-case keywords such as "avg" match.
	String name = getText().toUpperCase();
	ASTPathExpression path = (ASTPathExpression)getChild(0);
	path.accept();
	// Cmr paths and dependent values are rejected for all four functions.
	if (!path.getLastField().isCmpField() || path.hasDependentValue())
	    throw new ParseException(name + " requires a cmp-field path expression");
	if ((name.equals("AVG") || name.equals("SUM")) && !path.hasNumericValue())
	    throw new ParseException(name + " requires a numeric cmp-field");
    }

    public Class getType()
    {
	String name = getText().toUpperCase();
	Class type = ((Expression)getChild(0)).getType();
	if (name.equals("AVG"))
	    return Types.DOUBLE_OBJECT_TYPE;
	// SUM of a float or double field gives Double; of any other numeric field, Long.
	if (name.equals("SUM"))
	    return (Types.isFloatType(type) || Types.isDoubleType(type))
		? Types.DOUBLE_OBJECT_TYPE : Types.LONG_OBJECT_TYPE;
	return type;
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append(getText().toUpperCase()).append("(");
	// DISTINCT goes inside the parentheses, e.g. SUM(DISTINCT x).
	if (distinct)
	    buf.append("DISTINCT ");
	getChild(0).toSQL(buf);
	buf.append(")");
    }
}

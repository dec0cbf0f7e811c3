/*
 * Arithmetic on two numeric operands: accept requires numbers on both sides, getType picks the
 * widened result type, and toSQL writes the three children in parentheses.
 */
package com.fensalor.ejb.ejbql;

/**
 * Children: left operand, operator, right operand. Written in parentheses, so the grouping of
 * the query survives.
 */
class ASTBinaryExpression extends Expression
{
    public ASTBinaryExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	super.accept();
	if (!((Expression)getChild(0)).hasNumericValue() ||
	    !((Expression)getChild(2)).hasNumericValue())
	    throw new ParseException("Operands of '" + getChild(1).getText() +
				     "' must have numeric values");
    }

    public Class getType()
    {
	Class l = ((Expression)getChild(0)).getType();
	Class r = ((Expression)getChild(2)).getType();
	// Widening order: any float or double operand gives double, else any long gives long, else
	// int. For example, int * long is long, and long + float is double.
	if (Types.isDoubleType(l) || Types.isDoubleType(r) ||
	    Types.isFloatType(l) || Types.isFloatType(r))
	    return Types.DOUBLE_PRIMITIVE_TYPE;
	if (Types.isLongType(l) || Types.isLongType(r))
	    return Types.LONG_PRIMITIVE_TYPE;
	return Types.INTEGER_PRIMITIVE_TYPE;
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append("(");
	toSQL(buf, " ");
	buf.append(")");
    }
}

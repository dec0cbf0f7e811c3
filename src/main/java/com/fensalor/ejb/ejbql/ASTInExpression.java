/*
 * Validates and writes an IN test: the first child must be a cmp-field path, each entry of the
 * value list must match its type, and toSQL emits path [NOT] IN (values).
 */
package com.fensalor.ejb.ejbql;

/**
 * Children: a cmp path and the value list of literals and input parameters.
 */
class ASTInExpression extends QueryNode
{
    boolean not;

    public ASTInExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	super.accept();
	Expression exp = (Expression)getChild(0);
	// Entity, dependent and collection paths are rejected, leaving only single cmp-field values.
	if (!(exp instanceof ASTPathExpression) || exp.hasEntityBeanValue() ||
	    exp.hasDependentValue() || exp.hasCollectionValue())
	    throw new ParseException("IN requires a cmp-field path expression");
	QueryNode values = getChild(1);
	for (int i = 0; i < values.getNumChildren(); i++) {
	    Expression value = (Expression)values.getChild(i);
	    boolean valid;
	    // String paths take string values and numeric paths take numeric ones. For any other path
	    // type, each value's type must be assignable to the path's type.
	    if (exp.hasStringValue())
		valid = value.hasStringValue();
	    else if (exp.hasNumericValue())
		valid = value.hasNumericValue();
	    else
		valid = exp.getType().isAssignableFrom(value.getType());
	    if (!valid)
		throw new ParseException("IN value '" + value.getText() +
					 "' does not match the type of the path");
	}
    }

    public void toSQL(StringBuffer buf)
    {
	getChild(0).toSQL(buf);
	buf.append(not ? " NOT IN (" : " IN (");
	getChild(1).toSQL(buf);
	buf.append(")");
    }
}

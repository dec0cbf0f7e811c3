/*
 * Checks and writes a BETWEEN test: accept validates each bound against the tested value, and
 * toSQL emits value [NOT] BETWEEN low AND high.
 */
package com.fensalor.ejb.ejbql;

/**
 * Children: the value, the lower and the upper bound; all numeric, all strings, or of one type.
 */
class ASTBetweenExpression extends QueryNode
{
    boolean not;

    public ASTBetweenExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	super.accept();
	Expression exp = (Expression)getChild(0);
	for (int i = 1; i < 3; i++) {
	    Expression bound = (Expression)getChild(i);
	    boolean valid;
	    // Each bound is matched to the value: numeric with numeric, string with string. Otherwise
	    // the bound's type must be assignable to the value's type, and entity or dependent values
	    // are rejected.
	    if (exp.hasNumericValue())
		valid = bound.hasNumericValue();
	    else if (exp.hasStringValue())
		valid = bound.hasStringValue();
	    else
		valid = !exp.hasEntityBeanValue() && !exp.hasDependentValue() &&
		    exp.getType().isAssignableFrom(bound.getType());
	    if (!valid)
		throw new ParseException("Incompatible operands for BETWEEN");
	}
    }

    public void toSQL(StringBuffer buf)
    {
	getChild(0).toSQL(buf);
	buf.append(not ? " NOT BETWEEN " : " BETWEEN ");
	getChild(1).toSQL(buf);
	buf.append(" AND ");
	getChild(2).toSQL(buf);
    }
}

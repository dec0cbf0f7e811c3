/*
 * A single ORDER BY item: a cmp-field path, optionally descending.
 */
package com.fensalor.ejb.ejbql;

class ASTOrderByItem extends QueryNode
{
    boolean descending;

    public ASTOrderByItem(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	ASTPathExpression path = (ASTPathExpression)getChild(0);
	path.accept();
	// Only a path ending in a cmp-field and without a dependent value is accepted.
	if (!path.getLastField().isCmpField() || path.hasDependentValue())
	    throw new ParseException("ORDER BY item '" + path.getLastField().getText() +
				     "' is not a cmp-field");
    }

    public void toSQL(StringBuffer buf)
    {
	getChild(0).toSQL(buf);
	// Ascending items write nothing, so they rely on SQL's default ascending order.
	if (descending)
	    buf.append(" DESC");
    }
}

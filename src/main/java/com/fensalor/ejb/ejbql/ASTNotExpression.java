/*
 * Writes NOT before its single child, with parentheses so the negation covers the child's whole
 * condition.
 */
package com.fensalor.ejb.ejbql;

class ASTNotExpression extends QueryNode
{
    public ASTNotExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append("NOT (");
	getChild(0).toSQL(buf);
	buf.append(")");
    }
}

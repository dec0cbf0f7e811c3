/*
 * Joins its children with OR inside parentheses, so the disjunction keeps its grouping when
 * nested.
 */
package com.fensalor.ejb.ejbql;

class ASTOrExpression extends QueryNode
{
    public ASTOrExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append("(");
	toSQL(buf, " OR ");
	buf.append(")");
    }
}

/*
 * Writes its children joined by AND, wrapped in parentheses so the conjunction keeps its grouping.
 */
package com.fensalor.ejb.ejbql;

class ASTAndExpression extends QueryNode
{
    public ASTAndExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append("(");
	toSQL(buf, " AND ");
	buf.append(")");
    }
}

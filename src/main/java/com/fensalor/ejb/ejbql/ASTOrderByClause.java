/*
 * Appends " ORDER BY " and then the children's SQL, separated by commas.
 */
package com.fensalor.ejb.ejbql;

class ASTOrderByClause extends QueryNode
{
    public ASTOrderByClause(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append(" ORDER BY ");
	toSQL(buf, ", ");
    }
}

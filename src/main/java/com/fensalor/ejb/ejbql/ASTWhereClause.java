/*
 * Where clause that relies on QueryNode: it accepts and writes its children in order.
 */
package com.fensalor.ejb.ejbql;

class ASTWhereClause extends QueryNode
{
    public ASTWhereClause(QueryParser p, int i)
    {
	super(p, i);
    }
}

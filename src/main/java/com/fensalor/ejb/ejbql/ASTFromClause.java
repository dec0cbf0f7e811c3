package com.fensalor.ejb.ejbql;

/**
 * Declarations are accepted in order, so a collection member declaration can use the variables
 * declared before it. The FROM list itself is written by the parser from the scope.
 */
class ASTFromClause extends QueryNode
{
    public ASTFromClause(QueryParser p, int i)
    {
	super(p, i);
    }
}

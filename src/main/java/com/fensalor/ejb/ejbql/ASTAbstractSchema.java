package com.fensalor.ejb.ejbql;

/**
 * The abstract schema name of a range variable declaration; its text is the name.
 */
class ASTAbstractSchema extends QueryNode
{
    public ASTAbstractSchema(QueryParser p, int i)
    {
	super(p, i);
    }
}

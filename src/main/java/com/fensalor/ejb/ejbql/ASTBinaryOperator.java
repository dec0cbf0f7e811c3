package com.fensalor.ejb.ejbql;

/**
 * An arithmetic or comparison operator; writes the token text.
 */
class ASTBinaryOperator extends QueryNode
{
    public ASTBinaryOperator(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	// Written unchanged, so "<>" and the other tokens must already be valid SQL.
	buf.append(getText());
    }
}

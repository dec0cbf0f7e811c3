/*
 * Writes the operator token's own text into the SQL unchanged.
 */
package com.fensalor.ejb.ejbql;

class ASTUnaryOperator extends QueryNode
{
    public ASTUnaryOperator(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	buf.append(getText());
    }
}

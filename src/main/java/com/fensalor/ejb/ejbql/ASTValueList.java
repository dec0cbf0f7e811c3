/*
 * Writes its children separated by commas with no spaces, as in a,b,c.
 */
package com.fensalor.ejb.ejbql;

public class ASTValueList extends QueryNode
{
    public ASTValueList(QueryParser p, int i)
    {
	super(p, i);
    }

    public void toSQL(StringBuffer buf)
    {
	toSQL(buf, ",");
    }
}

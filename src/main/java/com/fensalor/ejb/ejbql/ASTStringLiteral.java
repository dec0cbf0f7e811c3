/*
 * String literal node that takes all its behaviour from ASTLiteral.
 */
package com.fensalor.ejb.ejbql;

class ASTStringLiteral extends ASTLiteral
{
    public ASTStringLiteral(QueryParser p, int i)
    {
	super(p, i);
    }
}

/*
 * Sign applied to an expression, with child 0 the operator and child 1 the operand. It accepts its
 * children, rejects a non-numeric operand, and takes the operand's type.
 */
package com.fensalor.ejb.ejbql;

class ASTUnaryExpression extends Expression
{
    public ASTUnaryExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public Expression getPrimaryExpression()
    {
	return (Expression)getChild(1);
    }

    public void accept()
	throws ParseException
    {
	super.accept();
	if (!getPrimaryExpression().hasNumericValue())
	    throw new ParseException("Unary expression must have numeric value");
    }

    public Class getType()
    {
	return getPrimaryExpression().getType();
    }
}

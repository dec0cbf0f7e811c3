/*
 * Checks and writes a LIKE test. The tested operand must be a string cmp path, the pattern must be
 * string valued, and any escape must stand for one character. The SQL keeps operand, pattern and
 * escape in source order.
 */
package com.fensalor.ejb.ejbql;

/**
 * Children: a string cmp path, the pattern and an optional escape character, each a string
 * literal or an input parameter.
 */
class ASTLikeExpression extends QueryNode
{
    boolean not;

    public ASTLikeExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	super.accept();
	Expression exp = (Expression)getChild(0);
	if (!(exp instanceof ASTPathExpression) || !exp.hasStringValue())
	    throw new ParseException("LIKE requires a string valued cmp-field path expression");
	if (!((Expression)getChild(1)).hasStringValue())
	    throw new ParseException("The LIKE pattern must be a string");
	if (getNumChildren() == 3) {
	    Expression escape = (Expression)getChild(2);
	    Class type = escape.getType();
	    // A literal escape is measured after its quotes are stripped, so 'x' passes and 'xy'
	    // fails. A parameter is only checked by type: char, Character or a string type.
	    if (escape instanceof ASTLiteral ? ((String)((ASTLiteral)escape).getValue()).length() != 1
		: !(type == char.class || type == Character.class || Types.isStringType(type)))
		throw new ParseException("The ESCAPE value must be a single character");
	}
    }

    public void toSQL(StringBuffer buf)
    {
	getChild(0).toSQL(buf);
	buf.append(not ? " NOT LIKE " : " LIKE ");
	getChild(1).toSQL(buf);
	if (getNumChildren() == 3) {
	    buf.append(" ESCAPE ");
	    getChild(2).toSQL(buf);
	}
    }
}

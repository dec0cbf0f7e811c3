package com.fensalor.ejb.ejbql;

/**
 * A built-in function (see Function); the node text is the function name and the children are
 * the arguments.
 */
class ASTFunctionalExpression extends Expression
{
    Function function;

    public ASTFunctionalExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    private Expression[] getArguments()
    {
	Expression[] args = new Expression[getNumChildren()];
	for (int i = 0; i < args.length; i++)
	    args[i] = (Expression)getChild(i);
	return args;
    }

    public void accept()
	throws ParseException
    {
	// Arguments are accepted before the lookup so that the function can check their types.
	super.accept();
	function = Function.lookupFunction(getText());
	if (function == null)
	    throw new ParseException("Unknown function '" + getText() + "'");
	function.accept(getArguments());
    }

    public Class getType()
    {
	// Valid only after accept has set function.
	return function.getReturnType();
    }

    public void toSQL(StringBuffer buf)
    {
	function.toSQL(getArguments(), buf);
    }
}

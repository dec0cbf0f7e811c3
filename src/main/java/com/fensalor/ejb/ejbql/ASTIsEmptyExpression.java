package com.fensalor.ejb.ejbql;

/**
 * path IS [NOT] EMPTY, written as [NOT] EXISTS over the related table.
 */
class ASTIsEmptyExpression extends QueryNode
{
    boolean not;
    Scope subScope;

    public ASTIsEmptyExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    /**
     * The child must be a path to a collection valued cmr-field; anything else is rejected before
     * the subquery scope is built.
     */
    public void accept()
	throws ParseException
    {
	if (!(getChild(0) instanceof ASTPathExpression))
	    throw new ParseException("IS EMPTY requires a collection valued path expression");
	ASTPathExpression path = (ASTPathExpression)getChild(0);
	path.accept(parser.getScope(), false);
	if (!path.isCollectionValuedPath())
	    throw new ParseException("Field '" + path.getLastField().getText() +
				     "' is not a collection valued cmr-field");
	// The join to the related table goes into its own scope, whose parent is the query's scope,
	// and becomes the subquery's FROM and WHERE.
	subScope = new Scope(parser, parser.getScope());
	subScope.addJoinVariable(path.getIdentificationVar(), path.getLastField().getCmrField(), null);
    }

    public void toSQL(StringBuffer buf)
    {
	// IS EMPTY means no related row, so not is passed as the exists flag: IS EMPTY writes NOT
	// EXISTS and IS NOT EMPTY writes EXISTS.
	existsSQL(buf, not, subScope);
	buf.append(")");
    }

    /**
     * Writes "[NOT ]EXISTS (SELECT 1 FROM tables WHERE joins" for a subquery scope; the caller
     * may add conditions and closes the parenthesis.
     */
    static void existsSQL(StringBuffer buf, boolean exists, Scope scope)
    {
	StringBuffer tables = new StringBuffer();
	StringBuffer joins = new StringBuffer();
	scope.generateTableJoins(tables, joins);
	if (!exists)
	    buf.append("NOT ");
	buf.append("EXISTS (SELECT 1 FROM ").append(tables).append(" WHERE ").append(joins);
    }
}

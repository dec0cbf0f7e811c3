/*
 * Validates an IN(path) AS identifier declaration and registers the identifier as a join variable
 * in the parser's scope.
 */
package com.fensalor.ejb.ejbql;

/**
 * IN(path) AS identifier: the identifier ranges over the collection the path ends in.
 */
class ASTCollectionMemberDecl extends QueryNode
{
    String identifier;

    public ASTCollectionMemberDecl(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	Scope scope = parser.getScope();
	ASTPathExpression path = (ASTPathExpression)getChild(0);
	path.accept(scope, false);
	if (!path.isCollectionValuedPath())
	    throw new ParseException("Field '" + path.getLastField().getText() +
				     "' is not a collection valued cmr-field");
	// The join starts at the path's variable and follows its last cmr-field, so later clauses can
	// use the identifier.
	scope.addJoinVariable(path.getIdentificationVar(),
			      path.getLastField().getCmrField(), identifier);
    }
}

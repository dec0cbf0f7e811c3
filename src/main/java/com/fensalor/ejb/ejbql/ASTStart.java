/*
 * Root of a parsed query. Child 0 is the select clause and child 1 the from clause. From index 2
 * on come the optional where and order-by clauses, which are found by type rather than position.
 */
package com.fensalor.ejb.ejbql;

class ASTStart extends QueryNode
{
    public ASTStart(QueryParser p, int i)
    {
	super(p, i);
    }
    
    public ASTSelectClause getSelectClause()
    {
	return (ASTSelectClause)getChild(0);
    }
    
    public ASTFromClause getFromClause()
    {
	return (ASTFromClause)getChild(1);
    }
    
    public ASTWhereClause getWhereClause()
    {
	for (int i = 2; i < getNumChildren(); i++) {
	    Node node = getChild(i);
	    if (node instanceof ASTWhereClause)
		return (ASTWhereClause)node;
	}
	return null;
    }

    public ASTOrderByClause getOrderByClause()
    {
	for (int i = 2; i < getNumChildren(); i++) {
	    Node node = getChild(i);
	    if (node instanceof ASTOrderByClause)
		return (ASTOrderByClause)node;
	}
	return null;
    }
    
    public void accept()
	throws ParseException
    {
	// The from clause is accepted first so that its range variables are in scope when the select
	// expression resolves its path.
	getFromClause().accept();
	getSelectClause().accept();
	
	for (int i = 2; i < getNumChildren(); i++)
	    getChild(i).accept();
    }

}

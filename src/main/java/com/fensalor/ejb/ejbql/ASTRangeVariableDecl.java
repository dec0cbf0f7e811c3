/*
 * Handles a FROM range variable declaration by looking up the abstract schema named by the first
 * child and binding identifier to it in the parser's scope.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;

class ASTRangeVariableDecl extends QueryNode
{
    String identifier;
    
    public ASTRangeVariableDecl(QueryParser p, int i)
    {
	super(p, i);
    }
    
    public void accept()
	throws ParseException
    {
	String schemaName = getChild(0).getText();
	AbstractSchema schema = parser.getAbstractSchema(schemaName);
	parser.getScope().addRangeVariable(schema, identifier);
    }
}

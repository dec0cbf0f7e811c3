/*
 * Turns an IS [NOT] NULL test into SQL. accept checks the operand. For a single valued navigation
 * it builds a subquery scope joined to the related table, and toSQL then writes NOT EXISTS for IS
 * NULL and EXISTS for IS NOT NULL. Any other operand is tested column by column.
 */
package com.fensalor.ejb.ejbql;

/**
 * operand IS [NOT] NULL. A single valued cmr-field is tested with [NOT] EXISTS over the related
 * table, a multi-column value by all its columns.
 */
class ASTIsNullExpression extends QueryNode
{
    boolean not;
    Scope subScope;

    public ASTIsNullExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	if (getChild(0) instanceof ASTPathExpression) {
	    ASTPathExpression path = (ASTPathExpression)getChild(0);
	    path.accept(parser.getScope(), false);
	    if (path.isCollectionValuedPath())
		throw new ParseException("IS NULL cannot test the collection valued cmr-field '" +
					 path.getLastField().getText() + "'");
	    if (path.isSingleValuedNavigation()) {
		subScope = new Scope(parser, parser.getScope());
		subScope.addJoinVariable(path.getIdentificationVar(),
					 path.getLastField().getCmrField(), null);
	    }
	} else if (getChild(0) instanceof ASTInputParam) {
	    getChild(0).accept();
	} else {
	    throw new ParseException("IS NULL requires a single valued path expression " +
				     "or an input parameter");
	}
    }

    public void toSQL(StringBuffer buf)
    {
	if (subScope != null) {
	    ASTIsEmptyExpression.existsSQL(buf, not, subScope);
	    buf.append(")");
	    return;
	}
	// The operand's SQL is a comma-separated column list, so "t.a, t.b" gives two columns.
	String[] columns = getChild(0).toSQL().split(", ");
	if (columns.length == 1) {
	    buf.append(columns[0]).append(not ? " IS NOT NULL" : " IS NULL");
	    return;
	}
	// A multi-column value is null only when every column is null, giving "(t.a IS NULL AND t.b IS
	// NULL)". IS NOT NULL negates that whole group, so it holds when any column is set.
	buf.append(not ? "NOT (" : "(");
	for (int i = 0; i < columns.length; i++) {
	    if (i > 0)
		buf.append(" AND ");
	    buf.append(columns[i]).append(" IS NULL");
	}
	buf.append(")");
    }
}

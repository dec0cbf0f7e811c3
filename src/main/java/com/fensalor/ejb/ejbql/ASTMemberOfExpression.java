/*
 * Checks and writes MEMBER OF. accept joins a subquery scope to the collection's target schema and
 * requires the tested entity to have that same schema. toSQL adds one equality per primary key
 * column to the EXISTS subquery.
 */
package com.fensalor.ejb.ejbql;

/**
 * entity [NOT] MEMBER OF path, written as [NOT] EXISTS over the collection's table with the
 * entity's primary key.
 */
class ASTMemberOfExpression extends QueryNode
{
    boolean not;
    Scope subScope;
    IdentificationVar memberVar;

    public ASTMemberOfExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	Expression entity = (Expression)getChild(0);
	ASTPathExpression path = (ASTPathExpression)getChild(1);
	entity.accept();
	path.accept(parser.getScope(), false);
	if (!path.isCollectionValuedPath())
	    throw new ParseException("Field '" + path.getLastField().getText() +
				     "' is not a collection valued cmr-field");
	subScope = new Scope(parser, parser.getScope());
	// memberVar ranges over the collection's elements, and its schema is what the entity is
	// compared with below.
	memberVar = subScope.addJoinVariable(path.getIdentificationVar(),
					     path.getLastField().getCmrField(), null);
	if (!entity.hasEntityBeanValue() ||
	    ASTComparisonExpression.entitySchema(entity) != memberVar.getSchema())
	    throw new ParseException("MEMBER OF requires an entity of abstract schema '" +
				     memberVar.getSchema().getName() + "'");
    }

    public void toSQL(StringBuffer buf)
    {
	// existsSQL's flag means "exists", so MEMBER OF writes EXISTS and NOT MEMBER OF writes NOT
	// EXISTS.
	ASTIsEmptyExpression.existsSQL(buf, !not, subScope);
	StringBuffer member = new StringBuffer();
	ASTIdentificationVar.keyColumns(member, memberVar);
	String[] l = member.toString().split(", ");
	String[] r = getChild(0).toSQL().split(", ");
	// Key columns are paired by position, giving for example " AND m.k1 = e.k1 AND m.k2 = e.k2".
	// The entity's SQL must list as many columns, in the same order.
	for (int i = 0; i < l.length; i++)
	    buf.append(" AND ").append(l[i]).append(" = ").append(r[i]);
	buf.append(")");
    }
}

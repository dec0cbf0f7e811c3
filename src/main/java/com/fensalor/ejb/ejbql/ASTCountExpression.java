package com.fensalor.ejb.ejbql;

/**
 * COUNT over an identification variable or a single valued path. An entity with a compound
 * primary key has no single column to count: COUNT(*) counts its rows, and for COUNT(DISTINCT)
 * fixup turns the whole statement into a count over the distinct keys.
 */
class ASTCountExpression extends ASTAggregateExpression
{
    private String distinctColumns;

    public ASTCountExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	// Unlike the other aggregates there is no cmp-field or numeric check, so entities may be
	// counted.
	Expression exp = (Expression)getChild(0);
	exp.accept();
	if (exp.hasCollectionValue() || exp.hasDependentValue())
	    throw new ParseException("COUNT requires an identification variable or a " +
				     "single valued path expression");
    }

    public Class getType()
    {
	return Types.LONG_OBJECT_TYPE;
    }

    public void toSQL(StringBuffer buf)
    {
	String columns = getChild(0).toSQL();
	// A single column is counted directly; a compound key such as "t.a, t.b" falls back to
	// COUNT(*).
	if (columns.indexOf(", ") < 0) {
	    buf.append(distinct ? "COUNT(DISTINCT " : "COUNT(").append(columns).append(")");
	} else {
	    buf.append("COUNT(*)");
	    if (distinct)
		distinctColumns = columns;
	}
    }

    /**
     * Rewrites "SELECT COUNT(*) rest" to
     * "SELECT COUNT(*) FROM (SELECT DISTINCT columns rest) alias".
     */
    public void fixup(StringBuffer buf)
    {
	if (distinctColumns == null)
	    return;
	String head = "SELECT COUNT(*)";
	// Expects the buffer to start with exactly head; replacing before inserting keeps that offset
	// valid.
	buf.replace(0, head.length(), "SELECT DISTINCT " + distinctColumns);
	buf.insert(0, head + " FROM (");
	buf.append(") ").append(parser.nextIdentificationVarAlias());
    }
}

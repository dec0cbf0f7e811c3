package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Children: left operand, operator, right operand. Entities and dependent values compare column
 * by column; everything else as one value.
 */
class ASTComparisonExpression extends QueryNode
{
    public ASTComparisonExpression(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	Expression left = (Expression)getChild(0);
	Expression right = (Expression)getChild(2);
	String op = getChild(1).getText();

	// An input parameter takes its kind from the other side, so that side is accepted first.
	if (left instanceof ASTInputParam)
	    ((ASTInputParam)left).peer = right;
	else
	    left.accept();
	if (right instanceof ASTInputParam)
	    ((ASTInputParam)right).peer = left;
	else
	    right.accept();
	if (left instanceof ASTInputParam)
	    left.accept();
	if (right instanceof ASTInputParam)
	    right.accept();

	boolean equality = op.equals("=") || op.equals("<>");
	boolean valid;
	// Collections never compare. Entities and dependent values allow only = or <>, with both sides
	// of the same schema or type, and booleans allow only = or <>. Any other kinds pass when
	// either type is assignable to the other.
	if (left.hasCollectionValue() || right.hasCollectionValue())
	    valid = false;
	else if (left.hasEntityBeanValue() || right.hasEntityBeanValue())
	    valid = equality && left.hasEntityBeanValue() && right.hasEntityBeanValue() &&
		entitySchema(left) == entitySchema(right);
	else if (left.hasDependentValue() || right.hasDependentValue())
	    valid = equality && left.hasDependentValue() && right.hasDependentValue() &&
		left.getType() == right.getType();
	else if (left.hasStringValue() || right.hasStringValue())
	    valid = left.hasStringValue() && right.hasStringValue();
	else if (left.hasNumericValue() || right.hasNumericValue())
	    valid = left.hasNumericValue() && right.hasNumericValue();
	else if (left.hasBooleanValue() || right.hasBooleanValue())
	    valid = equality && left.hasBooleanValue() && right.hasBooleanValue();
	else
	    valid = left.getType().isAssignableFrom(right.getType()) ||
		right.getType().isAssignableFrom(left.getType());
	if (!valid)
	    throw new ParseException("Incompatible operands for comparison operator '" + op + "'");
    }

    public void toSQL(StringBuffer buf)
    {
	Expression left = (Expression)getChild(0);
	Expression right = (Expression)getChild(2);
	String op = getChild(1).getText();
	// Checking the left side is enough, since accept allows an entity or dependent value only when
	// both sides have one.
	if (left.hasEntityBeanValue() || left.hasDependentValue())
	    compareColumns(parser, buf, left, op, right);
	else {
	    left.toSQL(buf);
	    buf.append(" ").append(op).append(" ");
	    right.toSQL(buf);
	}
    }

    /**
     * The schema of an entity valued expression.
     */
    static AbstractSchema entitySchema(Expression exp)
    {
	// An input parameter carries the schema found in its own accept; other expressions take it
	// from their identification variable.
	if (exp instanceof ASTInputParam)
	    return ((ASTInputParam)exp).schema;
	return exp.getIdentificationVar().getSchema();
    }

    /**
     * Compares two multi-column values column by column: "a1 = b1 AND a2 = b2", or with "<>"
     * "(a1 <> b1 OR a2 <> b2)".
     */
    static void compareColumns(QueryParser parser, StringBuffer buf,
			       Expression left, String op, Expression right)
    {
	List<QueryParameter> params = parser.parameters;
	int mark = params.size();
	// Splits on the ", " that keyColumns and ASTInputParam write, e.g. "t.a, t.b" gives two
	// columns; both sides must give the same count.
	String[] l = left.toSQL().split(", ");
	int middle = params.size();
	String[] r = right.toSQL().split(", ");
	int end = params.size();

	// When both sides are parameters, their parameters must follow the column order.
	if (middle > mark && end > middle && l.length > 1) {
	    // With two key columns the parameters are added as L1 L2 R1 R2, but the placeholders read
	    // "? = ? AND ? = ?", i.e. L1 R1 L2 R2, so the lists are interleaved.
	    List<QueryParameter> lp = new ArrayList<QueryParameter>(params.subList(mark, middle));
	    List<QueryParameter> rp = new ArrayList<QueryParameter>(params.subList(middle, end));
	    params.subList(mark, end).clear();
	    for (int i = 0; i < l.length; i++) {
		params.add(lp.get(i));
		params.add(rp.get(i));
	    }
	}

	boolean ne = op.equals("<>");
	// Parentheses enclose either form when there is more than one column; a single column is
	// written bare.
	if (l.length > 1)
	    buf.append("(");
	for (int i = 0; i < l.length; i++) {
	    if (i > 0)
		buf.append(ne ? " OR " : " AND ");
	    buf.append(l[i]).append(" ").append(op).append(" ").append(r[i]);
	}
	if (l.length > 1)
	    buf.append(")");
    }
}

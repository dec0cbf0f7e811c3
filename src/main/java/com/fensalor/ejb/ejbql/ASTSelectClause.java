package com.fensalor.ejb.ejbql;

import java.util.Collection;
import java.util.Set;

class ASTSelectClause extends QueryNode
{
    boolean distinct;
    
    public ASTSelectClause(QueryParser p, int i)
    {
	super(p, i);
    }

    /**
     * The expression must be accepted before its type and value kind are read.
     */
    public void accept()
	throws ParseException
    {
	Query query = parser.getQuery();
	
	Expression exp = (Expression)getChild(0);
	exp.accept();

	// A collection-valued path cannot be a selected result.
	if (exp.hasCollectionValue())
	    throw new ParseException("The SELECT clause cannot return a collection valued expression");
	query.resultType = exp.getType();
	if (exp.hasEntityBeanValue())
	    query.schema = exp.getIdentificationVar().getSchema();
	else if (exp.hasDependentValue()) {
	    ASTPathExpression path = (ASTPathExpression)exp;
	    query.dependentField = path.getLastField().getCmpField();
	}

	// A method name starting with "find" marks a finder, whose result must be the declaring bean's
	// own schema; a non-entity result leaves query.schema null and fails this check.
	if (query.queryMethodName.startsWith("find")) {
	    //
	    // Finders must have a return type macthing the declaring
	    // bean's abstract schema.
	    //
	    if (query.schema != parser.getDeclaringEJB().getAbstractSchema()) {
		throw new ParseException("The finder query must have a return " +
					 "type matching the declaring entity bean's " +
					 "abstract schema.");
	    }
	} else {
	    //
	    // Selector methods are different. They can return collections.
	    // This means that the query is allowed to return more than one tuples.
	    //
	    // If the return type is entity, then it must match the abstract
	    // schema of the bean. If the return type is CMP field, then its' type
	    // must match that of the CMP field. Otherwise, there can be more
	    // combination.
	    //
	    Class rtype = query.queryReturnType;
	    boolean valid = false;
	    // Collection and Set returns are accepted for any result kind.
	    if (rtype == Collection.class || rtype == Set.class) {
		valid = true;
	    } else if (query.schema != null) {
		valid = rtype == query.schema.localClass ||
		    rtype == query.schema.remoteClass;
	    } else {
		// String, numeric and boolean types need only match by category; on success the result
		// type becomes the method's declared type so values convert to it.
		if (Types.isStringType(rtype))
		    valid = Types.isStringType(query.resultType);
		else if (Types.isNumericType(rtype))
		    valid = Types.isNumericType(query.resultType);
		else if (Types.isBooleanType(rtype))
		    valid = Types.isBooleanType(query.resultType);
		else
		    valid = rtype == query.resultType;
		if (valid)
		    query.resultType = rtype;
	    }
	    if (!valid) {
		throw new ParseException("The selector query must have a return " +
					 "type matching the select method return type");
	    }
	}

	// A Set return needs unique rows, so DISTINCT is requested.
	if (query.queryReturnType == Set.class)
	    distinct = true;
    }
    
    public void toSQL(StringBuffer buf)
    {
	buf.append("SELECT ");
	// DISTINCT is left out in front of an aggregate.
	if (distinct && !(getChild(0) instanceof ASTAggregateExpression))
	    buf.append("DISTINCT ");
	getChild(0).toSQL(buf);
    }

    public void fixup(StringBuffer buf)
    {
	if (getChild(0) instanceof ASTCountExpression) {
	    ASTCountExpression exp = (ASTCountExpression)getChild(0);
	    exp.fixup(buf);
	}
    }
}

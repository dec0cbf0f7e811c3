/*
 * Base for expression nodes that carry a Java type. Subclasses supply getType, and the string,
 * numeric and boolean tests derive from it through Types. The entity, dependent and collection
 * tests default to false and the identification variable defaults to null, so only overriding
 * subclasses report them.
 */
package com.fensalor.ejb.ejbql;

abstract class Expression extends QueryNode
{
    public Expression(QueryParser p, int i)
    {
	super(p, i);
    }

    public abstract Class getType();
    
    public boolean hasStringValue()
    {
	return Types.isStringType(getType());
    }

    public boolean hasNumericValue()
    {
	return Types.isNumericType(getType());
    }

    public boolean hasBooleanValue()
    {
	return Types.isBooleanType(getType());
    }

    public boolean hasEntityBeanValue()
    {
	return false;
    }

    public boolean hasDependentValue()
    {
	return false;
    }
    
    public boolean hasCollectionValue()
    {
	return false;
    }

    public IdentificationVar getIdentificationVar()
    {
	return null;
    }
}

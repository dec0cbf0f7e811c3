/*
 * Table of the scalar functions a query may call. Each subclass checks its argument count and
 * types in accept and declares its result type. All of them share toSQL, which writes a JDBC
 * escape. One instance per function sits in funcTable, and lookupFunction finds it by name
 * regardless of case.
 */
package com.fensalor.ejb.ejbql;

import java.util.Hashtable;

abstract class Function
{
    public abstract String getName();
    
    public abstract Class getReturnType();
    
    public abstract void accept(Expression[] arglist)
	throws ParseException;
    
    /**
     * For three arguments this writes {fn SUBSTRING(x,y,z)}, with commas and no spaces between the
     * arguments.
     */
    public void toSQL(Expression[] arglist, StringBuffer buf)
    {
	buf.append("{fn ").append(getName()).append("(");
	for (int i = 0; i < arglist.length; i++) {
	    if (i > 0)
		buf.append(",");
	    arglist[i].toSQL(buf);
	}
	buf.append(")}");
    }

    private static class Concat extends Function
    {
	public String getName()
	{
	    return "CONCAT";
	}
	
	public Class getReturnType()
	{
	    return Types.STRING_OBJECT_TYPE;
	}
	
	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    // Exactly two arguments, both strings.
	    if (arglist.length != 2)
		throw new ParseException("Illegal argument count");
	    if (!Types.isStringType(arglist[0].getType()) ||
		!Types.isStringType(arglist[1].getType()))
		throw new ParseException("Illegal argument type");
	}
    }

    private static class Substring extends Function
    {
	public String getName()
	{
	    return "SUBSTRING";
	}
	
	public Class getReturnType()
	{
	    return Types.STRING_OBJECT_TYPE;
	}
	
	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    // Two or three arguments: a string first, then one or two numerics.
	    if (arglist.length < 2 || arglist.length > 3)
		throw new ParseException("Illegal argument count");
	    if (!Types.isStringType(arglist[0].getType()) ||
		!Types.isNumericType(arglist[1].getType()) ||
		((arglist.length == 3) &&
		 !Types.isNumericType(arglist[2].getType()))) {
		throw new ParseException("Illegal argument type");
	    }
	}
    }

    private static class Length extends Function
    {
	public String getName()
	{
	    return "LENGTH";
	}
	
	public Class getReturnType()
	{
	    return Types.INTEGER_PRIMITIVE_TYPE;
	}

	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    if (arglist.length != 1)
		throw new ParseException("Illegal argument count");
	    if (!Types.isStringType(arglist[0].getType()))
		throw new ParseException("Illegal argument type");
	}
    }
    
    private static class Locate extends Function
    {
	public String getName()
	{
	    return "LOCATE";
	}
	
	public Class getReturnType()
	{
	    return Types.INTEGER_PRIMITIVE_TYPE;
	}

	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    // Two strings, then an optional numeric third argument.
	    if (arglist.length < 2 || arglist.length > 3)
		throw new ParseException("Illegal argument count");
	    if (!Types.isStringType(arglist[0].getType()) ||
		!Types.isStringType(arglist[1].getType()) ||
		((arglist.length == 3) &&
		 !Types.isNumericType(arglist[2].getType()))) {
		throw new ParseException("Illegal argument type");
	    }
	}
    }

    private static class Abs extends Function
    {
	public String getName()
	{
	    return "ABS";
	}
	
	public Class getReturnType()
	{
	    // The result type is float whatever numeric type the argument has.
	    return Types.FLOAT_PRIMITIVE_TYPE;
	}

	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    if (arglist.length != 1)
		throw new ParseException("Illegal argument count");
	    if (!Types.isNumericType(arglist[0].getType()))
		throw new ParseException("Illegal argument type");
	}
    }

    private static class Sqrt extends Function
    {
	public String getName()
	{
	    return "SQRT";
	}
	
	public Class getReturnType()
	{
	    return Types.FLOAT_PRIMITIVE_TYPE;
	}

	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    if (arglist.length != 1)
		throw new ParseException("Illegal argument count");
	    if (!Types.isNumericType(arglist[0].getType()))
		throw new ParseException("Illegal argument type");
	}
    }

    private static class Mod extends Function
    {
	public String getName()
	{
	    return "MOD";
	}

	public Class getReturnType()
	{
	    return Types.INTEGER_PRIMITIVE_TYPE;
	}

	public void accept(Expression[] arglist)
	    throws ParseException
	{
	    if (arglist.length != 2)
		throw new ParseException("Illegal argument count");
	    // Integer types only, which is stricter than the numeric check the other functions use.
	    if (!Types.isIntegerType(arglist[0].getType()) ||
		!Types.isIntegerType(arglist[1].getType()))
		throw new ParseException("Illegal argument type");
	}
    }

    /**
     * Keys are the upper-case names that each getName returns.
     */
    private static Hashtable<String, Function> funcTable = new Hashtable<String, Function>();

    static {
	funcTable.put("CONCAT", new Concat());
	funcTable.put("SUBSTRING", new Substring());
	funcTable.put("LENGTH", new Length());
	funcTable.put("LOCATE", new Locate());
	funcTable.put("ABS", new Abs());
	funcTable.put("SQRT", new Sqrt());
	funcTable.put("MOD", new Mod());
    }
    
    public static Function lookupFunction(String name)
    {
	// Unknown names return null, and a null name throws NullPointerException from toUpperCase.
	return funcTable.get(name.toUpperCase());
    }
}

package com.fensalor.ejb.ejbql;

public class QueryParameter
{
    /**
     * Values of flag, which decide whether paramData holds a CMP field, a literal, or nothing.
     */
    public static final int IS_METHOD_PARAM = 0;
    public static final int IS_ENTITY_PARAM = 1;
    public static final int IS_DEPENDENT_PARAM = 2;
    public static final int IS_LITERAL_VALUE = 3;

    /**
     * The parameter type.
     */
    public int flag;

    /**
     * The method parameter index.
     */
    public int paramIndex;

    /**
     * The parameter type.
     */
    public Class paramType;
    
    /**
     * The JDBC type.
     */
    public int jdbcType;
    
    /**
     * The CMP field descriptor if it is a dependent parameter or the literal
     * value if it is a literal.
     */
    public Object paramData;
}

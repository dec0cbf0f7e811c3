package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;

/**
 * This class represents a query. It is a data class which carries
 * various information about a query that is being constructed.
 * It is not used as a JDBC query.
 */
public final class Query
{
    /**
     * The calling finder/selector method's name.
     */
    public String queryMethodName;
    
    /**
     * The calling finder/selector method's parameter types.
     */
    public Class[] queryParameterTypes;

    /**
     * The query return type based on type inspection.
     */
    public Class queryReturnType;

    /**
     * True if it is a remote query.
     */
    public boolean remoteResult;
    
    /**
     * The original EJB QL query.
     */
    public String ejbql;
    
    /**
     * The compiled JDBC query.
     */
    public String sql;
    
    /**
     * If the query return type is an abstract schema,
     * this field reference to that schema.
     */
    public AbstractSchema schema;
    
    /**
     * If the query return type is a dependent value,
     * this field reference to the depenedent value descriptor.
     */
    public CMPField dependentField;
    
    /**
     * The query result type.
     */
    public Class resultType;

    /**
     * The JDBC result type.
     */
    public int jdbcResultType;

    /**
     * The query parameters.
     */
    public QueryParameter[] parameters = new QueryParameter[0];
}

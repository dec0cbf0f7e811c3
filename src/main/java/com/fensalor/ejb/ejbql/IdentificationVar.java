/*
 * One variable in the query scope, bound to an abstract schema and carrying the alias that
 * qualifies its columns in SQL. The join fields hold the variable, CMR field, join details and
 * table alias of a join. prev and next refer to neighbouring variables.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;

final class IdentificationVar
{
    String identifier;
    AbstractSchema schema;
    
    String alias;
    
    IdentificationVar joinVar;
    CMRField joinField;
    CMRJoin joinInfo;
    String joinTableAlias;
    
    IdentificationVar prev;
    IdentificationVar next;
    
    public String getIdentifier()
    {
	return identifier;
    }

    public AbstractSchema getSchema()
    {
	return schema;
    }

    public String getTableName()
    {
	return schema.getTableName();
    }

    /**
     * Path expressions put this alias in front of each column they write.
     */
    public String getQuantifier()
    {
	return alias;
    }
}

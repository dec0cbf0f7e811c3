/*
 * A path step bound to either a cmp-field or a cmr-field. The predicates report which kind it is
 * and whether a cmr-field is single or collection valued.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;

/**
 * One step of a path expression; the path sets either the cmp-field or the cmr-field it names.
 */
class ASTField extends QueryNode
{
    CMPField cmpField;
    CMRField cmrField;

    public ASTField(QueryParser p, int i)
    {
	super(p, i);
    }

    public CMPField getCmpField()
    {
	return cmpField;
    }

    public CMRField getCmrField()
    {
	return cmrField;
    }

    public boolean isCmpField()
    {
	return cmpField != null;
    }

    public boolean isCmrField()
    {
	return cmrField != null;
    }

    public boolean isSingleValuedCmrField()
    {
	return cmrField != null && cmrField.isSingleValued();
    }

    public boolean isCollectionValuedCmrField()
    {
	return cmrField != null && cmrField.isCollectionValued();
    }

    public Class getType()
    {
	// Precondition: one of the two fields is set, since getType reads cmrField whenever cmpField
	// is null.
	return (cmpField != null) ? cmpField.type : cmrField.type;
    }
}

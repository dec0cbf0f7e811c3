/*
 * Resolves a dotted path against the query scope and then writes its SQL column references. The
 * first child names an identification variable. Each later child is an ASTField, which is resolved
 * either as a CMP field of the current schema, as a nested field inside a dependent value, or as a
 * CMR field. Stepping through a single-valued CMR field adds a join variable to the scope and
 * moves identVar onto it. After accept, identVar is therefore the variable whose alias qualifies
 * the final columns, so toSQL must run only after accept.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

class ASTPathExpression extends Expression
{
    IdentificationVar identVar;

    public ASTPathExpression(QueryParser p, int i)
    {
	super(p, i);
    }
    
    public void accept()
	throws ParseException
    {
	accept(parser.getScope(), true);
    }

    /**
     * When acceptLast is true, a CMR field at the end of the path also gets a join variable;
     * accept() always passes true.
     */
    public void accept(Scope scope, boolean acceptLast)
	throws ParseException
    {
	String identifier = getChild(0).getText();
	identVar = scope.getIdentificationVar(identifier);
	// Holds the dependent-value field the previous step resolved to, or null when the next name
	// must be looked up in identVar's schema.
	CMPField prevField = null;
	
	if (identVar == null)
	    throw new ParseException("Identification variable '" +
				     identifier + "' not found");
	
	int n = getNumChildren();
	for (int i = 1; i < n; i++) {
	    ASTField field = (ASTField)getChild(i);
	    String fieldName = field.getText();

	    if (prevField != null) {
		CMPField[] depFields = prevField.depFields;
		// Nested fields are stored under names qualified by their parent, so parent "a" and field
		// "b" must match an entry named "a.b".
		String depFieldName = prevField.name + "." + fieldName;
		
		for (int j = 0; j < depFields.length; j++) {
		    if (depFieldName.equals(depFields[j].name)) {
			field.cmpField = depFields[j];
			break;
		    }
		}

		if (field.cmpField == null) {
		    throw new ParseException
			("Dependent value object field '" +
			 fieldName + "' not found");
		}
		
		// The walk stays inside the dependent value only while the nested field is itself
		// dependent.
		if (field.cmpField.depFields != null)
		    prevField = field.cmpField;
		else
		    prevField = null;
	    } else {
		field.cmpField = identVar.schema.getCMPField(fieldName);
		if (field.cmpField != null) {
		    if (field.cmpField.depFields != null)
			prevField = field.cmpField;
		} else {
		    field.cmrField = identVar.schema.getCMRField(fieldName);
		    if (field.cmrField == null) {
			throw new ParseException("Field '" + fieldName + 
						 "' not found in abstract schema '" +
						 identVar.schema.name + "'");
		    }
		}
	    }
	    
	    // In the middle of the path, a field outside a dependent value must be a single-valued CMR
	    // field, so a plain CMP field there is rejected. Each such step joins, and the next name
	    // is resolved against the joined schema.
	    if (i < n - 1) {
		if (prevField == null) {
		    if (!field.isSingleValuedCmrField()) {
			throw new ParseException("Field '" + fieldName +
						 "' is not a single valued cmr-field");
		    }
		    
		    identVar = scope.addJoinVariable(identVar, field.getCmrField(), null);
		}
	    } else {
		// The last field joins only when the caller asked for it and the field is a CMR field.
		if (acceptLast && field.isCmrField()) {
		    identVar = scope.addJoinVariable(identVar, field.getCmrField(), null);
		}
	    }
	}
	
	ASTField field = getLastField();

	// Turn the dependent field into a flat one
	
	if (field.cmpField != null && field.cmpField.depFields != null)
	    field.cmpField = field.cmpField.flatDeepClone();
    }
    
    /**
     * Entity values expand to the primary key columns, dependent values to each nested column, and
     * anything else to a single column. All of them are qualified by the alias of identVar as left
     * by accept.
     */
    public void toSQL(StringBuffer buf)
    {
	if (hasEntityBeanValue())
	    generateFields(buf, identVar.schema.pkey.keyFields);
	else if (hasDependentValue()) {
	    CMPField cmpField = getLastField().getCmpField();
	    generateFields(buf, cmpField.depFields);
	} else {
	    CMPField cmpField = getLastField().getCmpField();
	    generateField(buf, cmpField);
	}
    }

    /**
     * Columns are separated by ", ", and an empty array writes nothing.
     */
    private void generateFields(StringBuffer buf, CMPField[] fields)
    {
	for (int i = 0; i < fields.length; i++) {
	    if (i > 0)
		buf.append(", ");
	    generateField(buf, fields[i]);
	}
    }

    /**
     * Writes alias.column for one field.
     */
    private void generateField(StringBuffer buf, CMPField field)
    {
	buf.append(identVar.getQuantifier());
	buf.append(".");
	buf.append(field.getColumnName());
    }
    
    public ASTField getLastField()
    {
	return (ASTField)getChild(getNumChildren() - 1);
    }
    
    public boolean isSingleValuedPath()
    {
	ASTField field = getLastField();
	return field.isCmpField() || field.isSingleValuedCmrField();
    }

    public boolean isSingleValuedNavigation()
    {
	return getLastField().isSingleValuedCmrField();
    }
    
    public boolean isCollectionValuedPath()
    {
	return getLastField().isCollectionValuedCmrField();
    }

    public Class getType()
    {
	return getLastField().getType();
    }

    /**
     * Only a single-valued CMR navigation yields an entity bean value.
     */
    public boolean hasEntityBeanValue()
    {
	return isSingleValuedNavigation();
    }
    
    public boolean hasDependentValue()
    {
	ASTField field = getLastField();
	return field.cmpField != null && field.cmpField.depFields != null;
    }
    
    public boolean hasCollectionValue()
    {
	return isCollectionValuedPath();
    }

    public IdentificationVar getIdentificationVar()
    {
	return identVar;
    }
}

package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;

/**
 * An identification variable. As the first child of a path it only names the variable; used on
 * its own it is an entity value written as the primary key columns.
 */
class ASTIdentificationVar extends Expression
{
    IdentificationVar identVar;

    public ASTIdentificationVar(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	// Resolved in the current scope, so the variable must already be declared in FROM.
	identVar = parser.getScope().getIdentificationVar(getText());
	if (identVar == null)
	    throw new ParseException("Identification variable '" +
				     getText() + "' not found");
    }

    public Class getType()
    {
	AbstractSchema schema = identVar.getSchema();
	// The local interface is preferred; the remote one is used only when the schema has no local
	// interface.
	return (schema.localClass != null) ? schema.localClass : schema.remoteClass;
    }

    public boolean hasEntityBeanValue()
    {
	return true;
    }

    public IdentificationVar getIdentificationVar()
    {
	return identVar;
    }

    public void toSQL(StringBuffer buf)
    {
	keyColumns(buf, identVar);
    }

    /**
     * Writes the primary key columns of the variable, separated by ", ".
     */
    static void keyColumns(StringBuffer buf, IdentificationVar var)
    {
	CMPField[] keys = var.getSchema().pkey.keyFields;
	for (int i = 0; i < keys.length; i++) {
	    if (i > 0)
		buf.append(", ");
	    // Written as quantifier.column, e.g. two keys give "q.c1, q.c2"; comparisons and COUNT
	    // split on this ", " separator.
	    buf.append(var.getQuantifier()).append(".").append(keys[i].getColumnName());
	}
    }
}

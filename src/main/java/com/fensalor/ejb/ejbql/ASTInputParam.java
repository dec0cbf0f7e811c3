package com.fensalor.ejb.ejbql;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

/**
 * ?n, the n-th argument of the query method. An entity argument is passed as its primary key
 * columns, a dependent value compared with a path as the columns of that path.
 */
class ASTInputParam extends Expression
{
    /** The method parameter index, from 0. */
    int index;

    /** The expression this parameter is compared with, or null. */
    Expression peer;

    /** The abstract schema of an entity argument. */
    AbstractSchema schema;

    public ASTInputParam(QueryParser p, int i)
    {
	super(p, i);
    }

    public void accept()
	throws ParseException
    {
	// "?3" becomes index 2.
	index = Integer.parseInt(getText().substring(1)) - 1;
	if (index >= parser.getQuery().queryParameterTypes.length)
	    throw new ParseException("Input parameter '" + getText() +
				     "' exceeds the number of method parameters");
	if (hasEntityBeanValue()) {
	    Class type = getType();
	    for (EJBModel ejb : parser.getDeclaringEJB().getModule().getEjbList()) {
		if (ejb instanceof EntityBeanModel) {
		    AbstractSchema s = ((EntityBeanModel)ejb).getAbstractSchema();
		    // Matches on the local or remote interface; when several match, the last one in the
		    // module wins.
		    if (s != null && (s.localClass == type || s.remoteClass == type))
			schema = s;
		}
	    }
	    if (schema == null)
		throw new ParseException("Input parameter '" + getText() +
					 "' is not of an entity bean with abstract schema");
	}
    }

    public Class getType()
    {
	return parser.getQuery().queryParameterTypes[index];
    }

    public boolean hasEntityBeanValue()
    {
	Class type = getType();
	return EJBLocalObject.class.isAssignableFrom(type) ||
	    EJBObject.class.isAssignableFrom(type);
    }

    public boolean hasDependentValue()
    {
	// Known only after a comparison has set peer.
	return peer != null && peer.hasDependentValue();
    }

    public void toSQL(StringBuffer buf)
    {
	// One "?" per primary key column, e.g. "?, ?" for a two-field key, matching the columns its
	// peer writes.
	if (schema != null) {
	    CMPField[] keys = schema.pkey.keyFields;
	    for (int i = 0; i < keys.length; i++) {
		if (i > 0)
		    buf.append(", ");
		// A compound key is read field by field from the primary key object.
		addParameter(buf, QueryParameter.IS_ENTITY_PARAM, keys[i].type,
			     schema.pkey.isCompound ? keys[i].field : null);
	    }
	} else if (hasDependentValue()) {
	    // A dependent parameter is taken to face a path; one "?" per dependent field of that
	    // path's cmp-field.
	    CMPField[] fields = ((ASTPathExpression)peer).getLastField().getCmpField().depFields;
	    for (int i = 0; i < fields.length; i++) {
		if (i > 0)
		    buf.append(", ");
		addParameter(buf, QueryParameter.IS_DEPENDENT_PARAM, fields[i].type, fields[i]);
	    }
	} else {
	    addParameter(buf, QueryParameter.IS_METHOD_PARAM, getType(), null);
	}
    }

    private void addParameter(StringBuffer buf, int flag, Class type, Object data)
    {
	QueryParameter param = new QueryParameter();
	param.flag = flag;
	param.paramIndex = index;
	param.paramType = type;
	param.paramData = data;
	// Parameters are registered in the order their "?" is written, which compareColumns relies on
	// when it reorders them.
	parser.addParameter(param);
	buf.append("?");
    }
}

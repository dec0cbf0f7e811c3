/*
 * Reads and writes a relationship's foreign key on an entity bean, shaped like the primary key of
 * the role's source bean. Each key field gets a matching CMP field on the bean. getKeyObject
 * gathers those fields into a key object, and setKeyObject spreads a key object back over them.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.FieldMap;
import com.fensalor.util.Utils;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

public class ForeignKey extends BaseKey
{
	public EJBRelationRole role;
	public boolean overlapped;

	/**
	 * Copies the key type, compound flag and key fields from the source bean's primary key. Each
	 * new CMP field is named prefix plus key field name: prefix "dept_" and key field "id" give
	 * "dept_id". The field uses the wrapper type, and its column comes from the role's CMR field
	 * map.
	 */
	public ForeignKey(EJBRelationRole role, String prefix)
	{
		AbstractSchema    pschema = role.getSourceEJB().getAbstractSchema();
		FieldMap fieldMap = role.getCMRFieldMap();

		this.role    = role;
		this.type    = pschema.pkey.type;

		isCompound = pschema.pkey.isCompound;
		keyFields  = pschema.pkey.keyFields;

		cmpFields = new CMPField[keyFields.length];
		for (int i=cmpFields.length; --i>=0; ) {
			cmpFields[i] = new CMPField();
			cmpFields[i].name = prefix + keyFields[i].name;
			cmpFields[i].type = Utils.getWrapperClass(keyFields[i].type);
			cmpFields[i].column = fieldMap.getColumn(keyFields[i].name);
		}
	}

	//--------------------------------------------------------------------------
	// BaseKey implementation
	//--------------------------------------------------------------------------

	@Override
	public Object getKeyObject(EntityBean ejb)
	{
		Object key = null;
		try {
			// For a compound key, a null in any component makes the whole result null, so a partly
			// set reference counts as no reference.
			if (isCompound) {
				key = type.newInstance();
				for (int i=cmpFields.length; --i>=0; ) {
					Object fk = cmpFields[i].field.get(ejb);
					if (fk == null)
						return null;
					keyFields[i].field.set(key, fk);
				}
			} else {
				// For a simple key, the single field's value is returned as is, which may be null.
				return cmpFields[0].field.get(ejb);
			}
		} catch (IllegalAccessException ex) {
			throw new EJBException(ex);
		} catch (InstantiationException ex) {
			throw new EJBException(ex);
		}
		return key;
	}

	@Override
	public void setKeyObject(EntityBean ejb, Object key)
	{
		try {
			// A null key clears every foreign key field on the bean.
			if (key == null) {
				for (int i=cmpFields.length; --i>=0; )
					cmpFields[i].field.set(ejb, null);
			} else if (isCompound) {
				for (int i=cmpFields.length; --i>=0; ) {
					Object fk = keyFields[i].field.get(key);
					cmpFields[i].field.set(ejb, fk);
				}
			} else {
				cmpFields[0].field.set(ejb, key);
			}
		} catch (IllegalAccessException ex) {
			throw new EJBException(ex);
		}
	}
}

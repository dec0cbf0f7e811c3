/*
 * Builds the persistence description of one CMP entity bean from its EntityBeanModel: schema and
 * table names, the CMP fields with their reflective accessors and columns, the primary key, and
 * the CMR fields with any foreign keys. The populate methods must run in order, because
 * populateCMRFields reads ejbClass, cmpFields and pkey set by populateCMPFields, and
 * populateRuntimeInformation binds Field objects for the fields both have built. Descriptor
 * problems are passed to a CMPExceptionListener rather than thrown directly; if the listener
 * returns, processing continues with the next field, and if it throws CMPException, the populate
 * call aborts.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.FieldMap;
import com.fensalor.deploy.runtime.LoadUnit;
import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

public class AbstractSchema {

    /**
     * The abstract schema name, or the bean name when the model gives none or an empty one.
     */
    public String name;
    public EntityBeanModel model;
    /**
     * Chooses how CMP fields are resolved: through get/set methods on the bean class when true,
     * through public fields when false.
     */
    public boolean isCMP20;

    public Class localClass;
    public Class remoteClass;
    public Class ejbClass;
    /**
     * Loaded only for CMP 2.0 in populateRuntimeInformation; holds the state and flag fields that
     * runtime access goes through.
     */
    public Class cmpClass;

    /** primary key */
    public PrimaryKey pkey;

    /** field names of CMP */
    public CMPField cmpFields[];

    /** field names of CMP which are not contained in key field */
    public CMPField cmpNoPkFields[];

    /**
     * Every relation role whose source EJB is this model, including roles that end up with no CMR
     * field.
     */
    public EJBRelationRole roles[];

    /**
     * Only the CMR fields that passed validation in addRelationRole, in the order their roles were
     * processed.
     */
    public CMRField cmrFields[];

    /** table name */
    public String tableName;

    /**
     * indicates wether a table or a column will be automatically created
     * when the application is deployed.
     */
    public boolean autoCreateTable;

    /**
     * indicates wether a table or a column will be automatically dropped
     * when the application is undeployed.
     */
    public boolean autoDropTable;

    static private StringManager sm = StringManager.getManager();

    /**
     * The assert only checks when assertions are enabled; otherwise a non-CMP model is accepted
     * silently.
     */
    public AbstractSchema(EntityBeanModel model) {
        assert(model.isCMP());

        this.model = model;
        this.isCMP20 = model.isCMP20();

        name = model.getAbstractSchemaName();
        if(name == null || name.length() == 0) {
            name = model.getName();
        }

        tableName = model.getTableName();
        // With no table name, both auto flags are forced on; e.g. a bean "Order" with no schema
        // name and no table gets a table "Order" that is created on deploy and dropped on
        // undeploy.
        if(tableName == null || tableName.length() == 0) {
            tableName = name;
            autoCreateTable = true;
            autoDropTable = true;
        } else {
            autoCreateTable = model.getAutoCreateTable();
            autoDropTable = model.getAutoDropTable();
        }
    }

    public String getName() {
        return name;
    }

    public Class getLocalClass() {
        return localClass;
    }

    public Class getRemoteClass() {
        return remoteClass;
    }

    public Class getEjbClass() {
        return ejbClass;
    }

    public Class getPrimaryKeyClass() {
        return pkey.type;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Resolves the CMP fields, assigns load units and columns, then builds the primary key and
     * cmpNoPkFields. A field whose accessor is missing keeps a null type and specified false, so
     * getCMPField never returns it and later steps skip it.
     */
    public void populateCMPFields(CMPExceptionListener listener,
                                  ClassLoader cl)
    	throws ClassNotFoundException, CMPException
    {
        ejbClass  = model.getEjbClass();
        localClass = model.getLocal();
        remoteClass = model.getRemote();

        // extract cmp fields
        String cmpFieldNames[] = model.getCMPFields();
        cmpFields = new CMPField[cmpFieldNames.length];
        for(int i=0; i < cmpFields.length; i++) {
            cmpFields[i] = new CMPField(model, cmpFieldNames[i]);
        }

        // getMethod finds only public methods, inherited ones included. The setter is searched
        // only after the getter is found, and a missing setter is not reported.
        if (isCMP20) {
            for (CMPField cmpField: cmpFields) {
                String name = cmpField.name;
                String getter = "get" + Utils.capitalize(name);
                try {
                    cmpField.getter = ejbClass.getMethod(getter);
                    cmpField.type = cmpField.getter.getReturnType();
                    cmpField.specified = true;
                    checkAccessorMethod(cmpField.getter, listener);
                } catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("GETTER_METHOD_NOT_FOUND", name,
                            ejbClass.getName())));
                }
                if (cmpField.getter != null) {
                    String setter = "set" + Utils.capitalize(name);
                    try {
                        // The setter must take exactly the getter's return type; a setter with a
                        // different parameter type counts as missing.
                        cmpField.setter = ejbClass.getMethod(setter,
                            cmpField.type);
                        checkAccessorMethod(cmpField.setter, listener);
                    } catch (NoSuchMethodException ex) {
                        // skip error checking for setter.
                    }
                }
            }
        } else {
            // CMP 1.x maps each field to a public field of the bean class with the same name.
            for (CMPField cmpField: cmpFields) {
                try {
                    cmpField.field = ejbClass.getField(cmpField.name);
                    cmpField.type = cmpField.field.getType();
                    cmpField.specified = true;
                } catch (NoSuchFieldException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("CMP_FIELD_NOT_FOUND", cmpField.name,
                            ejbClass.getName())));
                }
            }
        }

        // This runs before the field map loop, so dependent fields built there can copy their
        // parent's load unit.
        for(LoadUnit unit : model.getLoadUnits()) {
            String unitName = unit.getName();
            // An empty name or any case of "default" means the default unit, stored as null; other
            // names are interned so equal names share one String. Field names that match no
            // specified CMP field are ignored.
            if(unitName.equals("") || unitName.equalsIgnoreCase("default")) {
                unitName = null;
            } else {
                unitName = unitName.intern();
            }
            for(String unitField : unit.getCmpFields()) {
                CMPField cmpField = getCMPField(unitField);
                if(cmpField != null) {
                    cmpField.loadUnit = unitName;
                }
            }
        }

        FieldMap fieldMap = model.getFieldMap();
        for(CMPField cmpField: cmpFields) {
            FieldMap.Entry entry = fieldMap.get(cmpField.name);
            // Columns and child maps are applied only to resolved fields; an entry with neither a
            // column nor a child map leaves the column null.
            if(entry != null && cmpField.type != null) {
                if(entry.getColumn() != null) {
                    cmpField.column = entry.getColumn();
                } else if(entry.getChildMap() != null) {
                    populateDependentFields(cmpField, entry.getChildMap(),
                        listener, cl);
                }
            }
        }
        // Reports every mapping entry that names no resolved CMP field, including fields whose
        // accessors were not found.
        for(Iterator<FieldMap.Entry> it = fieldMap.entries(); it.hasNext();) {
            FieldMap.Entry entry = it.next();
            if(getCMPField(entry.getField()) == null) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_FIELD_MAPPING", entry.getField())));
            }
        }

        // ClassNotFoundException from the loader propagates to the caller.
        Class primKeyClass = cl.loadClass(model.getPrimaryKeyClass());
        pkey = new PrimaryKey(primKeyClass);
        String pkFieldName = model.getPrimaryKeyField();
        // Three cases: a single primary key field is named; a compound key class with public
        // fields; or Object, which means the key is unknown and must be generated.
        if(pkFieldName != null) {
            // primary key class is not compound primary key
            CMPField cmpField = getCMPField(pkFieldName);
            if(cmpField == null) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("PRIMKEY_FIELD_NOT_FOUND", pkFieldName)));
                // A placeholder is built so the key still has one key field after the error is
                // reported.
                cmpField = new CMPField(model, pkFieldName);
            } else if(cmpField.type != null &&
                      Utils.getWrapperClass(
                        cmpField.type) != primKeyClass) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_PRIMKEY_FIELD", pkFieldName,
                    	primKeyClass.getName())));
            }
            if(cmpField.depFields != null) {
                listener.descriptionErrorOccurred(new CMPException(
                    "The primary key field cannot contains dependent value object"));
            }

            pkey.isCompound = false;
            pkey.keyFields = new CMPField[] { cmpField };
            pkey.cmpFields = new CMPField[] { cmpField };

            // A non-Integer key class is reported, but autoGenerate is still set when the listener
            // returns.
            if(model.getAutoGenerateKey()) {
            	if(primKeyClass != Integer.class) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("INVALID_AUTOKEY_TYPE")));
            	}
            	pkey.autoGenerate = true;
            }
        } else if(primKeyClass != Object.class) {
            // primary key class is compound primary key
            Field allFields[] = primKeyClass.getFields();

            pkey.isCompound = true;
            pkey.keyFields = new CMPField[allFields.length];
            pkey.cmpFields = new CMPField[allFields.length];
            int cnt = 0;
            for(Field field : allFields) {
                CMPField cmpField = getCMPField(field.getName());
                if(cmpField == null) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("PRIMKEY_FIELD_NOT_FOUND", field.getName())));
                } else {
                    // Unlike the single-field case, the types must match exactly with no wrapper
                    // conversion.
                    if(cmpField.type != null) {
                        if (field.getType() != cmpField.type) {
                            listener.descriptionErrorOccurred(new CMPException(
                                sm.get("INVALID_PRIMKEY_FIELD", field.getName(),
                                    cmpField.type.getName())));
                        }
                    }
                    if(cmpField.depFields != null) {
                        listener.descriptionErrorOccurred(new CMPException(
                            "The primary key field cannot contains dependent value object"));
                    }

                    // The key field is a copy bound to the key class field, sharing column and
                    // load unit with the bean field; keyFields and cmpFields stay parallel, index
                    // for index.
                    CMPField keyField = new CMPField(model, field.getName());
                    keyField.field = field;
                    keyField.type = field.getType();
                    keyField.specified = true;
                    keyField.loadUnit = cmpField.loadUnit;
                    keyField.column = cmpField.column;

                    pkey.keyFields[cnt] = keyField;
                    pkey.cmpFields[cnt] = cmpField;
                    cnt++;
                }
            }
            // Trims both arrays when some key class fields had no CMP field; e.g. three public
            // fields with one unmatched leave cnt = 2 and two-element arrays.
            if(cnt < pkey.keyFields.length) {
                CMPField fields[] = new CMPField[cnt];
                System.arraycopy(pkey.keyFields, 0, fields, 0, cnt);
                pkey.keyFields = fields;

                fields = new CMPField[cnt];
                System.arraycopy(pkey.cmpFields, 0, fields, 0, cnt);
                pkey.cmpFields = fields;
            }
            if(model.getAutoGenerateKey()) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_AUTOKEY_TYPE")));
            }
        } else {
            // set unknown CMP field as the primary field
            EJBService ejbsvc = EJBService.getInstance();
            // The column name comes from the EJB service when one is available, else
            // "_CMP_primkey".
            if(ejbsvc != null) {
                pkFieldName = ejbsvc.getUnknownPKColumnName();
            }
            if(pkFieldName == null || pkFieldName.length() == 0) {
                pkFieldName = "_CMP_primkey";
            }
            CMPField pkField = new CMPField(model, pkFieldName);
            pkField.type = Integer.class;
            // Left unspecified, so getCMPField never returns it and populateRuntimeInformation
            // binds no Field for it.
            pkField.specified = false;

            pkey.isCompound = false;
            pkey.autoGenerate = true;
            pkey.keyFields = new CMPField[] { pkField };
            pkey.cmpFields = new CMPField[] { pkField };

            // The generated key field is placed first in cmpFields, shifting the bean fields up by
            // one.
            CMPField tmp[] = cmpFields;
            cmpFields = new CMPField[tmp.length+1];
            System.arraycopy(tmp, 0, cmpFields, 1, tmp.length);
            cmpFields[0] = pkField;
        }

        // Sized as all CMP fields minus key fields; e.g. five CMP fields with a two-field compound
        // key give three slots.
        cmpNoPkFields = 
            new CMPField[cmpFields.length - pkey.keyFields.length];

        int ind = 0;
        for(CMPField cmpField: cmpFields) {
            // Key membership is decided by name; compound key copies carry the same names as the
            // bean fields, so those bean fields are excluded.
            if(pkey.getKeyField(cmpField.name) == null) {
                cmpNoPkFields[ind++] = cmpField;
            }
        }
    }

    /**
     * Resolves the fields of a dependent value class from a child map, trying a public field first
     * and then get/set methods, and recursing for nested child maps. The parent's depFields is
     * assigned only after all its children are built.
     */
    private void populateDependentFields(CMPField cmpField, FieldMap fieldMap,
                                         CMPExceptionListener listener, 
                                         ClassLoader cl)
        throws ClassNotFoundException, CMPException {

        Class depClass = cmpField.type;

        // The loop relies on the iterator yielding at least size() entries.
        CMPField depFields[] = new CMPField[fieldMap.size()];
        Iterator<FieldMap.Entry> it = fieldMap.entries();
        for(int i=0; i < depFields.length; i++) {
            FieldMap.Entry entry = it.next();
            String depFieldName = entry.getField();
            CMPField depField = new CMPField(cmpField, depFieldName);
            depFields[i] = depField;
            try {
                depField.field = depClass.getField(depFieldName);
                depField.type = depField.field.getType();
                depField.specified = true;
            } catch(NoSuchFieldException ex) {
                // fall back to accessor methods below
            }
            // Unlike top-level CMP 2.0 fields, a missing setter for a dependent field is reported.
            if (depField.field == null) {
                String getter = "get" + Utils.capitalize(depFieldName);
                try {
                    depField.getter = depClass.getMethod(getter);
                    depField.type = depField.getter.getReturnType();
                    depField.specified = true;
                } catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("GETTER_METHOD_NOT_FOUND", depFieldName,
                            depClass.getName())));
                }
                String setter = "set" + Utils.capitalize(depFieldName);
                try {
                    depField.setter = depClass.getMethod(setter, depField.type);
                }catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("SETTER_METHOD_NOT_FOUND", depFieldName,
                            depClass.getName())));
                }
            }

            // Copies the parent's load unit, already assigned by the load unit loop in
            // populateCMPFields.
            depField.loadUnit = cmpField.loadUnit;

            if(depField.type != null) {
                if(entry.getColumn() != null) {
                    depField.column = entry.getColumn();
                } else if(entry.getChildMap() != null) {
                    populateDependentFields(depField, entry.getChildMap(),
                        listener, cl);
                }
            }
        }

        cmpField.depFields = depFields;
    }

    /**
     * Each call starts from empty roles and cmrFields, so repeated calls do not accumulate. CMP
     * 1.x beans get no roles or CMR fields at all.
     */
    public void populateCMRFields(CMPExceptionListener listener,
                                  ClassLoader cl)
    	throws ClassNotFoundException, CMPException
    {
        //
        // initialize the CMR fields
        //
        roles = new EJBRelationRole[0];
        cmrFields = new CMRField[0];

        if(!isCMP20) {
            // only get all relation roles in CMP2.0
            return;
        }

        for(EJBRelation relation : model.getModule().getRelations()) {
            EJBRelationRole source = relation.getSource();
            EJBRelationRole sink = relation.getSink();

            // Both roles are checked independently, so a relation whose two roles both belong to
            // this bean adds two roles.
            if(source.getSourceEJB() == model) {
                addRelationRole(source, listener, cl);
            }
            if(sink.getSourceEJB() == model) {
                addRelationRole(sink, listener, cl);
            }
        }

        // initialize the load unit for CMR fields
        for(LoadUnit unit : model.getLoadUnits()) {
            String unitName = unit.getName();
            if(unitName.equals("") || unitName.equalsIgnoreCase("default")) {
                unitName = null;
            } else {
                unitName = unitName.intern();
            }
            // Only CMR fields with a foreign key take a load unit, and it is copied to each
            // foreign key CMP field; hidden reverse fields are unspecified and never found by
            // getCMRField.
            for(String unitField : unit.getCmrFields()) {
                CMRField cmrField = getCMRField(unitField);
                if(cmrField != null && cmrField.fkey != null) {
                    cmrField.loadUnit = unitName;
                    for(int k=cmrField.fkey.cmpFields.length; --k >= 0;) {
                        cmrField.fkey.cmpFields[k].loadUnit = unitName;
                    }
                }
            }
        }
    }

    /**
     * The role is appended to roles before any early return. Three cases follow: a role with its
     * own CMR field gives a named field; a role without one gives nothing when the other side is
     * many-valued or also has none; otherwise a hidden reverse field is created.
     */
    private void addRelationRole(EJBRelationRole role,
                                 CMPExceptionListener listener,
                                 ClassLoader cl)
    	throws ClassNotFoundException, CMPException
    {
        EJBRelationRole sinkRole = role.getSink();
        EntityBeanModel sinkOwner = sinkRole.getSourceEJB();
        CMRField cmrField = null;
        EJBRelationRole oldRoles[] = roles;
        roles = new EJBRelationRole[oldRoles.length + 1];
        System.arraycopy(oldRoles, 0, roles, 0, oldRoles.length);
        roles[oldRoles.length] = role;

        if(role.hasCMRField()) {
            // A named CMR field needs the related bean's local interface; without one, the role
            // stays in roles but no field is created.
            if(!sinkOwner.isLocal()) {
                listener.descriptionErrorOccurred(new CMPException(
                    "No local interface for related entity of CMR field"));
                return;
            }
            cmrField = new CMRField(role);
            cmrField.name = role.getCMRFieldName();
            cmrField.specified = true;
        } else if(sinkRole.isMany() || !sinkRole.hasCMRField()) {
            return;
        } else {
            cmrField = new CMRField(role);
            // e.g. a related bean "Customer" whose CMR field is "orders" gives the hidden name
            // "_rev_Customer_orders".
            cmrField.name = "_rev_" + sinkOwner.getName() + "_" +
            	sinkRole.getCMRFieldName();
            cmrField.specified = false;
        }

        // A single-valued other side types a named field as the related local interface and a
        // hidden field as the related primary key class; a many-valued side uses the declared
        // collection type, or java.util.Collection when none is declared.
        if(sinkRole.isOne()) {
            if(cmrField.specified) {
                cmrField.type = cl.loadClass(sinkOwner.getLocal().getName());
            } else {
                cmrField.type = cl.loadClass(sinkOwner.getPrimaryKeyClass());
            }
        } else {
            String typeName = role.getCMRFieldType();
            if(typeName == null) {
                typeName = "java.util.Collection";
            }
            cmrField.type = cl.loadClass(typeName);
        }

        if(cmrField.specified) {
            String getter = "get" + Utils.capitalize(cmrField.name);
            try {
                cmrField.getter = ejbClass.getMethod(getter);
                checkAccessorMethod(cmrField.getter, listener);
            } catch (NoSuchMethodException ex) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("GETTER_METHOD_NOT_FOUND", cmrField.name,
                        ejbClass.getName())));
                // Returning here leaves the field out of cmrFields and unset on the role.
                return;
            }
            // The getter must return exactly the computed type; a mismatch is reported but the
            // field is still kept.
            if (cmrField.getter.getReturnType() != cmrField.type) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_PRIMKEY_FIELD", cmrField.name,
                        cmrField.type.getName())));
            }
            String setter = "set" + Utils.capitalize(cmrField.name);
            try {
                Class sig[] = { cmrField.type };
                cmrField.setter = ejbClass.getMethod(setter, sig);
                checkAccessorMethod(cmrField.setter, listener);
            } catch (NoSuchMethodException ex) {
                // skip error checking for setter.
            }
        }

        // A foreign key is built only when the other side is single-valued and the relation needs
        // no join, and either that side has a field mapping or this named field has none of its
        // own. Its columns get the prefix "fkey_<name>_", e.g. "fkey_customer_".
        if(sinkRole.isOne() &&
           !role.getRelation().needJoins() &&
           (sinkRole.hasCMRFieldMapping() ||
            (cmrField.specified && !role.hasCMRFieldMapping()))) {
            String prefix = "fkey_" + cmrField.name + "_";
            cmrField.fkey = new ForeignKey(sinkRole, prefix);
            // check wether overlapped
            checkOverlappedForeignKey(cmrField.fkey, listener);
        }

        role.setCMRField(cmrField);

        CMRField tmpFields[] = cmrFields;
        cmrFields = new CMRField[tmpFields.length + 1];
        System.arraycopy(tmpFields, 0, cmrFields, 0, tmpFields.length);
        cmrFields[cmrFields.length-1] = cmrField;
    }

    /**
     * Matches foreign key columns against the bean's CMP field columns. A match on a primary key
     * field renames the foreign key field and counts it; a match on any other field renames it and
     * links both fields through overlap. The foreign key must overlap the primary key completely
     * or not at all.
     */
    private void checkOverlappedForeignKey(ForeignKey fkey,
                                           CMPExceptionListener listener)
        throws CMPException {

        int numOverlapped = 0;
        for(CMPField fkeyField: fkey.cmpFields) {
            // Foreign key fields without a column are skipped, but they still count toward
            // cmpFields.length below.
            if(fkeyField.column == null) {
                continue;
            }
            for(CMPField cmpField: cmpFields) {
                if(fkeyField.column.equals(cmpField.column)) {
                    if(fkeyField.type != cmpField.type) {
                        listener.descriptionErrorOccurred(new CMPException(
                            "The foreign key field is overlapped with a CMP field but the field type is different"));
                    } else if(pkey.getKeyField(cmpField.name) != null) {
                        fkeyField.name = cmpField.name;
                        numOverlapped++;
                    } else {
                        fkeyField.name = cmpField.name;
                        cmpField.overlap = cmpField;
                        fkeyField.overlap = cmpField;
                    }
                }
            }
        }
        // e.g. a two-column foreign key whose two columns are both primary key columns is marked
        // overlapped; if only one of them is, that partial overlap is reported.
        if(numOverlapped == 0) {
            fkey.overlapped = false;
        } else if(numOverlapped == fkey.cmpFields.length) {
            fkey.overlapped = true;
        } else {
            listener.descriptionErrorOccurred(new CMPException(
                "The foreign key fields are partially overlapped with primary key fields"));
        }
    }

    /**
     * Binds each field to the Field it reads and writes at runtime, named by the __CMP_state_ and
     * __CMP_flag_ scheme with dots turned into underscores. NoSuchFieldException and
     * ClassNotFoundException propagate.
     */
    public void populateRuntimeInformation(ClassLoader cl)
    	throws ClassNotFoundException, NoSuchFieldException
    {
        // Only compound keys replace the key type, with the implementation class named by the
        // model.
        if(pkey.isCompound) {
            pkey.type = cl.loadClass(model.getPrimaryKeyImpl());
        }

        if(isCMP20) {
            cmpClass = cl.loadClass(model.getCMPStateImpl());

            for(CMPField f : cmpFields) {
                if(f.specified) {
                    // CMP access is done in the impl. class
                    f.field = cmpClass.getField(f.getStateFieldName());
                    f.flagField = cmpClass.getField(f.getFlagFieldName());

                    if (f.depFields != null) {
                        setFlagField(f.depFields, f.flagField);
                    }
                }
            }

            // Get field access of all CMR fields
            for(CMRField f : cmrFields) {
                // CMR fields are already validated in populateCMRFields()
                f.field = cmpClass.getField(f.getStateFieldName());
                // Each foreign key field shares the CMR field's flag, so they are tracked together
                // with the relationship.
                f.flagField = cmpClass.getField(f.getFlagFieldName());

                if(f.fkey != null) {
                    // CMR fields with foreign key:
                    // set the CMR state which contains the key fields
                    for(CMPField fkey : f.fkey.cmpFields) {
                        fkey.field = cmpClass.getField(fkey.getStateFieldName());
                        fkey.flagField = f.flagField;
                    }
                }
            }
        } else if(CMPState.class.isAssignableFrom(ejbClass)) {
            // CMP 1.x beans get Field bindings only when the bean class implements CMPState;
            // otherwise no flag fields are set, and getFlag returns -1.
            for(CMPField f : cmpFields) {
                if(f.specified) {
                    // CMP access is done in the EJB class
                    f.field = ejbClass.getField(f.getName());
                    f.flagField = ejbClass.getField(f.getFlagFieldName());
                    if (f.depFields != null) {
                        setFlagField(f.depFields, f.flagField);
                    }
                }
            }
        }

    }

    /**
     * The flag field of a dependent field to its ancestors' flag field
     * Used for compute the update field
     */
    private void setFlagField(CMPField[] cmpFields, Field flagField) {
        // Every nested dependent field, at any depth, gets the same flag Field as its top-level
        // CMP field.
        for (CMPField f : cmpFields) {
            f.flagField = flagField;
            if (f.depFields != null) {
                setFlagField(f.depFields, flagField);
            }
        }
    }

    private void checkAccessorMethod(Method method,
                                     CMPExceptionListener listener)
        throws CMPException {

        int mod = method.getModifiers();
        // Reports any accessor that is not both public and abstract; the method stays assigned
        // either way.
        if(!Modifier.isPublic(mod) || !Modifier.isAbstract(mod)) {
            listener.descriptionErrorOccurred(new CMPException(sm.get(
                "BAD_ACCESSOR_MODIFIERS", method.getName(),
                method.getDeclaringClass().getName())));
        }
    }

    /**
     * Get the CMP field with the specified name, null if not found.
     */
    public CMPField getCMPField(String name) {
        // A linear scan that returns the first match; unresolved fields and the generated unknown
        // key field are never returned.
        for(CMPField cmpField: cmpFields) {
            if(cmpField.specified && cmpField.name.equals(name)) {
                return cmpField;
            }
        }
        return null;
    }

    /**
     * Get the CMR field with the specified name, null if not found
     */
    public CMRField getCMRField(String name) {
        // Hidden reverse fields are unspecified, so only named CMR fields can be found here.
        for(CMRField cmrField: cmrFields) {
            if(cmrField.specified && cmrField.name.equals(name)) {
                return cmrField;
            }
        }
        return null;
    }
}

/*
 * Implements the storage-independent part of container-managed persistence for entity beans,
 * leaving the actual reads, writes, joins and foreign-key queries to abstract hooks that a
 * subclass supplies. init copies the bean's abstract-schema metadata into fields and must run
 * before any other method. ejbCreate, ejbLoad, ejbStore and ejbRemove move a bean's CMP status and
 * per-field flags through their states around those hooks. When lazy loading is on, ejbLoad only
 * marks fields F_NOTLOAD, and a field's load unit is read on first access. Relationship writes
 * keep both sides consistent by reaching the related bean through its own container's manager and
 * a preInvoke/postInvoke pair on its Component.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.VMOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public abstract class PersistenceManagerSupport implements PersistenceManager {
    protected EntityContainer container;
    protected EntityBeanModel model;

    protected boolean isCMP20;
    protected Class ejbClass;
    protected Class cmpClass;
    protected PrimaryKey pkey;
    protected CMPField[] cmpFields;
    protected CMPField[] cmpNoPkFields;
    protected EJBRelationRole[] roles;
    protected CMRField[] cmrFields;

    /**
     * Method descriptors handed to Component.preInvoke so this class can reach bean instances for
     * internal relationship work and for cascade removal.
     */
    private MethodDesc internal;
    private MethodDesc internalRemove;
    /**
     * True only for CMP 2.0 beans in a writable container, when not in strict mode and the EJB
     * service enables it; decided once in init.
     */
    private boolean lazyLoad;

    public void init(EntityContainer container) throws Exception {
	this.container = container;
	this.model = (EntityBeanModel)container.getEJBModel();
	assert(model.isCMP());

	AbstractSchema schema = model.getAbstractSchema();
	this.isCMP20 = schema.isCMP20;
	this.ejbClass = schema.ejbClass;
	this.cmpClass = schema.cmpClass;
	this.pkey = schema.pkey;
	this.cmpFields = schema.cmpFields;
	this.cmpNoPkFields = schema.cmpNoPkFields;
	this.roles = schema.roles;
	this.cmrFields = schema.cmrFields;

	this.internal = MethodDesc.getInternal();
	this.internalRemove = MethodDesc.getInternalRemove();

	// Lazy loading needs the generated CMPState accessors of CMP 2.0, and is pointless for
	// read-only containers.
	if (isCMP20 && !container.isReadOnly()) {
	    if (VMOptions.strict())
		this.lazyLoad = false;
	    else
		this.lazyLoad = container.getEJBManager().getEJBService().getEnableCMP20LazyLoad();
	}
	else {
	    this.lazyLoad = false;
	}
    }

    public void destroy() {}

    /**
     * Matches by name among fields marked specified only; returns null when none matches, and
     * callers turn that into IllegalArgumentException.
     */
    protected CMPField getCMPField(String name) {
	for (CMPField f : cmpFields)
	    if (f.specified && f.name.equals(name))
		return f;

	return null;
    }

    protected boolean isPkField(CMPField cmpField) {
	// Walks up to the top-level field, so a nested field inside a primary-key class is compared by
	// identity against the top-level primary-key fields.
	for (; cmpField.parent != null; cmpField = cmpField.parent);
	for (CMPField pkField : pkey.cmpFields)
	    if (cmpField == pkField)
		return true;

	return false;
    }

    protected CMRField getCMRField(String name) {
	for (CMRField f : cmrFields)
	    if (f.specified && f.name.equals(name))
		return f;

	return null;
    }

    public Object getPrimaryKey(EntityBean ejb) throws EJBException {
	Object key = null;

	try {
	    if (pkey.autoGenerate) {
		key = generateUniqueKey();
		if (pkey.cmpFields[0].specified)
		    pkey.cmpFields[0].set(ejb, key);
	    }
	    else {
		key = pkey.getKeyObject(ejb);
	    }

	    return key;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new EJBException(ex);
	}
    }

    protected abstract Object generateUniqueKey();

    public void ejbReset(EntityBean ejb) throws EJBException {
	// Generated CMP beans clear themselves and enter CREATE, the only status in which
	// setPrimaryKeyField allows primary-key writes.
	if (ejb instanceof CMPState) {
	    CMPState state = (CMPState)ejb;
	    state.__CMP_reset();
	    state.__CMP_setStatus(CMPState.CREATE);
	    return;
	}

	try {
	    // Other beans get each reflective cmp field set to its Java default value through
	    // resetField.
	    for (CMPField cmpField : cmpFields)
		if (cmpField.field != null)
		    resetField(ejb, cmpField.field);
	} catch (IllegalAccessException ex) {
	    throw new EJBException("Field is not accessible.", ex);
	}

	// Only beans that are not CMPState reach here, so they must be CMP 1.x beans without
	// relationship fields.
	assert(!isCMP20 && cmrFields.length == 0);
    }

    /**
     * Writes the language default: false, zero of the right primitive type, or null for reference
     * types.
     */
    private void resetField(Object obj, Field f) throws IllegalAccessException {
	Class type = f.getType();
	if (type.isPrimitive()) {
	    if (type == boolean.class)
		f.setBoolean(obj, false);
	    else if (type == byte.class)
		f.setByte(obj, (byte)0);
	    else if (type == short.class)
		f.setShort(obj, (short)0);
	    else if (type == char.class)
		f.setChar(obj, (char)0);
	    else if (type == int.class)
		f.setInt(obj, 0);
	    else if (type == long.class)
		f.setLong(obj, 0L);
	    else if (type == float.class)
		f.setFloat(obj, 0);
	    else if (type == double.class)
		f.setDouble(obj, 0);
	}
	else {
	    f.set(obj, null);
	}
    }

    /**
     * Called before a cmp-field read; resolves the name, then loads the whole load unit the field
     * belongs to, whatever the field's current flag is.
     */
    public void getCmpField(CMPState state, String fieldName) {
	CMPField cmpField = getCMPField(fieldName);
	if (cmpField == null)
	    throw new IllegalArgumentException("Invalid cmp-field: " + fieldName);

	lazyLoadEJBState((EntityBean)state, cmpField.loadUnit);
    }

    /**
     * Guards a cmp-field write: UNINITIALIZED and READONLY throw, CLEAN becomes MODIFIED, and
     * CREATE or MODIFIED stay as they are.
     */
    public void setCmpField(CMPState state, String fieldName) {
	int status = state.__CMP_getStatus();
	if (status == CMPState.UNINITIALIZED)
	    throw new IllegalStateException("Illegal access EJB persistent state");
	else if (status == CMPState.READONLY)
	    throw new IllegalStateException("Cannot change a readonly entity bean's container managed field.");

	if (status == CMPState.CLEAN)
	    state.__CMP_setStatus(CMPState.MODIFIED);
    }

    /**
     * After a cmp field changes, drops the cached related object of every relationship whose
     * non-overlapped foreign key shares a column with it, so the next getCmrValue looks it up
     * again by the new key value.
     */
    protected void clearCachedForeignObjects(CMPState state, CMPField field) {
	try {
	    for (CMRField cmrField : cmrFields) {
		// Overlapped foreign keys are skipped here.
		if (cmrField.fkey == null || cmrField.fkey.overlapped)
		    continue;

		for (CMPField fkeyField : cmrField.fkey.cmpFields) {
		    if (fkeyField.overlap == field) {
			cmrField.set(state, null);
			cmrField.setFlag(state, CMPState.F_MODIFIED);
			break;
		    }
		}
	    }
	} catch (IllegalAccessException ex) {
	    throw new EJBException(ex);
	}
    }

    /**
     * Primary-key fields may be written only while the bean is still in CREATE, that is, before
     * ejbCreate has finished.
     */
    public void setPrimaryKeyField(CMPState state, String fieldName) {
	int status = state.__CMP_getStatus();
	if (status == CMPState.UNINITIALIZED)
	    throw new IllegalStateException("Illegal access EJB persistent state");
	else if (status != CMPState.CREATE)
	    throw new IllegalStateException("Cannot change primary key field after ejbCreate already called.");
    }

    /**
     * Stores the new entity through the subclass, then marks every field clean and moves the bean
     * to CLEAN, which is the status relationship access requires.
     */
    public void ejbCreate(Object key, EntityBean ejb) throws CreateException, EJBException {
	createEJBState(key, ejb);
	if (ejb instanceof CMPState) {
	    try {
		for (CMPField f : cmpFields)
		    f.setFlag(ejb, CMPState.F_CLEAN);
		for (CMRField f : cmrFields)
		    f.setFlag(ejb, CMPState.F_CLEAN);
	    } catch (IllegalAccessException ex) {
		throw new EJBException(ex);
	    }
	    ((CMPState)ejb).__CMP_setStatus(CMPState.CLEAN);
	}
    }

    public void ejbLoad(Object key, EntityBean ejb) throws EJBException {
	if (ejb instanceof CMPState) {
	    byte flag;

	    // Lazy mode skips the read entirely; every field stays F_NOTLOAD until its load unit is
	    // first touched.
	    if (lazyLoad) {
		flag = CMPState.F_NOTLOAD;
	    }
	    else {
		loadEJBState(key, ejb, false, null);
		flag = CMPState.F_CLEAN;
	    }

	    try {
		for (CMPField f : cmpFields)
		    f.setFlag(ejb, flag);
		for (CMRField f : cmrFields) {
		    // Cached related objects are cleared so nothing cached from the instance's previous
		    // identity survives the load.
		    f.field.set(ejb, null);
		    f.setFlag(ejb, flag);
		}
	    } catch (IllegalAccessException ex) {
		throw new EJBException(ex);
	    }
	    ((CMPState)ejb).__CMP_setStatus(CMPState.CLEAN);
	}
	else {
	    loadEJBState(key, ejb, false, null);
	}
    }

    /**
     * Loads one load unit for the bean's current key, then flips only fields of that unit still
     * flagged F_NOTLOAD to CLEAN; fields of the unit already modified keep their flag. Units are
     * matched by reference, not by equals.
     */
    private void lazyLoadEJBState(EntityBean ejb, String unit) {
	assert(this.lazyLoad);

	EntityContext ctx = ((CMPState)ejb).__CMP_getEntityContext();
	Object key = ctx.getPrimaryKey();
	loadEJBState(key, ejb, true, unit);
	try {
	    for (CMPField f : cmpFields) {
		if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD)
		    f.setFlag(ejb, CMPState.F_CLEAN);
	    }

	    for (CMRField f : cmrFields) {
		if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD)
		    f.setFlag(ejb, CMPState.F_CLEAN);
	    }
	} catch (IllegalAccessException ex) {
	    throw new EJBException(ex);
	}
    }
    
    /**
     * Generated beans are stored with cmp=true; afterwards only MODIFIED flags become CLEAN, so
     * F_NOTLOAD fields stay unloaded.
     */
    public void ejbStore(Object key, EntityBean ejb) throws EJBException {
	if (ejb instanceof CMPState) {
	    storeEJBState(key, ejb, true);
	    try {
		for (CMPField f : cmpFields) {
		    if (f.getFlag(ejb) == CMPState.F_MODIFIED)
			f.setFlag(ejb, CMPState.F_CLEAN);
		}
		for (CMRField f : cmrFields) {
		    if (f.getFlag(ejb) == CMPState.F_MODIFIED)
			f.setFlag(ejb, CMPState.F_CLEAN);
		}
	    } catch (IllegalAccessException ex) {
		throw new EJBException(ex);
	    }
	    ((CMPState)ejb).__CMP_setStatus(CMPState.CLEAN);
	}
	else {
	    storeEJBState(key, ejb, false);
	}
    }

    /**
     * Relationships are unlinked, including any cascade deletes, before the entity's own state is
     * removed; UNINITIALIZED then makes later field access throw.
     */
    public void ejbRemove(Object key, EntityBean ejb) throws RemoveException {
	unlinkRelationships(ejb);
	removeEJBState(key);

	if (ejb instanceof CMPState)
	    ((CMPState)ejb).__CMP_setStatus(CMPState.UNINITIALIZED);
    }

    /**
     * Storage hooks implemented by the concrete persistence manager.
     */
    protected abstract void createEJBState(Object key, EntityBean ejb) throws CreateException, EJBException;
    protected abstract void loadEJBState(Object key, EntityBean ejb, boolean lazy, String unit) throws EJBException;
    protected abstract void storeEJBState(Object key, EntityBean ejb, boolean cmp) throws EJBException;
    protected abstract void removeEJBState(Object key) throws RemoveException;

    /**
     * Join hooks for relationships stored as separate key pairs; the boolean results report
     * whether a join existed or was removed.
     */
    protected abstract void addJoin(EJBRelationRole role1, Object key1, EJBRelationRole role2, Object key2) throws EJBException;
    protected abstract boolean removeJoin(EJBRelationRole role1, Object key1, EJBRelationRole role2, Object key2) throws EJBException;
    protected abstract boolean hasJoin(EJBRelationRole role1, Object key1, EJBRelationRole role2, Object key2) throws EJBException;

    /**
     * Query hooks that find related entities whose foreign key points at sourceKey.
     */
    protected abstract Object findByForeignKey(EJBRelationRole sourceRole, Object sourceKey) throws EJBException;
    protected abstract Set<EntityWrapper> findAllByForeignKey(EJBRelationRole sourceRole, Object sourceKey) throws EJBException;

    /**
     * Works only for CMPState beans whose entity context is the container's Context.
     */
    public final Component getComponent(EntityBean ejb) {
	Context ctx = (Context)((CMPState)ejb).__CMP_getEntityContext();
	return ctx.getComponent();
    }

    /**
     * Resolves the component by primary key once and caches it in the wrapper for later calls.
     */
    public final Component getComponent(EntityWrapper wrap) {
	Component comp = wrap.getComponent();
	if (comp == null) {
	    Object key = wrap.getPrimaryKey();
	    comp = container.getComponent(key);
	    wrap.setComponent(comp);
	}

	return comp;
    }

    /**
     * Single-valued results are turned into the related bean's local object; collection-valued
     * results are returned as the live CMRSet.
     */
    public Object getCmrField(EntityBean ejb, String fieldName) throws EJBException {
	CMRField cmrField = getCMRField(fieldName);
	if (cmrField == null)
	    throw new IllegalArgumentException("Invalid cmr-field: " + fieldName);

	Object value = getCmrValue(ejb, cmrField);
	if (value instanceof Component)
	    return ((Component)value).getEJBLocalObject();
	else
	    return value;
    }

    /**
     * Relationships can't be read before creation finishes. A single-valued link is resolved from
     * the cached value, else from this bean's foreign key, else by querying the other side for
     * rows that point at this bean's primary key.
     */
    protected Object getCmrValue(EntityBean ejb, CMRField field) throws EJBException {
	int status = ((CMPState)ejb).__CMP_getStatus();
	if (status == CMPState.UNINITIALIZED)
	    throw new IllegalStateException("Illegal access EJB persistent state");
	else if (status == CMPState.CREATE)
	    throw new IllegalStateException("Cannot get relationship field before entity instance created.");

	try {
	    EJBRelationRole sourceRole = field.role;
	    EJBRelationRole sinkRole = sourceRole.getSink();

	    if (sinkRole.isOne()) {
		Object value = field.get(ejb);
		if (value != null)
		    return value;

		EntityContainer cont = (EntityContainer)sinkRole.getSourceEJB().getContainer();
		Object fkey;
		if (field.fkey != null) {
		    fkey = getForeignKey(ejb, field);
		}
		else {
		    // The sink container's cache is flushed before that container's rows are searched by
		    // this bean's key.
		    cont.flushCache();
		    EntityContext ctx = ((CMPState)ejb).__CMP_getEntityContext();
		    Object myKey = ctx.getPrimaryKey();
		    fkey = findByForeignKey(sinkRole, myKey);
		}

		if (fkey == null)
		    return null;

		// An overlapped foreign key is built from ordinary cmp fields and may name a missing or
		// removed bean, so a finder failure or a removal in progress yields null instead of an
		// exception.
		if (field.fkey != null && field.fkey.overlapped) {
		    try {
			value = (Object)cont.findComponent(fkey);
			if (isComponentRemoved((Component)value))
			    return null;
		    } catch (FinderException ex) {
			return null;
		    }
		}
		else {
		    value = (Object)cont.getComponent(fkey);
		}

		// Caches the resolved component so later reads skip the lookup.
		field.set(ejb, value);
		return value;
	    }

	    // Collection-valued links are a CMRSet created on first access, bound to this bean's
	    // component and made read-only for READONLY beans.
	    CMRSet coll = (CMRSet)field.get(ejb);
	    if (coll == null) {
		coll = new CMRSet(sourceRole, getComponent(ejb));
		if (status == CMPState.READONLY)
		    coll.setReadOnly();
		field.set(ejb, coll);
	    }

	    return coll;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new EJBException(ex);
	}
    }

    /**
     * Also reports a component as removed while a remove method on it is running anywhere up the
     * current invocation chain, which is the case during cascade removal.
     */
    private boolean isComponentRemoved(Component comp) {
	if (comp.isRemoved())
	    return true;

	for (Invocation inv = InvocationContext.currentInvocation();
		inv != null; inv = inv.getPrevious()) {
	    if (inv instanceof EJBInvocation) {
		EJBInvocation ejbinv = (EJBInvocation)inv;
		if (comp.equals(ejbinv.component) && ejbinv.method.isRemove())
		    return true;
	    }
	}

	return false;
    }

    /**
     * Runs the bean-level getCmrValue inside the component's preInvoke/postInvoke pair; postInvoke
     * always runs and may replace or clear the error, and checked exceptions come out wrapped in
     * EJBException.
     */
    protected Object getCmrValue(Component comp, CMRField field) throws EJBException {
	assert(comp.getContainer() == container);

	Throwable ex = null;
	Object result = null;
	try {
	    Context ctx = comp.preInvoke(internal);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    result = getCmrValue(ejb, field);
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}

	return result;
    }

    /**
     * Reads a collection-valued cmr field directly from the bean instance,
     * without creating the set when it is not there yet.
     */
    protected CMRSet getInternalCmrSet(Component comp, CMRField field) throws EJBException {
	// Returns null for a missing, unspecified or single-valued field, and also when the set has
	// not been created yet.
	if (field == null || !field.specified || field.isSingleValued())
	    return null;

	Throwable ex = null;
	CMRSet result = null;
	try {
	    Context ctx = comp.preInvoke(internal);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    result = (CMRSet)field.get(ejb);
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}

	return result;
    }

    /**
     * Loads the relationship's load unit first if it is still F_NOTLOAD, then builds the key
     * object from the foreign-key fields.
     */
    protected Object getForeignKey(EntityBean ejb, CMRField cmrField) throws EJBException {
	try {
	    if (cmrField.getFlag(ejb) == CMPState.F_NOTLOAD)
		lazyLoadEJBState(ejb, cmrField.loadUnit);
	} catch (IllegalAccessException ex) {
	    throw new EJBException(ex);
	}

	return cmrField.fkey.getKeyObject(ejb);
    }

    /**
     * Same invocation wrapping as getCmrValue(Component, CMRField), so the key can be read from a
     * bean of this container.
     */
    protected Object getForeignKey(Component comp, CMRField field) throws EJBException {
	assert(comp.getContainer() == container);

	Throwable ex = null;
	Object result = null;
	try {
	    Context ctx = comp.preInvoke(internal);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    result = getForeignKey(ejb, field);
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}

	return result;
    }

    /**
     * Local-object arguments are unwrapped to their Component, which is the form setCmrValue and
     * the CMRSet code work with.
     */
    public boolean setCmrField(EntityBean ejb, String fieldName, Object value) throws EJBException {
	CMRField cmrField = getCMRField(fieldName);
	if (cmrField == null)
	    throw new IllegalArgumentException("Invalid cmr-field: " + fieldName);

	if (value instanceof EJBLocalObject)
	    value = (Object)((EJBLocalObjectImpl)value).getComponent();

	return setCmrValue(ejb, cmrField, value, false);
    }

    /**
     * Returns true only when the relationship changed; nullify is true only during
     * unlinkRelationships.
     */
    protected boolean setCmrValue(EntityBean ejb, CMRField field, Object value, boolean nullify) throws EJBException {
	int status = ((CMPState)ejb).__CMP_getStatus();
	if (status == CMPState.UNINITIALIZED)
	    throw new IllegalStateException("Illegal access EJB persistent state");
	else if (status == CMPState.CREATE)
	    throw new IllegalStateException("Cannot set relationship field before entity instance created.");
	else if (status == CMPState.READONLY)
	    throw new IllegalStateException("Cannot change a readonly entity bean's relationship field.");

	EJBRelationRole sourceRole = field.role;
	EJBRelationRole sinkRole = sourceRole.getSink();
	// The sink side's field may be null when the relationship is navigable from this side only;
	// the sink manager is used to update the other bean.
	CMRField sinkField = sinkRole.getCMRField();
	PersistenceManagerSupport sinkMgr =
	    (PersistenceManagerSupport)((EntityContainer)sinkRole.getSourceEJB().getContainer())
	    .getPersistenceManager();

	if (sinkRole.isOne()) {
	    Component myComp = getComponent(ejb);
	    Component newComp = (Component)value;
	    Component oldComp = (Component)getCmrValue(ejb, field);

	    if (newComp != null && newComp.isRemoved())
		throw new IllegalArgumentException("Entity bean has been removed.");

	    // No-op cases return false without touching either side: the new target has the same key
	    // as the old one, or both are null.
	    if (oldComp != null) {
		if (newComp != null && newComp.getKey().equals(oldComp.getKey()))
		    return false;
	    }
	    else {
		if (newComp == null)
		    return false;
	    }

	    // An overlapped foreign key can't be repointed by a user write; only nullify from
	    // unlinkRelationships passes this check.
	    if (!nullify && field.fkey != null && field.fkey.overlapped)
		throw new EJBException("Cannot set CMR field because the foreign key is overlapped");

	    // One-to-one: clear the old partner's back-reference, detach the new partner from its
	    // former partner, then point the new partner back here. Example: with A-B and C-D, setting
	    // A's field to D clears B's link, clears C's link, and links D back to A.
	    if (sourceRole.isOne() && sinkField != null) {
		if (oldComp != null)
		    sinkMgr.setCmrSV(oldComp, sinkField, null);

		if (newComp != null) {
		    Object refObj = sinkMgr.getCmrValue(newComp, sinkField);
		    if (refObj != null)
			setCmrSV((Component)refObj, field, null);

		    sinkMgr.setCmrSV(newComp, sinkField, myComp);
		}
	    }
	    else {
		// This bean is one of many on the other side, so it is moved from the old partner's
		// collection to the new partner's.
		if (sinkField != null) {
		    if (oldComp != null) {
			CMRSet coll = (CMRSet)sinkMgr.getCmrValue(oldComp, sinkField);
			coll.doRemove(myComp);
		    }

		    if (newComp != null) {
			CMRSet refColl = (CMRSet)sinkMgr.getCmrValue(newComp, sinkField);
			refColl.doAdd(myComp);
		    }
		}
	    }

	    setCmrSV(ejb, field, newComp);
	    return true;
	}
	else {
	    // Collection-valued assignment replaces the contents; passing the same instance returns
	    // false, since clearing it first would leave nothing to add back.
	    if (value == null)
		throw new IllegalArgumentException("The collection valued field cannot be set to null");

	    Collection oldColl = (Collection)getCmrValue(ejb, field);
	    Collection newColl = (Collection)value;
	    if (oldColl == newColl)
		return false;

	    oldColl.clear();
	    return oldColl.addAll(newColl);
	}
    }

    protected boolean setCmrValue(Component comp, CMRField field, Object value, boolean nullify) throws EJBException {
	assert(comp.getContainer() == container);

	Throwable ex = null;
	boolean result = false;
	try {
	    Context ctx = comp.preInvoke(internal);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    result = setCmrValue(ejb, field, value, nullify);
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}

	return result;
    }

    /**
     * Writes one side of a single-valued link. With an overlapped key the link is accepted only if
     * the target's key already equals the key in the cmp fields; otherwise the foreign-key columns
     * are rewritten and marked modified.
     */
    private void setCmrSV(EntityBean ejb, CMRField cmrField, Component value) throws EJBException {
	try {
	    ForeignKey fkey = cmrField.fkey;
	    if (fkey != null && fkey.overlapped && value != null) {
		Object fkeyValue = fkey.getKeyObject(ejb);
		if (!fkeyValue.equals(value.getKey()))
		    throw new EJBException("Cannot set CMR field because the foreign key is overlapped");
	    }

	    cmrField.set(ejb, value);

	    if (fkey != null && !fkey.overlapped) {
		Object key = (value == null ? null : value.getKey());
		fkey.setKeyObject(ejb, key);
		cmrField.setFlag(ejb, CMPState.F_MODIFIED);

		// Cmp fields sharing columns with the foreign key are flagged too, so the store writes
		// them consistently.
		for (CMPField fkeyField : fkey.cmpFields) {
		    if (fkeyField.overlap != null)
			fkeyField.overlap.setFlag(ejb, CMPState.F_MODIFIED);
		}

		// A CLEAN bean becomes MODIFIED so ejbStore picks up the change; other statuses stay as
		// they are.
		CMPState cmpState = (CMPState)ejb;
		if (cmpState.__CMP_getStatus() == CMPState.CLEAN)
		    cmpState.__CMP_setStatus(CMPState.MODIFIED);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new EJBException(ex);
	}
    }

    /**
     * Wraps the bean-level setCmrSV in preInvoke/postInvoke so links can be written on the other
     * side's beans.
     */
    private void setCmrSV(Component comp, CMRField field, Component value) throws EJBException {
	assert(comp.getContainer() == container);

	Throwable ex = null;
	try {
	    Context ctx = comp.preInvoke(internal);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    setCmrSV(ejb, field, value);
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}
    }

    /**
     * Cuts every relationship of a bean about to be removed: single-valued links are nulled with
     * nullify=true, and collection members are removed one by one through the set's iterator.
     * Cascade-delete targets are collected and removed only after all links are cut and the cache
     * is flushed.
     */
    protected void unlinkRelationships(EntityBean ejb) throws RemoveException, EJBException {
	ArrayList<Component> componentsToRemove = new ArrayList<Component>();

	for (EJBRelationRole sourceRole : roles) {
	    EJBRelationRole sinkRole = sourceRole.getSink();
	    CMRField field = sourceRole.getCMRField();

	    if (sinkRole.isOne()) {
		Component sink = (Component)getCmrValue(ejb, field);
		if (sink != null) {
		    setCmrValue(ejb, field, null, true);
		    if (sinkRole.getCascadeDelete())
			componentsToRemove.add(sink);
		}
	    }
	    else {
		CMRSet sinkSet;
		if (field != null) {
		    sinkSet = (CMRSet)getCmrValue(ejb, field);
		}
		else {
		    // Without a cmr field on this side, a temporary CMRSet still lets the related
		    // components be found and unlinked.
		    sinkSet = new CMRSet(sourceRole, getComponent(ejb));
		}

		Iterator<Component> it = sinkSet.components();
		while (it.hasNext()) {
		    Component sink = it.next();
		    // Removing through this iterator removes the relationship itself, not just the element
		    // from a local list.
		    it.remove();

		    if (sinkRole.getCascadeDelete())
			componentsToRemove.add(sink);
		}
	    }
	}

	container.flushCache();

	for (Component comp : componentsToRemove)
	    removeComponent(comp);
    }

    /**
     * Calls ejbRemove on the target bean under the internal remove descriptor; a RemoveException
     * passes through unchanged, and other checked exceptions are wrapped in EJBException.
     */
    private void removeComponent(Component comp) throws RemoveException, EJBException {
	Throwable ex = null;
	try {
	    Context ctx = comp.preInvoke(internalRemove);
	    EntityBean ejb = (EntityBean)ctx.getEJB();
	    ejb.ejbRemove();
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    ex = comp.postInvoke(ex);
	}

	if (ex != null) {
	    if (ex instanceof RemoveException)
		throw (RemoveException)ex;
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException((Exception)ex);
	}
    }
}

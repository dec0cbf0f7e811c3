/*
 * Sets out how an entity container hands persistence to a storage backend. init receives the
 * owning container and destroy ends the manager's use. The create, load, store and remove hooks
 * each take a primary key and the bean instance. Finders and selects are identified by a reflected
 * Method plus its call arguments, and fields are reached by name.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.ejb.container.EntityContainer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface PersistenceManager
{
	public void init(EntityContainer container) throws Exception;

	public void destroy();

	public void ejbReset(EntityBean ejb) throws EJBException;

	/**
	 * Returns the primary key value held by the given bean instance.
	 */
	public Object getPrimaryKey(EntityBean ejb)
		throws EJBException;

	/**
	 * These methods return nothing, so any value read or written has to travel through the
	 * CMPState argument.
	 */
	public void getCmpField(CMPState state, String fname);
	public void setCmpField(CMPState state, String fname)
		throws IllegalStateException;
	public void setPrimaryKeyField(CMPState state, String fname)
		throws IllegalStateException;

	//--------------------------------------------------------------------------
	// Finders
	//--------------------------------------------------------------------------

	public Object ejbFindByPrimaryKey(Object pk)
		throws FinderException, EJBException;

	/**
	 * Single-object finder: returns one result for the finder method given, or throws
	 * FinderException.
	 */
	public Object ejbFind(Method method, Object[] args)
		throws FinderException, EJBException;

	/**
	 * Multi-object finder: the results are handed back as an Enumeration rather than a Collection.
	 */
	public Enumeration<?> ejbFindCollection(Method method, Object[] args)
		throws FinderException, EJBException;

	public Object ejbSelect(Method method, Object[] args)
		throws FinderException, EJBException;

	/**
	 * Runs the given SQL text with argument values and an array of Class types. It returns the
	 * matches as a Collection, and the rollback flag is passed to the implementation unchanged.
	 */
	public Collection<?> ejbQuery(String sql, boolean rollback, Class[] types,
	    Object[] args) throws FinderException, EJBException;

	//--------------------------------------------------------------------------
	// EJBCreate
	//--------------------------------------------------------------------------

	public void ejbCreate(Object key, EntityBean bean)
		throws CreateException, EJBException;

	//--------------------------------------------------------------------------
	// EJBLoad / EJBStore
	//--------------------------------------------------------------------------

	public void ejbLoad(Object key, EntityBean bean)
		throws EJBException;

	public void ejbStore(Object key, EntityBean bean)
		throws EJBException;

	//--------------------------------------------------------------------------
	// EJBRemove
	//--------------------------------------------------------------------------

	public void ejbRemove(Object key, EntityBean bean)
		throws RemoveException, EJBException;

	//--------------------------------------------------------------------------
	// CMR Fields
	//--------------------------------------------------------------------------

	public Object getCmrField(EntityBean ejb, String fname)
		throws EJBException;

	/**
	 * Sets the relationship field fname on the bean to fval and reports the outcome as a boolean.
	 */
	public boolean setCmrField(EntityBean ejb, String fname, Object fval)
		throws IllegalStateException, EJBException;
}

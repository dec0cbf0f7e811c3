/*
 * Builds persistence managers for a deployed EJB module. newInstance always returns the
 * JDBC-backed factory, and newPersistenceManager then makes a manager for each entity container
 * passed in.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.persistence.jdbc.JDBCPersistenceManagerFactory;

public abstract class PersistenceManagerFactory
{
	protected PersistenceManagerFactory()
	{
	}

	public static PersistenceManagerFactory newInstance(EJBModule ejbm)
	{
		return new JDBCPersistenceManagerFactory(ejbm);
	}

	public abstract PersistenceManager newPersistenceManager(EntityContainer ec)
		throws Exception;

	public abstract void undeploy()
		throws Exception;
}

/*
 * Adapts a JPA EntityManagerFactory to the connector ManagedConnectionFactory contract, so the
 * container's connection manager can pool and share container-managed entity managers.
 * createContainerEntityManager asks the connection manager for a connection, passing a request
 * info built from the persistence context type. Under the connector contract, the connection
 * manager calls back matchManagedConnections or createManagedConnection, and the latter wraps a
 * fresh provider entity manager in a ManagedEntityManager. Application-managed entity managers
 * skip the connection manager and come straight from the provider. destroy closes the provider
 * factory.
 */
package com.fensalor.persistence.manager;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

class ManagedEntityManagerFactory implements ManagedConnectionFactory {
  private EntityManagerFactory provider;
  private PersistenceUnitInfo unitInfo;
  private ConnectionManager cxManager;
  private TransactionManager txManager;

  public ManagedEntityManagerFactory(EntityManagerFactory provider,
                                     PersistenceUnitInfo unitInfo,
                                     ConnectionManager cxManager,
                                     TransactionManager txManager) {
    this.provider = provider;
    this.unitInfo = unitInfo;
    this.cxManager = cxManager;
    this.txManager = txManager;
  }

  public PersistenceUnitInfo getPersistenceUnitInfo() {
    return unitInfo;
  }

  public TransactionManager getTransactionManager() {
    return txManager;
  }

  EntityManager createContainerEntityManager(PersistenceContextType type) {
    try {
      PersistenceContextRequestInfo reqInfo;
      reqInfo = PersistenceContextRequestInfo.create(type);
      // The connection manager either reuses a pooled ManagedEntityManager found through
      // matchManagedConnections or builds one through createManagedConnection. It then hands back
      // a connection handle, which is cast to EntityManager here.
      return (EntityManager)cxManager.allocateConnection(this, reqInfo);
    }
    catch (ResourceException ex) {
      // The checked connector exception is rethrown as the unchecked JPA exception, so callers
      // only deal with persistence exceptions.
      throw new PersistenceException(ex);
    }
  }

  EntityManager createApplicationEntityManager(Map map) {
    // The map goes straight to the provider, and the result is neither pooled nor shared through
    // the connection manager.
    return provider.createEntityManager(map);
  }

  int getSharedEntityManagerCount(Transaction tx) {
    // Needs the connection manager to be a ConnectionManagerImpl; any other ConnectionManager
    // fails this cast with ClassCastException.
    return ((ConnectionManagerImpl)cxManager).getSharedConnectionCount(this, tx);
  }

  public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
    throw new NotSupportedException("NYI");
  }

  public Object createConnectionFactory() throws ResourceException {
    throw new NotSupportedException("NYI");
  }

  public ManagedConnection
  createManagedConnection(Subject subject, ConnectionRequestInfo cxReqInfo)
    throws ResourceException
  {
    PersistenceContextRequestInfo reqInfo;
    // Expects the request info built in createContainerEntityManager; another
    // ConnectionRequestInfo type fails the cast, and a null one fails at the next line.
    reqInfo = (PersistenceContextRequestInfo)cxReqInfo;
    PersistenceContextType type = reqInfo.getPersistenceContextType();
    // The provider entity manager is created without a properties map; the context type only
    // reaches the wrapper.
    EntityManager manager = provider.createEntityManager();
    return new ManagedEntityManager(this, manager, type);
  }

  public ManagedConnection
  matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxReqInfo)
    throws ResourceException
  {
    // Returns the first ManagedEntityManager that belongs to this same factory instance; the
    // subject and request info play no part in the match.
    for (Object obj : connectionSet) {
      if (obj instanceof ManagedEntityManager) {
        ManagedEntityManager manager = (ManagedEntityManager)obj;
        if (equals(manager.getManagedEntityManagerFactory()))
          return manager;
      }
    }
    // Returning null tells the connection manager that no candidate fits, so it creates a new
    // managed connection.
    return null;
  }

  void destroy() {
    provider.close();
  }

  public void setLogWriter(PrintWriter out) {
  }

  public PrintWriter getLogWriter() {
    return null;
  }

  /**
   * Equality is identity, so matchManagedConnections never picks a managed entity manager made by
   * another unit's factory; hashCode stays consistent with it.
   */
  public boolean equals(Object obj) {
    return obj == this;
  }

  public int hashCode() {
    return super.hashCode();
  }
}

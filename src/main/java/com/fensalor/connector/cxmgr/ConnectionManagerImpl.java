/*
 * Allocates and associates resource-adapter connections by building a handler for each request,
 * finding the caller's current transaction, and taking a matching connection from the pool. Both
 * allocateConnection and associateConnection follow the same steps. First, createResourceHandler
 * picks a subject and a handler type from the caller's resource reference and the transaction
 * support level. Then the pool returns a ResourceHandler for that request and transaction.
 * Finally, a ConnectionHandle is enlisted in the transaction and registered with the invocation
 * context. The JNDI name, pool, security manager and default support level are supplied through
 * setters and read on every request.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.connector.security.SecurityManagerImpl;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ResourceRef;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The Connection Manager. 
 */
public class ConnectionManagerImpl implements ConnectionManager,
LazyAssociatableConnectionManager {

    /*
     * The jndi name of the connection factory. 
     */
    private String jndiName;
    
    /*
     * The connection pool.
     */
    private ConnectionPool pool;
    
    /*
     * The security manager.
     */
    private com.fensalor.connector.security.SecurityManager securityManager;

    /*
     * The default transaction support level
     */
    private String txSupport;
    
    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
    
    public ConnectionPool getConnectionPool() {
        return pool;
    }

    public void setConnectionPool(ConnectionPool pool) {
        this.pool = pool;
    }

    public com.fensalor.connector.security.SecurityManager getSecurityManager() {
        return securityManager;
    }

    public void setSecurityManager(com.fensalor.connector.security.SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public String getTransactionSupportLevel() {
        return txSupport;
    }

    public void setTransactionSupportLevel(String txSupport) {
        this.txSupport = txSupport;
    }

    /*
     * Allocates a connection.
     */
    public Object allocateConnection(ManagedConnectionFactory mcf,
    ConnectionRequestInfo cxReqInfo) throws ResourceException {
        // create a ResourceHandler
        ResourceHandler handler = createResourceHandler(mcf, cxReqInfo);

        // get the current tx
        Transaction tx = null;
        // Only transactional handlers look up the current transaction. Any exception from the
        // transaction manager is treated as no transaction, so the connection is handed out
        // without enlistment.
        if (handler.isTransactional()) {
            try {
                TransactionManager tm = Config.getTransactionManager();
                tx = tm.getTransaction();
            } catch (Exception ex) {
                tx = null;
            }
        }

        // get connection from pool
        ResourceHandler resource = pool.getConnection(handler, tx);

        // create a ConnectionHandle
        ConnectionHandle con;
        try {
            con = resource.createConnectionHandle(cxReqInfo);
        } catch (ResourceException ex) {
            // A connection already bound to the transaction may be shared by other handles, and
            // is freed when the transaction completes.
            if (resource.getTransaction() == null)
                resource.destroy();
            // The original ResourceException is rethrown unchanged after the cleanup above.
            throw ex;
        }

        // enlist the resource if there is a tx
        if (tx != null) {
            try {
                con.enlist(tx);
            } catch (Exception ex) {
                // After a failed enlistment, the resource is destroyed and the cause is attached
                // both as the exception cause and as the linked exception. Callers can then reach
                // it through either the standard cause chain or getLinkedException.
                resource.destroy();
                ResourceException rex = new ResourceException(ex);
                rex.setLinkedException(ex);
                throw rex;
            }
        }
        
        // register the resource
        InvocationContext.registerResource(con);
        // The caller receives the adapter's user-facing connection object, not the
        // ConnectionHandle. The handle stays registered with the invocation context.
        return con.getUserConnection();
    }

    /*
     * Associates an existing connection.
     */
    public void associateConnection(Object userCon,
    ManagedConnectionFactory mcf, ConnectionRequestInfo cxReqInfo) 
    throws ResourceException {
        // create a ResourceHandler
        ResourceHandler handler = createResourceHandler(mcf, cxReqInfo);

        // get the current tx
        Transaction tx = null;
        // This transaction lookup works the same way as in allocateConnection: a failing
        // transaction manager means no enlistment.
        if (handler.isTransactional()) {
            try {
                TransactionManager tm = Config.getTransactionManager();
                tx = tm.getTransaction();
            } catch (Exception ex) {
                tx = null;
            }
        }

        // get connection placeholder from the pool
        ResourceHandler resource = pool.getConnection(handler, tx);

        // Any failure after the pool returned the resource destroys it, including a failed
        // association or enlistment. ResourceExceptions are rethrown as they are, and other
        // exceptions are wrapped with a linked cause.
        try {
            // create a new connection handle
            ConnectionHandle con = new ConnectionHandle(resource, userCon);

            // associate the connection
            resource.getManagedConnection().associateConnection(userCon);
            // The handle is attached only after the managed connection has accepted userCon. A
            // rejected association therefore leaves no handle on the resource.
            resource.addConnectionHandle(con);

            // enlist the resource if necessary
            if (tx != null) {
                con.enlist(tx);
            }

            // register the resource
            InvocationContext.registerResource(con);
        } catch (ResourceException ex) {
            resource.destroy();
            throw ex;
        } catch (Exception ex) {
            resource.destroy();
            ResourceException rex = new ResourceException(ex);
            rex.setLinkedException(ex);
            throw rex;
        }
    }

    public int getSharedConnectionCount(ManagedConnectionFactory mcf,
    Transaction tx) {
        // The pool keeps the sharing state, so the count for this factory and transaction comes
        // straight from it.
        return pool.getSharedConnectionCount(mcf, tx);
    }
    
    /*
     * Creates a ResourceHandler for the current request.
     */
    private ResourceHandler createResourceHandler(ManagedConnectionFactory mcf,
    ConnectionRequestInfo cxReqInfo) throws ResourceException {
        // These defaults apply when no resource reference exists for jndiName. The connection
        // stays shareable, and the subject comes from the security manager or stays null when none
        // is set.
        boolean shareable = true;
        Subject subject = null;
        ResourceRef ref = getResourceReference(jndiName);
        if (ref != null) {
            shareable = ref.isShareable();
            // With "Application" auth the caller must pass request info and no subject is built.
            // With any other auth value, the reference's resource principal is used first and the
            // security manager second.
            if (ref.getAuth().equalsIgnoreCase("Application")) {
                if (cxReqInfo == null) {
                    throw new javax.resource.spi.SecurityException("The application must " +
                            "provide authorization information to sign on to " +
                            "the resource manager");
                }
            } else {
                ResourcePrincipal rp = ref.getResourcePrincipal();
                if (rp != null) {
                    subject = SecurityManagerImpl.getSubject(mcf, rp);
                } else if (securityManager != null) {
                    subject = securityManager.getSubject(mcf, cxReqInfo);
                }
            }
        } else if (securityManager != null) {
            subject = securityManager.getSubject(mcf, cxReqInfo);
        }

        String txSupport;
        // Request info that carries its own level overrides the default for this one request. For
        // example, a default of "XATransaction" with a request asking for "LocalTransaction"
        // yields a LocalTxResourceHandler.
        if (cxReqInfo instanceof TransactionSupportRequestInfo) {
            txSupport = ((TransactionSupportRequestInfo)cxReqInfo)
                .getTransactionSupportLevel();
        } else {
            txSupport = this.txSupport;
        }
        // The level strings must match exactly, case included. A NoTransaction handler takes no
        // shareable flag, and any other string fails with a ResourceException naming the level.
        if (txSupport.equals("NoTransaction")) {
            return new NoTxResourceHandler(mcf, pool, subject, cxReqInfo);
        } if (txSupport.equals("LocalTransaction")) {
            return new LocalTxResourceHandler(mcf, pool, subject, cxReqInfo,
                    shareable);
        } if (txSupport.equals("XATransaction")) {
            return new XATxResourceHandler(mcf, pool, subject, cxReqInfo,
                    shareable);
        } else {
            throw new ResourceException("Invalid transaction support: " +
                    txSupport);
        }
    }

    private ResourceRef getResourceReference(String jndiName) {
        // A null is returned when the current thread has no invocation or environment context.
        // createResourceHandler then falls back to the defaults above.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null) {
            return null;
        }
        EnvContext envctx = inv.getEnvContext();
        if (envctx == null) {
            return null;
        }
        return envctx.getResourceRef(jndiName);
    }
}

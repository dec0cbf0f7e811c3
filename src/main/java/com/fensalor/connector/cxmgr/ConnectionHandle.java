/*
 * Pairs a user-facing connection object with the ResourceHandler currently backing it, and
 * forwards enlistment, delistment and close to that handler. associateConnection moves the user
 * connection onto another handler. release, destroy and discard can clear the handler reference,
 * after which the forwarding methods have no handler to use.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.Resource;

import javax.resource.ResourceException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ConnectionHandle implements Resource {
    private ResourceHandler resource;
    private Object userCon;

    public ConnectionHandle(ResourceHandler resource, Object userCon) {
        this.resource = resource;
        this.userCon = userCon;
    }
    
    public ResourceHandler getResourceHandler() {
        return resource;
    }

    public Object getUserConnection() {
        return userCon;
    }

    /**
     * Re-associate the user connection with a new managed connection.
     * @param newResource The new resource handler.
     */
    public void associateConnection(ResourceHandler newResource)
        throws ResourceException
    {
        // The managed connection is re-associated first. If that throws, the handle stays
        // registered with the old handler and resource is unchanged.
        newResource.getManagedConnection().associateConnection(userCon);
        resource.removeConnectionHandle(this);
        newResource.addConnectionHandle(this);
        resource = newResource;
    }

	/* (non-Javadoc)
	 * @see com.fensalor.invocation.Resource#isTransactional()
	 */
	public boolean isTransactional() {
		return resource.isTransactional();
	}

	/* (non-Javadoc)
	 * @see com.fensalor.invocation.Resource#enlist(javax.transaction.Transaction)
	 */
    public boolean enlist(Transaction tx) 
        throws RollbackException, IllegalStateException, SystemException 
    {
		return resource.enlistResource(tx);
	}

	/* (non-Javadoc)
	 * @see com.fensalor.invocation.Resource#delist(javax.transaction.Transaction, int)
	 */
	public boolean delist(Transaction tx, int flags)
        throws IllegalStateException, SystemException 
    {
		return resource.delistResource(tx, flags);
	}

	/* (non-Javadoc)
	 * @see com.fensalor.invocation.Resource#close()
	 */
	public void close() {
        resource.closeConnectionHandle(this);
	}

    /*
	 * Releases the user connection from its resource handler.
	 */
    public boolean release(){
    	// The reference is cleared only when the handler reports a successful dissociation, but
    	// the method returns true either way.
    	if (resource.dissociateConnectionHandle(this))
    		resource = null;
        return true;
    }

    public void destroy() {
        // Calls destroy on the handler before dropping it, whereas discard drops both references
        // without touching the handler.
        resource.destroy();
        resource = null;
    }
    
    public void discard() {
        resource = null;
        userCon = null;
    }
}

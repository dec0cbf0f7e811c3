package com.fensalor.ejb.container;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.Transaction;

public final
class EntityContextImpl extends Context implements EntityContext {
    // This member variable indicates whether the EJB must be synchronized
    // with the database.  This member is valid only when the EJB state is
    // ACTIVE or ACTIVE_MODIFIED.  It specifies that we need to synchronize
    // the EJB object with the database before calling one of the database
    // callback methods.
    boolean mustLoad;

    // This member variable indicates whether the EJB must be stored to the
    // database.  This member is valid only when the EJB state is INSIDE_BEAN
    // or INSIDE_DBSTORE.  When the EJB is released after returning from an
    // instance method, if this member is true, we need to store the EJB to
    // the database before returning to the pool.  This member is also used
    // by beforeCompletion() to determine whether we need to synchronize EJBs
    // with the database.
    boolean mustStore;

    // The time when the EJB was last synchronized with the database.  For
    // timer task, only update this time when ejbLoad is actually called.
    long lastSyncTime;

    // Transaction status.  For EntityBeans this variable is used by
    // afterCompletion to determine the transaction status.
    int txStatus;

    // A variable used for creation of CMP13 beans.  The variable is set to
    // true after ejbCreate has been called successfully.
    boolean beingCreated;

    // The flag is set when the ejbRemove method is called.
    boolean beingRemoved;

    // The nested level.  Used to determine when EJB has no ongoing
    // invocation.
    int nested;

    // The entry this EJB is associated. 
    TxTable.Entry ts;

    // Counters used by the concurrency policies.
    int invokers;
    int waiters;

    // The rest of the members are used internally to implement a hash
    // table.
    Transaction hash_tx;
    int hash_code;
    EntityContextImpl hash_next;

    EntityContextImpl(Container c, EntityBean ejb) {
	super(c, ejb);
    }

    @Override
    void reset() {
	super.reset();

	// A reset context must load before its first use and store on release until proven otherwise;
	// txStatus -1 means no transaction outcome is recorded.
	mustLoad = true;
	mustStore = true;
	lastSyncTime = 0;
        txStatus = -1;
	beingCreated = false;
	beingRemoved = false;
	nested = 0;

	ts = null;
	invokers = 0;
	waiters = 0;

	hash_tx = null;
	// A hash_code of -1 marks that the context is in no policy hash chain.
	hash_code = -1;
	hash_next = null;
    }

    @Override
    public Object getPrimaryKey() {
	checkAccess(MethodOp.OP_GETPRIMARYKEY);
	// The key is null while the instance is pooled or not yet created, so asking for it then is an
	// illegal state.
	if (key == null)
	    throw new IllegalStateException("Primary key is not available");
	return key;
    }
}

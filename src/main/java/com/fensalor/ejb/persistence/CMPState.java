package com.fensalor.ejb.persistence;

import javax.ejb.EntityContext;

/**
 * The <code>CMPState</code> interface needs to be implemented by the entity bean
 * classes which using container managed persistence.
 */
public interface CMPState {
    
    /** The entity bean instance is either a an instance in the pool which has been created with the
     *  newInstance method <b>or</b> an instance in the pool which has been returned by the bean
     *  provider from the ejbRemove() or the ejbPassivate() method. No data is associated with the
     *  entity bean instance, and the instance is not associated with a primary key. */
    static public final int UNINITIALIZED = 0;

    /** During the creation of the entity bean with the create method, after the primary key is
     *  initialized, and before it is in the ready state, the CREATE state specifies that data
     *  must be inserted into the database. */
    static public final int CREATE = 1;

    /** The entity object is associated with a primary key and the instance is in the ready state
     *  and does not need to be stored. */
    static public final int CLEAN = 2;

    /** The entity object is associated with a primary key and the instance is in the ready state;
     *  the instance needs to be stored. */
    static public final int MODIFIED = 3;

    /** The entity object is associated with a primary key and the instance is in the ready state
     *  and no modification is allowed. */
    static public final int READONLY = 4;

    /** The cmp field has not been loaded yet. */
    static final byte F_NOTLOAD = 0;

    /** The cmp field has been loaded and does not need to be stored. */
    static final byte F_CLEAN = 1;

    /** The cmp field has been loaded and needs to be stored. */
    static final byte F_MODIFIED = 2;
    
    /** 
     * Get the persistence manager for the entity bean. 
     */
    public PersistenceManager __CMP_getPersistenceManager();
    
    /**
     * Sets what __CMP_getPersistenceManager returns. Bean status uses the int constants
     * UNINITIALIZED to READONLY (0 to 4). The byte flags F_NOTLOAD, F_CLEAN and F_MODIFIED are a
     * separate per-field scale and are not status values.
     */
    public void __CMP_setPersistenceManager(PersistenceManager pm);

    /** 
     * Get the EntityContext for the entity bean. 
     */
    public EntityContext __CMP_getEntityContext();
    
    /** 
     * Get the status for the entity bean instance. 
     * 
     * @see #UNINITIALIZED
     * @see #CREATE
     * @see #CLEAN
     * @see #MODIFIED
     * @see #READONLY
     */
    public int __CMP_getStatus();
    
    /** 
     * Set the status for the entity bean instance. 
     * 
     * @see #UNINITIALIZED
     * @see #CREATE
     * @see #CLEAN
     * @see #MODIFIED
     * @see #READONLY
     */
    public void __CMP_setStatus(int status);
    
    /** 
     * Reset the entity bean instance for reuse. 
     */
    public void __CMP_reset();
    
}

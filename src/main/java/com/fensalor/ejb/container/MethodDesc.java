package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Timeout;

import java.lang.reflect.Method;
import java.security.Permission;

import javax.ejb.EJBLocalObject;
import javax.security.jacc.EJBMethodPermission;

/**
 * The internal representation of either the bean home or bean method.
 */
public class MethodDesc {
    //
    //  The following constants are used to indicate the method type
    //

    // Types of beans and remote/local interfaces
    /** Creation method */
    public static final int CREATE = 1;
    /** Remove method */
    public static final int REMOVE = 2;
    /** A simple business method */
    public static final int BUSINESS = 3;
    /** Find methods (for entity beans) */
    public static final int FIND = 4;

    /**
     * Marks the timer callback method. Like the other method types, it lives in the low nibble
     * selected by TYPE_MASK.
     */
    public static final int TIMEOUT = 5;

    /** Internal method */
    public static final int STANDARD = 6;

    /**
     * Method type mask
     */
    public static final int TYPE_MASK = 0x000F;

    /**
     * If a system exception is thrown for isCreate(), isRemove()
     * or isHomeBusiness(), then retain the bean instance.
     */
    public static final int RETAIN_IF_EXCEPTION = 0x80;

    /** Home interface */
    public static final int HOME = 0x100;
    /** Remote interface */
    public static final int REMOTE = 0x000;
    /** Local interface */
    public static final int LOCAL = 0x200;
    /** Local home interface */
    public static final int LOCAL_HOME = HOME|LOCAL;
    /** Business interface */
    public static final int BUSINESS_INTF = 0x400;
    /**
     * REMOTE is 0, so this has the same value as BUSINESS_INTF. Switches on the interface bits can
     * hold only one of the two as a case.
     */
    public static final int BUSINESS_REMOTE = BUSINESS_INTF|REMOTE;
    public static final int BUSINESS_LOCAL  = (BUSINESS_INTF | LOCAL);
    /**
     * NO_INTF_VIEW is inside INTF_MASK. Combinations with it, such as LOCAL_BEAN (0xA00), must be
     * matched explicitly in switches or they fall to the default case.
     */
    public static final int NO_INTF_VIEW = 0x800;
    public static final int LOCAL_BEAN = (NO_INTF_VIEW | LOCAL);
    public static final int BUSINESS_LOCAL_BEAN = (BUSINESS_INTF | LOCAL_BEAN);

    /** Interface mask */
    public static final int INTF_MASK = 0x7F00;

    /**
     * Method descriptor object.
     */
    private Method method;

    /**
     * EJB specified method and corresponding to <em>method</em>.
     */
    private Method ejbMethod;

    /**
     * Method type
     */
    private int type;

    /**
     * Assigned transaction attribute for this method.
     */
    private int txAttr;

    /**
     * Allowed roles to invoke this method. <code>null</code> if this
     * EJB method can be executed on unchecked mode.
     */
    private String[] roles;

    /**
     * Permission to access this method.
     */
    private Permission permission;

    /**
     * Whether use read lock
     */
    private boolean readLock;

    /**
     * Timeout  object
     */
    private Timeout timeout;

    /**
     * whether Async method
     */
    private boolean async;

    /**
     * Constructs a method descriptor.
     */
    public MethodDesc() {
        // INTF_MASK has a zero low nibble, so none of the is-type checks match and getInvokeType
        // falls to its default.
        this(null, null, INTF_MASK);
    }

    /**
     * Constructs a method descriptor.
     *
     * @param method the java.lang.reflect.Method
     * @param ejbMethod the EJB specified method
     * @param type the method type
     */
    public MethodDesc(Method method, Method ejbMethod, int type) {
        this.method    = method;
        this.ejbMethod = ejbMethod;
        this.type      = type;
        // Default transaction attribute is 2 until setTxAttr is called. Null roles means unchecked
        // mode.
        this.txAttr    = 2;
        this.roles     = null;
        this.readLock  = false;
        this.timeout = null;
    }

    /**
     * Returns method object.
     */
    public Method getMethod() { return method; }

    /**
     * Returns EJB specified method and corresponding to <em>method</em>.
     */
    public Method getEjbMethod( ) {
    	return ejbMethod;
    }

    /**
     * Set EJB specified method and corresponding to <em>method</em>.
     */
    public void setEjbMethod(Method ejbMethod) {
    	this.ejbMethod = ejbMethod;
    }

    /**
     * Returns the name of the method, or <code>null</code> if there is none.
     */
    public String getName() { return method == null ? null : method.getName(); }

    /**
     * Returns the method type.
     */
    public int getType() { return type; }

    /**
     * Returns invoke type.
     */
    public int getInvokeType() {
        // The returned values line up with the MID_ constants in MethodOp: 2 is ejbCreate, 4 is
        // ejbRemove, 9 is business, 10 is home and 11 is ejbTimeout.
        switch (type&TYPE_MASK) {
        case CREATE:
            return MethodOp.MID_EJBCREATE;
        case REMOVE:
            return MethodOp.MID_EJBREMOVE;
        case BUSINESS:
            // Business methods bound to a home interface are invoked as home methods.
            if (isHome()) {
                return MethodOp.MID_HOME;
            } else {
                return MethodOp.MID_BUSINESS;
            }
        case FIND:
            return MethodOp.MID_HOME;
        case TIMEOUT:
            return MethodOp.MID_EJBTIMEOUT;
        default:
            return MethodOp.MID_BUSINESS;
        }
    }

    public int getIntf() {
        // The case is chosen by the exact combination of interface bits. For example,
        // BUSINESS_LOCAL (0x600) returns 4, while LOCAL_BEAN (0xA00) has no case and returns 0.
        switch (type&INTF_MASK) {
        case LOCAL_HOME:
            return 3;
        case BUSINESS_INTF:
            return 2;
        case LOCAL:
            return 4;
        case REMOTE:
            return 2;
        case BUSINESS_LOCAL:
        case BUSINESS_LOCAL_BEAN:
            return 4;
        case HOME:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Is the local interface bit set
     */
    public final boolean isLocal() { return (type&LOCAL) != 0; }

    public final boolean isNoInterfaceView() { return (type&NO_INTF_VIEW) != 0; }

    /**
     * Is Home interface (remote or local)
     */
    public final boolean isHome() { return (type&HOME) != 0; }

    /**
     * Is business interface (remote or local)
     */
    public final boolean isBusinessInterface() {
        return (type&BUSINESS_INTF) != 0;
    }

    /**
     * Is this a create() method.
     */
    public final boolean isCreate() { return (type&TYPE_MASK) == CREATE; }

    /**
     * Is this a remove() method.
     */
    public final boolean isRemove() { return (type&TYPE_MASK) == REMOVE; }

    /**
     * If a system exception is thrown for isCreate(), isRemove()
     * or isHomeBusiness(), then retain the bean instance.
     */
    public final boolean retainIfException() {
        return (type&RETAIN_IF_EXCEPTION) != 0;
    }

    /**
     * Is this a normal business method (not on a home interface).
     */
    public final boolean isBusiness() {
        // Business methods bound to a home interface are excluded here and reported by
        // isHomeBusiness instead.
        return (type&TYPE_MASK) == BUSINESS && (type&HOME) == 0;
    }

    /**
     * Is this a business home method.
     */
    public final boolean isHomeBusiness() {
        return (type&TYPE_MASK) == BUSINESS && (type&HOME) != 0;
    }

    /**
     * Is this a find method.
     */
    public final boolean isFind() { return (type&TYPE_MASK) == FIND; }

    /**
     * Is this the findByPrimaryKey method.
     */
    public final boolean isFindByPrimaryKey() {
        if ( (type&TYPE_MASK) != FIND ) return false;
        // A FIND descriptor must carry a non-null method, or this throws NullPointerException.
        String name = method.getName();
        if ( name.equals("findByPrimaryKey") ) return true;
        return false;
    }

    /**
     * Is this the ejbTimeout method.
     */
    public final boolean isTimeout() {
        return (type&TYPE_MASK) == TIMEOUT;
    }

    /**
     * Is this a standard method.
     */
    public final boolean isStandard() {
        return (type&TYPE_MASK) == STANDARD;
    }

    /**
     * Returns transaction attribute.
     */
    public int getTxAttr() {
        return txAttr;
    }

    /**
     * Sets transaction attribute for this method.
     */
    public void setTxAttr(int txAttr) {
        this.txAttr = txAttr;
    }

    /**
     * Determines if the method is unaccessible by any role.
     *
     * @return <code>true</code> if the method is unaccessible
     */
    public boolean isUncallable() {
        // Role states: null means unchecked, an empty array means uncallable, and anything else is
        // the allowed role list.
        return roles != null && roles.length == 0;
    }

    /**
     * Sets the unaccessible mark. The method will then be unaccessible by
     * any role.
     */
    public void setUncallable() {
        roles = new String[0];
    }

    /**
     * Determines if the method runs in unchecked mode.
     *
     * @return <code>true</code> if unchecked mode
     */
    public boolean isUnchecked() {
        return roles == null;
    }

    /**
     * Sets the unchecked mode. The method will then run on unchecked mode.
     */
    public void setUnchecked() {
        roles = null;
    }

    //
    // Below: code related to the caching of internal MethodDesc objects
    // ------------------------------------------------------------------
    //

    /** Internal method */
    private static final int INTERNAL = 0x8000;

    /**
     * Sets the internal mark.  The method will then be for internal use,
     * not produced by the user.
     */
    public void setInternalUnchecked() {
        // INTERNAL (0x8000) lies outside both TYPE_MASK and INTF_MASK, so setting it never changes
        // the method type or interface switches.
        this.type |= INTERNAL;
        this.roles = null;
    }

    /**
     * Get the allowed roles. <code>null</code> is returned for unchecked
     * mode; Empty array is returned for uncallable mode.
     *
     * @return the allowed array of roles
     */
    public String[] getAllowedRoles() { return roles; }

    /**
     * Set the allowed roles. <code>null</code> means unchecked
     * mode; an empty array means uncallable mode.
     *
     * @param roles the allowed array of roles
     */
    public void setAllowedRoles( String[] roles ) { this.roles = roles; }

    public Permission getEJBMethodPermission( String ejbname ) {
        String intf;
        // The permission is built once and cached. Later calls reuse it whatever ejbname they
        // pass, and the assert only checks that the name matches.
        if (permission == null) {
            // Maps the interface bits to the interface names used by EJBMethodPermission.
            // Unmatched combinations get an empty name.
            switch(type & INTF_MASK) {
            case LOCAL_HOME:
                intf = "LocalHome";
                break;
            case BUSINESS_INTF:
                intf = "Remote";
                break;
            case LOCAL:
            case BUSINESS_LOCAL:
            case BUSINESS_LOCAL_BEAN:
                intf = "Local";
                break;
            case REMOTE:
                intf = "Remote";
                break;
            case HOME:
                intf = "Home";
                break;
            default:
                intf = "";
            }
            permission = new EJBMethodPermission(ejbname, intf, method);
        } else {
            assert ejbname == null || permission.getName().equals(ejbname);
        }
        return permission;
    }

    // Method descriptor cache for internal methods
    private static MethodDesc internal =
            new MethodDesc(null, null, BUSINESS|LOCAL|INTERNAL);
    /**
     * internal is created by its field initializer, which runs before the static block below
     * configures it.
     */
    private static MethodDesc internalCreate;
    private static MethodDesc internalRemove;

    static {
        // Method descriptor cache for internal methods
        internal.setTxAttr(5);
        internal.setUnchecked();

        internalCreate =
                new MethodDesc(null, null, CREATE|LOCAL|INTERNAL);
        internalCreate.setTxAttr(0);
        internalCreate.setUnchecked();

        Method removeMethod = null;
        try {
            // A null parameter array selects the no-argument remove().
            removeMethod = EJBLocalObject.class.getMethod("remove",
                                                          (Class[])null);
        } catch (NoSuchMethodException ex) {
            // A static initializer cannot throw a checked exception, so the lookup failure is
            // rethrown as an Error.
            throw new NoSuchMethodError("remove");
        }

        internalRemove =
            new MethodDesc(removeMethod, null, REMOVE|LOCAL|INTERNAL);
        internalRemove.setTxAttr(5);
        internalRemove.setUnchecked();
    }

    /**
     * Return internal MethodDesc for method.
     * @return internal MethodDesc
     */
    public static MethodDesc getInternal() { return internal; }

    /**
     * Return internal MethodDesc for create method.
     * @return internal create MethodDesc
     */
    public static MethodDesc getInternalCreate() { return internalCreate; }

    /**
     * Return internal MethodDesc for remove method.
     * @return internal remove MethodDesc
     */
    public static MethodDesc getInternalRemove() { return internalRemove; }

    /**
     * For internal use only, not produced by the user.
     * @return internal mark.
     */
    public boolean isInternal() {
        return (type & INTERNAL) != 0;
    }

    public boolean isReadLock(){
    	return this.readLock;
    }

    public void setReadLock(boolean readLock){
    	this.readLock = readLock;
    }

	public Timeout getTimeout() {
		return timeout;
	}

	public void setTimeout(Timeout timeout) {
		this.timeout = timeout;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}
}

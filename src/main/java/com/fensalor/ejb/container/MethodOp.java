/*
 * Defines integer codes used by the container. The MID_ values number the bean lifecycle and
 * business callbacks, and the OP_ values are single-bit flags for context helper operations.
 * MethodDesc.getInvokeType maps a method descriptor's type bits onto the MID_ codes.
 */
package com.fensalor.ejb.container;

/**
 * <code>MethodOp</code> contains the operation id of all EJB methods
 * and helper methods of container.
 */
public final class MethodOp {

    //
    // Method ID of EJB methods
    //
    public static final int MID_CONSTRUCTOR   =  0;
    public static final int MID_SETCONTEXT    =  1;
    public static final int MID_EJBCREATE     =  2;
    public static final int MID_EJBPOSTCREATE =  3;
    public static final int MID_EJBREMOVE     =  4;
    public static final int MID_EJBACTIVATE   =  5;
    public static final int MID_EJBPASSIVATE  =  6;
    public static final int MID_EJBLOAD       =  7;
    public static final int MID_EJBSTORE      =  8;
    public static final int MID_BUSINESS      =  9;
    public static final int MID_HOME          = 10; // invoke an remote home method
    public static final int MID_EJBTIMEOUT    = 11;

    /**
     * These three continue the MID_ sequence after the timeout callback; MethodDesc.getInvokeType
     * never returns them.
     */
    public static final int MID_AFTERBEGIN = 12;
    public static final int MID_BEFORECOMPLETION = 13;
    public static final int MID_AFTERCOMPLETION = 14;

    //
    // Operation ID of helper methods
    //
    public static final int OP_GETEJBHOME       =    1;
    /**
     * Each OP_ value is a distinct power of two, so several can be OR-ed into one int and tested
     * with a mask without colliding.
     */
    public static final int OP_GETEJBOBJECT     =    2;
    public static final int OP_GETPRIMARYKEY    =    4;
    public static final int OP_CALLERPRINCIPAL  =    8;
    public static final int OP_GETUSERTRANSACTION = 16;
    public static final int OP_USERTXMETHODS    =   32;
    public static final int OP_ROLLBACKONLY     =   64;
    public static final int OP_GETTIMERSERVICE  =   128;
    public static final int OP_TIMERMETHODS =   256;
    public static final int OP_JNDIACCESS   =  512;
    public static final int OP_GETINVOKEDINTF = 1024;

    /**
     * Private so the class only holds constants and cannot be instantiated.
     */
    private MethodOp() {
    }
}

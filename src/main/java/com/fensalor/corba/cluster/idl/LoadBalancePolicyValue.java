/*
 * IDL enum with four load balancing policies. Each policy is a single shared instance that carries
 * its ordinal, and from_int maps an ordinal back to that same instance, so values can be compared
 * by identity.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

public class LoadBalancePolicyValue
	implements IDLEntity
{        
    private        int __value;
    private static int __size = 4;
    /**
     * Declared before the constants because each constructor registers itself in this array. If it
     * were moved below them, the array would still be null when the constructors run.
     */
    private static LoadBalancePolicyValue[] __array = new LoadBalancePolicyValue [__size];

    public static final int _STICKY = 0;
    public static final LoadBalancePolicyValue STICKY = new LoadBalancePolicyValue(_STICKY);
    public static final int _ROUND_ROBIN = 1;
    public static final LoadBalancePolicyValue ROUND_ROBIN = new LoadBalancePolicyValue(_ROUND_ROBIN);
    public static final int _RANDOM = 2;
    public static final LoadBalancePolicyValue RANDOM = new LoadBalancePolicyValue(_RANDOM);
    public static final int _WEIGHTED = 3;
    public static final LoadBalancePolicyValue WEIGHTED = new LoadBalancePolicyValue(_WEIGHTED);

    public int value ()
    {
        return __value;
    }

    public static LoadBalancePolicyValue from_int (int value)
    {
        // For example, from_int(2) returns RANDOM, while 4 or -1 throws BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new BAD_PARAM ();
    }

    protected LoadBalancePolicyValue (int value)
    {
        __value = value;
        __array[__value] = this;
    }
} // class LoadBalancePolicyValue

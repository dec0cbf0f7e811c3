/*
 * Streamable holder that lets a LoadBalancePolicyValue be passed as an out or inout argument.
 * Reading, writing and type lookup all delegate to LoadBalancePolicyValueHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class LoadBalancePolicyValueHolder
	implements Streamable
{        
	/**
	 * Stays null until it is set by the constructor or filled by _read.
	 */
	public LoadBalancePolicyValue value = null;
    public LoadBalancePolicyValueHolder () {
    }
    public LoadBalancePolicyValueHolder (LoadBalancePolicyValue initialValue) {
        value = initialValue;
    }
    public void _read (InputStream i) {
        value = LoadBalancePolicyValueHelper.read (i);
    }
    public void _write (OutputStream o) {
        LoadBalancePolicyValueHelper.write (o, value);
    }
    public TypeCode _type () {
        return LoadBalancePolicyValueHelper.type ();
    }
} // class LoadBalancePolicyValueHolder

/*
 * Streamable holder that lets an array of ClusterNode be passed as an out or inout argument.
 * Reading, writing and type lookup all delegate to ClusterNodeListHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ClusterNodeListHolder
	implements Streamable
{        
	/**
	 * Stays null until it is set by the constructor or filled by _read.
	 */
	public ClusterNode[] value = null;
    public ClusterNodeListHolder () {
    }
    public ClusterNodeListHolder (ClusterNode[] initialValue) {
        value = initialValue;
    }
    public void _read (InputStream i) {
        value = ClusterNodeListHelper.read (i);
    }
    public void _write (OutputStream o) {
        ClusterNodeListHelper.write (o, value);
    }
    public TypeCode _type () {
        return ClusterNodeListHelper.type ();
    }
} // class ClusterNodeListHolder

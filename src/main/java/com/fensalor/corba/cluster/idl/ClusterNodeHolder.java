/*
 * Streamable holder that lets a ClusterNode be passed as an out or inout argument under the
 * IDL-to-Java mapping. Reading, writing and type lookup all delegate to ClusterNodeHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ClusterNodeHolder
	implements Streamable
{        
	/**
	 * Stays null until it is set by the constructor or filled by _read.
	 */
	public ClusterNode value = null;
    public ClusterNodeHolder () {
    }
    public ClusterNodeHolder (ClusterNode initialValue) {
        value = initialValue;
    }
    public void _read (InputStream i) {
        value = ClusterNodeHelper.read (i);
    }
    public void _write (OutputStream o) {
        ClusterNodeHelper.write (o, value);
    }
    public TypeCode _type () {
        return ClusterNodeHelper.type ();
    }
} // class ClusterNodeHolder

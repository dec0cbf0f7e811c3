/*
 * Streamable holder that lets a ViewNegotiation be passed as an out or inout argument. Reading,
 * writing and type lookup all delegate to ViewNegotiationHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ViewNegotiationHolder
	implements Streamable
{        
	/**
	 * Stays null until it is set by the constructor or filled by _read.
	 */
	public ViewNegotiation value = null;
    public ViewNegotiationHolder () {
    }
    public ViewNegotiationHolder (ViewNegotiation initialValue) {
        value = initialValue;
    }
    public void _read (InputStream i) {
        value = ViewNegotiationHelper.read (i);
    }
    public void _write (OutputStream o) {
        ViewNegotiationHelper.write (o, value);
    }
    public TypeCode _type () {
        return ViewNegotiationHelper.type ();
    }
} // class ViewNegotiationHolder

/*
 * Streamable holder that lets a ViewContext be passed as an out or inout argument. Reading,
 * writing and type lookup all delegate to ViewContextHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ViewContextHolder
	implements Streamable
{        
	/**
	 * Stays null until it is set by the constructor or filled by _read.
	 */
	public ViewContext value = null;
    public ViewContextHolder () {
    }
    public ViewContextHolder (ViewContext initialValue) {
        value = initialValue;
    }
    public void _read (InputStream i) {
        value = ViewContextHelper.read (i);
    }
    public void _write (OutputStream o) {
        ViewContextHelper.write (o, value);
    }
    public TypeCode _type () {
        return ViewContextHelper.type ();
    }
} // class ViewContextHolder

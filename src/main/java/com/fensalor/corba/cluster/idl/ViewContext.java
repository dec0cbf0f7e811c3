/*
 * IDL struct that a client sends, carrying only the id of the view it currently holds. The id
 * defaults to zero.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.portable.IDLEntity;

public final class ViewContext
	implements IDLEntity
{        
	public int view_id = 0;
    public ViewContext () {
    } // ctor
    public ViewContext (int _view_id) {
        view_id = _view_id;
    } // ctor
} // class ViewContext

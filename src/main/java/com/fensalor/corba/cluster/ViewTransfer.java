/*
 * Client-side holder of the cluster view: it supplies the ViewContext sent with each request and
 * accepts each ViewNegotiation decoded from a reply.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

public interface ViewTransfer {
    public ViewContext getCurrentView();

    public void setCurrentView(ViewNegotiation view);
}

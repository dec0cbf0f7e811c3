/*
 * Reads and updates the cluster view of the contact-info list that ClusterClientDelegate holds for
 * the current call. When no such list exists, or the list is of another type, getCurrentView
 * returns null and setCurrentView does nothing.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

/**
 * Implements ViewTransfer using ClusterContactInfoList.
 */
public class ViewTransferImpl implements ViewTransfer
{
    /**
     * See the document of ViewTransfer.
     */
    public ViewContext getCurrentView()
    {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null) {
            return null;
        }

        ViewContext view = new ViewContext();
        // Only the view id is filled in; other ViewContext fields keep their defaults.
        view.view_id = (int)contactInfoList.getCurrentViewId();
        return view;
    }

    /**
     * See the document of ViewTransfer.
     */
    public void setCurrentView(ViewNegotiation view)
    {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null) {
            return;
        }
        contactInfoList.updateView(view);
    }

    private ClusterContactInfoListImpl getContactInfoList()
    {
        try {
            // A null list passes the cast and is returned as null; a list of another type is
            // caught below and also treated as absent.
            return (ClusterContactInfoListImpl)
                ClusterClientDelegate.getCurrentContactInfoList();
        } catch (ClassCastException ex) {
            return null;
        }
    }
}

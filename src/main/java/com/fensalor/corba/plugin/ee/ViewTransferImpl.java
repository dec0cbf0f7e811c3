/*
 * Reads and updates the cluster view held by the contact info list that ClusterClientDelegate
 * reports as current. getCurrentView copies the current view id into a ViewContext, and
 * setCurrentView passes a negotiated view to updateView. Both methods do nothing when no cluster
 * contact info list is available.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

public class ViewTransferImpl implements ViewTransfer {

    public ViewContext getCurrentView() {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null) {
            return null;
        }
        ViewContext view = new ViewContext();
        // The view id is narrowed with an int cast to fit the ViewContext field.
        view.view_id = (int) contactInfoList.getCurrentViewId();
        return view;
    }

    public void setCurrentView(ViewNegotiation view) {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null) {
            return;
        }
        contactInfoList.updateView(view);
    }

    private ClusterContactInfoListImpl getContactInfoList() {
        // A null result passes through the cast unchanged, and a list of any other class throws
        // ClassCastException, which is caught here; in both cases the caller gets null.
        try {
            return (ClusterContactInfoListImpl)
                ClusterClientDelegate.getCurrentContactInfoList();
        } catch (ClassCastException ex) {
            return null;
        }
    }

}

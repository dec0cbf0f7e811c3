/*
 * Callback that is given the old and the new cluster View when a view is accepted.
 */
package com.fensalor.cluster.spi;

import com.fensalor.org.jgroups.View;

public interface MembershipListener {

    public void viewAccepted(View oldView, View newView);
}

/*
 * Builds a ClusterClientDelegate for each contact info list it is given, passing the ORB supplied
 * at construction, so requests made through those delegates get per-thread contact list tracking.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.protocol.ClientDelegateFactory;
import com.fensalor.corba.ee.spi.protocol.CorbaClientDelegate;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;

/**
 * The factory to create the ClusterClientDelegate instance.
 *
 */
public class ClusterClientDelegateFactory implements ClientDelegateFactory {

    private ORB orb;

    public ClusterClientDelegateFactory(ORB orb) {
        this.orb = orb;
    }

    public CorbaClientDelegate create(CorbaContactInfoList contactInfoList) {
        return new ClusterClientDelegate(orb, contactInfoList);
    }
}

/*
 * Supplies the ORB with cluster-aware client delegates, each bound to the ORB given at
 * construction and to the contact info list the ORB passes to create.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.protocol.ClientDelegateFactory;
import com.sun.corba.se.spi.protocol.CorbaClientDelegate;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;

public class ClusterClientDelegateFactory implements ClientDelegateFactory {

  private ORB orb;

  public ClusterClientDelegateFactory(ORB orb) {
    this.orb = orb;
  }

  @Override
  public CorbaClientDelegate create(CorbaContactInfoList list) {
    return new ClusterClientDelegate(orb, list);
  }
}

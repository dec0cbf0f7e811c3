/*
 * Makes one cluster contact info list per IOR; setORB must be called before create, or lists are
 * built with a null ORB.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;
import com.sun.corba.se.spi.transport.CorbaContactInfoListFactory;

public class ClusterContactInfoListFactoryImpl implements CorbaContactInfoListFactory {
  private ORB orb;

  @Override
  public void setORB(ORB orb) {
    this.orb = orb;
  }

  @Override
  public CorbaContactInfoList create(IOR ior) {
    return new ClusterContactInfoListImpl(orb, ior);
  }
}

/*
 * Creates a ClusterContactInfoListImpl for each IOR using the ORB set through setORB; setORB has
 * to be called before create, or the lists are built with a null ORB.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoListFactory;

/**
 * The factory to create a ClusterContactInfoListImpl instance.
 *
 */
public class ClusterContactInfoListFactoryImpl
    implements CorbaContactInfoListFactory
{
    private ORB orb;

    public void setORB(ORB orb) { this.orb = orb; }

    public CorbaContactInfoList create(IOR ior) {
        return new ClusterContactInfoListImpl(orb, ior);
    }
}

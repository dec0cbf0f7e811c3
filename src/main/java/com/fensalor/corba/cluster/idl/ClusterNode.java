/*
 * IDL struct that describes one cluster member by host name, port and weight. The no-argument
 * constructor leaves the name null and both shorts at zero.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.portable.IDLEntity;

public final class ClusterNode 
	implements IDLEntity
{        
	public String host_name = null;
	public short port = (short)0;
	public short weight = (short)0;
    public ClusterNode () {
    } // ctor
    public ClusterNode (String _host_name, short _port, short _weight) {
        host_name = _host_name;
        port = _port;
        weight = _weight;
    } // ctor
} // class ClusterNode

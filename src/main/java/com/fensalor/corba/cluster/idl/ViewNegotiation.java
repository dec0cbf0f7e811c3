/*
 * IDL struct the server returns, holding the current view id, the load balance policy for home or
 * bean objects, and the list of cluster nodes. The id defaults to zero and the other fields to
 * null.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.portable.IDLEntity;

public final class ViewNegotiation
	implements IDLEntity
{        
	public int view_id = 0;
	public LoadBalancePolicyValue load_balance_policy = null;
	public ClusterNode[] node_list = null;
    public ViewNegotiation () {
    } // ctor
    public ViewNegotiation (int _view_id, LoadBalancePolicyValue _load_balance_policy, ClusterNode[] _node_list) {
        view_id = _view_id;
        load_balance_policy = _load_balance_policy;
        node_list = _node_list;
    } // ctor
} // class ViewNegotiation

/*
 * Contract for the cluster layer, built on the jgroups Address and View types. It reports the
 * cluster, local, bind, server and paired-server identity and notifies MembershipListeners of view
 * changes. It holds StateTransferHandlers per scope and RPC handlers per id. Remote calls go out
 * through invokeCluster to the group, invoke to one Address, or invokeSessionCluster; each takes a
 * CallMode and declares ClusterException. It also hands out named distributed-state maps and
 * ReplicantManagers.
 */
package com.fensalor.cluster.spi;

import com.fensalor.org.jgroups.Address;
import com.fensalor.org.jgroups.View;

import java.util.Map;

public interface ClusterManager {

    public String getClusterName();

    public Address getLocalAddress();

    public Address getBindAddress();

    public String getServerName();

    public String getPairedServerName();

    public Address getAddress(String serverName);

    /**
     * 返回集群通信是否为P2P通信
     */
    public boolean isUseP2P();

    public void setUseP2P(boolean useP2P);

    public View getView();

    public void registerMembershipListener(MembershipListener l);

    public void unregisterMembershipListener(MembershipListener l);

    public void registerStateTransferHandler(String scope,
                                             StateTransferHandler handler);

    public void unregisterStateTransferHandler(String scope,
                                               StateTransferHandler handler);

    public void registerRPCHandler(String id, Object handler);

    public void unregisterRPCHandler(String id, Object handler);

    public Object[] invokeCluster(String id,
                                  String method,
                                  Object[] args,
                                  Class[] paramTypes,
                                  CallMode callMode,
                                  boolean ignoreError)
        throws ClusterException;

    /**
     * Same call as the six-argument form, plus an extra filterGroup flag.
     */
    public Object[] invokeCluster(String id,
                                  String method,
                                  Object[] args,
                                  Class[] paramTypes,
                                  CallMode callMode,
                                  boolean ignoreError,
                                  boolean filterGroup)
        throws ClusterException;

    /**
     * Reaches one member by Address and returns a single result instead of an array.
     */
    public Object invoke(Address server,
                         String id,
                         String method,
                         Object[] args,
                         Class[] paramTypes,
                         CallMode callMode)
        throws ClusterException;

    /**
     * 获取指定名字的分布式状态。
     */
    public <K, V> Map<K, V> getDistributedState(String name);

    /**
     * Same lookup as the single-argument form, plus a CallMode.
     */
    public <K, V> Map<K, V> getDistributedState(String name, CallMode mode);
 
    public <K, V> ReplicantManager<K, V> getReplicantManager(String name);
    
    /**
     * Takes the same arguments as the six-argument invokeCluster but returns one Object rather
     * than an array.
     */
    public Object invokeSessionCluster(String id,
    		String method,
    		Object[] args,
    		Class[] paramTypes,
    		CallMode callMode,
    		boolean ignoreError)
    		throws ClusterException;
    
    /**
     * 触发会话成员关系改变分布式通知。
     */
    public void distributeMemberNameChanged(String scope) throws ClusterException;
}

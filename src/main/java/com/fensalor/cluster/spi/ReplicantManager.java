/*
 * Generic contract for publishing named local objects as replicas across the cluster's servers and
 * querying them, with ReplicantListeners registered here for change callbacks. Only addReplicant
 * and removeReplicant declare ClusterException, because they act on every server; the lookups
 * return their results without it.
 */
package com.fensalor.cluster.spi;

public interface ReplicantManager<K, V> {

    public void registerReplicantListener(ReplicantListener l);

    public void unregisterReplicantListener(ReplicantListener l);

    /**
     * 把本机的服务或对象作为副本发布到集群中的所有服务器
     */
    public void addReplicant(K name, V obj) throws ClusterException;

    /**
     * 从集群中所有服务器删除本机发布的服务或对象
     */
    public void removeReplicant(Object name) throws ClusterException;

    /**
     * 获取在本机发布的服务或对象
     */
    public V getLocalReplicant(Object name);

    /**
     * 获取在集群中的所有服务或对象。
     */
    public Object[] getReplicants(Object name);

    /**
     * 获取在集群中的所有服务或对象。
     */
    public <T> T[] getReplicants(Object name, T[] array);

    /**
     * 获取在集群的所有服务器上，指定名字的服务或对象数量。
     */
    public int getReplicantCount(Object name);

    /**
     * 判断本机上发布的是否为指定名字的第一个服务或对象
     */
    public boolean isMasterReplica(Object name);
}

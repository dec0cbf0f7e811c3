package com.fensalor.domain;

import com.fensalor.service.ServiceMBean;

import java.util.List;
import java.util.Locale;

import javax.management.AttributeList;
import javax.management.ObjectName;

public interface DomainServiceMBean extends ServiceMBean {
    /**
     * Invokes an operation on a server instance.
     *
     * @param objectName The object name in the server
     * @param operationName The name of the operation to be invoked
     * @param signature An array containing the signature of the operation
     * @param operationParams An array containing the objects to be used as the call parameters
     * @return The object returned by the operation, which represents the result of invoking the operation on the
     *         specified managed object
     */
    public Object invoke(ObjectName objectName, String operationName, Object[] operationParams, String[] signature, String[] servers) throws DomainCoreException;

    /**
     * The parameter names are not reliable; check the implementation for what each argument
     * actually carries.
     */
    public Object setAttributes(String attributeName, String newValue, String[] values, Locale oldValue, String[] params) throws DomainCoreException;

    /**
     * List all servers in context
     * @return List
     * @throws DomainCoreException
     */
    public List listAllServers() throws DomainCoreException;

    /**
     * Add a server in context
     * @param server The server to add
     * @throws DomainCoreException
     */
    public void addServer(ServerConfig server) throws DomainCoreException;

    /**
     * Add servers in context
     * @param list The servers to add
     * @throws DomainCoreException
     */
    public void addServers(List list) throws DomainCoreException;

    /**
     * Remove a server from context
     * @param name The server to rmove
     * @throws DomainCoreException
     */
    public void removeServer(String name) throws DomainCoreException;

    /**
     * The meaning of action and the returned string are defined by the implementation and are not
     * shown by this interface.
     */
    public String validate(List list, int action, String str) throws DomainCoreException;
    public List listAllClusters() throws DomainCoreException;
    public void addClusterMember(String cluster, String member) throws DomainCoreException;
    public void removeClusterMember(String cluster, String member) throws DomainCoreException;
    /**
     * Each handle method applies one kind of cluster setting for the named cluster, using the
     * instance attributes and the given target servers.
     */
    public void handleSessionCluster(String cluster, AttributeList instanceList, String[] serverList) throws DomainCoreException;
    public void handleJNDICluster(String cluster, AttributeList instanceList, String[] serverList) throws DomainCoreException;
    public void handleJNDIDiscoveryCluseter(String cluster, AttributeList instanceList, String[] serverList) throws DomainCoreException;
}

/*
 * Management interface for the connector service: it lists the object names of resource adapters
 * and JCA resources and loads or unloads connector modules.
 */
package com.fensalor.connector;

import com.fensalor.deploy.runtime.ConnectorModule;
import com.fensalor.service.ServiceMBean;

import javax.management.ObjectName;

public interface JCAServiceMBean extends ServiceMBean {

    public ObjectName[] getResourceAdapters();

    public ObjectName[] getJCAResources();

    public void loadConnectorModule(ConnectorModule model) throws Exception;

    public void unloadConnectorModule(ConnectorModule model) throws Exception;
}

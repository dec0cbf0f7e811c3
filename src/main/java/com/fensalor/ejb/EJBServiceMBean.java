/*
 * Declares the management interface of the EJB service on top of ServiceMBean: paired getters and
 * setters for settings such as the session store directory, default data source and connection
 * factory, cache sizes, delivery count limit and dead-letter destinations, plus operations that
 * act on a whole EJBModule.
 */
package com.fensalor.ejb;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.service.ServiceMBean;

public interface EJBServiceMBean extends ServiceMBean {
    String getSessionStoreDirectory();

    void setSessionStoreDirectory(String dir);

    String getDefaultEntityPersistenceDataSource();

    void setDefaultEntityPersistenceDataSource(String ds);

    String getDefaultMessageDrivenConnectionFactory();

    void setDefaultMessageDrivenConnectionFactory(String name);

    boolean getCmp11Promotion();

    void setCmp11Promotion(boolean b);

    boolean getEnablePassByReference();

    void setEnablePassByReference(boolean b);

    boolean getEnableLocalCallbackReentrant();

    void setEnableLocalCallbackReentrant(boolean b);

    boolean getEnableCMP20LazyLoad();

    void setEnableCMP20LazyLoad(boolean b);

    String getUnknownPKColumnName();

    void setUnknownPKColumnName(String name);

    int getSessionCacheSize();

    void setSessionCacheSize(int size);

    int getEntityCacheSize();

    void setEntityCacheSize(int size);

    int getMaxMessageDeliveryCount();

    void setMaxMessageDeliveryCount(int count);

    String getDeadLetterConnectionFactory();

    void setDeadLetterConnectionFactory(String name);

    String getDeadLetterQueue();

    void setDeadLetterQueue(String name);

    /**
     * Each module operation declares throws Exception, so a caller must handle any checked failure
     * from loading, starting, stopping, undeploying or unloading a module.
     */
    void loadEJBModule(EJBModule ejbModule) throws Exception;

    void startEJBModule(EJBModule ejbModule) throws Exception;

    void stopEJBModule(EJBModule ejbModule) throws Exception;

    void undeployEJBModule(EJBModule ejbModule) throws Exception;

    void unloadEJBModule(EJBModule ejbModule) throws Exception;
}

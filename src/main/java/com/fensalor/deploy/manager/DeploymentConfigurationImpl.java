/*
 * Holds the deployment configuration for one deployable module, keeping DConfigBeanRoot objects in
 * a map keyed by their DDBean. getDConfigBeanRoot only looks beans up in that map, and
 * removeDConfigBean drops one by the DDBean it reports; the save and restore operations all throw
 * ConfigurationException.
 */
package com.fensalor.deploy.manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.spi.DConfigBeanRoot;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.BeanNotFoundException;
import javax.enterprise.deploy.spi.exceptions.ConfigurationException;

public class DeploymentConfigurationImpl
    implements DeploymentConfiguration {

    /**
     * Keyed by the DDBean each root configures; lookups use the key's equals and hashCode, as in
     * any HashMap.
     */
    private Map<DDBean, DConfigBeanRoot> childBeans;
    private DeployableObject            rootModule;


    public DeploymentConfigurationImpl(DeployableObject rootModule) {
        this.childBeans = new HashMap<DDBean, DConfigBeanRoot>();
        this.rootModule = rootModule;
    }


    // DeploymentConfiguration interface partial implementation

    public DeployableObject getDeployableObject() {

        return rootModule;
    }

    public DConfigBeanRoot getDConfigBeanRoot(DDBeanRoot bean)
        throws ConfigurationException {

        // Returns the cached root for this bean, or null when none is stored under it.
        DConfigBeanRoot result = childBeans.get(bean);
        if (result != null) {
            return result;
        }

        if (result != null) {
            childBeans.put(bean, result);
        }

        return result;
    }

    public void removeDConfigBean(DConfigBeanRoot bean)
        throws BeanNotFoundException {

        // Removes by the bean's DDBean, so the entry goes only if it was stored under that same
        // key; nothing is thrown when it is absent.
        childBeans.remove(bean.getDDBean());
    }

    public DConfigBeanRoot restoreDConfigBean(InputStream inputArchive,
                                              DDBeanRoot  bean)
        throws ConfigurationException {

        throw new ConfigurationException("NYI");
    }

    public void saveDConfigBean(OutputStream        outputArchive,
                                DConfigBeanRoot bean)
        throws ConfigurationException {

        throw new ConfigurationException("NYI");
    }

    public void restore(InputStream inputArchive)
        throws ConfigurationException {

        throw new ConfigurationException("NYI");
    }

    public void save(OutputStream outputArchive)
        throws ConfigurationException {

        throw new ConfigurationException("NYI");
    }
}

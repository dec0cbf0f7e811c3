/*
 * Management interface for a registry of service objects held as JMX MBeans. Its create, register
 * and lookup methods carry the same checked exceptions as the MBeanServer calls they resemble.
 * Services can be loaded from a location given as text or as a URL, created by class name,
 * registered from an existing object, unregistered, looked up, queried and counted. It also has a
 * flag for unsaved configuration changes and a call that writes the configuration out.
 */
package com.fensalor.service;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.ServiceNotFoundException;

public interface ServiceManagerMBean {

	public List loadServicesFromURL(String url) throws ServiceNotFoundException; 

    public List loadServicesFromURL(URL url) throws ServiceNotFoundException; 
    
    public List getLoadedServices();

    public ServiceInstance createService(String classname, ObjectName name) 
    		throws ReflectionException, InstanceAlreadyExistsException,
    		MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

    /**
     * Overloads taking loaderName add InstanceNotFoundException, which JMX raises when no MBean is
     * registered under that class-loader name.
     */
    public ServiceInstance createService(String classname, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
            InstanceNotFoundException;

    /**
     * params and signature are parallel arrays: in JMX, signature[i] holds the class name of
     * params[i] and selects the constructor.
     */
    public ServiceInstance createService(String classname, ObjectName name, 
    		Object params[], String signature[])
    		throws ReflectionException, InstanceAlreadyExistsException,
    		MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

    public ServiceInstance createService(String classname, ObjectName name, ObjectName loaderName, 
    		Object params[], String signature[])
            throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
            InstanceNotFoundException;
    
    public ServiceInstance registerService(Object service, ObjectName name)
    		throws InstanceAlreadyExistsException, MBeanRegistrationException, 
    		NotCompliantMBeanException;

    public void unregisterService(ObjectName name) 
    		throws InstanceNotFoundException, MBeanRegistrationException;

    public ServiceInstance getServiceInstance(ObjectName name) 
    		throws InstanceNotFoundException;

    /**
     * Takes an ObjectName pattern plus an optional QueryExp filter, as MBeanServer queries do; the
     * raw Set leaves its element type to the implementation.
     */
    public Set queryServices(ObjectName pattern, QueryExp query);

    public boolean isRegistered(ObjectName name);

    public Integer getServiceCount();
    
    public boolean isConfigChanged();
    
    public void saveConfig() throws IOException;
}

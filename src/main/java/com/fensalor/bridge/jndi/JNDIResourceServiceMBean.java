/*
 * Management interface for the JNDI resource bridge. Resources can be added or edited from a
 * JNDIResourceConfig, from separate fields (JNDI name, type, singleton flag, factory class,
 * description, constructor arguments and properties), or from a property map, and can be queried
 * as config objects or as maps.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.service.ServiceMBean;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Bridge service for rebinding JNDI to some JNDI resources
 *
 */
public interface JNDIResourceServiceMBean extends ServiceMBean {

    boolean addJndiResource(String jndiName, String resType,
                            boolean singleton, String factoryClass,
                            String desc, List<String[]> constructs,
                            Properties pros) throws Exception;

    boolean editJndiResource(String jndiName, String resType,
                             boolean singleton, String factoryClass,
                             String desc, List<String[]> constructs,
                             Properties pros) throws Exception;

    boolean addJndiResource(JNDIResourceConfig config) throws Exception;

    boolean editJndiResource(JNDIResourceConfig config) throws Exception;

    boolean delJndiResource(String jndiName) throws Exception;

    Map<String, JNDIResourceConfig> getJndiResources();

    JNDIResourceConfig getJndiResource(String jndiName);

    List<Map<String, Object>> getAllJndiResources();

    Map<String, Object> findJndiResource(String jndiName);

    /**
     * Adds the resource when its JNDI name is new, otherwise replaces the existing one.
     */
    boolean saveOrUpdateJndiResource(Map<String, Object> map) throws Exception;
}

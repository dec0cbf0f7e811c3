/*
 * JDBCService's management operations through JMX. Add and edit take a map of configuration
 * values, remove takes the configured name, and pool add and edit return the pool MBean's
 * ObjectName.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.service.ServiceMBean;

import java.util.Map;

import javax.management.ObjectName;

public interface JDBCServiceMBean extends ServiceMBean{

    ObjectName addJdbcResource(Map<String, Object> values) throws Exception;

    ObjectName editJdbcResource(Map<String, Object> values) throws Exception;

    boolean removeJdbcResource(String name) throws Exception;

    void addMultiJdbcResource(Map<String, Object> values) throws Exception;

    void editMultiJdbcResource(Map<String, Object> values) throws Exception;

    boolean removeMultiJdbcResource(String name) throws Exception;
}

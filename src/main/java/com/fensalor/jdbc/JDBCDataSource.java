/*
 * Presents a JDBC resource as a management bean of type JDBCDataSource, named by the resource's
 * JNDI name and parented by the resource's object name. getJdbcDriver finds or, if absent,
 * registers a JDBCDriver bean for the resource's driver class.
 */
package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObject;

import java.util.Set;

import javax.management.ObjectName;

public class JDBCDataSource extends J2EEManagedObject implements JDBCDataSourceMBean {
    private JDBCResource jdbcResource;

    public JDBCDataSource(JDBCResource jdbcResource) {
        this.jdbcResource = jdbcResource;
    }

    public String getJ2eeType() {
        return "JDBCDataSource";
    }

    public String getName() {
        return jdbcResource.getJndiName();
    }

    public ObjectName getParent() {
        return jdbcResource.objectName();
    }

    /**
     * Queries for JDBCDriver beans named after the driver class, e.g. "x.Driver" gives
     * "j2ee:j2eeType=JDBCDriver,name=x.Driver,*", where ",*" admits further key properties. The
     * first match is returned; with none, a new bean is registered. Any exception yields null.
     */
    public String getJdbcDriver() {
        ObjectName objName = null;
        try {
            String driverName = jdbcResource.getDriverClassName();
            String pattern = "j2ee:j2eeType=JDBCDriver,name=" + driverName + ",*";
            Set result = getMBeanServer().queryNames(new ObjectName(pattern), null);
            if (!result.isEmpty()) {
                objName = (ObjectName) result.iterator().next();
            } else {
                JDBCDriver mbean = new JDBCDriver(driverName);
                getMBeanServer().registerMBean(mbean, null);
                objName = mbean.objectName();
            }
        } catch (Exception ex) {
            return null;
        }
        return objName.toString();
    }
}

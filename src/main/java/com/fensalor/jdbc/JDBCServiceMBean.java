/*
 * Management operations of the JDBC service: listing and adding JDBC resource MBeans by name, plus
 * read/write attributes for connection tracing, auto-commit handling and a print timeout.
 */
package com.fensalor.jdbc;

import com.fensalor.service.ServiceMBean;

import javax.management.ObjectName;

public interface JDBCServiceMBean extends ServiceMBean {
    ObjectName[] getJdbcResources();
    ObjectName addJdbcResource(String jndiName) throws Exception;

    boolean getEnableActiveConnTrace();
    void setEnableActiveConnTrace(boolean traceEnabled);

    boolean isIgnoreSetAutoCommitInTransaction();
    void setIgnoreSetAutoCommitInTransaction(boolean ignore);

    int getPrintConnTimeout();
    void setPrintConnTimeout(int timeout);

    boolean getPrintActiveConnTrace();
    void setPrintActiveConnTrace(boolean enabled);
}

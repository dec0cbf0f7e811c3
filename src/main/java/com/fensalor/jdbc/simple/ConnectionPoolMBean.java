/*
 * Declares what a ConnectionPool exposes for management: its settings, most of them writable, plus
 * read-only counts of active, idle, total and waiting connections. In ConnectionPool, every setter
 * writes straight into the pool's CPConfig. The wait time and max size take effect on the next
 * getConnection. Reaper settings have getters only.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.service.ServiceMBean;

import java.util.Properties;

public interface ConnectionPoolMBean extends ServiceMBean {

    String getName();

    String getDescription();

    void setDescription(String description);

    String getJndiName();

    void setJndiName(String jndiName);

    String getDriverClassName();

    void setDriverClassName(String driverClassName);

    String getDriverClassPath();

    void setDriverClassPath(String driverClassPath);

    String getConnectionURL();

    void setConnectionURL(String url);

    Properties getConnectionProperties();

    String getConnectionProperty(String name);

    void setConnectionProperty(String name, String value);

    void removeConnectionProperty(String name);

    /**
     * In seconds.
     */
    int getWaitTime();

    void setWaitTime(int seconds);

    void setMinSpareSize(int minSpareSize);

    int getMinSpareSize();

    int getMaxPoolSize();

    void setMaxPoolSize(int size);

    int getInitialPoolSize();

    void setInitialPoolSize(int size);

    int getReaperSize();

    int getReaperInterval();

    int getActiveSize();

    int getIdleSize();

    /**
     * Active plus idle; waiting callers are not included.
     */
    int getTotalSize();
    
    int getWaitSize();

}

/*
 * Management interface of a JDBC resource service. Its attributes mirror the DataSourceConfig
 * settings: name, encryption flag, JNDI name, driver class and classpath, URL, connection
 * properties, remote ACL, pool sizes and wait times. The remaining getters report pool statistics
 * for waits, uses, connection creation and closing, and connection and waiting-thread counts. It
 * also hands out the DataSource itself, removes the resource and lists active connections.
 */
package com.fensalor.jdbc;

import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import java.security.Principal;
import java.util.Collection;
import java.util.Properties;

import javax.management.openmbean.CompositeData;
import javax.sql.DataSource;

public interface JDBCResourceMBean extends ServiceMBean, StatisticsProvider {
	public String getName();

	public Boolean getEncrypt();

	public void setEncrypt(Boolean encrypt);

	public String[] getJdbcDataSources();

	public String getDescription();

	public void setDescription(String description);

	public String getJndiName();

	public void setJndiName(String jndiName);

	public String getDriverClassName();

	public void setDriverClassName(String driverClassName);

	public String getDriverClassPath();

	public void setDriverClassPath(String driverClassPath);

	public String getConnectionURL();

	public void setConnectionURL(String url);

	public Properties getConnectionProperties();

	public String getConnectionProperty(String name);

	public void setConnectionProperty(String name, String value);

	public void removeConnectionProperty(String name);

	public Principal[] getRemoteACL();

	public void setRemoteACL(Principal[] acl);

	public int getIdleTimeout();

	public void setIdleTimeout(int seconds);

	public int getMinWaitTime();

	public void setMinWaitTime(int seconds);

	public int getMaxWaitTime();

	public void setMaxWaitTime(int seconds);

	public int getMinFreePoolSize();

	public void setMinFreePoolSize(int size);

	public int getMaxFreePoolSize();

	public void setMaxFreePoolSize(int size);

	public int getMaxPoolSize();

	public void setMaxPoolSize(int size);

	public int getInitialPoolSize();

	public void setInitialPoolSize(int size);
	
	/**
	 * Bundles the statistics as open-type CompositeData, which JMX clients can read without this
	 * package's classes.
	 */
	public CompositeData getStatsData();

	public long getWaitCount();

	public long getMinTimeWaited();

	public long getMaxTimeWaited();

	public long getTotalTimeWaited();

	public int getWaitingThreadCount();

	public int getMaxWaitingThreadCount();

	public long getUseCount();

	public long getMinTimeUsed();

	public long getMaxTimeUsed();

	public long getTotalTimeUsed();

	public long getCreateCount();

	public long getCloseCount();

	public int getCurrentConnectionCount();

	public int getMaxConnectionCount();

	public int getCurrentAvailableConnectionCount();

	public int getMaxAvailableConnectionCount();
	
	public DataSource getDataSourceObject();
	
	public void remove() throws Exception; 
	/**
	 * 获取当前正在执行的Transaction的连接情况
	 * @param seconds 持续时间
	 * @return 连接的相关信息
	 */
	public Collection<JDBCActiveConnInfo> getActives(long seconds);
	/**
	 * Overload of getActives that also takes an int nStackNum.
	 */
	public Collection<JDBCActiveConnInfo> getActives(long seconds, int nStackNum);
}

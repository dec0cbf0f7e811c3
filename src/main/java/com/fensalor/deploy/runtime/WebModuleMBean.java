package com.fensalor.deploy.runtime;

import com.fensalor.management.StatisticsProvider;

/**
 * This MBean interface is a part of the Web container configuration MBeans.
 *
 */
public interface WebModuleMBean extends J2EEModuleMBean, StatisticsProvider {
	/**
	 * Returns the context root of this Web application. 
	 */
	String getContextRoot();

	/**
	 * Returns the actual context root of this Web application.
	 */
	String getRealContextRoot();

	/**
	 * Returns the names of the servlets in the Web application. 
	 */
	String[] getServlets();

	/**
	 * Returns the names of the filters in the Web application.
	 */
	String[] getFilters();

	/**
	 * Returns the session timeout for this Web application.
	 */
	int getSessionTimeout();

	/**
	 * Sets the session timeout that getSessionTimeout returns.
	 */
	void setSessionTimeout(int timeout);

	long getStartupTime();

	void setStartupTime(long startupTime);

	long getStartTime();

	void setStartTime(long startTime);

	/**
	 * Time the module has been up.
	 */
	long getUpTime();
	
	String getApplicationVersion();
	
	long getPageViews();
	
	long getPageTimes();
	
	/**
	 * Average time derived from the page view totals.
	 */
	long getAvgTimes();
}

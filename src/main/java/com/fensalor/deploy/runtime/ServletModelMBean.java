package com.fensalor.deploy.runtime;

import com.fensalor.management.StatisticsProvider;

/**
 * Management view of a servlet. The service times come from the ServletStats statistic declared
 * with unit MILLISECOND.
 */
public interface ServletModelMBean extends WebComponentModelMBean, StatisticsProvider {
    /** Returns the fully qualified class name of the servlet. */
    String getServletClass();

    /** Returns the pathname to the JSP file mapped to this servlet */
    String getJspFile();

    /**
     * Return the number of times the servlet is created.
     */
    long getCreateCount();

    /**
     * Return the number of times the servlet is destroyed.
     */
    long getDestroyCount();

    /**
     * Return the number of times the service method is called.
     */
    long getServiceCount();

    /**
     * Return the minimum time of service method.
     */
    long getMinServiceTime();

    /**
     * Return the maximum time of service method.
     */
    long getMaxServiceTime();

    /**
     * Return the total time of service method.
     */
    long getTotalServiceTime();

    /**
     * Return the average time of service method.
     */
    long getAverageServiceTime();
}

package com.fensalor.naming;

import com.fensalor.service.ServiceMBean;

/**
 * Management view of the naming service.
 */
public interface NameServiceMBean extends ServiceMBean {
    /**
     * Obtain the initial service reference.
     */
    String getInitServiceRef();

    /**
     * Set the initial service reference.
     */
    void setInitServiceRef(String url);

    /**
     * Return the URL of this naming service.
     */
    String getURL();
}

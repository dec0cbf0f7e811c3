/*
 * Management interface that adds the endpoint's read-write timeout attribute to EndpointMBean.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.EndpointMBean;

public interface ACPEndpointMBean extends EndpointMBean {

    int getTimeout();

    /**
     * Sets the timeout value.
     */
    void setTimeout(int timeout);
}

package com.fensalor.web.http.mux;

import com.fensalor.web.http.EndpointMBean;

/**
 * MBean interface of MUX.
 *
 */
public interface MUXEndpointMBean extends EndpointMBean
{
}

/*
 * Management interface that adds the connector settings to the base service MBean.
 */
package com.fensalor.web.sip;

import com.fensalor.service.ServiceMBean;

public interface SipConnectorServiceMBean extends ServiceMBean, ISipConnectorService {
}

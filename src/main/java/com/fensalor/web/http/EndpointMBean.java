/*
 * Joins the service-management and SSL-setting interfaces into one management interface and adds
 * nothing of its own.
 */
package com.fensalor.web.http;

import com.fensalor.net.SSLEnable;
import com.fensalor.service.ServiceMBean;

public interface EndpointMBean extends ServiceMBean, SSLEnable {
}

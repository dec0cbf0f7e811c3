package com.fensalor.web.sip;

import com.fensalor.service.ServiceMBean;

/**
 * The management interface of the SIP service.
 */
public interface SipServiceMBean extends ServiceMBean, ISipService {

}

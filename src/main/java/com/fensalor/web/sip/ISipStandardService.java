/*
 * Lifecycle contract for the loaded SIP service, which is handed its SipService and Logger.
 */
package com.fensalor.web.sip;

import com.fensalor.logging.Logger;

public interface ISipStandardService extends SipLifecycle {
    void setSipService(SipService sipService);

    void setLogger(Logger logger);

}

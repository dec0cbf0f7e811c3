/*
 * Combines the lifecycle callbacks and the connector settings, and adds injection of the
 * SipService and Logger the connector needs.
 */
package com.fensalor.web.sip;

import com.fensalor.logging.Logger;

public interface ISipConnectorStandardService extends SipLifecycle, ISipConnectorService {
    void setSipService(SipService sipService);

    void setLogger(Logger logger);
}

// Stand-in for the SIP container service normally loaded from <home>/lib/sip (not available):
// it only lets SipService start and stop.
package org.mobicents.servlet.sip.fensalor;

import com.fensalor.logging.Logger;
import com.fensalor.web.sip.ISipStandardService;
import com.fensalor.web.sip.SipService;

public class SipStandardService implements ISipStandardService {
    private SipService sipService;
    private Logger logger;

    public void setSipService(SipService sipService) {
        this.sipService = sipService;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void _init() {
        logger.info("SIP stand-in initialized for " + sipService.getName());
    }

    public void _start() {
        logger.info("SIP stand-in started; no SIP container is available");
    }

    public void _stop() {
        logger.info("SIP stand-in stopped");
    }

    public void _destroy() {
    }
}

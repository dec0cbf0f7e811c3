// Stand-in for the SIP session normally loaded from <home>/lib/sip (not available): a plain HTTP
// session.
package org.mobicents.servlet.sip.fensalor.session;

import com.fensalor.web.container.WebContainer;
import com.fensalor.web.session.SessionImpl;

public class SipSession extends SessionImpl {
    public SipSession(WebContainer container, String id) {
        super(container, id);
    }
}

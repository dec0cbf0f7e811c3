// Stand-in for the SIP web container normally loaded from <home>/lib/sip (not available): a SIP
// module is served as a plain web module.
package org.mobicents.servlet.sip.fensalor;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;

public class SipWebContainer extends WebContainer {
    public SipWebContainer(VirtualHost vhost, String contextRoot, WebModule webapp) {
        super(vhost, contextRoot, webapp);
    }
}

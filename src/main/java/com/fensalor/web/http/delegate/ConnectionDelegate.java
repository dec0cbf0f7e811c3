/*
 * Runs as a service that loads a DelegateProvider by class name when it starts, then passes each
 * request's before, process and after steps to that provider. isActive decides for each call
 * whether delegation applies, combining the enable flag with a HitRate built from hitRate at
 * start. When notModify is set, an accepted request gets status 304 instead of the provider's own
 * processing. The instance is registered under OBJECT_NAME and getInstance looks it up through
 * Config.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.web.http.HttpProtocol;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ConnectionDelegate extends Service
        implements ConnectionDelegateMBean {

    private boolean enable = false;
    private int hitRate;
    private String providerClass;
    private boolean discovery = true;
    private boolean notModify = false;
    private boolean useGZIP = false;
    private boolean forceGZIP = false;
    private DelegateProvider delegate;
    private HitRate randomHitRate;
    private Logger logger = Logger.getLogger("ConnectionDelegate");

    public static final String SERVICE_NAME = "ConnectionDelegate";

    public static final ObjectName OBJECT_NAME =
            Service.createServiceName(SERVICE_NAME);

    public ConnectionDelegate() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static ConnectionDelegate getInstance() {
        return (ConnectionDelegate) Config.getService(OBJECT_NAME);
    }

    @Override
    protected void startService() throws Exception {
        // If the class cannot be loaded or instantiated, the error is logged and delegate stays
        // null, so process returns false and the before and after steps do nothing; the hit rate
        // is still built.
        try {
            Class clazz = Class.forName(providerClass);
            delegate = (DelegateProvider) clazz.newInstance();
            logger.debug("delegate provider initialed, used provider:"
                    + providerClass);
        } catch (Throwable e) {
            logger.error("could not initial delegate provider", e);
        }
        // hitRate is read only here, so a later setHitRate does not change isActive until the
        // service starts again.
        randomHitRate = new HitRate(hitRate);
    }

    public void beforeProcess(HttpProtocol http) {
        if (null != delegate && delegate.accept(http)) {
            delegate.beforeProcess(http);
        }
    }

    public boolean process(HttpProtocol http) {
        // The 304 branch sets only the status and never calls delegate.process; a request the
        // provider does not accept returns false.
        if (isNotModify() && delegate != null) {
            if (delegate.accept(http)) {
                send304(http);
                log.debug("use not modify");
                return true;
            } else {
                return false;
            }
        } else if (delegate != null) {
            return delegate.process(http);
        } else {
            return false;
        }
    }

    public void afterProcess(HttpProtocol http) {
        // Unlike beforeProcess, this calls the provider without checking accept.
        if (delegate != null) {
            delegate.afterProcess(http);
        }
    }

    public boolean isActive() {
        // Example: with hitRate 3, an enabled service reports active on three of every ten calls.
        return isEnable() && randomHitRate.isHit();
    }

    public int getHitRate() {
        return hitRate;
    }

    public String getProviderClass() {
        return providerClass;
    }

    public boolean isDiscovery() {
        return discovery;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isForceGZIP() {
        return forceGZIP;
    }

    public boolean isNotModify() {
        return notModify;
    }

    public boolean isUseGZIP() {
        return useGZIP;
    }

    private void send304(HttpProtocol http) {
        http.setResponseStatus(304);
    }

    public void setDiscovery(boolean discovery) {
        this.discovery = discovery;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setForceGZIP(boolean forceGZIP) {
        this.forceGZIP = forceGZIP;
    }

    public void setHitRate(int hitRate) {
        this.hitRate = hitRate;
    }

    public void setNotModify(boolean notModify) {
        this.notModify = notModify;
    }

    public void setProviderClass(String providerClass) {
        this.providerClass = providerClass;
    }

    public void setUseGZIP(boolean useGZIP) {
        this.useGZIP = useGZIP;
    }
}

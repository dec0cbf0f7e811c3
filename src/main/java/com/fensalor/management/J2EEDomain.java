package com.fensalor.management;

/**
 * The JSR-77 J2EEDomain object, j2ee:j2eeType=J2EEDomain,name=j2ee: the management domain that
 * holds the servers (JSR-88 clients read its targets from Servers).
 */
public class J2EEDomain extends J2EEManagedObject implements J2EEDomainMBean {

    public J2EEDomain() {
        // No parent, so the default name is exactly j2ee:j2eeType=J2EEDomain,name=j2ee.
        super("J2EEDomain", J2EE_DOMAIN, null);
    }

    public String[] getServers() {
        // Empty until this object is registered, because the query needs its MBean server.
        return findNames("j2eeType=J2EEServer");
    }
}

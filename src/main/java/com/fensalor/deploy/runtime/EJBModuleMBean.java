package com.fensalor.deploy.runtime;

/**
 * Management view of an EJB module.
 */
public interface EJBModuleMBean extends J2EEModuleMBean {
    String[] getEjbs();

    int getMajorVersion();

    int getMinorVersion();
}

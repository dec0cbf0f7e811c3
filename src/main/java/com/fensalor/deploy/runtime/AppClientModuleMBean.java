/*
 * Management interface for application client modules, adding nothing to J2EEModuleMBean.
 */
package com.fensalor.deploy.runtime;

public interface AppClientModuleMBean extends J2EEModuleMBean {
}

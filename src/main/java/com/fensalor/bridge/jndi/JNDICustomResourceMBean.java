/*
 * Management interface for JNDICustomResource, adding nothing to J2EEResourceMBean.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.management.J2EEResourceMBean;

public interface JNDICustomResourceMBean extends J2EEResourceMBean {

}

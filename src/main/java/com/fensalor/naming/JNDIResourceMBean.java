/*
 * Management interface for JNDIResource; it adds nothing to J2EEResourceMBean.
 */
package com.fensalor.naming;

import com.fensalor.management.J2EEResourceMBean;

public interface JNDIResourceMBean extends J2EEResourceMBean {
}

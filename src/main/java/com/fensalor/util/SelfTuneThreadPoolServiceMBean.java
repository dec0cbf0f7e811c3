/*
 * Management interface for the self-tuning pool service, adding nothing further.
 */
package com.fensalor.util;

public interface SelfTuneThreadPoolServiceMBean extends ThreadPoolServiceMBean {
}

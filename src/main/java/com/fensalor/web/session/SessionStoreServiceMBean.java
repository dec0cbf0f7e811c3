/*
 * Management view of session persistence: a rebuild operation plus the shutdown flag, size
 * threshold and schedule string that pick when rebuilds happen.
 */
package com.fensalor.web.session;

import com.fensalor.service.ServiceMBean;

/**
 * HttpSession持久化服务
 *
 */
public interface SessionStoreServiceMBean extends ServiceMBean {
	void rebuildStore();

	boolean getRebuildStoreOnShutDown();
	void setRebuildStoreOnShutDown(boolean newValue);
	int getRebuildStoreOnMaxFileSize();
	void setRebuildStoreOnMaxFileSize(int newValue);
	String getRebuildStoreOnSchedule();
	void setRebuildStoreOnSchedule(String newValue);
}

/*
 * Registers the session persistence service under one fixed JMX name and holds three independent
 * rebuild strategies: on shutdown, past a size threshold, and on a schedule. When none is
 * configured, setRebuildStoreStrategy falls back to the size threshold. More than one strategy can
 * be active at once. Each setter sends an attribute change notification carrying the old and new
 * values. Subclasses supply the named stores, and by default every manager built here is a
 * DefaultSessionManager.
 */
package com.fensalor.web.session;

import com.fensalor.service.Service;
import com.fensalor.web.container.WebContainer;

import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 用于持久化session service. 通过该service 才能使用持久化session功能
 *
 */
public abstract class SessionStoreService extends Service implements SessionStoreServiceMBean {
	public static final String SERVICE_NAME = "HttpSessionStore";
	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

	/**
	 * Default size threshold, used only when no strategy has been configured.
	 */
	public static final int MAX_FILE_SIZE_TO_REBUILD = 1024;

	protected boolean rebuildStoreOnShutDown = false;
	/**
	 * -1 means the size-threshold strategy is off; any other value turns it on.
	 */
	protected int rebuildStoreOnMaxFileSize = -1;
	/**
	 * An empty string means no schedule. It must not be null, because length() is called on it.
	 */
	protected String rebuildStoreOnSchedule = "";

	protected SessionStoreService() {
		super(SERVICE_NAME);
	}

	protected ObjectName getObjectName(MBeanServer s, ObjectName n) {
		return OBJECT_NAME;
	}

	protected void initService() throws Exception {
		// A priority set before initialisation is kept; "L" is filled in only when none was set.
		if (servicePriority == null) {
			servicePriority = "L";
		}
	}

	/**
	 * Example: with the defaults false, -1 and "", the size threshold becomes 1024 and only its
	 * debug line is logged.
	 */
	protected void setRebuildStoreStrategy() {
		if (!rebuildStoreOnShutDown &&
		    rebuildStoreOnMaxFileSize == -1 &&
		    rebuildStoreOnSchedule.length() == 0) {
			rebuildStoreOnMaxFileSize = MAX_FILE_SIZE_TO_REBUILD;
		}

		if (rebuildStoreOnShutDown) {
			log.debug("use the RebuildStoreOnShutDown strategy.");
		}
		if (rebuildStoreOnMaxFileSize != -1) {
			log.debug("use the RebuildStoreOnMaxFileSize strategy.");
		}
		if (rebuildStoreOnSchedule.length() != 0) {
			log.debug("use the RebuildStoreOnSchedule strategy.");
		}
	}

	/**
	 * @return 给定名称的 SessionStore。
	 */
	public abstract SessionStore getSessionStore(String storeName) throws IOException;

    public SessionManager getSessionManager(SessionService serivce, WebContainer container) {
        return new DefaultSessionManager(serivce, container);
    }

    /**
     * Does nothing here; subclasses override it to perform a rebuild.
     */
    public void rebuildStore(){}

	public boolean getRebuildStoreOnShutDown() {
		return rebuildStoreOnShutDown;
	}

	public void setRebuildStoreOnShutDown(boolean newValue) {
		boolean oldValue = rebuildStoreOnShutDown;
		rebuildStoreOnShutDown = newValue;
		sendAttributeChangeNotification("RebuildStoreOnShutDown",
			"java.lang.Boolean", oldValue, newValue);
	}

	public int getRebuildStoreOnMaxFileSize() {
		return rebuildStoreOnMaxFileSize;
	}

	public void setRebuildStoreOnMaxFileSize(int newValue) {
		int oldValue = rebuildStoreOnMaxFileSize;
		rebuildStoreOnMaxFileSize = newValue;
		sendAttributeChangeNotification("RebuildStoreOnMaxFileSize",
			"java.lang.Integer", oldValue, newValue);
	}

	public String getRebuildStoreOnSchedule() {
		return rebuildStoreOnSchedule;
	}

	public void setRebuildStoreOnSchedule(String newValue) {
		String oldValue = rebuildStoreOnSchedule;
		rebuildStoreOnSchedule = newValue;
		sendAttributeChangeNotification("RebuildStoreOnSchedule",
			"java.lang.String", oldValue, newValue);
	}

	public boolean isMaxFileSizeStrategy() {
		return rebuildStoreOnMaxFileSize != -1;
	}

	public boolean isShutDownStrategy() {
		return rebuildStoreOnShutDown;
	}
	
	public boolean isScheduleStrategy() {
		return rebuildStoreOnSchedule.length() != 0;
	}
}

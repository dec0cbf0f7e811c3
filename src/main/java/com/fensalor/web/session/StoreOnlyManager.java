/*
 * Session manager that keeps no sessions in memory. Every lookup loads the bytes from a
 * SessionStore and rebuilds a session, and every update writes the exported state back. start
 * resolves the store by name and starts a timer that regularly removes expired entries. stop halts
 * that timer and releases the store.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.sip.SipResourceLoader;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于持久session管理器
 *
 */
public class StoreOnlyManager extends ManagerBase {
	/**
	 * Set by start and cleared by stop, so any method that reads or writes sessions must run
	 * between those two calls.
	 */
	protected SessionStore sessionStore;
	protected String storeName;

	private Timer houseKeeper;

	/**
	 * Milliseconds the last housekeeping pass took, written by the timer thread.
	 */
	private long lastExternalInvalidatingTime;
	/**
	 * Volatile so the timer thread sees stop and leaves a running pass at its next id.
	 */
	private volatile boolean started = false;

	public StoreOnlyManager(SessionService service,
		WebContainer container) {
		super(service, container);
	}

	/**
	 * Returns null when a SIP session cannot be created; the error is only logged.
	 */
	protected SessionImpl getNewSession(WebContainer container, String id) {
		if (container.getWebModule().isSip()) {
			try {
				return SipResourceLoader.loadSipSession(container, id);
			} catch (Exception e) {
				log.error("error create SipSession", e);
				return null;
			}
		} else {
			return new SessionImpl(container, id);
		}
	}

	@Override
	public void add(Session session) {
		// Only counts the session; its state reaches the store through updateSessionState.
		container.getStats().addSessionCount();
	}

	@Override
	public boolean isClustered() {
		return false;
	}

	@Override
	public void releaseSession(String id) {
		// The removal is async, and a failure is logged rather than rethrown.
		try {
			sessionStore.removeSessionDataAsync(id);
		} catch (IOException ioe) {
			log.error("Remove session data error " + ioe.getMessage());
			if (DEBUG) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public void releaseSession(Session session) {
		releaseSession(session.getId());
	}

	@Override
	public void releaseSession(Session session, boolean removedInMem) {
		releaseSession(session.getId());
	}

	private int getInvalidateCheckInterval() {
		return service.getSessionInvalidateCheckInterval();
	}

	@Override
	public void start() throws Exception {
		VirtualHost vhost = container.getVirtualHost();
		// For example, server name "host", port 8080 and manager name "app" give "host_8080_app".
		storeName = vhost.getServerName() + "_" + vhost.getServerPort() + "_" + name;
		sessionStore = service.getStore(storeName);
		if (sessionStore == null) {
			throw new RuntimeException("Cannot get session store " + storeName);
		}
		houseKeeper = new Timer("HouseKeeper-" + name);
		// Seconds to milliseconds, and the first run waits one full period. An interval of zero or
		// less makes scheduleAtFixedRate throw IllegalArgumentException.
		int period = getInvalidateCheckInterval() * 1000;
		houseKeeper.scheduleAtFixedRate(new HouseKeeperTask(), period, period);
		super.start();
		// A housekeeping pass that starts before this line breaks out at its first id.
		started = true;
	}

	private boolean isPersisteSession() {
		return service.getPersisteSession();
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		// Stored sessions are kept when persistence is on or the destroy-on-stop flag is off.
		if (!isPersisteSession() && service.getDestorySessionOnApplicationStop()) {
			releaseAllSession();
		}
		started = false;
		houseKeeper.cancel();
		SessionService.getInstance().stopSessionStore(
			storeName, Config.getJ2EEServer().getState() == 3);
		sessionStore = null;
	}

	@Override
	public void releaseAllSession() {
		try {
			// Missing data removes the entry, a failed import skips it, valid sessions are
			// invalidated and invalid ones have their data removed. A SIP creation error ends the
			// whole loop with one log line.
			for (String id : sessionStore.findAllSessions()) {
				byte[] data = sessionStore.loadSessionData(id);
				if (data == null) {
					log.error("Session cannot be load when release: " + id);
					releaseSession(id);
					continue;
				}
				Session session = null;
				if (container.getWebModule().isSip()) {
					try {
						session = SipResourceLoader.loadSipSession(container, id);
					} catch (Exception e) {
						log.error("error create SipSession", e);
						throw new IOException(e);
					}
				} else {
					session = new SessionImpl(container, id);
				}
				boolean isSuccess = session.importStateWithAppVersion(data,
						container.getWebModule().getApplication().getObjectVersion());
				if (!isSuccess) {
					continue;
				}
				if (session.isValid()) {
					session.invalidate();
				} else {
					releaseSession(id);
				}
			}
		} catch (IOException ioe) {
			log.error("Release all session data error " + ioe.getMessage());
			if (DEBUG) {
				ioe.printStackTrace();
			}
		}
	}

	public boolean changeSessionId(Session session) {
		if (!session.isValid()) {
			throw new IllegalStateException("Session invalid!");
		}
		String oldId = session.getId();
        Session sess = findSession(oldId);
        if (null == sess){
            log.error("Cannot find session " + oldId + " in store");
			return false;
        }
		// State is stored under the new id before the old one is removed, so a failed store puts
		// the old id back and leaves its data untouched.
		String newId = idGenerator.generate();
		session.setId(newId);
		try {
			sessionStore.storeSessionData(
					newId, session.getExpireTime(), session.exportState());
		} catch (IOException ioe) {
			log.error("Change session id state saving error " + ioe.getMessage());
			session.setId(oldId);
			return false;
		}
		try {
			sessionStore.removeSessionData(oldId);
		} catch (IOException e) {
            // A failure to remove the old entry is logged only when debug is on, and the change
            // still counts as done.
            if (log.isDebugable()) {
                log.error("Cannot remove Old Session. ", e);
            }
		}
        return true;
	}

	@Override
	public Collection<Session> getActiveSessions() {
		// No sessions live in memory, so this and the counters below are constant.
		return Collections.EMPTY_SET;
	}

	@Override
	public void updateSessionState(Session session) {
		try {
			sessionStore.storeSessionData(
					session.getId(), session.getExpireTime(), session.exportState());
		} catch (IOException ioe) {
			log.error("Save session data error " + ioe.getMessage());
			if (DEBUG) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public int getActiveSessionsNumberInMemory() {
		return 0;
	}

	@Override
	public long getLastExternalInvalidatingTime() {
		return lastExternalInvalidatingTime;
	}

	@Override
	public long getLastSwapOrExpiringTime() {
		return 0;
	}

	@Override
	public Session findSession(String id) {
		Session session = null;
		try {
			byte[] data = sessionStore.loadSessionData(id);
			if (data != null) {
				if (container.getWebModule().isSip()) {
					try {
						session = SipResourceLoader.loadSipSession(container, id);
					} catch (Exception e) {
						log.error("error create SipSession", e);
						throw new IOException(e);
					}
				} else {
					session = new SessionImpl(container, id);
				}
				boolean isSuccess = session.importStateWithAppVersion(data, 
						container.getWebModule().getApplication().getObjectVersion());
				if (isSuccess) {
					return session;
				}
			}
		} catch (IOException ioe) {
			log.error("Load session data error " + ioe.getMessage());
			if (DEBUG) {
				ioe.printStackTrace();
			}
            throw new RuntimeException(ioe);
		}
		return null;
	}

	private class HouseKeeperTask extends TimerTask {
		public void run() {
			try {
				long invalidateTime = System.currentTimeMillis();
				List<String> ids = sessionStore.computeExpiredSessions();
				log.debug(name + " Has " + ids.size() + " to be Expired!");
				for (String id : ids) {
					if (started) {
						Session s;
						try {
							s = findSession(id);
						} catch (RuntimeException e) {
							log.error("Cannot load expired session " + id, e);
							continue;
						}
						if (s != null) {
							// Sessions that fail any of these checks are left for a later pass.
							if (s.isValid() && s.expire() && !s.hasUnfinishedRequests()) {
								s.invalidate(); 
							}
						} else {
							// The data is removed when its session cannot be rebuilt.
							sessionStore.removeSessionDataAsync(id);
						}
					} else {
						break;
					}
				}
				long externalPurgeTime = System.currentTimeMillis();
				lastExternalInvalidatingTime = externalPurgeTime - invalidateTime;
			} catch (Throwable t) {
				log.error("Session house keeping task error: " + t.getMessage());
				if (DEBUG) {
					t.printStackTrace();
				}
			}
		}
	}
}

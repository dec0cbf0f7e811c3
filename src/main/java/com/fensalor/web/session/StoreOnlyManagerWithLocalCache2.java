/*
 * Keeps web sessions in an external session store, with a bounded in-memory cache of recently used
 * sessions in front of it. findSession serves cached sessions directly and otherwise rebuilds a
 * session from stored bytes and caches it, while updateSessionState marks a session as changed. A
 * background sync thread periodically writes changed sessions back to the store, and the
 * access-ordered LRU writes back and drops the least recently used entry when the cache grows past
 * its size. A timer task asks the store for expired ids and invalidates those sessions. start must
 * run before any lookup, because it creates the LRU, the store handle and both background workers.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.sip.SipResourceLoader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreOnlyManagerWithLocalCache2 extends ManagerBase {
    /**
     * Maps a session id to the cached session and its update and sync times; a session found here
     * is returned without touching the store.
     */
    private ConcurrentMap<String, LastUpdate> sessionLastUpdates;
    protected SessionStore sessionStore;
    protected String storeName;
    private Timer houseKeeper;
    /**
     * Duration in milliseconds of the last housekeeping pass, not a timestamp.
     */
    private long lastExternalInvalidatingTime;
    /**
     * Volatile because the housekeeping timer thread reads it to stop a pass early.
     */
    private volatile boolean started = false;
    private Thread syncSessionThread;
    private static AtomicInteger sequence = new AtomicInteger();
	private SyncSessionTask syncSessionTask;
	/**
	 * Null until start; access-ordered map whose values repeat its keys, used only to track
	 * recency and trigger eviction.
	 */
	private Map<String, String> lru = null;
	/**
	 * Overwritten in the constructor by the service's cache size.
	 */
	private int localCacheSize = 20480;
    private int syncInterval = 2;
    private String checkNetIP = null;

    public StoreOnlyManagerWithLocalCache2(SessionService service, WebContainer container){
        super(service, container);
        sessionLastUpdates = new ConcurrentHashMap<String, LastUpdate>();
        localCacheSize = service.getMaxSessionsInCache();
	}

    /**
     * Only raises the size: with 20480 set, a call with 10000 leaves 20480. The LRU reads the size
     * once in start, so later calls do not resize it.
     */
    public void setLocalCacheSize(int size) {
        if (size > this.localCacheSize)
            this.localCacheSize = size;
    }

    public int getLocalCacheSize() {
        return this.localCacheSize;
    }
    
    /**
     * Seconds the sync thread sleeps between passes; it is re-read on every pass.
     */
    public void setSyncInterval(int size) {
        this.syncInterval = size;
    }

    public int getSyncInterval() {
        return this.syncInterval;
    }

    public String getCheckNetIP()
    {
        return this.checkNetIP;
    }

    /**
     * Host probed before each sync pass; null or empty disables the probe.
     */
    public void setCheckNetIP(String _value)
    {
        this.checkNetIP = _value;
    }

    /**
     * The session is cached only if valid, but the session count is incremented either way.
     */
    public void add(Session session) {
        addLastUpdate(session);
        container.getStats().addSessionCount();
    }

    /**
     * On a SIP load failure the error is logged and null is returned.
     */
    protected SessionImpl getNewSession(WebContainer container, String id) {
        if(container.getWebModule().isSip()) {
           try {
                return SipResourceLoader.loadSipSession(container, id);
           }catch(Exception e) {
               log.error("error create SipSession",e);
               return null;
           }

        }else{
            return new SessionImpl(container, id);
        }
    }

    public boolean isClustered() {
        return false;
    }

    /**
     * Both in-memory maps are cleared before the store call, so an IOException from the store
     * still leaves the session out of the cache.
     */
    public void releaseSession(String id) {
        try {
            lru.remove(id);
            sessionLastUpdates.remove(id);
            sessionStore.removeSessionData(id);
        } catch (IOException ioe) {
            log.error("Remove session data error " + ioe.getMessage());
            if (DEBUG) {
                ioe.printStackTrace();
            }
        }
    }

    public void releaseSession(Session session) {
        releaseSession(session.getId());
    }

    /**
     * The removeInMem flag is ignored; memory and store are always cleared.
     */
    public void releaseSession(Session session, boolean removeInMem) {
        releaseSession(session.getId());
    }

    private int getInvalidateCheckInterval() {
        return service.getSessionInvalidateCheckInterval();
    }

    public void start() throws Exception {
		// Initial capacity 64, load factor 0.75, access order true, so each get moves the entry to
		// the most recently used end.
		lru = Collections.synchronizedMap(new LRU(64, 0.75f, true, getLocalCacheSize()));
        VirtualHost vhost = container.getVirtualHost();
        // For example server "host", port 8080 and name "app" give "host_8080_app".
        storeName = vhost.getServerName() + "_" + vhost.getServerPort() + "_" + name;
        sessionStore = service.getStore(storeName);
        if (sessionStore == null) {
            throw new RuntimeException("Cannot get session store " + storeName);
        }
        houseKeeper = new Timer("HouseKeeper-" + name);
        // Seconds converted to milliseconds; the first run comes after one full period.
        int period = getInvalidateCheckInterval() * 1000;
        houseKeeper.scheduleAtFixedRate(new HouseKeeperTask(), period, period);
        syncSessionTask = new SyncSessionTask();
        // The counter is static, so thread names differ across manager instances.
        syncSessionThread = new Thread(syncSessionTask, "sync_sessoin_thread" + sequence.incrementAndGet());
        syncSessionThread.start();
        super.start();
        started = true;
    }
    
    private boolean isPersisteSession() {
    	return service.getPersisteSession();
    }

    public void stop() throws Exception {
        super.stop();
        // Stored sessions are released only when sessions are not persisted and the service asks
        // for destruction on application stop.
        if(!isPersisteSession() && service.getDestorySessionOnApplicationStop()){
        	releaseAllSession();
        }
        // Cleared first so a running housekeeping pass stops at its next id.
        started = false;
        houseKeeper.cancel();
        // Only clears the loop flag; the thread exits after its current sleep and pass.
        syncSessionTask.cancel();
        SessionService.getInstance().stopSessionStore(storeName, Config.getJ2EEServer().getState() == 3);
        sessionStore = null;
    }

    public void releaseAllSession() {
        try {
            // Ids with no stored data are released; others are rebuilt and imported with the
            // application's object version.
            for (String id : sessionStore.findAllSessions()) {
                byte[] data = sessionStore.loadSessionData(id);
                if (data == null) {
                    releaseSession(id);
                }else{
                	 Session session = null;
                	if(container.getWebModule().isSip()) {
                		 try {
                             session = SipResourceLoader.loadSipSession(
                                     container, id);
                         } catch (Exception e) {
                             log.error("error create SipSession", e);
                             throw new IOException(e);
                         }                         
                	 }else{
                		 session = new SessionImpl(container, id);
                     }
                	// If the import fails, the stored data is left as it is; valid sessions are
                	// invalidated, invalid ones released directly.
                	boolean isSuccess = session.importStateWithAppVersion(data,
                			container.getWebModule().getApplication().getObjectVersion());
                	if(isSuccess) {
                		if(session.isValid()) {
                			session.invalidate();
                		}else{
                			releaseSession(id);
                		}
                		
                	}
                }
            }
        } catch (IOException ioe) {
            log.error("Release all session data error " + ioe.getMessage());
            if (DEBUG) {
                ioe.printStackTrace();
            }
        }
    }    
    /**
     * Requires a valid session that findSession can locate in the cache or store. The session is
     * re-registered under a fresh id, then the old cache entry and stored data are dropped.
     */
    public boolean changeSessionId(Session session) {
    	if (!session.isValid()) {
    		throw new IllegalStateException("Session invalid!");
    	}
		String oldId = session.getId();
    	Session sess = findSession(oldId);
    	if (sess == null){
    		log.error("Cannot find session " + oldId + " in store");
    		return false;
    	}
    	String newId = idGenerator.generate();
    	session.setId(newId);
    	// Nothing is written under the new id here; its entry starts with lastSync 0, so the next
    	// sync pass stores it.
    	addLastUpdate(session);
    	try {
    		sessionLastUpdates.remove(oldId);
			sessionStore.removeSessionData(oldId);
		} catch (IOException e) {
			if (log.isDebugable()) {
	    		log.error("Cannot remove Old Session. ", e);
	    	}
		}
        return true;
	}
    
    /**
     * Sessions are not enumerated; this and the in-memory count report none.
     */
    public Collection<Session> getActiveSessions() {
        return Collections.emptySet();
    }

    /**
     * An unknown id gets a new entry; a known one gets its timestamp refreshed, so lastUpdate
     * passes lastSync and the next sync pass writes it.
     */
    public void updateSessionState(Session session) {
        LastUpdate lastUpdate = sessionLastUpdates.get(session.getId());
        if (lastUpdate == null) {
            addLastUpdate(session);
        } else {
        	lastUpdate.access();
        }
        // touch the entry so the access-ordered cache treats it as recently used
        lru.get(session.getId());
    }

    public int getActiveSessionsNumberInMemory() {
        return 0;
    }

    public long getLastExternalInvalidatingTime() {
        return lastExternalInvalidatingTime;
    }

    public long getLastSwapOrExpiringTime() {
        return 0;
    }

    /**
     * A cache hit returns the cached instance without a validity check. On a miss, absent data or
     * a failed import gives null, and an IOException is rethrown unchecked. A loaded session is
     * cached only if valid.
     */
    public Session findSession(String id) {
    	LastUpdate lastUpdate = sessionLastUpdates.get(id);
    	if(lastUpdate != null){
    		return lastUpdate.session;
    	}
    	Session session = null;
        try {
            byte[] data = sessionStore.loadSessionData(id);
            if (data != null) {
            	if (container.getWebModule().isSip()) {
            		 try {
                         session = SipResourceLoader.loadSipSession(
                                 container, id);
                     } catch (Exception e) {
                         log.error("error create SipSession", e);
                         throw new IOException(e);
                     }
                     
            	} else {
                     session = new SessionImpl(container, id);
                }
            	boolean isSuccess = session.importStateWithAppVersion(data,
            			container.getWebModule().getApplication().getObjectVersion());
            	if(!isSuccess) {
            		return null;
            	}
                	
            }
        } catch (IOException ioe) {
            log.error("Load session data error " + ioe.getMessage());
            if (DEBUG) {
                ioe.printStackTrace();
            }
            throw new RuntimeException(ioe);
        }
        if(session != null){
			addLastUpdate(session);
		}
        return session;
    }
    
	/**
	 * putIfAbsent keeps an entry another thread registered first and then skips the LRU put; a new
	 * entry's lru.put may evict the least recently used one.
	 */
	private void addLastUpdate(Session session){
		if (session.isValid()) {
			LastUpdate lastUpdate = new LastUpdate(session, System.currentTimeMillis());
			if(sessionLastUpdates.putIfAbsent(session.getId(), lastUpdate) == null)
				lru.put(session.getId(), session.getId());
		}
		
	}

    /**
     * lastUpdate is volatile because request threads write it through access while the sync thread
     * reads it; lastSync stays 0 until the first write to the store.
     */
    private static class LastUpdate {
    	Session session;
    	volatile long lastUpdate;
    	long lastSync;
    	public LastUpdate(Session session, long lastUpdate) {
    		this.session = session;
    		this.lastUpdate = lastUpdate;
    	}
    	
    	public void access() {
    		lastUpdate = System.currentTimeMillis();
    	}
    }
    
    private class SyncSessionTask implements Runnable {
    	
    	private volatile boolean run = true;
    	
		@Override
		public void run() {
			// Each pass probes the network and, if unreachable, drops every cached session without
			// writing it back, then sleeps and writes every valid session changed since its last
			// sync.
			while(run) {
				try {
					boolean status = checkNetwork(); 
					if(!status) {
						Collection<LastUpdate> values = sessionLastUpdates.values();
						int removeSessions = 0;
						for (LastUpdate lastUpdate : values) {
							sessionLastUpdates.remove(lastUpdate.session.getId());
							lru.remove(lastUpdate.session.getId());
							removeSessions++;
						}
						log.warning(getCheckNetIP()+" is not reachable! and remove sessions in cache " +removeSessions);						
					}
					// Taken before the sleep, so sessions written after this moment, for example
					// by eviction during the sleep, are skipped.
					long time = System.currentTimeMillis();
					Thread.sleep(getSyncInterval()*1000);
					Collection<LastUpdate> values = sessionLastUpdates.values();
					for (LastUpdate lastUpdate : values) {
						if(!lastUpdate.session.isValid()){
    						sessionLastUpdates.remove(lastUpdate.session.getId());
    						lru.remove(lastUpdate.session.getId());
    						continue;
    					}
						// With lastUpdate 1000 and lastSync 900 the session is written; with
						// lastSync 1000 or later it is skipped.
						if(lastUpdate.lastSync >= time || lastUpdate.lastSync >= lastUpdate.lastUpdate){
							continue;
						}
						Session session = lastUpdate.session;
						// Set before exporting, so an update made during the write leaves
						// lastUpdate later and is written on the next pass.
						lastUpdate.lastSync = System.currentTimeMillis();
						sessionStore.storeSessionData(session.getId(), session.getExpireTime(), session.exportState());
					}
				}catch(InterruptedException _e){
					return;
				}catch (Throwable e) {
					log.warning("sync session failed", e);
				}
			}
		}
    	
		/**
		 * Up to three attempts with a 5-second timeout each, so about 15 seconds at worst; an
		 * exception counts as unreachable and the first success returns true.
		 */
		private boolean checkNetwork(){
			boolean status = false;
			if(getCheckNetIP() == null || getCheckNetIP().equals("")){
				return true;
			}
			int i = 0;
			
			while(!status && i<3) {
			    try {
                    status = InetAddress.getByName(getCheckNetIP()).isReachable(5*1000);
                } catch (Exception e) {
                }
			    i++;
			}
			return status;
		}
    	
    	public void cancel() {
    		run = false;
    		
    	}
    }

    private class HouseKeeperTask extends TimerTask {

        /**
         * Each expired id is loaded through findSession, which also caches it. A session is
         * invalidated only if it is valid, reports expiry and has no unfinished requests; a null
         * result removes the stored data.
         */
        public void run() {
            try {
                long invalidateTime = System.currentTimeMillis();
                List<String> ids = sessionStore.computeExpiredSessions();
                log.debug(name + " Has " + ids.size() + " to be Expired!");
                for (String id : ids) {
                    if (!started) {
                        break;
                    }
                    Session s;
                    try {
                        // A load failure skips only this id.
                        s = findSession(id);
                    } catch (RuntimeException e) {
                        log.error("Cannot load expired session " + id, e);
                        continue;
                    }
                    if (s != null) {
                    	if (s.isValid() && s.expire() && !s.hasUnfinishedRequests()) {
                            s.invalidate();
                            
                        }
                    }else
                    	sessionStore.removeSessionData(id);
                }
                // Elapsed milliseconds of this pass.
                long externalPurgeTime = System.currentTimeMillis();
                lastExternalInvalidatingTime = (externalPurgeTime - invalidateTime);
            } catch (Throwable t) {
                log.error("Session house keeping task error: " + t.getMessage());
                if (DEBUG) {
                    t.printStackTrace();
                }
            }
        }
    };

    class LRU extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
		int maxSize = 10000;
		
		public LRU(int initialCapacity, float loadFactor, boolean accessOrder, int maxSzie) {
			super(initialCapacity, loadFactor, accessOrder);
			maxSize = maxSzie;
		}
        /**
         * LinkedHashMap calls this after each put; with access order the eldest is the least
         * recently used. Past maxSize the session's cache entry is dropped and, if valid and
         * changed since its last sync, written to the store on the calling thread. With maxSize 2,
         * a third put evicts one entry.
         */
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { 
            if (size() > maxSize) 
            { 
            	LastUpdate removed = sessionLastUpdates.remove(eldest.getKey());
            	if (removed != null && removed.session.isValid() && removed.lastSync < removed.lastUpdate) {
            		try {
            			Session session = removed.session;
            			sessionStore.storeSessionData(session.getId(), session.getExpireTime(), session.exportState());
            		} catch (Exception e) {
            			log.warning("sync session failed", e);
            		}
            	}
                // Returning true makes LinkedHashMap remove the eldest entry.
                return true; 
            } 
            return false; 
            
        }

    }	
}

/*
 * Keeps each session's serialized state in a remote CacheSessionStore and keeps recently used
 * sessions in a local map, so that reads can skip the network. Every write to the store pairs the
 * data with a fresh update id. findSession compares the store's id with the cached one and reloads
 * only when they differ or nothing is cached. An access-ordered LRU map mirrors the cached ids and
 * evicts from localCache once it passes its size limit. start must run before any lookup: it
 * builds the LRU, binds the store, and starts a timer that expires stored sessions plus a thread
 * that probes the network, refreshes access times and logs counters.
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
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * session store 在远程持久化session对象,在本地缓存最近使用session对象进行网络传输优化
 * 
 */
public class StoreOnlyManagerWithLocalCache extends ManagerBase {
	/**
	 * Read once from a system property when the class loads; when true, the check thread
	 * periodically writes access times of idle cached sessions back to the store.
	 */
	private static boolean updateAccess = Boolean.getBoolean("com.fensalor.session.StoreOnlyManagerWithLocalCache.updateAccess");
	private ConcurrentMap<String,CacheItem> localCache = new ConcurrentHashMap<String,CacheItem>();
	/**
	 * Null until start builds it; its keys mirror localCache keys, and its eviction also removes
	 * the matching localCache entry.
	 */
	private Map<String,String> lru = null;
	/**
	 * Starts from the service's limit and is read only when start builds the LRU, so changing it
	 * after start has no effect on eviction.
	 */
	private int localCacheSize = 20480;
	/**
	 * Seconds the check thread sleeps between rounds.
	 */
	private int syncInterval = 2;
	private LocalCacheCheckTask cacheCheckTask;
	private Thread cacheCheckThread;
	private static AtomicInteger sequence = new AtomicInteger();
	/**
	 * Null or empty turns the reachability probe off, so the cache is never flushed for network
	 * loss.
	 */
	private String checkNetIP = null;
	/**
	 * These counters are written by lookups and stores, and the check thread logs them about every
	 * 10 seconds.
	 */
	private AtomicLong hitInCache = new AtomicLong();
	private AtomicLong missInCache = new AtomicLong();
	private AtomicLong updateCache = new AtomicLong();
	private AtomicLong ignoreUpdateCache = new AtomicLong();
	private AtomicLong readBytes = new AtomicLong();
	private AtomicLong writeBytes = new AtomicLong();

	public StoreOnlyManagerWithLocalCache(SessionService service, WebContainer container) {
		super(service, container);
		this.localCacheSize = service.getMaxSessionsInCache();
	}

	/**
	 * Only raises the limit; for example, with a current value of 20480, a call with 10000 leaves
	 * it at 20480.
	 */
	public void setLocalCacheSize(int size) {
		if (size > this.localCacheSize) {
			this.localCacheSize = size;
		}
	}

	public int getLocalCacheSize() {
		return this.localCacheSize;
	}

	public void setSyncInterval(int size) {
		this.syncInterval = size;
	}

	public int getSyncInterval() {
		return syncInterval;
	}

	public String getCheckNetIP() {
		return checkNetIP;
	}

	public void setCheckNetIP(String _value) {
		this.checkNetIP = _value;
	}

	/**
	 * One cached session, together with the update id it was cached under and a per-attribute
	 * hashCode snapshot that updateSessionState compares to detect changes.
	 */
	private static class CacheItem {
		public CacheItem(Session session,String updateId) {
			this.session = session;
			this.lastAccess = session.getLastAccessedTime();
			this.updateID = updateId;
		}

		public void makeAttributeSnapShot() {
			makeAttributeSnapShot(this.session, attributeHashCodeSnapShot);
		}

		/**
		 * Records each attribute value's hashCode by name, so a change that leaves an attribute's
		 * hashCode the same is seen as no change.
		 */
		public static void makeAttributeSnapShot(Session session, ConcurrentHashMap<String, Integer> attributeHashCodeSnapShot) {
			Enumeration<String> names = session.getAttributeNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				Object value = session.getAttribute(name);
				int hashCode = value.hashCode();
				attributeHashCodeSnapShot.put(name, hashCode);
			}
		}
		public void access() {
			this.lastAccess = System.currentTimeMillis();
		}

		/**
		 * Set by add so that the next updateSessionState writes to the store even when the
		 * attributes look unchanged.
		 */
		boolean needStore;
		ConcurrentHashMap<String, Integer> attributeHashCodeSnapShot = new ConcurrentHashMap<String, Integer>();

		final String updateID;// The last update id;
		final Session session;
		/**
		 * Begins as the session's own last-accessed time and moves forward on each cache hit; the
		 * check thread compares it against the session's times.
		 */
		long lastAccess;
	}
	@Override
	public void add(final Session session) {
		CacheItem lastUpdate = addToLocalCache(session,getNewUpdateId());
		if(lastUpdate!= null){
			lastUpdate.needStore=true;
		}
		container.getStats().addSessionCount();
	}
	
	@Override
	protected SessionImpl getNewSession(WebContainer container, String id){
		if (container.getWebModule().isSip()){
			try {
				return SipResourceLoader.loadSipSession(container, id);
			} catch (Exception e) {
				log.error("error create SipSession", e);
				return null;
			}
		}
		return new SessionImpl(container, id);
	}

	@Override
	public boolean isClustered() {
		return false;
	}

	@Override
	public void releaseSession(final String id) {
		try {
			removeInLocalCache(id);
			removeInStore(id);
		} catch (IOException ioe) {
			log.error("Remove session data error " + ioe.getMessage());
			if (DEBUG)
				ioe.printStackTrace();
		}
	}
	private void removeInStore(final String id) throws IOException {
		this.sessionStore.removeSessionData(id);
		this.sessionStore.removeSessionUpdateId(id);
	}

	private void removeInLocalCache(String id) {
		lru.remove(id);
		localCache.remove(id);
	}

	@Override
	public void releaseSession(final Session session) {
		releaseSession(session.getId());
	}

	@Override
	public void releaseSession(Session session, boolean removeInMem) {
		releaseSession(session.getId());
	}

	private int getInvalidateCheckInterval() {
		return service.getSessionInvalidateCheckInterval();
	}

	protected CacheSessionStore sessionStore;

	protected String storeName;

	private Timer houseKeeper;

	@Override
	public void start() throws Exception {
		// Access-ordered LinkedHashMap, wrapped for synchronized access, whose size limit is fixed
		// to localCacheSize at this moment.
		lru = Collections.synchronizedMap(new LRU(64, 0.75f, true,getLocalCacheSize()));
		VirtualHost vhost = container.getVirtualHost();
		// The store is looked up by server name, port and manager name joined with underscores,
		// for example "host_8080_app".
		storeName = vhost.getServerName() + "_" + vhost.getServerPort() + "_" + name;
		sessionStore = (CacheSessionStore) service.getStore(storeName);
		if (sessionStore == null) {
			throw new RuntimeException("Cannot get session store " + storeName);
		}
		houseKeeper = new Timer("HouseKeeper-" + name);
		// The invalidate-check interval is in seconds; the first run comes one full period after
		// start.
		int period = getInvalidateCheckInterval() * 1000;
		houseKeeper.scheduleAtFixedRate(new HouseKeeperTask(), period, period);
		this.cacheCheckTask = new LocalCacheCheckTask();
		this.cacheCheckThread = new Thread(cacheCheckTask,"cache_check_thread_" + container.getContextPath()+"_"+sequence.incrementAndGet());
		this.cacheCheckThread.start();
		super.start();
		// started is set last, so the housekeeping task skips every id until start has completed.
		started = true;
	}
	
	private boolean isPersisteSession(){
		return service.getPersisteSession();
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		if (!isPersisteSession() && service.getDestorySessionOnApplicationStop()) {
			releaseAllSession();
		}
		started = false;
		houseKeeper.cancel();
		this.cacheCheckTask.cancel();
		SessionService.getInstance().stopSessionStore(storeName, Config.getJ2EEServer().getState() == 3);
		sessionStore = null;
	}
	
	@Override
	public void releaseAllSession() {
		try {
			for (String id : sessionStore.findAllSessions()) {
				byte[] data = sessionStore.loadSessionData(id);
				if (data == null) {
					releaseSession(id);
				} else {
					Session session = null;
					if (container.getWebModule().isSip()){
						try {
							session = SipResourceLoader.loadSipSession(container, id);
						} catch (Exception e) {
							log.error("error create SipSession", e);
							throw new IOException(e);
						}
					} else {
						session = new SessionImpl(container, id);
					}
					boolean isSuccess = session.importStateWithAppVersion(data, container.getWebModule().getApplication().getObjectVersion());
					if(isSuccess){
						if (session.isValid()) {
							session.invalidate();
						} else {
							releaseSession(id);
						}
					}
				}
			}
		} catch (IOException ioe) {
			log.error("Release all session data error " + ioe.getMessage());
			if (DEBUG)
				ioe.printStackTrace();
		}
	}

	@Override
	public boolean changeSessionId(final Session session) {
		if (!session.isValid()) {
			throw new IllegalStateException("Session invalid!");
		}
		String oldId = session.getId();
		Session sess = findSession(oldId);
		if (sess == null) {
			log.error("Cannot find session " + oldId + " in store");
			return false;
		}
		String newId = idGenerator.generate();
		session.setId(newId);
		addToLocalCache(session,getNewUpdateId());
		try{
			removeInLocalCache(oldId);
			removeInStore(oldId);
		}catch(IOException e){
			if(log.isDebugable()){
				log.error("Cannot remove Old Session. ", e);
			}
		}
		return true;
	}
	private String getNewUpdateId(){
		// The JVM's nanoTime as text; update ids are only ever compared for equality with the one
		// held in the store.
		return System.nanoTime()+"";
	}
	
	@Override
	public Collection<Session> getActiveSessions() {
		// The cache is not exposed, so no sessions are listed as active.
		return Collections.EMPTY_SET;
	}

	@Override
	public void updateSessionState(final Session session) {
		if (!session.isValid()) {
			return;
		}
		boolean needStore = true;
		CacheItem cacheItem = this.localCache.get(session.getId());
		String updateId = getNewUpdateId();

		ConcurrentHashMap<String, Integer> currentSign = new ConcurrentHashMap<String, Integer>();
		CacheItem.makeAttributeSnapShot(session, currentSign);
		if (cacheItem != null && ! cacheItem.needStore ) {// cache session的状态未改变,就不updateToStore到远程持久化.
			needStore =! currentSign.equals(cacheItem.attributeHashCodeSnapShot);
		}
		if(needStore){
			cacheItem = new CacheItem(session,updateId);
			cacheItem.attributeHashCodeSnapShot = currentSign;
			// The new item has a different update id, so it replaces the cached one, and this also
			// clears any needStore flag because new items start false.
			addToLocalCache(session,updateId,cacheItem);
			this.updateToStore(session,updateId);
			// Touches the entry so that the access-ordered LRU treats it as most recently used.
			lru.get(cacheItem.session.getId());
		}else{
			this.ignoreUpdateCache.incrementAndGet();
		}
	}
	
	/**
	 * Counts the write and its byte size, then stores the data before the update id; an
	 * IOException is logged and not rethrown.
	 */
	private void updateToStore(final Session session,String updateId){
			try {
				this.updateCache.incrementAndGet();
				byte[] exportState = session.exportState();
				this.writeBytes.addAndGet(exportState.length);
				sessionStore.storeSessionData(session.getId(),session.getExpireTime(), exportState);
				sessionStore.storeSessionUpdateId(session.getId(),session.getExpireTime(), updateId);
			} catch (IOException ioe) {
				log.error("Save session data error " + ioe.getMessage());
				if (DEBUG)
					ioe.printStackTrace();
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
		String updateId = null;
		Session session = null;
		try {
			updateId = this.sessionStore.loadSessionUpdateId(id);
			CacheItem lastUpdate = this.localCache.get(id);
			boolean hit = (lastUpdate != null && updateId == null) 
				|| ( lastUpdate != null && updateId != null && updateId.equals(lastUpdate.updateID) );// lastUpdate isn't expired
			if (hit) {
				this.hitInCache.incrementAndGet();
				//这里的目的是为了更新lru缓存
				lru.get(id);
				lastUpdate.access();
				return lastUpdate.session;
			} else {
				missInCache.incrementAndGet();
				byte[] data = this.sessionStore.loadSessionData(id);
				if (data != null) {
					session = createSessionObject(id, data);
				} else if(lastUpdate != null ) {
					return lastUpdate.session;
				}
			}
		} catch (IOException ioe) {
			log.error("Load session data error " + ioe.getMessage());
			if (DEBUG) {
				ioe.printStackTrace();
			}
			throw new RuntimeException(ioe);
		}
		if(session != null ){
			if(updateId == null){
				updateId = getNewUpdateId();
			}
			addToLocalCache(session,updateId);
		}
		return session;
	}

	/**
	 * Counts the bytes read, builds an empty session of the module's kind, and imports the data
	 * against the application's object version; returns null when the import is rejected.
	 */
	private Session createSessionObject(String id, byte[] data) throws IOException {
		Session session = null;
		this.readBytes.addAndGet(data.length);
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
		String appVersion = container.getWebModule().getApplication().getObjectVersion();
		boolean isSuccess = session.importStateWithAppVersion(data, appVersion);
		if (!isSuccess) {
			return null;
		}
		return session;
	}
	
	/**
	 * Invalid sessions are never cached, and null is returned for them.
	 */
	private CacheItem addToLocalCache(Session session,String updateId) {
		if(session.isValid()){
			CacheItem cacheItem = new CacheItem(session , updateId);
			cacheItem.makeAttributeSnapShot();
			return addToLocalCache(session,updateId,cacheItem);
		}
		return null;
	}
	/**
	 * putIfAbsent registers a new id in the LRU. An existing entry is replaced only when its
	 * update id differs, so with an equal id the cached entry stays while the passed item is still
	 * returned.
	 */
	private CacheItem addToLocalCache(Session session,String updateId, CacheItem cacheItem) {
		// 先判断是否存在
		CacheItem exists = this.localCache.putIfAbsent(session.getId(), cacheItem);
		if( exists == null ){
			this.lru.put(session.getId(),session.getId());
		}else if(!exists.updateID.equals(updateId)){
			this.localCache.put(session.getId(), cacheItem);
			this.lru.put(session.getId(),session.getId());
		}
		return cacheItem;
	}

	private long lastExternalInvalidatingTime;

	/**
	 * For each expired id the store reports, loads the session through findSession, which may
	 * cache it. It invalidates the session when it is valid, expire() agrees and no requests are
	 * unfinished; ids with nothing loadable are removed from the store. The elapsed time goes to
	 * lastExternalInvalidatingTime, and every Throwable is caught so the timer keeps running.
	 */
	private class HouseKeeperTask extends TimerTask {
		public HouseKeeperTask() {
			super();
		}

		public void run() {
			try {
				long invalidateTime = System.currentTimeMillis();
				final List<String> ids = sessionStore.computeExpiredSessions();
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
						if (s != null ) {
							if (s.isValid() && s.expire() && !s.hasUnfinishedRequests()) {
								s.invalidate();
							}
						} else {
							sessionStore.removeSessionData(id);
							sessionStore.removeSessionUpdateId(id);
						}
					}
				}
				long externalPurgeTime = System.currentTimeMillis();
				lastExternalInvalidatingTime = externalPurgeTime - invalidateTime;
			} catch (Throwable t) {
				log.error("Session house keeping task error: " + t.getMessage());
				if (DEBUG)
					t.printStackTrace();
			}
		}

	}
	/**
	 * LinkedHashMap calls removeEldestEntry after each put; once the size passes maxSize, the
	 * least recently accessed id is also removed from localCache, and a valid evicted session has
	 * its access time written to the store. For example, with maxSize 2, putting a, b, then c
	 * evicts whichever of a and b was touched least recently.
	 */
	class LRU extends LinkedHashMap<String,String> {
		private static final long serialVersionUID = 1L;
		int maxSize = 10000;
		public LRU(int initialCapacity,float loadFactor,boolean accessOrder,int maxSzie) {
			super(initialCapacity, loadFactor, accessOrder);
			this.maxSize = maxSzie;
		}
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			if(this.size() > maxSize ){
				CacheItem removed = localCache.remove(eldest.getKey());
				if (removed != null && removed.session != null && removed.session.isValid()) {
					StoreOnlyManagerWithLocalCache.this.updateAccess(removed.session);
				}
				return true;
			}
			return false;
		}
	}

	private volatile boolean started = false;

	private class LocalCacheCheckTask implements Runnable {
		private volatile boolean run = true;

		private long printStatTime = System.currentTimeMillis();// 搜集统计数据的时间.
		private long updateAccessTime = System.currentTimeMillis();// 上次更新访问时间的时间.
		private static final int PRINT_STAT_INFO_INTERVAL = 10000;// 打印统计数据的间隔时间.
		private static final int UPDATE_ACCESS_INTERVAL = PRINT_STAT_INFO_INTERVAL * 12;// 更新访问时间的间隔时间.

		@Override
		public void run() {
			while (run) {
				try {
					// Each round sleeps syncInterval seconds; an interrupt ends the loop, while
					// any other error is logged and the loop goes on.
					Thread.sleep(getSyncInterval() * 1000);
					boolean status = checkNetwork();
					if (!status) {
						// When the probe fails, every cached session is dropped, so later lookups
						// go to the store.
						Collection<CacheItem> values = localCache.values();
						int removeSessions = 0;
						for(CacheItem lastUpdate : values ){
							localCache.remove(lastUpdate.session.getId());
							lru.remove(lastUpdate.session.getId());
							removeSessions++;
						}
						log.warning(getCheckNetIP() + " is not reachable! and remove sessions in cache " + removeSessions);
					}
					// With the flag on, this pass runs at most every 120000 ms (10000 × 12).
					if(updateAccess && System.currentTimeMillis() - this.updateAccessTime > UPDATE_ACCESS_INTERVAL){
						Collection<CacheItem> values = localCache.values();
						for(CacheItem cacheItem : values ){
							Session session = cacheItem.session;
							// True when the expire time is under 120000 ms after the cached
							// lastAccess and the session's own last access is more than 120000 ms
							// later; for example, lastAccess 0, expire time 100000 and last
							// accessed 130000 qualify.
							boolean updateAccess = session.getExpireTime() - cacheItem.lastAccess < UPDATE_ACCESS_INTERVAL && session.getLastAccessedTime() - cacheItem.lastAccess > UPDATE_ACCESS_INTERVAL;
							if(updateAccess){
								StoreOnlyManagerWithLocalCache.this.updateAccess(session);
								session.access();
							}
						}
						this.updateAccessTime = System.currentTimeMillis();
					}
					long elapse = System.currentTimeMillis() - this.printStatTime;
					// Counters are cumulative and are logged at debug level about every 10
					// seconds.
					if(elapse > PRINT_STAT_INFO_INTERVAL){
						StringBuilder infoBuilder = new StringBuilder();
						infoBuilder.append("context is ").append(container.getContextPath()).append(",");
						infoBuilder.append("elapse time = ").append(elapse).append("\n ");
						infoBuilder.append("hitCount  = ").append(hitInCache.get()).append(",");
						infoBuilder.append("missCount  = ").append(missInCache.get()).append(",");
						infoBuilder.append("updateCount  = ").append(updateCache.get()).append(",");
						infoBuilder.append("ignoreUpdateCount  = ").append(ignoreUpdateCache).append(",");
						infoBuilder.append("\n readBytes  = ").append(readBytes.get()).append(",");
						infoBuilder.append("writeBytes  = ").append(writeBytes.get());
						log.debug(infoBuilder.toString());
						this.printStatTime = System.currentTimeMillis();
					}
				} catch (InterruptedException ex) {
					break;
				} catch (Throwable t) {
					log.warning("sync session failed", t);
				}
			}
		}

		/**
		 * Null or empty means no probe and reports reachable; otherwise up to three attempts with
		 * a 5000 ms timeout each, and any exception counts as a failed attempt.
		 */
		private boolean checkNetwork() {
			boolean status = false;
			if (getCheckNetIP() == null || getCheckNetIP().equals("")) {
				return true;
			}
			for (int i = 0; !status && i < 3; i++) {
				try {
					status = InetAddress.getByName(getCheckNetIP()).isReachable(5000);
				} catch (Exception e) {
					// failed
				}
			}
			return status;
		}

		/**
		 * Only clears the flag; the loop exits after its current sleep and round.
		 */
		public void cancel() {
			this.run = false;
		}
	}
	/**
	 * Reloads the stored copy, marks it accessed and writes it back under a fresh update id; the
	 * cached copy keeps its old id, so the next findSession for it misses and reloads.
	 */
	private void updateAccess(Session session) {
		Session newSession = null;
		try {
			this.missInCache.incrementAndGet();
			byte[] data = this.sessionStore.loadSessionData(session.getId());
			if (data == null) {
				return;
			}
			newSession = createSessionObject(session.getId(), data);
			if (newSession == null) {
				return;
			}
			newSession.access();
			updateToStore(newSession,getNewUpdateId());
		} catch (IOException ioe) {
			log.error("Load session data error " + ioe.getMessage());
			if (DEBUG){
				ioe.printStackTrace();
			}
		}
	}
}

package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.DBM;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.EJBException;

/*
 * The SessionCache class implements a disk-backed cache of session beans.
 *
 * The cache object in turn uses a DBM object to access the on disk
 * database file. Passivated sessions are stored into the DBM database
 * keyed by their object key, together with their expire time.
*/
public final class SessionCache {
	private int maxSize;
	private Map<ObjectKey, SessionContextImpl> cache;
	private LRUList lru;
	private DBM store;
	private boolean closed;
	private boolean waiting;

	private static final SessionContextImpl PENDING =
	    new SessionContextImpl(null, null);

	private long lastCacheCleanTime;
	private long lastStoreCleanTime;
	private static final long CACHE_CLEAN_INTERVAL  = 1000 * 60;
	private static final long STORE_CLEAN_INTERVAL = 1000 * 60 * 30;

	// Log
	private static Logger log =
	    Logger.getLogger("ejb.session.cache");

	private static StringManager sm = StringManager.getManager();

	/*
	 * Creates a new cache that will store passivated objects in the
	 * given on-disk database file.
	 */
	public SessionCache(int maxSize, File filename) throws IOException
	{
	    this.maxSize = maxSize;
	    cache = Utils.newMap();
	    lru = new LRUList();
	    store = new DBM(filename, 17);
	    closed = false;
	    waiting = false;
	}

	/*
	 * Closes the DBM store used by the session cache.
	 */
	public void close() throws IOException
	{
	    synchronized (this) {
		closed = true;
		notifyAll();
	    }

	    store.close();
	}

	/*
	 * Returns the bean with the given key, activating it from the
	 * on-disk store if needed. The returned bean is kept in the cache.
	 *
	 * @return The bean or null if it was not found
	 */
	public SessionContextImpl get(ObjectKey key, StatefulContainer cntr)
	{
	    SessionContextImpl ctx;

	    // Check the in-memory cache and obtain lock for the key
	    synchronized (this) {
		// The loop repeats after every wakeup because notifyAll wakes all waiters; only a re-check
		// of the map shows whether the load for this key finished or was dropped.
		for (;;) {
		    if (closed) {
			return null;
		    }

		    ctx = cache.get(key);
		    if (ctx == null) {
			// Add a PENDING placeholder
			cache.put(key, PENDING);
			break;
		    }

		    // Cache hit
		    if (ctx != PENDING) {
			assert key.equals(ctx.key);
			assert lru.contains(ctx);
			// Check reentrant
			if (ctx.state == Context.INVOKING) {
			    EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
			    if (inv != null) {
			        Timeout t = inv.method.getTimeout();
			        if (t != null && t.value == 0) {
			            boolean isEjb3View = inv.method.isBusinessInterface();
			            // throw a ConcurrentAccessException for EJB 3 views
			            String msg = sm.get("REENTRANT_DETECTED");
			            if (isEjb3View)
			                throw new ConcurrentAccessException(msg);
			            else
			                throw new EJBException(msg);
			        }
			    }
			}
			ctx.state = Context.INVOKING;
			ctx.lastAccessedTime = System.currentTimeMillis();
			// Update the LRU queue (put at top)
			lru.update(ctx);
			return ctx;
		    }

		    // Another thread is loading this key; wait for it
		    try {
			waiting = true;
			// Only one flag covers all keys, so the loader wakes every waiter and each one checks
			// its own key again.
			wait();
		    }
		    catch (InterruptedException e) {
			// The PENDING entry belongs to the loading thread, so an interrupted waiter leaves it
			// alone and just returns null.
			return null;
		    }
		}
	    }

	    // Check the on-disk store
	    try {
		// Check for a serialized bean
		long currentTime = System.currentTimeMillis();
		byte[] keyBytes = key.getBytes();
		byte[] data = store.fetch(keyBytes);
		if (data != null) {
		    // Check for expiration
		    long expireTime = store.getLastModifiedTime(keyBytes);
		    // Remove from store
		    store.delete(keyBytes);
		    // The store's last-modified time holds the expire time set by passivateEJB, not a real
		    // modification time.
		    if (currentTime >= expireTime) {
			log.debug("Removed 1 expired session in store for key: " +
			    key);
		    }
		    else {
			// Re-activate the session
			ctx = cntr.activateEJB(data);
		    }
		}
	    }
	    catch (Exception ex) {
		throw new EJBException("Error activating EJB", ex);
	    }

	    // Update cache
	    finally {
		// This runs on success, on expiry and on failure, so the PENDING placeholder is always
		// replaced or removed and waiters are always released.
		synchronized (this) {
		    if (ctx != null) {
			assert key.equals(ctx.key);
			assert !lru.contains(ctx);
			ctx.state = Context.INVOKING;
			ctx.lastAccessedTime = System.currentTimeMillis();
			// Add to in-memory cache
			cache.put(key, ctx);
			lru.add(ctx);
			cntr.ejbActivated(ctx);
		    }
		    else {
			cache.remove(key);
		    }

		    if (waiting) {
			waiting = false;
			notifyAll();
		    }
		}
	    }

	    return ctx;
	}

	/*
	 * Returns the Component with the given key if the bean is in the
	 * in-memory cache.
	 */
	public synchronized Component getComponent(ObjectKey key,
	    StatefulContainer cntr)
	{
	    if (closed) {
		return null;
	    }
	    SessionContextImpl ctx = cache.get(key);
	    if (ctx == null || ctx == PENDING) {
		return null;
	    }
	    return ctx.component;
	}

	/*
	 * Adds the given bean to the in-memory cache.
	 */
	public synchronized void add(SessionContextImpl ctx)
	{
	    if (closed) {
		throw new IllegalStateException("Session cache closed");
	    }
	    assert !cache.containsKey(ctx.key) && !lru.contains(ctx);
	    cache.put((ObjectKey)ctx.key, ctx);
	    lru.add(ctx);
	}

	/*
	 * Removes a bean from the in-memory cache.
	 */
	public synchronized boolean remove(SessionContextImpl ctx)
	{
	    if (closed) {
		throw new IllegalStateException("Session cache closed");
	    }
	    // Check if bean has already been removed/invalidated
	    if (ctx.state == Context.NEW || ctx.state == Context.DESTROYED) {
		assert cache.get(ctx.key) == null && !lru.contains(ctx);
		// mark the ctx as removed
		ctx.state = Context.DESTROYED;
		return false;
	    }
	    else {
		// Remove from in-memory cache
		ctx.state = Context.DESTROYED;
		assert cache.get(ctx.key) == ctx && lru.contains(ctx);
		cache.remove(ctx.key);
		lru.remove(ctx);
		return true;
	    }
	}

	/*
	 * Removes an EJB from both the in-memory cache
	 * and the on-disk store.
	 */
	public synchronized void remove(ObjectKey key)
	{
	    if (closed) {
		return;
	    }

	    SessionContextImpl ctx = cache.get(key);
	    if (ctx != null) {
		remove(ctx);
	    }
	    // The disk delete runs even on a cache hit, because a key may exist in only one of the two
	    // places.
	    try {
		store.delete(key.getBytes());
	    }
	    catch (Exception ex) {
		// ignored
	    }
	}

	/*
	 * Called periodically for clean-ups and passivations:
	 * 1. Removes expired sessions from the cache and the store.
	 * 2. Passivates least recently used sessions beyond the maximum size.
	 */
	public synchronized void recycle()
	{
	    if (closed) {
		return;
	    }
	    long currentTime = System.currentTimeMillis();
	    // Remove any sessions from the in-memory cache that have expired
	    if (currentTime - lastCacheCleanTime >= CACHE_CLEAN_INTERVAL) {
		// The in-memory sweep runs at most once a minute and the disk sweep at most once every 30
		// minutes; passivation runs on every call.
		removeExpiredEJBsFromCache();
		lastCacheCleanTime = currentTime;
	    }
	    // Transfer EJBs from the in-memory cache to the on-disk store
	    passivateEJBs();
	    // Remove any sessions from the on-disk store that have expired
	    if (currentTime - lastStoreCleanTime >= STORE_CLEAN_INTERVAL) {
		removeExpiredEJBsFromStore();
		lastStoreCleanTime = currentTime;
	    }
	}

	/*
	 * Removes expired sessions from the in-memory cache.
	 */
	private void removeExpiredEJBsFromCache()
	{
	    // Times are compared in whole seconds, matching getSessionTimeout; a negative timeout
	    // means the session never expires.
	    int currentTime = (int)(System.currentTimeMillis()/1000);
	    List<SessionContextImpl> expireList = Utils.newList();
	    // Check all EJBs in the cache
	    for (SessionContextImpl ctx: cache.values()) {
		// Skip placeholder entries (added by get() method)
		if (ctx == PENDING) {
		    continue;
		}
		StatefulContainer cntr = (StatefulContainer)ctx.getContainer();
		long timeout = cntr.getSessionTimeout();
		long lastTime = ctx.lastAccessedTime / 1000;
		// Expired beans are collected first and removed in a second pass, because removeExpiredEJB
		// may change the map while it is being iterated.
		if (timeout >= 0 && currentTime - lastTime > timeout) {
		    expireList.add(ctx);
		}
	    }
	    // Remove all expired EJBs
	    int size = expireList.size();
	    for (int i = 0; i < size; i++) {
		SessionContextImpl ctx = expireList.get(i);
		StatefulContainer cntr = (StatefulContainer)ctx.getContainer();
		cntr.removeExpiredEJB(ctx);
	    }
	    if (expireList.size() > 0) {
		log.debug("Removed " + expireList.size() +
		    " expired sessions in cache");
	    }
	}

	/*
	 * Removes expired sessions from the on-disk store.
	 */
	private void removeExpiredEJBsFromStore()
	{
	    long currentTime = System.currentTimeMillis();
	    int expiredCount = 0;
	    try {
		byte[] next = store.firstkey();
		while (next != null) {
		    byte[] key = next;
		    // The next key is read before the current one is deleted, so the walk does not depend
		    // on a key that no longer exists.
		    next = store.nextkey(next);
		    long expireTime = store.getLastModifiedTime(key);
		    if (currentTime >= expireTime) {
			store.delete(key);
			++expiredCount;
		    }
		}
	    }
	    catch (IOException ex) {
		// ignored
	    }
	    if (expiredCount > 0) {
		log.debug("Removed " + expiredCount +
		    " expired sessions in store");
	    }
	}

	/*
	 * Passivates the LRU EJBs.
	 */
	private void passivateEJBs()
	{
	    // Example: with maxSize 100 and 120 entries, the 20 least recently used beans are
	    // candidates; only those in state 2 are passivated, so the cache can stay above maxSize.
	    int count = lru.size() - maxSize;
	    if (count <= 0) {
		return;
	    }
	    // Create an array of elements that need to be removed
	    SessionContextImpl[] passivateList =
		new SessionContextImpl[count];
	    Context next = lru.getLeast();
	    for (int i = 0; i < count; i++) {
		passivateList[i] = (SessionContextImpl)next;
		next = lru.getPrevious(next);
	    }
	    // Passivate all elements
	    int actualCount = 0;
	    for (int i = 0; i < count; i++) {
		// Only beans in state 2 are passivated
		if (passivateList[i].state == Context.READY) {
		    passivateEJB(passivateList[i]);
		    ++actualCount;
		}
	    }
	    if (actualCount > 0) {
		log.debug("Passivated " + actualCount + " EJBs");
	    }
	}

	/*
	 * Passivates all EJBs for the given container.
	 */
	public synchronized void passivateEJBs(StatefulContainer cntr)
	{
	    assert !closed;
	    // Create an array of elements that need to be passivated
            List<SessionContextImpl> passivateList = Utils.newList();
	    // The walk goes from least to most recently used, and matches are collected first because
	    // passivateEJB removes entries from the LRU list.
	    for (Context e = lru.getLeast(); e != null; e = lru.getPrevious(e)) {
		SessionContextImpl ctx = (SessionContextImpl)e;
		if (ctx.getContainer() == cntr) {
		    passivateList.add(ctx);
		}
	    }
	    // Passivate all elements
	    int size = passivateList.size();
	    for (int i = 0; i < size; i++) {
		passivateEJB(passivateList.get(i));
	    }
	}

	/*
	 * Passivates a single EJB.
	 */
	private void passivateEJB(SessionContextImpl ctx)
	{
	    StatefulContainer cntr = (StatefulContainer)ctx.getContainer();
	    ObjectKey key = (ObjectKey)ctx.key;

	    // Calculate expire time of the given EJB
	    long expireTime;
	    long timeout = cntr.getSessionTimeout();
	    if (timeout > 0) {
		// ms
		expireTime = ctx.lastAccessedTime + timeout*1000;
	    }
	    else if (timeout == 0) {
		// Remove immediately
		expireTime = ctx.lastAccessedTime;
	    }
	    else {
		// No timeout
		expireTime = Long.MAX_VALUE;
	    }

	    // Remove EJB from in-memory cache
	    assert cache.get(key) == ctx && lru.contains(ctx);
	    // The bean is removed from memory before it is serialized; if serialization fails, only an
	    // error is logged and the session is lost.
	    cache.remove(key);
	    lru.remove(ctx);

	    try {
		// Serialize the EJB to a byte array
		byte[] data = cntr.passivateEJB(ctx);
		// Add byte array to on-disk cache
		this.store.store(key.getBytes(), data, 1);
		// Save the expire time information
		this.store.setLastModifiedTime(key.getBytes(), expireTime);
		cntr.ejbPassivated(ctx);
	    }
	    catch (Throwable ex) {
		cntr.log.error("Cannot serialize session state. " + ex);
	    }
	}
}

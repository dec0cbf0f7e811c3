/*
 * Manages HTTP sessions for one web container, optionally capping how many stay in memory and,
 * when clustered, mirroring session changes to other cluster members. While a cap is active, each
 * added session gets a token in an LRU eviction deque, and lookups move it to the tail. When the
 * cap is reached, creation is refused, or the oldest idle session is invalidated, or it is written
 * to a session store, dropped from memory and reloaded by findSession on demand. A background
 * HouseKeeper thread expires idle sessions in memory and in the store, flushes batched access
 * notices to the cluster, and under the Override policy trims the cache afterwards. Per-session
 * and per-id locks, shared across contexts for global sessions, serialize eviction, lookup and
 * reloading; start sets up the store and cluster manager the later calls rely on.
 */
package com.fensalor.web.session;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.org.jgroups.Address;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.concurrent.ConcurrentDirectDeque;
import com.fensalor.web.container.ClusterSessionEvent;
import com.fensalor.web.container.ClusterSessionListener;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.session.SessionService.SessionCreationPolicyOnMax;
import com.fensalor.web.sip.SipResourceLoader;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DefaultSessionManager extends ManagerBase implements SessionManager, ClusterSessionListener, SessionManagerStatistics { 
    private static final boolean DEBUG = VMOptions.getDebug();
    /**
     * When set, updateSessionState pushes the whole exported session state to the cluster each
     * time it is called.
     */
    private static final boolean REPLICATE_SESSION_ON_REQUEST = VMOptions.getReplicateSessionOnRequest();
    /**
     * Sessions in least-recently-used order, so the head is the next eviction candidate; each
     * session keeps the token from offerLastAndReturnToken so it can be unlinked without scanning.
     */
    private ConcurrentDirectDeque<SessionImpl> evictionQueue = ConcurrentDirectDeque.newInstance();
    /**
     * Read only to pick the wording of housekeeping log lines; true when the effective eviction
     * action is invalidation rather than swap-out.
     */
    private boolean expireOldestUnusedSessionOnMax = false;
    private SessionCreationPolicyOnMax policyOnMax;
    /**
     * Eviction action the HouseKeeper applies when the policy is Override and the cache has grown
     * past its limit.
     */
    private SessionCreationPolicyOnMax bgPoliyOfOverride;
    private boolean useStore;
    /**
     * Null until start finds a store, and set back to null by stop.
     */
    private SessionStore sessionStore;
    private String storeName;
    private ClusterManager clusterManager;
    private HouseKeeper houseKeeper;
    /**
     * Durations in milliseconds of the last housekeeping pass's store-expiry step and Override
     * trimming step, exposed through the statistics getters.
     */
    private long lastExternalInvalidatingTime, lastSwapoutTime;
    /**
     * Used as a concurrent set (every value is PRESENT) of ids accessed since the last
     * housekeeping pass, so repeated accesses to one session send a single cluster notice.
     */
    private ConcurrentHashMap<String,Object> accessPeers;
    private Object PRESENT = new Object();
    /**
     * Monitors per session id that serialize reloading from the store; taken from the virtual
     * host, and so shared across contexts, for global sessions, otherwise private to this manager.
     */
    private final Map<String, Object> sessionIdLocks;
    /**
     * Monitors per session id, used only for global sessions and null otherwise, so every use sits
     * behind an isGlobalSession check.
     */
    private final Map<String, Object> sessionLocks;

    public DefaultSessionManager(SessionService service, WebContainer container) {
        super(service, container);
        // Maps are presized to the cache cap, or to SESSION_LIST_INIT_SIZE when the cap is zero or
        // negative.
        int size = getMaxSessionsInCache() > 0 ? getMaxSessionsInCache() : SESSION_LIST_INIT_SIZE;
        if( container.isGlobalSession() ){
            this .sessionIdLocks = container.getVirtualHost().getGlobalSessionIdLocks(container.getBaseContext());
            this.sessionLocks = container.getVirtualHost().getGlobalSessionLocks(container.getBaseContext());
        }else{
            this .sessionIdLocks = new HashMap<String, Object>(size) ;
            this.sessionLocks = null;
        }
        policyOnMax = service.getSessionCreationPolicyOnMaxEnum(); 
        bgPoliyOfOverride = service.getBackgroundPolicyOfOverrideOnMaxEnum(); 

        // Example: Override with background ExpireOld gives true, while Override with SwapOutOld
        // gives false; the result is false whenever the manager is unlimited.
        expireOldestUnusedSessionOnMax = (!unlimited) 
            && (policyOnMax == SessionCreationPolicyOnMax.ExpireOld 
                || (policyOnMax == SessionCreationPolicyOnMax.Override && bgPoliyOfOverride == SessionCreationPolicyOnMax.ExpireOld));
        useStore = (!unlimited) && service.useStore();
        accessPeers = new ConcurrentHashMap<String,Object>(size);
    }
    private int getInvalidateCheckInterval(){
        return service.getSessionInvalidateCheckInterval(); 
    }
    public boolean isClustered() {
        return container.isClustered();
    }
    /**
     * Runs before a new session is made. With a cap of 100 and 100 sessions under ExpireOld or
     * SwapOutOld, it evicts the queue head until fewer than 100 remain, retrying whenever an
     * eviction returns false. An empty queue or a failed store write ends the loop quietly and
     * lets creation go ahead over the cap. Override does nothing here and leaves trimming to the
     * HouseKeeper.
     */
    protected void checkForCreating() {
        int maxSize = getMaxSessionsInCache();
        if( maxSize > 0 && sessions.size() >= maxSize ){
            switch(policyOnMax){
            case NotAllow:
                throw new IllegalStateException("Too many sessions! ( > MaxSessionsInCache: "+maxSize+")");
            case ExpireOld:
            case SwapOutOld:
                do{
                    try{
                        processSessionOnPolicy(policyOnMax);
                    }catch(EmptyQueueException e){
                        return;
                    }
                }while( sessions.size() >= maxSize );
                break;
            case Override:
                break;
            }
        }
    }
    /**
     * Thrown when the eviction queue is empty or the store write fails, so callers can stop
     * evicting instead of spinning.
     */
    private static final class EmptyQueueException extends Exception{
        // Used only as a signal, so no stack trace is captured.
        public Throwable fillInStackTrace(){
            return null;
        }
    } 
    /**
     * Evicts the queue head by invalidating it for ExpireOld, or by swapping it out for any other
     * policy. Returns false without evicting when the head still has requests in progress or
     * changed while the lock was awaited, so callers try again. A store write failure is logged
     * and reported as EmptyQueueException so callers stop evicting.
     */
    private boolean processSessionOnPolicy( SessionCreationPolicyOnMax policy ) throws EmptyQueueException{
        SessionImpl session = evictionQueue.peek();
        if( session == null )
            throw new EmptyQueueException();

        if (session.hasUnfinishedRequests()) {
            Thread.yield();
            return false;
        }

        // The head is checked again under the session lock, since another thread may have accessed
        // it and moved it to the tail, or removed it, between the peek and the lock.
        synchronized( getSessionLock(session) ){
            if( session != evictionQueue.peek() )
                return false;
            if( policy == SessionCreationPolicyOnMax.ExpireOld ){
                session.invalidate();
            }else{
                try{
                    swapOut(session);
                }catch(java.io.IOException e){
                    log.error(session.getId(), e );
                    throw new EmptyQueueException();
                }
            }
            return true;
        }
    } 
    /**
     * Moves the session to the tail by unlinking its token and queuing it again. A session without
     * a token, because the manager is unlimited or the session was already removed, is left out,
     * so a released session is not put back into the queue.
     */
    void updateLRU( SessionImpl session ){
        synchronized( session ){
            Object token;
            token = session.getEvictionToken();
            if( token != null ){
                evictionQueue.removeToken(token);
                session.setEvictionToken(evictionQueue.offerLastAndReturnToken(session)) ;
            }
        }
    }
    /**
     * The token is stored under the session monitor, the same one updateLRU and removeInternal
     * hold, so they see a consistent token; unlimited managers never queue sessions.
     */
    public void add( Session session ) {
        synchronized( session ){
            super.add(session);
            if( !unlimited ){
                ((SessionImpl)session).setEvictionToken(evictionQueue.offerLastAndReturnToken( (SessionImpl)session )) ;
            }
        }
    }
    public boolean remove( Session session ){
        return removeInternal(session, true, true);
    }
    /**
     * removeInMem drops the session from the in-memory map and the eviction queue, and
     * removeInStore deletes a swapped copy from the store. swapOut passes false for the store
     * because it has just written the data there. A store error is only logged, so memory removal
     * still happens, and the result is true in every case.
     */
    private boolean removeInternal( Session session,
        boolean removeInMem, boolean removeInStore ) {
        String id = session.getId();
        if (removeInStore && sessionStore != null 
                && useStore && session.isSwapped()) {
            try {
                sessionStore.removeSessionData(id);
            } catch (IOException e) {
                log.error("Exception removing session " + id, e);
            }
        }

        if (removeInMem) {
            synchronized (session) {
                boolean exist = super.remove(session);
                if( !exist ){
                    if( DEBUG ){
                        log.info("Release session, id "+id+" not found!");
                        if( log.isTraceable() )
                            new Exception("["+Thread.currentThread().getName()+"]").printStackTrace();
                    }
                }else{
                    // The token is cleared before it is unlinked, so a later updateLRU on the same
                    // object sees null and does not queue it again.
                    Object token = ((SessionImpl)session).getEvictionToken();
                    if( token == null ) {
                        if( DEBUG ){
                           log.info("Release session id "+id+" token NULL!");
                        }
                    }else{
                        ((SessionImpl)session).setEvictionToken(null);
                        evictionQueue.removeToken(token);
                    }
                }
            }
        }
        // For global sessions the shared lock entry for this id is dropped along with the session.
        if(container.isGlobalSession()){
            sessionLocks.remove(id);  
        }
        return true;
    }
    /**
     * The first lookup avoids locking on a miss, and the second, under the session lock, catches a
     * session evicted in between. A hit is marked accessed and moved to the LRU tail. A miss,
     * including one evicted meanwhile, falls back to the store when useStore is set, and otherwise
     * returns null.
     */
    public Session findSession( String id ) {
        Session session = super.findSession(id);
        if (session != null) {
            synchronized( getSessionLock(session) ){
                session = super.findSession(id); 
                if( session == null )
                    ;
                else {
                    session.access();
                    if( ! unlimited )
                        updateLRU((SessionImpl) session );
                    return (session);
                }
            }
        }

        if( useStore )
            return swapIn(id);

        return session;
    }
    /**
     * Reads the stored bytes, where null means nothing is stored under the id, and builds a SIP
     * session through SipResourceLoader for SIP modules or a plain SessionImpl otherwise. Any
     * IOException, including one from importState, deletes the stored entry so it is not read
     * again, and null is returned.
     */
    private Session load(String id){
        Session session = null;
        try {
            byte[] sessionData = sessionStore.loadSessionData(id);
            if (sessionData == null) return null;
            if( container.getWebModule().isSip() ){
                try{
                    session = SipResourceLoader.loadSipSession(container,id);
                }catch(Exception e){
                    log.error("error create SipSession", e);
                    throw new IOException(e);
                }
            }else{
                session = new SessionImpl(container, id);
            }
            session.importState(sessionData);
            return session;
        }catch(java.io.IOException ioe){
            try{
                sessionStore.removeSessionData(id);
            }catch(java.io.IOException ignore){ }
            log.error("session store load error, "+ioe.getMessage()+", Maybe need delete store file.");
            if( DEBUG ) 
                log.error("session store load error ", ioe);
        }
        return null;
    }
    private Session swapIn(String id){
        return swapIn(id, false);
    }
    /**
     * The per-id lock makes concurrent requests for one id load it once; later callers find it in
     * sessions. Missing, invalid or expired data yields null for normal lookups. With
     * forInvalidate, an invalid or expired loaded session is returned without being added, so the
     * housekeeper can invalidate it. A valid loaded session is marked swapped and added back to
     * memory and the queue.
     */
    private Session swapIn(String id, boolean forInvalidate){
        Session session = null;
        boolean loaded = false;
        Object lock = getSessionIdLock(id); 
        try{
            synchronized (lock) {
                session = sessions.get( id );
                if( session == null ){
                    session = load(id);
                    if( session == null || !session.isValid() || session.expire() ){
                        if( forInvalidate == false )
                            return null;
                    }else{
                        loaded = true;
                        session.access();
                        session.setSwapped(true);
                        add(session);
                    }
                }
            }
        }finally{
            // The id lock entry is removed in finally, so the map does not keep one entry per id
            // ever looked up.
            removeSessionIdLock(id);
        }
        // Fired after the id lock is released, and only for a session that was actually loaded and
        // added here.
        if( loaded )
          session.fireDidActivateEvent();
        return session;
    }
    /**
     * Fires the passivate event before exporting, stores the data with the session's expire time,
     * and then removes the session from memory only. If the store write throws, the exception
     * propagates before removal and the session stays in memory.
     */
    private void swapOut(Session session) throws java.io.IOException{
        String id = session.getId();
        session.fireWillPassivateEvent();
        sessionStore.storeSessionData(id,
            session.getExpireTime(), session.exportState());
        removeInternal(session,true,false);
    }

    /**
     * For global sessions, the lock is looked up or created under the map's monitor so every
     * caller for one id gets the same object; removeInternal deletes the entry. Otherwise the
     * session object itself is the lock.
     */
    public Object getSessionLock( Session session ){
        if( container.isGlobalSession() ){
            String id = session.getId();
            synchronized( sessionLocks ) {
                Object lock = sessionLocks.get(id );
                if ( lock == null ) {
                    lock = new Object();
                    sessionLocks.put(id, lock);
                }
                return lock;
            }
        }else{
            return session;
        }
    }
    
    
    /**
     * Looked up or created under the map's monitor so concurrent callers for one id share one
     * object; swapIn removes the entry when it finishes.
     */
    public Object getSessionIdLock( String id ){
        Object lock = null;
        synchronized( sessionIdLocks ) {
            lock = sessionIdLocks.get(id);
            if( lock == null ){
                 lock = new Object();
                 sessionIdLocks.put(id, lock);
            }
            return lock; 
        }
    }
    public void removeSessionIdLock(String id) {
        synchronized (sessionIdLocks) {
            sessionIdLocks.remove(id);
        }
    }
    /**
     * Release by id is rejected; callers must pass the Session.
     */
    public void releaseSession(String id) {
        throw new UnsupportedOperationException("Please use Session as argument");
    }
    public void releaseSession(Session session) {
        remove(session);
    }
    /**
     * With removeInMem false, only a swapped copy in the store is deleted, and the in-memory
     * session is left as it is.
     */
    public void releaseSession( Session session, boolean removeInMem ){
        removeInternal(session, removeInMem, true);
    }

    private boolean isPersisteSession(){
        return service.getPersisteSession();
    }
    /**
     * Invalidates each still-valid session, unlinks its queue token and removes it through the
     * iterator.
     */
    public void releaseAllSession() {
        for (Iterator<Session> list = sessions.values().iterator();
            list.hasNext() ;)
        {
            SessionImpl s = (SessionImpl)list.next() ;
            if (s.isValid())
                s.invalidate();
            Object token = s.getEvictionToken();
            if( token != null )
                evictionQueue.removeToken(token);
            list.remove() ;
        }
        
    }
    /**
     * The new id is mapped before the old one is removed, so between the two steps either id finds
     * the session. A missing old entry only logs a warning, and the result is true either way.
     */
    public boolean changeSessionId(Session session) {
        if( ! session.isValid() )
            throw new IllegalStateException("Session invalid!");
        final String oldId = session.getId();    
        final String newId = idGenerator.generate();
        session.setId(newId);
        sessions.put(newId, session);
        SessionImpl es = (SessionImpl)sessions.remove(oldId);
        if( es == null ){
            log.warning("Can not find Session with ID in memory: "+oldId+" when changeSessionId");
        }else if( ! unlimited )
              updateLRU(es);
        return true;
    }

    /**
     * The store name joins server name, port, application and module, so host web1, port 8080,
     * application shop and module cart give web1_8080_shop_cart. A missing store aborts startup. A
     * clustered container with no cluster manager is switched to non-clustered with a warning;
     * otherwise existing sessions are pulled from a peer before the housekeeper starts. A JMX
     * registration failure is only logged.
     */
    public void start() throws Exception {
        if( useStore ){
            VirtualHost vhost = container.getVirtualHost();
            WebModule web = container.getWebModule();
            J2EEApplication app = web.getApplication();
            storeName = vhost.getServerName()+"_"+vhost.getServerPort()
                +"_"+app.getName()+"_"+web.getName();
            sessionStore = service.getStore(storeName);
            if( sessionStore == null ) 
                throw new RuntimeException("Cannot get session store");
        }
        
        if( container.isClustered() ){
            clusterManager = ClusterService.getClusterManager();
            if( clusterManager == null ) {
                container.setClustered(false);
                log.warning("Application "+name+" is clustered, need Cluster Service!");
            } else {
                retriveSessionsFromCluster();
            }
        }
        
        houseKeeper = new HouseKeeper("HouseKeeper-"+name);
        houseKeeper.start();
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(mbeanName);
            mBeanServer.registerMBean(this, objectName);
        } catch( Exception e ){
           log.warning( "Register session manager "+name+" to JMX error: "+e.getMessage() );
           if( DEBUG ) e.printStackTrace();
        }
    }

    /**
     * The housekeeper is joined before sessions are touched, so it is not evicting at the same
     * time. When sessions are persisted and a store exists, each in-memory session is swapped out;
     * otherwise sessions are destroyed only if the service asks for it. The store is then stopped,
     * passing whether the J2EE server's state equals 3.
     */
    public void stop() throws Exception {
        super.stop();
        houseKeeper.shutdown();
        if ( isPersisteSession() && sessionStore != null) {
            for(Session session:sessions.values()){
                swapOut(session);
            }         
        } else {
            if (service.getDestorySessionOnApplicationStop()) {
                releaseAllSession();
            }
        }
        SessionService.getInstance().stopSessionStore(storeName, (Config.getJ2EEServer().getState()==3));
        sessionStore = null;
    }

    /**
     * Parameter types for the _getDistributedSessions call: the application name.
     */
    private static final Class[] retreive_argtypes = {String.class};
	
    /**
     * Asks the other members in view order, skipping the local address, for this application's
     * serialized sessions. The first non-null reply goes to the service and ends the loop. A null
     * reply or a ClusterException moves on to the next member.
     */
    private void retriveSessionsFromCluster(){
        log.info("Synchronizing "+name+" sessions from cluster");
        for(Address ep : clusterManager.getView().getMembers()) {
            if(!ep.equals(clusterManager.getLocalAddress())) {
                Object[] args = {name};
                try {
                    Object[] obj = clusterManager.invokeCluster(SERVICE_NAME, "_getDistributedSessions",
                    args, retreive_argtypes, CallMode.SYNCHRONOUS_RETURN_FIRST, true, service.getAnycasting());	
                    byte[] data = (byte[])obj[0];
                    if(data == null) continue;	
                    service._setDistributedSessions(name, data);
                    break;	
                } catch (ClusterException ce) {
                    log.error("Retrieve distributed session error, try next one", ce);
                }
            }
        }
    }

    /**
     * Each pass flushes batched access notices, sleeps out the rest of the interval, expires
     * in-memory sessions, then expires sessions in the store and, under Override, trims the cache.
     * Any Throwable in a pass is logged and the loop goes on until stopped.
     */
    private class HouseKeeper extends Thread {
        private volatile boolean stopped = false;
        private long lastCheckTime = 0;

        public HouseKeeper(String name) {
            super(name);
            lastCheckTime = System.currentTimeMillis();
        }

        public void run() {
          int c ;
          while (!stopped) {
            try{
                if (DEBUG) log.debug("["+DefaultSessionManager.this.name+"] Before house keeping, "+sessions.size()+" active sessions");
                if( clusterManager != null ){
                    batchClusterAccess();
                }
                // The interval is in seconds, and zero or negative means 60 seconds. With 30
                // seconds, if 5 seconds have passed since lastCheckTime was set the thread sleeps
                // 25 seconds, and if 35 seconds have passed leftTime is negative and the pass runs
                // at once.
                long sleepTime = (getInvalidateCheckInterval()*1000L);
                if( sleepTime <= 0 )
                    sleepTime = 60*1000;
                
                long currentTime = System.currentTimeMillis();
                long leftTime = sleepTime - (currentTime-lastCheckTime);
                lastCheckTime = currentTime;
                if (leftTime > 0) {
                  try {
                    // An interrupt from shutdown wakes the sleep; the thread exits if stopped is
                    // set, and otherwise runs the pass early.
                    Thread.sleep(leftTime);
                  } catch (InterruptedException e) {
                    if( stopped )
                        return;
                  }
                }

                long start = System.currentTimeMillis();
                c = 0;
                Collection<Session> ess = sessions.values();
                for(Session session : ess) {
                    // A check without the lock filters candidates, and the check is repeated under
                    // the lock. Sessions still serving requests are skipped until a later pass.
                    if( session.isValid() && session.expire() ){
                        synchronized ( getSessionLock(session) ) {
                            if( session.isValid() && session.expire() && !session.hasUnfinishedRequests() ){
                                session.invalidate();
                                c++;
                            }
                        }
                    }
                }
                long invalidateTime = System.currentTimeMillis();

                // For each id the store reports as expired, an in-memory session is invalidated
                // under its lock if expired and idle, and the store step ends there. Otherwise
                // swapIn with forInvalidate loads it. A session not added to memory, because it is
                // invalid or expired, is invalidated with false. A valid one stays in memory as an
                // active session.
                if( sessionStore!=null  ){
                    try{
                        List<String> ids = sessionStore.computeExpiredSessions();
                        if( ids != null ) {
                            for( String id : ids ) {
                                Session s = sessions.get(id);
                                if( s!=null  ){
                                    synchronized( getSessionLock(s) ){
                                        s = sessions.get(id);
                                        if( s!=null ){
                                            if( s.expire() && !s.hasUnfinishedRequests() ) {
                                                s.invalidate();
                                            }
                                            continue;
                                        }
                                    }
                                }

                                s = swapIn(id, true);
                                if( s != null ) {
                                    s.setSwapped(true);
                                    if ( sessions.get(id) == null ){
                                        s.invalidate(false); 
                                    }
                                }
                            }
                        }
                    } catch(Throwable t) {
                       log.error("Session house keeping task error: Expiring sessions in Store Error:"+t.getMessage());
                       if (DEBUG) t.printStackTrace();
                    }
                }
                long externalPurgeTime = System.currentTimeMillis();
                lastExternalInvalidatingTime = (externalPurgeTime - invalidateTime);
                if (DEBUG) {
                    log.debug("["+DefaultSessionManager.this.name+"] Expire "+c+" sessions"
                       + ", it took "+(invalidateTime-start)+" milliseconds invalidating"
                       + ", and "+lastExternalInvalidatingTime+" milliseconds purge external expiration"
                       + ", now have "+sessions.size()+" active sessions");
                }
                // Evicts with the background policy until the count is no more than the cap,
                // retrying when an eviction returns false and stopping on an empty queue. If the
                // count climbs more than COUNT_INTERVAL above the highest seen, for example from
                // 1000 to 1101, it warns and raises the mark to 1101.
                if ((!unlimited) 
                        && policyOnMax == SessionCreationPolicyOnMax.Override) {
                    long now = System.currentTimeMillis();
                    c = 0;
                    int count = sessions.size();
                    int higher = count;
                    while (count > getMaxSessionsInCache()) {
                        try {
                            if (processSessionOnPolicy(bgPoliyOfOverride)) c++;
                        } catch (EmptyQueueException e) {
                            log.error("eviction queue empty");
                            break;
                        }
                        count = sessions.size();
                        if (count > higher + COUNT_INTERVAL) {
                            String s = "["+DefaultSessionManager.this.name+"] "
                                + (expireOldestUnusedSessionOnMax ? "Discard " : "SwapOut ");
                            log.warning(s + " slower than session product"
                                           + ", there is " + count + " sessions now, "
                                           + " recommend expire old one, or change some fast session store");
                            higher = count;
                        }
                    }
                    long end = System.currentTimeMillis();
                    lastSwapoutTime = (end - now);
                    if (DEBUG) {
                        String s = "["+DefaultSessionManager.this.name+"] "
                            + (expireOldestUnusedSessionOnMax ? "Discard " : "SwapOut ");
                        log.debug(s + c + " sessions, it took "
                              + lastSwapoutTime + " milliseconds, now have "
                              + sessions.size() + " active sessions.");
                    }
                }
            } catch(Throwable t) {
                log.error("Session house keeping task error: "+t.getMessage());
                if (DEBUG) t.printStackTrace();
            }
            }
        }
        /**
         * The flag is set before the interrupt, so a sleeping thread sees it when woken; join then
         * waits for the current pass to finish. If the caller is interrupted while waiting, it
         * logs that the state is unknown and returns.
         */
        public void shutdown() {
            stopped = true;
            log.info("["+DefaultSessionManager.this.name+"] House keeper stoping...");
            try {
                interrupt();
                join();
                log.info("["+DefaultSessionManager.this.name+"] House keeper stoped.");
            } catch (InterruptedException ex) {
                log.info("["+DefaultSessionManager.this.name+"] House keeper status unknown, waiting thread is interrupted");
            }
        }
    }
    /**
     * Parameter types for the create, remove and access calls: application name and session id.
     */
    private static final Class[] create_argtypes = {String.class,String.class};
    /**
     * Parameter types for attribute updates: application name, session id, attribute name and the
     * serialized value.
     */
    private static final Class[] update_argtypes = {String.class,String.class, String.class,byte[].class};
    /**
     * Turns local session events into cluster calls, and each type returns at once when the
     * cluster manager uses P2P. Create, destroy and id change are sent synchronously, and
     * attribute updates asynchronously. Access events are only recorded in accessPeers for the
     * housekeeper's batch. ClusterException is logged, not thrown, and an unknown event type
     * throws IllegalArgumentException.
     */
    public void			handleEvent( ClusterSessionEvent event ) {
        String id = event.getId();
        String appName = name;
        try{
            switch(event.getType()){
                case CREATING:
                   if(DEBUG) log.trace("Call cluster create session "+id);
                   // Paired (P2P) nodes get the whole session from updateSessionState at the end of
                   // the request, as for the other events below; throwing here failed every new session.
                   if( clusterManager.isUseP2P() ) {
                       return;
                   }else{
                       Object[] args = {appName, id};
                       clusterManager.invokeCluster(SERVICE_NAME, "_createDistributedSession", args, create_argtypes, CallMode.SYNCHRONOUS, true, service.getAnycasting());
                   }
                    return;
                case DESTROYING:
                    if(DEBUG) log.trace("Call cluster destroy session "+id);
                    if( clusterManager.isUseP2P() ) {
                        return;
                    }
                    // Any pending access notice is dropped, since the session is being destroyed.
                    accessPeers.remove(id);
                    Object[] args = {appName, id};
                    clusterManager.invokeCluster(SERVICE_NAME, "_removeDistributedSession", args, create_argtypes, CallMode.SYNCHRONOUS, true, service.getAnycasting());
                    return;
                case ATTRIBUTE_CHANGED:
                    if(DEBUG) log.trace("Call cluster update session "+id);
                    String name = event.getAttributeName();
                    Object value = event.getAttributeValue();
                    // A non-Serializable value only gets a warning here; Java serialization below
                    // then throws NotSerializableException, an IOException, and the break skips
                    // the update.
                    if( !(value instanceof java.io.Serializable) ){
                        log.warning("Value of  "+name+" is not Serializable, could send to cluster fail!");
                    }

                    if( clusterManager.isUseP2P() ) {
                        return;
                    }

                    byte[] arg = null;
                    try{
                        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                        java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(b);
                        oos.writeObject(value);
                        arg =  b.toByteArray();
                    }catch(java.io.IOException e) {
                       log.error("",e);
                       break;
                    }
                    Object[] args1 = {appName, id, name, arg};
                    clusterManager.invokeCluster(SERVICE_NAME, "_updateDistributedSession", args1, update_argtypes, CallMode.ASYNCHRONOUS, true, service.getAnycasting());
                    return;
                case ACCESS:
                   if( clusterManager.isUseP2P() ) {
                        return;
                   }
                   accessPeers.putIfAbsent(id,PRESENT);
                   return;
                case ID_CHANGED:
                   if(DEBUG) log.trace("Call cluster change old ID "+id+" to new ID is: "+event.getNewID());
                   if( clusterManager.isUseP2P() ) {
                        return;
                   }
                   String newId = event.getNewID();
                   // The new id goes before the old id in the arguments.
                   Object[] args3 = {appName, newId, id};
                   Class[] types3 = {String.class,String.class,String.class};
                   clusterManager.invokeCluster(SERVICE_NAME, "_changeDistributedSessionID", args3, types3, CallMode.SYNCHRONOUS, true, service.getAnycasting());
                   return;
                default:
                   throw new IllegalArgumentException("Cluster session event cannot be recognized: "+event.getType());
            }
          }catch(ClusterException ce){
            log.error("Handle cluster event "+event.getType()+":"+ce.getMessage());
            log.debug("Handle cluster event "+event.getType(),ce);
          }
    }
    public String getName() { return name; }
    public long getLastExternalInvalidatingTime() { 
             return lastExternalInvalidatingTime; }
    public long getLastSwapOrExpiringTime() { 
           return lastSwapoutTime; }

    /**
     * Moves the session to the LRU tail, then, if whole-session replication is on and a cluster
     * manager exists, sends the exported state asynchronously. Export and cluster errors are
     * logged, not thrown.
     */
    public void updateSessionState( Session session ){
        updateLRU((SessionImpl)session);
         if( REPLICATE_SESSION_ON_REQUEST ){
            if( clusterManager == null )
                return;
            String appName = name;
            try{
                Object[] args = {appName, session.getId(), session.exportState()};
                Class[] types = {String.class,String.class,byte[].class};
                clusterManager.invokeCluster(SERVICE_NAME, "_setDistributedSession", args, types, CallMode.ASYNCHRONOUS, true, service.getAnycasting());
            }catch(java.io.IOException ioe){
                log.error("export session state error while replicate session to cluster", ioe);
            }catch(ClusterException ce){
                log.error("replicate session to cluster error", ce);
            }
        }
    }
    /**
     * Copies and then clears the pending ids, so ids recorded while the calls are sent wait for
     * the next pass. Every id is attempted even after a failure; only the last error's message is
     * logged, once, at the end.
     */
    private void batchClusterAccess(){
        if( accessPeers.size() == 0 ) return;

        String appName = name;

        Set<String> peersSnapShot = new HashSet<String>(accessPeers.keySet());
        accessPeers.clear();
		
        if( DEBUG ) log.debug("Call cluster access session in batch, access "+peersSnapShot.size()+" at once");
        Exception ex= null;
        for(String sessionID : peersSnapShot ){
            if(DEBUG) log.trace("Call cluster access session "+sessionID);
            Object[] args = {appName, sessionID};
            try {
                clusterManager.invokeCluster(SERVICE_NAME, "_accessDistributedSession", args, create_argtypes, CallMode.ASYNCHRONOUS, true, service.getAnycasting());
            } catch(ClusterException e) {
                ex = e;
            }
        }
        if(ex != null) {
            log.error("Access cluster session error:"+ex.getMessage());
        }
    }

    /**
     * Growth above the highest count seen during Override trimming that triggers a warning that
     * evictions lag behind session creation.
     */
    private static int COUNT_INTERVAL = 100;
    private static final String SERVICE_NAME = "HttpSession";
}

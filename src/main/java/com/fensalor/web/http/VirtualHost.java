/*
 * Routes HTTP requests for one server name and port to deployed web containers, keeping several
 * versions of each context root. Deploying a module normalizes its root, files the container under
 * a VersionInfo keyed by that root, and recomputes the longest root length and deepest nesting
 * that findVersionInfo uses to bound its prefix search. processRequest matches the decoded URI to
 * the longest registered root and takes that root's newest version. When version control is on, it
 * switches to the version that owns the requested session. Applications marked for global session
 * are grouped by a base context, whose shared attribute and lock maps are created with the first
 * member and dropped with the last.
 */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringUtils;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.ResourceCache;
import com.fensalor.web.container.GlobalSessionListener;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.util.CharChunk;
import com.fensalor.web.http.util.CharChunk.CharChunkEqualer;
import com.fensalor.web.resources.Resources;
import com.fensalor.web.session.Session;
import com.fensalor.web.sip.SipResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 	A host bound to a server name and port, managing a set of contexts (WebContainer instances),
 *  each of which may be deployed in several versions.
 */
public class VirtualHost {
	
	protected static final Logger log = Logger.getLogger("VirtualHost");
    private HttpServer server;
    private String serverName;
    private int serverPort;
    
    //gloable session
    private Map<String, Map<String, Object>> globalSessionAttributes;
    /**
     * Listeners per base context; each inner map is keyed by the listener's listening context, so
     * one listener per context is kept.
     */
    private Map<String, Map<String, GlobalSessionListener>> globalSessionListeners;
    private Map<String, Map<String, Object>> globalSessionIdLocks;
    /**
     * The attribute and lock maps for a base context are created when its first global-session app
     * deploys and removed when its last one is removed, so getters return null for unknown bases.
     */
    private Map<String, Map<String, Object>> globalSessionLocks;
    
    //Used to bound the context lookup in findVersionInfo
    private volatile int maxContextPathNesting;
    /**
     * Both limits are recomputed from all deployed versions by resetContextPathInfo after each add
     * or remove. They are volatile so request threads see new values without locking.
     */
    private volatile int maxContextPath;
    //support Multi-version web app, so need to add version info to WebContainer
    private ConcurrentMap<CharChunkEqualer, VersionInfo> contexts;
    /**
     * Maps a base context to the containers sharing its global session; context2base is the
     * reverse lookup by normalized context root.
     */
    private ConcurrentMap<String, List<WebContainer>> base2context;         //for global session
    private ConcurrentMap<String, String> context2base;                     //for global session
    
    /**
     * Package-private, so hosts are created from within this package; a null server name falls
     * back to the configured local host.
     */
    VirtualHost(HttpServer server, String serverName, int serverPort) {
        this.server = server;
        setServerName(serverName);
        setServerPort(serverPort);
        
        this.contexts = Utils.concurrentMap();
        this.base2context = Utils.concurrentMap();
        this.context2base = Utils.concurrentMap();
        this.globalSessionAttributes = new ConcurrentHashMap<String, Map<String, Object>>();
        this.globalSessionListeners = new ConcurrentHashMap<String, Map<String, GlobalSessionListener>>();
        this.globalSessionIdLocks = new ConcurrentHashMap<String, Map<String, Object>>();
        this.globalSessionLocks = new ConcurrentHashMap<String, Map<String, Object>>(500);
    }
    
    public HttpServer getServer() {
        return this.server;
    }
    
    public String getServerName() {
        return this.serverName;
    }
    
    void setServerName(String serverName) {
        // Use local host name if not specified.
        if (serverName == null) {
            serverName = Config.getLocalHost();
        }
        this.serverName = serverName;
    }
    
    public int getServerPort() {
        return this.serverPort;
    }
    
    void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    /**
     * Deploys one version of a module: builds a SIP or plain container, registers it under its
     * normalized root and version (default "1.0"), and refreshes the lookup limits. It then joins
     * the container to its global-session base if the app asks for one, and starts it at once when
     * the server is already running. A second deploy of the same root and version throws
     * IllegalArgumentException before the global-session step.
     */
    public WebContainer addContext(WebModule webapp) throws Exception {
        String contextRoot = webapp.getServerContextRoot();
        contextRoot = normalizeContextRoot(contextRoot);
        String version = webapp.getApplication().getObjectVersion();
        if(version == null){
            version = "1.0";
        }
        CharChunkEqualer contextRootKey = CharChunkEqualer.wrap(contextRoot, false);
        VersionInfo versionInfo = contexts.get(contextRootKey);
        // If the SIP container cannot be loaded the failure is logged and the deploy fails.
        WebContainer context = null;
        if(webapp.isSip()){
            try {
                context = SipResourceLoader.loadSipWebContainer(this, contextRoot, webapp);
            } catch (Exception e) {
                log.error("could not instantiate the SipWebContainer!", e);
                throw e;
            }
        }else{
            context = new WebContainer(this, contextRoot, webapp);
        }
        // putIfAbsent settles a race with another deploy of the same root: if another thread
        // stored a VersionInfo first, that one is used so both versions land in one map.
        if (versionInfo == null) {
            versionInfo= new VersionInfo();
            VersionInfo tmp = contexts.putIfAbsent(contextRootKey, versionInfo);
            if (tmp != null) {
                versionInfo= tmp;
            }
        }
        if (versionInfo.addVersionIfAbsent(version, context) != null) {
            throw new IllegalArgumentException(Resources._T("ERR_CONTEXT_EXISTS", contextRoot+" version="+version));
        }
        
        // Must follow registration so the new root's length and depth widen the bounds used by
        // findVersionInfo; otherwise a longer root could be cut off before lookup.
        resetContextPathInfo();
        
        // global session
        if(webapp.getApplication().isGlobalSession()){
            // A blank or missing base context groups the app under "/".
            String baseContext = webapp.getApplication().getBaseContext();
            if(baseContext == null || baseContext.trim().length() == 0)
                baseContext = "/";
            // The first app for a base creates the member list and the three shared maps; later
            // apps only join the list.
            if(base2context.get(baseContext) == null){
                List<WebContainer> contexts = new ArrayList<WebContainer>(3);
                contexts.add(context);
                base2context.put(baseContext, contexts);
                globalSessionAttributes.put(baseContext, new ConcurrentHashMap<String, Object>());
                globalSessionIdLocks.put(baseContext, new HashMap<String, Object>());
                globalSessionLocks.put(baseContext, new ConcurrentHashMap<String, Object>());
            }else{
                List<WebContainer> contexts = base2context.get(baseContext);
                contexts.add(context);
            }
            // Stored by normalized root so removeContext can find the base again.
            context2base.put(contextRoot, baseContext);
        }
        
        // Start context in real-time.
        if(server.isStarted()) {
            // When the server is not yet running, start() starts every registered container later.
            context.start();
        }
        
        return context;
    }
    
    @Deprecated
    public void removeContext(String contextRoot) {
        removeContext(contextRoot, "1.0");
    }
    
    /**
     * Undeploys one version: it leaves its global-session group, dropping the group's shared maps
     * when the group becomes empty, and is stopped if the server runs. It is then removed, and
     * either the whole root goes or the newest remaining version is picked again. Unknown roots
     * return quietly; an unknown version falls through and only refreshes state.
     */
    public void removeContext(String contextRoot, String version) {
        contextRoot = normalizeContextRoot(contextRoot);
        CharChunkEqualer contextRootKey = CharChunkEqualer.wrap(contextRoot, false);
        VersionInfo versionInfo = contexts.get(contextRootKey);
        if (versionInfo == null) {
            return;
        }
        
        ConcurrentMap<String, WebContainer> versionMap = versionInfo.getVersionMap();
        WebContainer context = versionMap.get(version);
        
        if (context != null && context.getWebModule().getApplication().isGlobalSession()) {
            String baseContext = context2base.get(contextRoot);
            if (baseContext != null && !baseContext.isEmpty()) {
                // This local list shadows the contexts field only inside this block; the removal
                // further down uses the host's root map again.
                List<WebContainer> contexts = base2context.get(baseContext);
                if (contexts != null && contexts.contains(context)) {
                    contexts.remove(context);
                    if (contexts.size() == 0) {
                        base2context.remove(baseContext);
                        globalSessionAttributes.remove(baseContext);
                        globalSessionIdLocks.remove(baseContext);
                        globalSessionLocks.remove(baseContext);
                    }
                }
            }
        }
        //Stop context in real-time.
        if( context != null &&  server.isStarted() ){
            try {
                // Stop failures are logged and do not end the removal, so the version is
                // unregistered either way.
                context.stop();
            } catch (Exception e) {
                log.error("Stop app " + context.getContextRoot() + " error ", e);
            }
        }
        versionMap.remove(version);
        
        //remove the contextRoot if all versions for this context removed sussessfully.
        if (versionMap.size() == 0) {
            contexts.remove(contextRootKey);
            context2base.remove(contextRoot);
        } else{
            // The removed version may have been the newest, so findContext's cached target is
            // recomputed from the survivors.
            versionInfo.resetLastVersion();
        }
        
        resetContextPathInfo();
    }
    /**
     * Synchronized so concurrent deploys and removals each publish the pair from a complete scan.
     * The scan covers every version of every root, not only the newest ones.
     */
    private synchronized void resetContextPathInfo() {
        int tmpNesting = 0;
        int tmpMaxContextPath = 0;
        
        Collection<VersionInfo> versionInfos = contexts.values();
        Collection<WebContainer> versions = null;
        for (VersionInfo versionInfo : versionInfos) {
            versions = versionInfo.getVersionMap().values();
            for (WebContainer version : versions) {
                tmpNesting = Math.max(tmpNesting,StringUtils.slashCount(version.getContextRoot()));
                tmpMaxContextPath = Math.max(tmpMaxContextPath,version.getContextPath().length());
            }
        }
        
        maxContextPathNesting = tmpNesting;
        maxContextPath = tmpMaxContextPath;
    }
    /**
     * Return the WebContainer with the given root and the default version "1.0".
     * */
    @Deprecated
    public WebContainer getContextWithVersion(String rootAndVersion) {
        return getContext(rootAndVersion, "1.0");
    }
    /**
     * Get WebContainer by application name. 
     * If only exists one version here, return it directly.
     * */
    @Deprecated
    public WebContainer getContextWithAppName(String root, String appName) {
        // With one version registered, it is returned whatever its name. Otherwise the first whose
        // application name equals appName wins, and when none match, the container visited last by
        // the map's iteration is returned rather than null.
        WebContainer container = null;
        String contextRoot = normalizeContextRoot(root);
        VersionInfo versionInfo = contexts.get(CharChunkEqualer.wrap(contextRoot, false));
        ConcurrentMap<String, WebContainer> versionMap = versionInfo != null ? versionInfo.getVersionMap() : null;
        if (null == versionMap || versionMap.isEmpty()) return null;
        int size = versionMap.size();
        for (String version : versionMap.keySet()) {
            container = versionMap.get(version);
            if (1 == size) {
                return container;
            }
            if (container.getWebModule().getApplication().getApplicationName().equals(appName)) {
                return container;
            }
        }
        
        return container;
    }
    
  /**
   * Exact lookup by root and version; a null version means "1.0", and the root is normalized first
   * so "app/" and "/app" find the same entry.
   */
  public WebContainer getContext(String root, String version) {
        if (version == null) {
            version = "1.0";
        }
        String contextRoot = normalizeContextRoot(root);
        VersionInfo versionInfo = contexts.get(CharChunkEqualer.wrap(contextRoot, false));
        ConcurrentMap<String, WebContainer> versionMap = (versionInfo != null) ? versionInfo.getVersionMap() : null;
        return (versionMap != null) ? versionMap.get(version) : null;
    }
    
    public WebContainer findContext(CharChunk uri) {
        // Uses the newest version of the matched root, not a version tied to the request.
        VersionInfo versionInfo = findVersionInfo(uri, contexts, maxContextPathNesting, maxContextPath);
        return versionInfo == null ? null : versionInfo.getLastVersion();
    }
    
    /**
     * Finds the longest registered root that prefixes the URI by moving the chunk's end in place,
     * then restores it before returning so callers see their chunk unchanged. Because contexts.get
     * runs before the length test, the empty root "" is tried last, once the chunk has been cut
     * down to nothing.
     */
    protected VersionInfo findVersionInfo(CharChunk uri,
            ConcurrentMap<CharChunkEqualer, VersionInfo> contexts, int nesting, int maxContextPath) {
        int orignalEnd = uri.getEnd();
        int lastSlash = -1;
        VersionInfo versionInfo = null;
        //Ensure that if context path end with '/', removed that to keep consistent with contextRoot
        if (uri.getLength() > 0 && uri.getBuffer()[uri.getEnd()-1] == '/') {
            // last char is '/' remove it
            uri.setEnd(uri.getEnd()-1);
        }
        //Use the max context length first that we compute in deployment.
        if (uri.getLength() > maxContextPath) {
           // Longer than any root: keep maxContextPath+1 chars so the char just after the longest
           // possible root can be checked. With maxContextPath 4 and uri "/app/index.html", the
           // chunk becomes "/app/", its last char is '/', and trimming leaves "/app", which is
           // tried first.
           uri.setEnd(uri.getStart()+maxContextPath+1);
           if (uri.getLength() > 0 && uri.getBuffer()[uri.getEnd()-1] == '/') {
               // last char is '/' remove it
               uri.setEnd(uri.getEnd()-1);
           } else {
               // Otherwise the cut fell mid-segment, so the end moves to the slash nthSlash finds
               // for the deepest nesting plus one, keeping whole path segments.
               lastSlash = uri.nthSlash(nesting+1);
               uri.setEnd(lastSlash);
           }
        }
        while ((versionInfo = contexts.get(uri.getEqualerInstance(false))) == null
                && uri.getLength() > 0) {
            // Each miss drops the last path segment, so "/a/b/c" tries "/a/b", then "/a", then "".
            lastSlash = uri.lastSlash();
            uri.setEnd(lastSlash);
        }
        // Restores the end, including any trailing slash trimmed above.
        uri.setEnd(orignalEnd);
        return versionInfo;
    }
    /**
     * Brings roots to the stored form: null becomes "". After FileUtil.normalize, a trailing slash
     * is dropped and a leading one added, so a normalized "app/" gives "/app" and "/" gives the
     * root "".
     */
    private String normalizeContextRoot(String contextRoot) {
        if (contextRoot == null) {
            contextRoot = "";
        } else {
            contextRoot = FileUtil.normalize(contextRoot);
            if (contextRoot.endsWith("/")) {
                contextRoot = contextRoot.substring(0, contextRoot.length()-1);
            }
            if (contextRoot.length() !=0 && !contextRoot.startsWith("/")) {
                contextRoot = "/"+contextRoot;
            }
        }
        return contextRoot;
    }
    
    /**
     * Starts every version of every root; the first exception ends the loop and propagates,
     * leaving later containers unstarted.
     */
    public void start() throws Exception{
        for (VersionInfo versionInfo : contexts.values()) {
            ConcurrentMap<String, WebContainer> contextMap = versionInfo.getVersionMap();
            for (WebContainer context : contextMap.values()) {
                context.start();
            }
        }
    }
    public ResourceCache getResourceCache(String context) {
        // Looks up with the normalized root wrapped like the stored CharChunkEqualer keys.
        VersionInfo versionInfo = contexts.get(CharChunkEqualer.wrap(normalizeContextRoot(context), false));
        // A root whose versions were all removed has no VersionInfo, and a VersionInfo without a
        // newest version yields null as well.
        if (versionInfo == null || versionInfo.getLastVersion() == null) {
            return null;
        }
        return versionInfo.getLastVersion().getResourceCache();
    }
    
    /**
     * Each container's stop failure is logged so the rest still stop. Only the shared attribute
     * maps are cleared, while listeners, lock maps and registrations stay.
     */
    public void stop(){        
        for (VersionInfo versionInfo : contexts.values()) {
            ConcurrentMap<String, WebContainer> contextMap = versionInfo.getVersionMap();
            for (WebContainer context : contextMap.values()) {
                try {
                    context.stop();
                } catch (Exception e) {
                    log.error("Stop app " + context.getContextRoot() + " error ", e);
                }
            }
        }
        
        globalSessionAttributes.clear();
    }
    
    public void processRequest(HttpProtocol http) throws IOException {
        // Requests without a server name or port take this host's values, so later code can rely
        // on both being set.
        if (http.serverName().isNull()) {
            http.serverName().setString(serverName);
        }
        if (http.serverPort == -1) {
            http.serverPort = serverPort;
        }
        WebContainer context = findContext(http.decodedURI().getCharChunk());
        //use the requested session to forward the request to the corrent webapp version.
        if(VMOptions.isVersionControl()){
            // Only when the VM option is on: a requested session can pull the request to the
            // version that created it, even if a newer one exists.
            context = versionControl(context, http);
        }
        if (context != null) {
            context.processRequest(http);
        } else {
            // No root matched, not even the empty root.
            http.response.sendError(404);
        }
    }
    
    /**
     * Returns a read-only view over the live member list, so later deploys and removals under the
     * base show through.
     */
    public List<WebContainer> getContexts(String baseContext){
        if(baseContext != null && !baseContext.isEmpty()){
            List<WebContainer> contexts = base2context.get(baseContext);
            return Collections.unmodifiableList(contexts);
        }
        return null;
    }
    
    /**
     * Keeps the path-matched context unless the requested session belongs to a version whose
     * container is still valid.
     */
    private WebContainer versionControl(WebContainer context, HttpProtocol http){
        if(null == context){
            return null;
        }
        String sessionId = http.request.getRequestedSessionId();
        WebContainer container = findWebContainer(context.getContextRoot(), sessionId);
        if(null != container && container.isValid()){
            return container;
        }
        return context;
    }
    
    /**
     * Asks each version's session manager for the session id. On the first hit it returns the
     * container registered under the session's own app version, which can differ from the one that
     * found it or be absent.
     */
    private WebContainer findWebContainer(String contextRoot, String sessionId){
        if(null == sessionId) return null;
        CharChunkEqualer contextRootKey = CharChunkEqualer.wrap(contextRoot, false);
        VersionInfo info = contexts.get(contextRootKey);
        if(null == info) return null;
        ConcurrentMap<String, WebContainer> webContainerMap = info.getVersionMap();
        WebContainer container = null;
        Session session = null;
        
        for(String version : webContainerMap.keySet()){
            container = webContainerMap.get(version);
            session = container.getSessionManager().getSession(sessionId);
            if(null != session){
                return webContainerMap.get(session.getAppVersion());
            }
        }
        return null;
    }
    
    /**
     * Holds every deployed version of one context root, keyed by object version, plus a cached
     * newest one for request routing.
     */
    protected static class VersionInfo {
        // key is: webApp.getApplication().getObjectVersion()
        private ConcurrentMap<String,WebContainer> versionMap = Utils.concurrentMap();
        //last version webapp, this variable is used for faster access
        private volatile WebContainer lastVersion = null;
        
        /**
         * Returns the container already registered for this version, or null after storing the new
         * one; only a successful add recomputes the newest version.
         */
        public WebContainer addVersionIfAbsent(String version, WebContainer container){
            WebContainer existsOne = versionMap.putIfAbsent(version, container);
            if(existsOne == null){
                resetLastVersion();
            }
            return existsOne;
        }
        
        /**
         * Picks the container with the largest create time. The strict comparison keeps the first
         * seen on ties, the -1 start lets any non-negative time win, and an empty map leaves null.
         * Versions created at 100 and 250 give the one at 250.
         */
        public void resetLastVersion(){
            WebContainer wc = null;
            WebContainer last = null;
            long startTime = -1;
            for(String str : versionMap.keySet()){
                wc = versionMap.get(str);
                if(null != wc && wc.getCreateTime() > startTime){
                    startTime = wc.getCreateTime();
                    last = wc;
                }
            }
            lastVersion = last;
        }

        public ConcurrentMap<String,WebContainer> getVersionMap() {
            return versionMap;
        }
        
        public WebContainer getLastVersion() {
            return lastVersion;
        }
        
    }
    public Map<String, Object> getGlobalSessionAttributes(String baseContext) {
        return globalSessionAttributes.get(baseContext);
    }
    public Map<String, Object> getGlobalSessionIdLocks(String baseContext) {
        return globalSessionIdLocks.get(baseContext);
    }
    public Map<String, Object> getGlobalSessionLocks(String baseContext) {
        return globalSessionLocks.get(baseContext);
    }
    /**
     * One listener per listening context: a second one for the same context replaces the first and
     * logs a warning. The inner map is created on first use for the base.
     */
    public void addGlobalSessionListener(String baseContext, GlobalSessionListener listener) {
        Map<String, GlobalSessionListener> m = globalSessionListeners.get(baseContext);
        if (m == null) {
            m = new ConcurrentHashMap<String, GlobalSessionListener>();
            globalSessionListeners.put(baseContext, m);
        }
        GlobalSessionListener gsl = m.put(listener.getListeningContext(), listener);
        if (gsl != null) {
        	log.warning("Adding global session list, there is one exist for " + listener.getListeningContext());
        }
    }
    /**
     * Unknown base contexts are ignored; a missing listener is only logged.
     */
    public void removeGlobalSessionListener(String baseContext, GlobalSessionListener listener) {
        Map<String, GlobalSessionListener> m = globalSessionListeners.get(baseContext);
        if (m != null) {
            GlobalSessionListener gsl = m.remove(listener.getListeningContext());
            if (gsl == null) {
            	log.warning("Remove global session list, but there is not found for " + listener.getListeningContext());
            }
        }
    }
    public Collection<GlobalSessionListener> getGlobalSessionListeners(String baseContext) {
        return globalSessionListeners.get(baseContext).values();
    }

    /**
     * Registers a plain, non-SIP container and refreshes the lookup limits like addContext. It
     * neither joins a global-session base nor starts the container, even on a running server.
     */
    public WebContainer addContextWithoutStart(WebModule webapp) {
    	String contextRoot = webapp.getServerContextRoot();
    	contextRoot = normalizeContextRoot(contextRoot);
    	String version = webapp.getApplication().getObjectVersion();
    	if (version == null){
    		version = "1.0";
    	}
    	CharChunkEqualer contextRootKey = CharChunkEqualer.wrap(contextRoot, false);
    	VersionInfo versionInfo = contexts.get(contextRootKey);
    	
    	WebContainer context = new WebContainer(this, contextRoot, webapp);              	
    	if (versionInfo == null) {
    		versionInfo = new VersionInfo();
    		VersionInfo tmp = contexts.putIfAbsent(contextRootKey, versionInfo);
    		if (tmp != null) {
    			versionInfo = tmp;
    		}
    	}
    	if (versionInfo.addVersionIfAbsent(version, context) != null) {
    		throw new IllegalArgumentException(Resources._T("ERR_CONTEXT_EXISTS", contextRoot+" version="+version));
    	}
    	resetContextPathInfo();
    	return context;
    }
}

/*
 * Configures and owns one XMemcached client that backs cache-based session storage, and picks the
 * session manager that sits in front of it. Management setters change plain fields and, for most
 * attributes, broadcast an attribute-change notification. startService reads those fields once to
 * build the client, converting the second-based timeouts to milliseconds. Every CacheSessionStore
 * handed out by getSessionStore shares that single client, so stores must be requested after
 * startService. getSessionManager chooses between two local-cache managers and a store-only
 * manager by the localCacheImpl number.
 */
package com.fensalor.web.session;

import com.fensalor.web.container.WebContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class CacheSessionStoreService extends SessionStoreService implements CacheSessionStoreServiceMBean{
	/**
	 * Comma-separated main server list; when no backup list is given, startService rewrites this
	 * field in place with spaces instead of commas.
	 */
	private String	serverAddress;
	/**
	 * Comma-separated backup list matched to the main servers by position; null or a blank-only
	 * string means no backups.
	 */
	private String	backupServerAddress;
	/**
	 * Weights separated by any run of non-word characters, e.g. "3, 1".
	 */
	private String weights;
	/**
	 * Inverted into the client's failure mode at build time, so the default true builds with
	 * failure mode off.
	 */
	private boolean failover = true;
	private int		connectionPoolSize = 1;
	private boolean binaryProtocol = false;
	private boolean	tokyoTyrant = true;
	private boolean consistentHash = false;
	/**
	 * This and the next four values are in seconds; startService multiplies each by 1000, so the
	 * default 10 becomes a 10000 ms connect timeout.
	 */
	private long connectTimeout = 10;
	private long opTimeout = 3;
	private long healSessionInterval = 2;
	private long sessionIdleTimeout = 5;
	private long	checkSessionTimeoutInterval = 1;
	/**
	 * Stored as long for the management interface but narrowed to int when passed to the builder.
	 */
	private long	readThreadCount = 1;
	private long	writeThreadCount = 0;
	private boolean enableHeartBeat = true;
	/**
	 * Copied into the JVM-wide xmemcached.selector.pool.size property at start, unless that
	 * property is already set.
	 */
	private int selectorPoolSize=1;
	/**
	 * Selects the manager in getSessionManager: 2 and 1 pick the two local-cache managers, any
	 * other value a plain store-only manager.
	 */
	private int localCacheImpl=2;
	/**
	 * This value, syncInterval and checkNetIP only reach the local-cache managers.
	 */
	private int localCacheSize=20480;
	private int syncInterval=2;
	private String checkNetIP=null;
	/**
	 * Null until startService runs; shared by every store this service creates.
	 */
	private MemcachedClient memcachedClient;
	@Override
	protected void startService() throws Exception {
		//get the weights
		int[] weightsArray = stringToInt(this.weights);
		XMemcachedClientBuilder builder = null;
		// With backups, each main address is paired with the backup at the same position.
		if (backupServerAddress != null && !backupServerAddress.trim().equals("")) {
			builder = new XMemcachedClientBuilder(getAddressMap(serverAddress, backupServerAddress), weightsArray);
		} else {
			// AddrUtil.getAddresses takes a space-separated list, so commas become spaces; the
			// result overwrites the field, so getServerAddress afterwards reports the space form.
			serverAddress = serverAddress.replace(",", " ");
			builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverAddress), weightsArray);
		}

		// Optional features are set only when enabled; otherwise the builder keeps its own
		// defaults for transcoder, protocol and node locator.
		if (tokyoTyrant)
			builder.setTranscoder(new TokyoTyrantTranscoder());
		if (binaryProtocol)
			builder.setCommandFactory(new BinaryCommandFactory());
		if (consistentHash)
			builder.setSessionLocator(new KetamaMemcachedSessionLocator());
		// Failover true means failure mode false, and the reverse.
		builder.setFailureMode(!failover);	
		builder.setConnectionPoolSize(connectionPoolSize);
		// Seconds to milliseconds: the default idle timeout 5 becomes 5000 and the check interval
		// 1 becomes 1000.
		builder.getConfiguration().setSessionIdleTimeout(getSessionIdleTimeout()*1000);
		builder.getConfiguration().setCheckSessionTimeoutInterval(getCheckSessionTimeoutInterval()*1000);
		builder.getConfiguration().setWriteThreadCount((int)getWriteThreadCount());
		builder.getConfiguration().setReadThreadCount((int)getReadThreadCount());
		// The property is set before the client is built and only when absent, so a value given on
		// the JVM command line wins; being a system property, it also applies to any other
		// xmemcached client later built in the same JVM.
		if (System.getProperty("xmemcached.selector.pool.size") == null) {
			System.setProperty("xmemcached.selector.pool.size", String.valueOf(getSelectorPoolSize()));
		}
		memcachedClient = builder.build();
		// These settings go on the built client rather than the builder; e.g. opTimeout 3 becomes
		// 3000 ms.
		memcachedClient.setConnectTimeout(connectTimeout*1000);
		memcachedClient.setOpTimeout(opTimeout*1000);
		memcachedClient.setHealSessionInterval(healSessionInterval*1000);
		memcachedClient.setEnableHeartBeat(enableHeartBeat);
	}

	@Override
	protected void stopService() throws Exception {
		// Skips the call when the service never started or the client is already shut down.
		if (memcachedClient != null && !memcachedClient.isShutdown()) {
			memcachedClient.shutdown();
		}
	}

	@Override
	public SessionStore getSessionStore(String name)
			throws IOException {
		// Every store gets the same shared client; before startService the client is still null.
		return new CacheSessionStore(name, memcachedClient);
	}
	public SessionManager getSessionManager(SessionService serivce, WebContainer container) {
		// Both local-cache variants receive the same cache size, sync interval and checkNetIP; the
		// store-only fallback takes none of them.
		if(getLocalCacheImpl()==2){
			StoreOnlyManagerWithLocalCache2 cachesm=new StoreOnlyManagerWithLocalCache2(serivce,container);
			cachesm.setLocalCacheSize(getLocalCacheSize());			
			cachesm.setSyncInterval(getSyncInterval());
			cachesm.setCheckNetIP(getCheckNetIP());
			return cachesm;			
		}else if(getLocalCacheImpl()==1){
			StoreOnlyManagerWithLocalCache cachesm=new StoreOnlyManagerWithLocalCache(serivce,container);
			cachesm.setLocalCacheSize(getLocalCacheSize());
			cachesm.setSyncInterval(getSyncInterval());
			cachesm.setCheckNetIP(getCheckNetIP());
			return cachesm;
		}else{
			return new StoreOnlyManager(serivce,container);
		}
	}
	public String getServerAddress() {
		return serverAddress;
	}
	/**
	 * Like most setters here, it updates the field and notifies listeners with old and new values;
	 * startService reads the field, so a change made after start does not reach the existing
	 * client.
	 */
	public void setServerAddress(String newValue) {
		String oldValue=serverAddress;
		serverAddress=newValue;
		sendAttributeChangeNotification("ServerAddress", "java.lang.String", oldValue,newValue);
	}
	public String getBackupServerAddress() {
		return this.backupServerAddress;
	}
	public void setBackupServerAddress(String newValue) {
		String oldValue=backupServerAddress;
		backupServerAddress=newValue;
		sendAttributeChangeNotification("BackupServerAddress", "java.lang.String", oldValue,newValue);
	}
	public String getWeights(){
		return this.weights;
	}
	public void setWeights(String newValue) {
		String oldValue=weights;
		weights=newValue;
		sendAttributeChangeNotification("Weight", "java.lang.String", oldValue,newValue);
	}
	public boolean getFailover(){
		return this.failover;
	}
	public void setFailover(boolean newValue){
		boolean oldValue=failover;
		failover=newValue;
		sendAttributeChangeNotification("Failover", "java.lang.Boolean", new Boolean(oldValue),new Boolean(newValue));
	}
	public boolean getConsistentHash(){
		return this.consistentHash;
	}
	public void setConsistentHash(boolean newValue){
		boolean oldValue=consistentHash;
		consistentHash=newValue;
		sendAttributeChangeNotification("ConsistentHash", "java.lang.Boolean", new Boolean(oldValue),new Boolean(newValue));
	}
	public int getConnectionPoolSize(){
		return this.connectionPoolSize;
	}
	public void setConnectionPoolSize(int newValue){
		int oldValue=connectionPoolSize;
		connectionPoolSize=newValue;
		sendAttributeChangeNotification("ConnectionPoolSize", "java.lang.Integer", new Integer(oldValue),new Integer(newValue));
	}
	public boolean getBinaryProtocol() {
		return this.binaryProtocol;
	}
	public void setBinaryProtocol(boolean newValue) {
		boolean oldValue=binaryProtocol;
		binaryProtocol=newValue;
		sendAttributeChangeNotification("BinaryProtocol", "java.lang.Boolean", new Boolean(oldValue),new Boolean(newValue));
	}
	public boolean getTokyoTyrant() {
		return  this.tokyoTyrant;
	}
	public void setTokyoTyrant(boolean newValue) {
		boolean oldValue=tokyoTyrant;
		tokyoTyrant=newValue;
		sendAttributeChangeNotification("TokyoTyrant", "java.lang.Boolean", new Boolean(oldValue),new Boolean(newValue));
	}
	public long getConnectTimeout() {
		return connectTimeout;
	}
	public void setConnectTimeout(long newValue) {
		long oldValue=connectTimeout;
		connectTimeout=newValue;
		sendAttributeChangeNotification("ConnectTimeout", "java.lang.Long", new Long(oldValue),new Long(newValue));
	}
	public long getOpTimeout() {
		return opTimeout;
	}
	public void setOpTimeout(long newValue) {
		long oldValue=opTimeout;
		opTimeout=newValue;
		sendAttributeChangeNotification("OpTimeout", "java.lang.Long", new Long(oldValue),new Long(newValue));
	}
	public long getHealSessionInterval() {
		return healSessionInterval;
	}
	public void setHealSessionInterval(long newValue) {
		long oldValue=healSessionInterval;
		healSessionInterval=newValue;
		sendAttributeChangeNotification("HealSessionInterval", "java.lang.Long", new Long(oldValue),new Long(newValue));
	}
	public long getSessionIdleTimeout() {
		return sessionIdleTimeout;
	}
	public void setSessionIdleTimeout(long newValue) {
		long oldValue=sessionIdleTimeout;
		sessionIdleTimeout=newValue;
		sendAttributeChangeNotification("SessionIdleTimeout", "java.lang.Long", new Long(oldValue),new Long(newValue));
	}
	public void setCheckSessionTimeoutInterval(long newValue) {
		long oldValue=checkSessionTimeoutInterval;
		checkSessionTimeoutInterval=newValue;
		sendAttributeChangeNotification("CheckSessionTimeoutInterval", "java.lang.Long", new Long(oldValue),new Long(newValue));	
	}
	public long getCheckSessionTimeoutInterval() {
		return checkSessionTimeoutInterval;
	}
	public void setWriteThreadCount(long newValue) {
		long oldValue=writeThreadCount;
		writeThreadCount=newValue;
		sendAttributeChangeNotification("WriteThreadCount", "java.lang.Long", new Long(oldValue),new Long(newValue));			
	}
	public long getWriteThreadCount() {
		return writeThreadCount;
	}
	public void setReadThreadCount(long newValue) {
		long oldValue=readThreadCount;
		readThreadCount=newValue;
		sendAttributeChangeNotification("ReadThreadCount", "java.lang.Long", new Long(oldValue),new Long(newValue));			
	}	
	public long getReadThreadCount() {
		return readThreadCount;
	}

	public boolean isEnableHeartBeat() {
		return enableHeartBeat;
	}

	public void setEnableHeartBeat(boolean newValue) {
		boolean oldValue=enableHeartBeat;
		enableHeartBeat=newValue;
		sendAttributeChangeNotification("EnableHeartBeat", "java.lang.Boolean", new Boolean(oldValue),new Boolean(newValue));		
	}
	public int getSelectorPoolSize(){
		return this.selectorPoolSize;
	}
	/**
	 * Unlike most setters, this one sends no attribute-change notification; the same holds for
	 * setSyncInterval and setCheckNetIP.
	 */
	public void setSelectorPoolSize(int size){
		this.selectorPoolSize=size;
	}
	public int getLocalCacheImpl(){
		return localCacheImpl;
	}
	public void setLocalCacheImpl(int newValue){
		int oldValue=localCacheImpl;
		localCacheImpl=newValue;
		sendAttributeChangeNotification("LocalCacheImpl", "java.lang.Integer", oldValue,newValue);
	}
	public int getLocalCacheSize(){
		return this.localCacheSize;
	}	
	public void setSyncInterval(int size){
		this.syncInterval=size;
	}
	public int getSyncInterval(){
		return this.syncInterval;
	}
	public void setLocalCacheSize(int newValue){
		int oldValue=localCacheSize;
		localCacheSize=newValue;
		sendAttributeChangeNotification("LocalCacheSize", "java.lang.Integer", oldValue,newValue);		
	}
	public String getCheckNetIP(){
		return this.checkNetIP;
	}
	public void setCheckNetIP(String _value){
		this.checkNetIP=_value;
	}
	/**
	 * Splits the trimmed string on runs of non-word characters, so "3, 2 ,1" gives {3, 2, 1}; a
	 * non-numeric token makes Integer.valueOf throw NumberFormatException, and a leading separator
	 * produces an empty first token that fails the same way.
	 */
	private int[] stringToInt(String weight) {
		if (weight == null || weight.isEmpty()) {
			return null;
		}
		
		String[] weightStringArry = weight.trim().split("\\W+");
		int[] weightIntArry = new int[weightStringArry.length];
		for (int i = 0; i < weightStringArry.length; i++) {
			weightIntArry[i] = Integer.valueOf(weightStringArry[i]);
		}
		return weightIntArry;
	}
	
	/**
	 * Builds main-to-backup pairs by index, e.g. main "a:1,b:2" with backup "c:3" gives a:1 to c:3
	 * and b:2 to null. The LinkedHashMap keeps main servers in listed order; a repeated main
	 * address replaces the earlier value but keeps its first position.
	 */
	private Map<InetSocketAddress, InetSocketAddress> getAddressMap(
			String serverAddress, String backupServerAddress) {
		String[] serverAddressNodes = serverAddress.trim().split(",");
		String[] backupServerAddressNodes = backupServerAddress.trim().split(",");
		int serverLength = serverAddressNodes.length;
		int backupLength = backupServerAddressNodes.length;

		// Only a warning; the loop below reads backups only up to the main count, so extra backups
		// are dropped.
		if (backupLength > serverLength)
			log.warning("Backup servers should not more than main servers.");

		Map<InetSocketAddress, InetSocketAddress> result = new LinkedHashMap<InetSocketAddress, InetSocketAddress>();
		InetSocketAddress server = null, back = null;
		for (int i = 0; i < serverLength; i++) {
			server = AddrUtil.getOneAddress(serverAddressNodes[i]);

			if (i < backupLength)
				back = AddrUtil.getOneAddress(backupServerAddressNodes[i]);

			result.put(server, back);
			// Resetting back to null each pass keeps a main server past the end of the backup list
			// from reusing the previous backup.
			server = null;
			back = null;
		}
		
		return result;
	}
}

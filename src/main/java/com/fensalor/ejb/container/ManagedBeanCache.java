/*
 * Keeps managed bean session contexts by object key, plus a set of keys for each container so that
 * one container's contexts can be listed or dropped together. The key map is concurrent, while
 * each container's set is a plain HashSet guarded by its own monitor.
 */
package com.fensalor.ejb.container;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedBeanCache {
    private ConcurrentHashMap<ObjectKey, SessionContextImpl> cache = 
		new ConcurrentHashMap<ObjectKey, SessionContextImpl>();
	private ConcurrentHashMap<ManagedBeanContainer, HashSet<ObjectKey>> cntrobjmbcache =
		new ConcurrentHashMap<ManagedBeanContainer,HashSet<ObjectKey>>(); 

	public SessionContextImpl get(ObjectKey key){
		return cache.get(key);
	}

	public Component getComponent(ObjectKey key){
		SessionContextImpl ctx = cache.get(key);
		if(ctx != null)
			return ctx.component;
		return null;
	}

	/**
	 * Returns null for an unknown container; keys whose context has already left the key map are
	 * skipped.
	 */
	public List<SessionContextImpl> getCtxs(ManagedBeanContainer cntr) {
		HashSet<ObjectKey> oks =  cntrobjmbcache.get(cntr);
		if( oks != null) {
			List<SessionContextImpl > ctxs = new ArrayList<SessionContextImpl>();
			synchronized(oks) {
				for(ObjectKey ok: oks) {
					SessionContextImpl ctx = get(ok);
					if(ctx != null) {
						ctxs.add(ctx);
					}
				}
			}
			return ctxs;
		}
		return null;
	}

	public void add(SessionContextImpl ctx,ManagedBeanContainer cntr){
		cache.put((ObjectKey)ctx.key, ctx);
		HashSet<ObjectKey> oks =  cntrobjmbcache.get(cntr);
		// The set is published with putIfAbsent and guarded by its own monitor.
		if(oks == null ) {
			HashSet<ObjectKey> created = new HashSet<ObjectKey>();
			// If another thread registered a set first, putIfAbsent returns that set and it is
			// used instead, so no key is lost.
			oks = cntrobjmbcache.putIfAbsent(cntr,created);
			if(oks == null) {
				oks = created;
			}
		}
		synchronized(oks) {
			oks.add((ObjectKey)ctx.key);
		}
	}

	public boolean remove(SessionContextImpl ctx,ManagedBeanContainer cntr){
		// A context that is still NEW or already DESTROYED is only marked destroyed and false is
		// returned, leaving both maps untouched.
		if(ctx.state == Context.NEW || ctx.state == Context.DESTROYED){
			ctx.state = Context.DESTROYED;
			return false;
		}else{
			ctx.state = Context.DESTROYED;
			cache.remove(ctx.key);
			HashSet<ObjectKey> oks =  cntrobjmbcache.get(cntr);
			if(oks != null) {
				synchronized(oks) {
					oks.remove(ctx.key);
				}
			}
			return true;
		}
	}	
	
	public void remove(ObjectKey key,ManagedBeanContainer cntr){
		SessionContextImpl ctx = cache.get(key);
		if(ctx != null)
		   remove(ctx,cntr);
	}

	/**
	 * Drops every context of the container from the key map, then drops the container's key set.
	 */
	public void remove(ManagedBeanContainer cntr) {
		HashSet<ObjectKey> oks = cntrobjmbcache.get(cntr);
		if(oks != null){
			synchronized(oks) {
				for(ObjectKey ok: oks) {
					cache.remove(ok);
				}
			}
		}
		cntrobjmbcache.remove(cntr);
	}

	public void clear(){
		cache.clear();
		cntrobjmbcache.clear();
	}
}

/*
 * Keeps one process-wide registry of message providers grouped by bean name, and picks a provider
 * whose listener type matches, either within a named group or, without a name, across every group.
 */
package com.fensalor.connector.inflow;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProviderRegistry {

	private static MessageProviderRegistry instance = new MessageProviderRegistry();

	private ConcurrentHashMap<String, Set<MessageProvider>> providers;

	public static MessageProviderRegistry getInstance() {
		return instance;
	}

	private MessageProviderRegistry() {
		providers = new ConcurrentHashMap<String, Set<MessageProvider>>();
	}

	/**
	 * If another thread installs a set for this name between get and putIfAbsent, that set is used
	 * so neither registration is lost; registering the same provider twice leaves one entry.
	 */
	public void registerMessageProvider(String mdbName, MessageProvider provider) {
		Set<MessageProvider> set = providers.get(mdbName);
		if (set == null) {
	        set = new HashSet<MessageProvider>();
	        Set<MessageProvider> old = providers.putIfAbsent(mdbName, set);
	        if (old != null)
	        	set = old;
		}
        set.add(provider);
	}

	public void unregisterMessageProvider(String mdbName, MessageProvider provider) {
        Set<MessageProvider> set = providers.get(mdbName);
        if (set != null) {
            set.remove(provider);
            if (set.isEmpty()) {
            	// The two-argument remove drops the name only while it still maps to this emptied
            	// set.
            	providers.remove(mdbName, set);
            }
        }
	}

	public void unregisterMessageProviders(String mdbName) {
		providers.remove(mdbName);
	}

	public MessageProvider matchMessageProvider(String hint, Class messageListenerType) {
		MessageProvider provider = null;
		if (hint != null) {
			Set<MessageProvider> set = providers.get(hint);
			if (set != null) {
				for (MessageProvider p : set) {
					// Types are compared by identity, so a subtype never matches; a hint whose
					// group has no match returns null without searching other groups.
					if (p.getMessageListenerType() == messageListenerType) {
						provider = p;
						break;
					}
				}
			}
		} else {
			for (Set<MessageProvider> set : providers.values()) {
				for (MessageProvider p : set) {
					if (p.getMessageListenerType() == messageListenerType) {
						return p;
					}
				}
			}
		}
		return provider;
	}

}

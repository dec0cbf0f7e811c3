/*
 * Base class for session stores where the asynchronous store and remove calls just run their
 * synchronous versions on the calling thread and refresh does nothing. Subclasses provide loading,
 * storing, removal, expiry handling, closing and listing of session ids.
 */
package com.fensalor.web.session;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public abstract class SessionStoreAbstract implements SessionStore {
	public abstract byte[] loadSessionData(
			String id) throws IOException;

	public abstract void storeSessionData(
			String id, long expiryTime, byte[] body) throws IOException;

	public void storeSessionDataAsync(
			String id, long expiryTime, byte[] body) throws IOException {
        // Runs synchronously, so any IOException from the store reaches whoever called the async
        // method.
        storeSessionData(id, expiryTime, body);
	}

	public abstract void removeSessionData(
			String id) throws IOException;

	public void removeSessionDataAsync(
			String id) throws IOException {
		// Also synchronous: the removal is finished when this returns.
		removeSessionData(id);
	}

	public abstract List<String> computeExpiredSessions() throws IOException;

	public abstract void close() throws IOException;

	public abstract void removeExpiredSessions() throws IOException;

	public void refresh() throws IOException {}

    public abstract Collection<String> findAllSessions();
}

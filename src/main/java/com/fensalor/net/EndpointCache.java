package com.fensalor.net;

import com.fensalor.util.Utils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Caches endpoints determined using the PING protocol.
 *
 * @server.internal
 */
public class EndpointCache {
    private static EndpointCache instance;
    private Map<Endpoint, Endpoint> cache;
    private boolean waiting;
    private static final Endpoint PENDING_MARKER;

    static {
	instance = new EndpointCache();
	// A shared sentinel marks endpoints whose PING query is in flight; it is compared by identity.
	PENDING_MARKER = new Endpoint();
    }

    public static Endpoint getEndpoint(String host, int port) throws UnknownHostException {
	return instance._get(host, port);
    }

    public static void reset() {
	instance._reset();
    }

    private EndpointCache() {
	cache = Utils.newMap();
	waiting = false;
    }

    private Endpoint _get(String host, int port) throws UnknownHostException {
	Endpoint key = new Endpoint(host, port);
	Endpoint ep;

	// The result of the PING query is cached so the query will only
	// result in one network operation per endpoint unless reset.
	// Concurrent requests for the same endpoint wait for the pending query.
	synchronized (cache) {
	    while (true) {
		Endpoint tmp = cache.get(key);
		if (tmp == PENDING_MARKER) {
		    try {
			waiting = true;
			cache.wait();
		    } catch (InterruptedException ex) {
			// An interrupted wait returns null without querying.
			return null;
		    }
		} else if (tmp == null) {
		    // The marker is set before the lock is released so that only this thread performs the
		    // query.
		    cache.put(key, PENDING_MARKER);
		    ep = null;
		    break;
		} else {
		    return tmp;
		}
	    }
	}

	// Query the PING service.
	try {
	    ep = PING.query(host, port);
	} catch (IOException ex) {
	    // I/O failures are reported as unknown hosts; the finally block still clears the pending
	    // marker.
	    throw new UnknownHostException(ex.getMessage());
	} finally {
	    synchronized (cache) {
		if (ep != null) {
		    // If an equal Endpoint is already cached, reuse
		    // that instance instead.
		    Endpoint alias = cache.get(ep);
		    // Equal endpoints reached under different host names share one cached instance.
		    if (alias != null && alias != PENDING_MARKER) {
			ep = alias;
		    } else {
			cache.put(ep, ep);
		    }
		    cache.put(key, ep);
		} else {
		    // A failed query is not cached, so the next request retries.
		    cache.remove(key);
		}
		if (waiting) {
		    waiting = false;
		    // Wakes waiters for every key; each then rechecks its own entry.
		    cache.notifyAll();
		}
	    }
	}

	return ep;
    }

    private void _reset() {
	synchronized (cache) {
	    cache.clear();
	}
    }
}

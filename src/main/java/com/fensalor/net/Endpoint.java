package com.fensalor.net;

import java.net.InetAddress;

/**
 * A host:port address of a server, e.g. as reported by PING or Discovery.
 *
 * @server.internal
 */
public final class Endpoint {
    private String host;
    private int port;
    private InetAddress address;

    public Endpoint() {
    }

    public Endpoint(String host, int port) {
	this.host = host;
	this.port = port;
    }

    /**
     * Resolves the host on first use; null if it cannot be resolved.
     */
    public synchronized InetAddress getAddress() {
	// A failed lookup leaves address null, so the next call tries again; synchronized so
	// concurrent callers share one cached result.
	if (address == null && host != null) {
	    try {
		address = InetAddress.getByName(host);
	    } catch (Exception ex) {
		// unknown host
	    }
	}
	return address;
    }

    public String getHost() {
	return host;
    }

    public int getPort() {
	return port;
    }

    public String toURLString(String scheme) {
	// IPv6 literals are bracketed in URLs.
	String h = (host != null && host.indexOf(':') != -1) ? "[" + host + "]" : host;
	return scheme + "://" + h + ":" + port;
    }

    public @Override boolean equals(Object obj) {
	if (!(obj instanceof Endpoint)) {
	    return false;
	}
	Endpoint ep = (Endpoint)obj;
	// Hosts compare case-insensitively; hashCode lower-cases the host to stay consistent with
	// this.
	return port == ep.port && (host == null ? ep.host == null : host.equalsIgnoreCase(ep.host));
    }

    public @Override int hashCode() {
	return (host == null ? 0 : host.toLowerCase().hashCode()) * 31 + port;
    }

    public @Override String toString() {
	return host + ":" + port;
    }
}

/*
 * Represents one balanced server reached through an ACP connector pool that is created on first
 * use. It counts failed connection attempts and caches the host ID read over the first working
 * connector.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.acp.ACPConnectorPool;

import java.io.IOException;

public class Backend {
	private String host;
	private int port;
	private String hostID;
	private int failureCount;
	private ACPConnectorPool pool;
	private int loadWeight;

	Backend next;
	Backend prev;

	/**
	 * Volatile, so a change made by one thread is visible to other threads reading it.
	 */
	volatile boolean alive = false;

	public Backend(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * On success the connector goes back to the pool. On IOException it is closed instead, and
	 * hostID stays null so the next call tries again.
	 */
	public String getHostID() throws IOException {
		if (hostID == null) {
			ACPConnector conn = null;
			try {
				conn = getConnector();
				hostID = conn.getHostID();
				returnConnector(conn);
			} catch (IOException ex) {
				if (conn != null)
					conn.close();
				throw ex;
			}
		}
		return hostID;
	}

	/**
	 * A successful ping resets failureCount to zero, and each failure adds one. The count
	 * therefore tracks consecutive failures.
	 */
	ACPConnector getConnector() throws IOException {
		try {
			if (pool == null) {
				pool = new ACPConnectorPool(host, port);
			}
			ACPConnector conn = pool.pingConnector();
			failureCount = 0;
			return conn;
		} catch (IOException ex) {
			failureCount++;
			throw ex;
		}
	}

	/**
	 * Once close() has set pool to null, connectors handed back are closed rather than pooled.
	 */
	void returnConnector(ACPConnector conn) {
		if (pool != null)
			pool.returnConnector(conn);
		else
			conn.close();
	}

	int getFailureCount() {
		return failureCount;
	}

	void close() {
		if (pool != null) {
			pool.close();
			pool = null;
		}
	}

	@Override
	public String toString() {
		return "Backend: host=" + host + ", port=" + port;
	}

	public int getLoadWeight() {
		return loadWeight;
	}

	public void setLoadWeight(int loadWeight) {
		this.loadWeight = loadWeight;
	}
}

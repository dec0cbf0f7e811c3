/*
 * Gathers an HTTP server's tunable settings as getter/setter pairs: limits and timeouts for
 * waiting clients and keep-alive connections, the selector count, the URI encoding and logging
 * options.
 */
package com.fensalor.web.http;

public interface ServerConfig {

	public int getMaxWaitingClients();

	public void setMaxWaitingClients(int maxWaitingClients);

	/**
	 * Timeouts here are bare ints with no unit or range declared, so implementations fix their
	 * meaning and any checks on zero or negative values.
	 */
	public int getWaitingClientTimeout();

	public void setWaitingClientTimeout(int waitingClientTimeout);

	public boolean getKeepAlive();

	public void setKeepAlive(boolean keepAlive);

	public int getMaxKeepAliveRequests();

	public void setMaxKeepAliveRequests(int maxKeepAliveRequests);

	public int getKeepAliveTimeout();

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public int getMaxKeepAliveConnections();

	public void setMaxKeepAliveConnections(int maxKeepAliveConnections);

	public int getNumberSelectors();

	public void setNumberSelectors(int numberSelectors);

	/**
	 * The encoding is held as a name string, not a Charset, so an unknown name is not rejected by
	 * this interface.
	 */
	public String getURIEncoding();

	public void setURIEncoding(String uriEncoding);

	public boolean getEnableLog();

	public void setEnableLog(boolean enableLog);

	public String getLogFileName();

	public void setLogFileName(String LogFileName);

	public int getLogFileLimit();

	public void setLogFileLimit(int logFileLimit);

	public int getLogFileCount();

	public void setLogFileCount(int logFileCount);

	public String getLogHandler();

	public void setLogHandler(String logHandler);

	public String getLogFormat();

	public void setLogFormat(String logFormat);
}

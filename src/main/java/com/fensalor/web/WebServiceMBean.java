/*
 * Management interface for the web service: connection counts and their maximum, hit and byte
 * counters with a reset, registration of connection interceptors, loading and unloading of web
 * modules, and access to WebServiceUtil, on top of the service and HTTP server configuration
 * contracts.
 */
package com.fensalor.web;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.IHttpConnectionIntercepter;

/**
 * The MBean interface of web service.
 */
public interface WebServiceMBean extends ServiceMBean, HttpServerConfig {
	
	public int getConnectionCount();

	public int getMaxConnectionCount();
	
	public long getHitCount();

	public long getBytesTransfered();
	
	public void resetStatistics();

	public void registeConnectionIntercepter(IHttpConnectionIntercepter connectionIntercepter);
	
	public void removeConnectionIntercepter(IHttpConnectionIntercepter connectionIntercepter);
	
	public void loadWebModule(WebModule webModule) throws Exception;

	public void unloadWebModule(WebModule webModule) throws Exception;
	
	public WebServiceUtil getWebServiceUtil();
}

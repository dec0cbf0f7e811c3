/*
 * Management interface for the load balancer and also its ServerConfig. It exposes server name and
 * port, the backend server list, the balance policy chosen by name or by class, the load weights
 * and session stickiness. Setters for the policy and the weights may throw MBeanException.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.ServerConfig;

import javax.management.MBeanException;

public interface LoadBalancerMBean
        extends ServiceMBean, ServerConfig {
    //
    // Getters and setters
    //
    String getServerName();
    void setServerName(String serverName);

    int getServerPort();
    void setServerPort(int serverPort);

    String getBackendServers();
    void setBackendServers(String backendServers);

    String getBalancePolicy();
    void setBalancePolicy(String balancePolicy) throws MBeanException;

    String getBalancePolicyClass();
    void setBalancePolicyClass(String balancePolicyClass) throws MBeanException;

	/**
	 * Read by LoadWeightBalancePolicy as a comma-separated list of integers, one per backend in
	 * list order.
	 */
	String getLoadWeight();
	void setLoadWeight(String loadWeight) throws MBeanException;

    boolean getSessionStick();
    void setSessionStick(boolean sessionstick);
}

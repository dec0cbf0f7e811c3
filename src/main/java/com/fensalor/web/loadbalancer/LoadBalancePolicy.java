/*
 * Strategy that picks a Backend from the current backend, the balancer and a connector handler.
 */
package com.fensalor.web.loadbalancer;

public interface LoadBalancePolicy {
	public Backend policy(Backend backend, LoadBalancer loadBalancer, LoadBalancerConnectorHandler connectorHandler) throws BalancePolicyException;
	public void init(LoadBalancer loadBalancer) throws BalancePolicyException;
}

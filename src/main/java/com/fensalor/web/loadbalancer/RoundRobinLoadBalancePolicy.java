/*
 * Round robin over the circular backend list. It starts at the backend after the given head and
 * calls balancer.next() once per backend examined. It returns the first alive backend; if none is
 * alive it returns the head's successor after one full turn.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.acp.ACPConnector;

public class RoundRobinLoadBalancePolicy implements LoadBalancePolicy {
    public void init(LoadBalancer balancer) throws BalancePolicyException {
    }

    public Backend policy(Backend backendList, LoadBalancer balancer, LoadBalancerConnectorHandler handler) throws BalancePolicyException {
        Backend cur = null;
        ACPConnector con = null;
        Backend first = cur = backendList = backendList.next;
        do {
            balancer.next();
            if (cur.alive)
                break;
        } while ((cur = backendList = backendList.next) != first);
        return cur;
    }

}

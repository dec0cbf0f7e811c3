package com.fensalor.web.loadbalancer;

import java.util.Random;

public class RandomLoadBalancePolicy implements LoadBalancePolicy {
	int members = 0;
	Backend first;
	Backend cur = null;

	private Random rand = null;

	public Backend policy(Backend backendList, LoadBalancer balancer, LoadBalancerConnectorHandler handler) throws BalancePolicyException {
		if (members != 0) {
			// randomMember is in 1..live, where live is the number of live backends, so the loop
			// stops on a live backend. When none is alive, the loop stops after one full turn
			// with cur back at the list head.
			int live = 0;
			cur = backendList;
			first = backendList;
			do {
				if (cur.alive)
					live++;
				cur = cur.next;
			} while (first != cur);
			int randomMember = live == 0 ? 0 : rand.nextInt(live) + 1;
			do {
				if (cur.alive) {
					if (--randomMember == 0)
						break;
				}
				cur = cur.next;
			} while (first != cur);
		}
		return cur;
	}

	public void init(LoadBalancer balancer) throws BalancePolicyException {
		if (rand == null)
			rand = new Random();
		
		// count the backend servers
		members = 0;
		// The backend list is circular. Every backend is counted, whether alive or not.
		first = cur = balancer.getOriginalBackendList();
		do {
			members++;
		} while ((cur = cur.next) != first);
	}
}

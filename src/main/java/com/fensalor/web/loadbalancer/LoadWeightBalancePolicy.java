/*
 * Chooses backends in proportion to integer weights. init reads comma-separated weights and
 * assigns one to each backend in ring order. It divides them by their greatest common divisor to
 * get per-backend quotas. policy starts at a random slot and draws down each slot's remaining
 * credit. Once no slot with credit is alive, all credits are refilled.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.util.Utils;

import java.util.Random;

public class LoadWeightBalancePolicy implements LoadBalancePolicy {
	private Random rand = null;

	int allWeights = 0;
	Backend cur = null;

	Backend first = null;

	private int gcd = 0;
	private int memberCount = 0;

	/**
	 * quota is fixed after init, while current counts the picks left for this backend in the
	 * present cycle.
	 */
	private static final class Weight {
		public Backend backend;
		public final int quota;
		public int current;
		
		public Weight(Backend backend, int value) {
			this.backend = backend;
			this.current = value;
			this.quota = value;
		}
	}
	
	private Weight[] weightArray = null;
	
	public void init(LoadBalancer balancer) throws BalancePolicyException {
		Backend cur = null;
		Backend first = null;
		
		rand = new Random();

		String loadWeight = balancer.getLoadWeight();
		// no value specified
		if (loadWeight == null) {
			throw new BalancePolicyException("LoadWeight MUST be set!");
		}
		gcd = 0;
		String[] loadWeights = loadWeight.split(",");
		
		// The backend list is circular through next, so each do-while stops on returning to the
		// head.
		cur = first = balancer.getOriginalBackendList();
		if (cur == null) {
			throw new BalancePolicyException("BackendServers MUST be set!");
		}
		memberCount = 0;
		int w, last = 100;
		do {
			if (memberCount >= loadWeights.length) {
				w = last;
				balancer.getLogger().warning("The size of load weights is less than that of backend servers, " +
						"the last load weight value ("+w+") will be used.");
			} else {
				// Entries are parsed as they stand, so a non-numeric entry throws
				// NumberFormatException; backends beyond the list reuse the last value.
				w = last = Integer.parseInt(loadWeights[memberCount]);
			}
			memberCount++;
			if (gcd == 0) {
				gcd = w;
			} else {
				gcd = Utils.gcd(gcd, w);
			}
			cur.setLoadWeight(w);
		} while ((cur = cur.next) != first);

		weightArray = new Weight[memberCount];
		int i = 0;
		cur = first;
		do {
			// Weights 4 and 6 give gcd 2, so the quotas are 2 and 3.
			weightArray[i++] = new Weight(cur, cur.getLoadWeight()/gcd);
		} while ((cur = cur.next) != first);
	}

	public Backend policy(Backend backendList, LoadBalancer balancer, LoadBalancerConnectorHandler handler) throws BalancePolicyException {
		first = backendList;
		cur = backendList;

		int index = rand.nextInt(memberCount);
		boolean found = false;
		for (int i = 0; i < memberCount; i++) {
			Weight w = weightArray[index];
			// A dead backend that still has credit loses one unit on each pass, so it does not
			// hold its share while down.
			if (w.current != 0) {
				if (w.backend.alive) {
					found = true;
					break;
				} else {
					w.current--;
					index++;
					if (index == memberCount) {
						index = 0;
					}
				}
			} else {
				index++;
				if (index == memberCount) {
					index = 0;
				}
			}
		}

		// Not finding a backend means every slot is dead or out of credit; all counters are reset,
		// and index has wrapped back to the random start.
		if (!found) {
			for (int i = 0; i < memberCount; i++) {
				Weight w = weightArray[i];
				w.current = w.quota;
			}
		}

		// With quotas 2 and 3 and both backends alive, each refill cycle hands out two picks to
		// the first and three to the second.
		for (int i = 0; i < memberCount; i++) {
			Weight w = weightArray[index];
			if (w.backend.alive) {
				w.current--;
				return w.backend;
			}

			index++;
			if (index == memberCount) {
				index = 0;
			}
		}
		
		throw new BalancePolicyException("No alive backend found by LoadWeightBalancePolicy");
	}
	
}

/*
 * Creates LoadBalancePolicy objects by reflection from class names and keeps a static
 * name-to-policy map. The map is filled once at class load, so get hands out one shared instance
 * per name. "round-robin" is defined but never registered, so get returns null for it.
 */
package com.fensalor.web.loadbalancer;

import java.util.HashMap;

public class BalancePolicyFactory {

	public static String RANDOM_POLICY_CLASS = "com.fensalor.web.loadbalancer.RandomLoadBalancePolicy";
	public static String LOADWEIGHT_POLICY_CLASS = "com.fensalor.web.loadbalancer.LoadWeightBalancePolicy";

	public static String RANDOM_POLICY = "random";
	public static String ROUNDROBIN_POLICY = "round-robin";
	public static String LOADWEIGHT_POLICY = "loadweight";
	
	private static HashMap<String, LoadBalancePolicy> policyMap = new HashMap<String, LoadBalancePolicy>();

	static {
		// If the first policy fails to build, the error is only printed and the second is never
		// registered.
		try {
			registerPolicy(RANDOM_POLICY, generate(RANDOM_POLICY_CLASS));
			registerPolicy(LOADWEIGHT_POLICY, generate(LOADWEIGHT_POLICY_CLASS)); 
		} catch (BalancePolicyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs an accessible no-argument constructor. Returns null when the class is not a
	 * LoadBalancePolicy.
	 */
	public static LoadBalancePolicy generate(String clz)
			throws BalancePolicyException {
		try {
			Class cls = Class.forName(clz);
			if (LoadBalancePolicy.class.isAssignableFrom(cls)) {
				return (LoadBalancePolicy) cls.newInstance();
			} else {
				return null;
			}
		} catch (ClassNotFoundException e) {
			throw new BalancePolicyException(e.getMessage());
		} catch (InstantiationException e) {
			throw new BalancePolicyException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new BalancePolicyException(e.getMessage());
		}
	}
	
	/**
	 * Keys are stored in lowercase, so "Random" finds "random". A null name throws
	 * NullPointerException.
	 */
	public static LoadBalancePolicy get(String policy) {
		return policyMap.get(policy.toLowerCase());
	}

	private static void registerPolicy(String policy, LoadBalancePolicy policyObj) {
		policyMap.put(policy, policyObj);
	}
}

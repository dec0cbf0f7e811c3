/*
 * Checked exception raised when a balancing policy cannot be created.
 */
package com.fensalor.web.loadbalancer;

public class BalancePolicyException extends Exception {

	public BalancePolicyException(String msg) {
		super(msg);
	}
}

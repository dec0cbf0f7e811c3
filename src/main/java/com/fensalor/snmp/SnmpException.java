package com.fensalor.snmp;

/**
 * Failure of the SNMP agent or of the MBean look-ups it answers from.
 */
public class SnmpException extends Exception {
	private static final long serialVersionUID = 1L;

	public SnmpException(String msg) {
		super(msg);
	}

	/**
	 * The underlying failure is kept as the cause, so it shows in the stack trace.
	 */
	public SnmpException(String msg, Exception cause) {
		super(msg, cause);
	}
}

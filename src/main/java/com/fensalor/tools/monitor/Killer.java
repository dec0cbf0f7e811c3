package com.fensalor.tools.monitor;

/**
 * Ends a process of the local system by its pid.
 */
public interface Killer {
	/**
	 * Nothing is returned, so a caller cannot tell whether the process ended.
	 */
	public void kill(String pid);
}

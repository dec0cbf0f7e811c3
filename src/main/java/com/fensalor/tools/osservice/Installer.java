package com.fensalor.tools.osservice;

/**
 * Main calls init with the built arguments and the install flag, then run.
 */
public interface Installer {
	
	/**
	 * @param install true:install, false:delete
	 */
	public void init(String args[], boolean install);
	
	public void run();
}

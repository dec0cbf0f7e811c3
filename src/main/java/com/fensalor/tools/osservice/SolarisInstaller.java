/*
 * Solaris installer whose run prints a fixed message and does nothing else.
 */
package com.fensalor.tools.osservice;

public class SolarisInstaller extends AbstractInstaller {

	public void run() {
		System.out.println("TODO...");
	}
}

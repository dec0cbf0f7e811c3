/*
 * Linux implementation of OSUtil: each call returns a new LinuxKiller, LinuxNetstat or
 * LinuxOSService for the given name.
 */
package com.fensalor.tools.monitor;

public class LinuxOSUtil implements OSUtil{

	@Override
	public Killer createKiller() {
		return new LinuxKiller();
	}

	@Override
	public Netstat createNetstat() {
		return new LinuxNetstat();
	}

	@Override
	public OSService createOSService(String serviceName) {
		return new LinuxOSService(serviceName);
	}
	
}

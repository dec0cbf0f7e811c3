/*
 * Builds one OSUtil on first call, Windows or Linux as SystemProperties reports, and returns that
 * cached instance on every later call.
 */
package com.fensalor.tools.monitor;

public class OSUtilFactory {
	
	private static OSUtil util;
	
	public static OSUtil createOSUtil(){
		if (util == null) {
			if (SystemProperties.getInstance().isWindows()) {
				util = new WinOSUtil();
			} else {
				util = new LinuxOSUtil();
			}
		}
		return util;
	}
}

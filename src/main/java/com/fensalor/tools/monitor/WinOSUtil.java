/*
 * Windows implementation of OSUtil: each factory call returns a new WinKiller, WinNetstat or
 * Win32OSService. getOS gives WINDOWS_98_SERIES when a fresh SystemProperties reports
 * isWindows98Series, and WINDOWS_NT_SERIES otherwise.
 */
package com.fensalor.tools.monitor;

public class WinOSUtil implements OSUtil{

	@Override
	public Killer createKiller() {
		return new WinKiller();
	}

	@Override
	public Netstat createNetstat() {
		return new WinNetstat();
	}

	@Override
	public OSService createOSService(String serviceName) {
	    return new Win32OSService(serviceName);
	}

    /**
     * 查询当前操作系统的类型
     * @return
     */
    private NetworkConfigurator.OSSeries getOS() {
        SystemProperties systemProperties = new SystemProperties();
        if (systemProperties.isWindows98Series()) {
            return NetworkConfigurator.OSSeries.WINDOWS_98_SERIES;
        } else {
            return NetworkConfigurator.OSSeries.WINDOWS_NT_SERIES;
        }
        
    }

}

/*
 * Kills a Windows process by id with taskkill, forcing it (/F) and its child processes (/T), and
 * waits for taskkill to finish. main kills the port 80 listener and prints whether the port still
 * accepts connections.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;

public class WinKiller implements Killer {
	
	private CommandUtil util = CommandUtil.newInstance();

	@Override
	public void kill(String pid) {
		try {
			Process p = util.execute("taskkill /PID " + pid + " /F /T ", null, null,false);
			// 等待killer命令输出所有结果
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		Netstat netstat = OSUtilFactory.createOSUtil().createNetstat();
		String pid = netstat.getPidByPort(TCPUtil.PORT_80);
		WinKiller killer = new WinKiller();
		killer.kill(pid);
		boolean b = TCPUtil.telnet(TCPUtil.PORT_80);
		System.out.println(b);
	}
}

/*
 * Stops a domain process running on this machine. main parses command-line flags with CMDArgsUtil,
 * prints usage when none are given, and stops when -n is missing. It then asks DomainUtil for the
 * domain's pid, using the com.fensalor.home property and the name. The pid is killed through
 * ShellUtil only when it is positive and shell.ps reports it, and finally closes the shell even if
 * a step throws.
 */
package com.fensalor.tools.domain;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.ShellUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 停止Domain，该工具只支持domain在同一机器的情况
 */
public class StopDomain  {

	/**
	 * True unless os.name contains "windows" in any letter case.
	 */
	static boolean unixLike = !Pattern.compile(".*windows.*",Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.name")).find();

	public static void main(String[] args) throws Exception {
		Map<String, String> pair = CMDArgsUtil.parse(args);

		if (pair.size() == 0) {
			String help = "stop-domain使用说明：\n" + "\t-n 停止域的名字";
			System.out.println(help);
			return;
		}

		Map<String,String> msgs = new HashMap<String, String>();
		msgs.put("-n", "停止域的名字不能为空");

		for(Map.Entry<String,String> ent : msgs.entrySet()) {
			if(pair.get(ent.getKey()) == null) {
				System.out.println(ent.getValue());
				return;
			}
		}

		// Null when the JVM was started without -Dcom.fensalor.home; the value is passed on to
		// getPid unchanged.
		String aasHome = System.getProperty("com.fensalor.home");
		String domainName = pair.get("-n")==null?"mydomain":pair.get("-n");

		ShellUtil shell = new ShellUtil();
		try {
			int pid = com.fensalor.tools.util.DomainUtil.getPid(aasHome, domainName);
			if(pid>0 && shell.ps(pid)) {
				shell.kill(pid);
			}
		} finally { 
			shell.close();
		}
	}
}
